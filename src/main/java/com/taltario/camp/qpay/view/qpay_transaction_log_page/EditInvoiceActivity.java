/*
 * Shows one transaction's invoice details and lets the user edit the buyer name and company ID of
 * a B2B invoice, then saves the change to the server. onCreate decodes the TransactionLogModel
 * passed as JSON in the intent. onResume loads the cached InvoiceRuleModel and hands it to setUI,
 * which fills the labels, picks which fields to show by invoice type, and attaches validators that
 * enable or disable button_pay. Tapping button_pay runs SaveInvoiceData; on success it updates the
 * local transaction log store and returns the edited model to the caller, and back navigation
 * reports CommonFunction.BACK_MAIN_PAGE.
 */
package com.taltario.camp.qpay.view.qpay_transaction_log_page;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.google.gson.Gson;
import com.taltario.camp.qpay.CommonFunction;
import com.taltario.camp.qpay.R;
import com.taltario.camp.qpay.data.InvoiceRuleModel;
import com.taltario.camp.qpay.data.TransactionLogModel;
import com.taltario.camp.qpay.library.AppSharedRouteData;
import com.taltario.camp.qpay.library.AppSharedSystemPreference;
import com.taltario.camp.qpay.myDB.TransactionLogs;
import com.taltario.camp.qpay.restapi.mycar.API_INVOICE_SaveInvoice;
import com.squareup.picasso.Transformation;

import java.util.ArrayList;

public class EditInvoiceActivity extends AppCompatActivity {

    Display display;
    /**
     * Screen size in pixels, taken from the per-company AppSharedRouteData cache or the default
     * display, and later passed to the error dialog in SaveInvoiceData.
     */
    int ScreenWidth = 0;
    int ScreenHeight = 0;

    /**
     * Enabled and recolored only by the two text watchers and the save callback; #979797 marks it
     * disabled and #05803C enabled.
     */
    Button button_pay;

    EditText edt_invoice_email;
    EditText edt_invoice_companyid;
    TextView txt_invoice_number;
    TextView  txt_invoice_date;
    TextView txt_invoice_status;
    CardView cardview_code_scan_with_amount_block_three;
    TextView txt_hint_notice_one;
    TextView txt_store_qpay;
    TextView txt_desc_store_qpay;
    Button btn_store_qpay;
    TextView txt_invoice_prompt;

    TextView txt_desc_store_dept;

    Dialog dialog;
    boolean isFirst = true;
    int count = 0;
    /**
     * Holds the email text after the email watcher accepts it, and is reset to null whenever that
     * watcher rejects the input.
     */
    String valid_email = "";

    AppSharedRouteData routeData;
    CardView cardview_code_scan_with_amount_block_one;
    private Context context;
    /**
     * The transaction being edited, decoded once in onCreate; SaveInvoiceData writes the edited
     * B2B fields back into it and returns it to the caller as JSON.
     */
    private TransactionLogModel transactionLogModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invoice_edit);
        context = this;
        CommonFunction commonFunction = new CommonFunction();
        commonFunction.setActionBarAndStatusBarAndArrow(this, EditInvoiceActivity.this, R.string.txt_title_transaction_log_detail_invoice_editcontent, getResources());
        Gson gson = new Gson();
        // Requires the caller to put the model's JSON under the "transactionLogModel" extra; setUI
        // and SaveInvoiceData read this object without null checks.
        transactionLogModel = gson.fromJson(getIntent().getExtras().getString("transactionLogModel", ""), TransactionLogModel.class);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the whole screen is rebuilt from the cached invoice rule each
        // time the activity comes back to the foreground.
        GetInvoiceRuleData(false);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_car_form, menu);

        // Both items from the shared car-form menu are hidden, so this screen shows neither
        // confirm nor close in its action bar.
        menu.findItem(R.id.action_car_confirm).setVisible(false);
        menu.findItem(R.id.action_car_close).setVisible(false);
        return true;
    }

    /**
     * Divides by the display density, e.g. 100 px at density 2.0 gives 50 dp.
     */
    public static float dpFromPx(final Context context, final float px) {
        return px / context.getResources().getDisplayMetrics().density;
    }

    /**
     * Multiplies by the display density, e.g. 60 dp at density 3.0 gives 180 px.
     */
    public static float pxFromDp(final Context context, final float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /**
     * Must run before any text watcher fires or any save happens, because it looks up every view
     * and assigns button_pay along with its click handler.
     */
    public void setUI(final InvoiceRuleModel invoiceRuleModel) {
        String companyID = (new AppSharedSystemPreference(context)).getCompanyID();
        routeData = new AppSharedRouteData(context.getApplicationContext(), companyID);

        // Reuses a display size cached for this company; otherwise it reads the default display
        // and stores the size so later calls skip the lookup.
        if (routeData.getDisplayWidth() > 0 && routeData.getDisplayWidth() > 0) {
            ScreenWidth = routeData.getDisplayWidth();
            ScreenHeight = routeData.getDisplayHeight();
        } else {
            display = getWindowManager().getDefaultDisplay();
            ScreenWidth = display.getWidth();
            ScreenHeight = display.getHeight();
            routeData.setDisplayWidth(display.getWidth());
            routeData.setDisplayHeight(display.getHeight());
        }
        txt_invoice_number = findViewById(R.id.txt_invoice_number);
        txt_invoice_date = findViewById(R.id.txt_invoice_date);
        txt_invoice_status = findViewById(R.id.txt_invoice_status);

        // A Picasso Transformation that crops the image to a centered square and paints it as a
        // circle, e.g. a 400x300 source gives size 300, a crop offset of (50, 0) and a circle of
        // radius 150 centered at (150, 150).
        Transformation transformation = new Transformation() {
            @Override
            public Bitmap transform(Bitmap source) {
                int size = Math.min(source.getWidth(), source.getHeight());
                // 将原图中心裁剪为正方形
                Bitmap squaredBitmap = Bitmap.createBitmap(source, (source.getWidth() - size) / 2, (source.getHeight() - size) / 2, size, size);

                // createBitmap may hand back the source itself when no crop is needed, so the
                // source is recycled only when a new bitmap was made.
                if (squaredBitmap != source) {
                    source.recycle();
                }

                Bitmap bitmap = Bitmap.createBitmap(size, size, squaredBitmap.getConfig());

                Canvas canvas = new Canvas(bitmap);
                Paint paint = new Paint();
                BitmapShader shader = new BitmapShader(squaredBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                paint.setShader(shader);
                paint.setAntiAlias(true);

                float r = size / 2f;
                canvas.drawCircle(r, r, r, paint);

                // The square copy was only needed as the shader input, so it is released once the
                // circle has been drawn into the new bitmap.
                squaredBitmap.recycle();
                return bitmap;
            }

            @Override
            public String key() {
                // Picasso uses this string to identify the transformation in its cache keys.
                return "transformation" + " desiredWidth";
            }
        };

        txt_invoice_number.setText(transactionLogModel.getCounterName());
        // Negative amounts already carry their minus sign; non-negative ones get an explicit "+"
        // prefix, e.g. -30 shows as "-30" and 30 as "+30", each in its own color.
        if (transactionLogModel.getAmount() < 0) {
            txt_invoice_date.setTextColor(Color.parseColor("#D0021B"));
            txt_invoice_date.setText(String.valueOf(transactionLogModel.getAmount()));
        } else {
            txt_invoice_date.setTextColor(Color.parseColor("#4ECD00"));
            txt_invoice_date.setText("+" + transactionLogModel.getAmount());
        }

        edt_invoice_email = findViewById(R.id.edt_invoice_email);
        edt_invoice_companyid = findViewById(R.id.edt_invoice_companyid);

        // B2B pre-fills the edit fields from the stored buyer data. DONATE shows the donator name
        // and hides both edit fields, and every other type gets the B2C title with those fields
        // hidden as well.
        if (transactionLogModel.getInvoiceType().equals("B2B")) {
            if (transactionLogModel.getInvoiceBuyerID() != null && !transactionLogModel.getInvoiceBuyerID().equals("")) {
                // The field named email carries the buyer name here, and SaveInvoiceData reads it
                // back into setInvoiceBuyerName.
                edt_invoice_email.setText(transactionLogModel.getInvoiceBuyerName());
                edt_invoice_companyid.setText(transactionLogModel.getInvoiceBuyerID());
            } else {
                routeData.getUserDataModel();
            }
        } else if (transactionLogModel.getInvoiceType().equals("DONATE")) {
            ((TextView) findViewById(R.id.txt_invoice_companyid_title)).setText(getString(R.string.txt_title_transaction_log_detail_invoice_donate));
            ((TextView) findViewById(R.id.txt_invoice_donatorname)).setText(transactionLogModel.getInvoiceBuyerName());
            ((TextView) findViewById(R.id.txt_invoice_donatorname)).setVisibility(View.VISIBLE);
            edt_invoice_companyid = findViewById(R.id.edt_invoice_companyid);
            edt_invoice_companyid.setVisibility(View.GONE);
            edt_invoice_email.setVisibility(View.GONE);
            findViewById(R.id.txt_invoice_email_title).setVisibility(View.GONE);
            findViewById(R.id.separator_invocie_companyid_below).setVisibility(View.GONE);
        } else {
            ((TextView) findViewById(R.id.txt_invoice_companyid_title)).setText(getString(R.string.txt_invoice_type_B2C));
            ((TextView) findViewById(R.id.txt_invoice_donatorname)).setText("");
            ((TextView) findViewById(R.id.txt_invoice_donatorname)).setVisibility(View.GONE);
            edt_invoice_companyid = findViewById(R.id.edt_invoice_companyid);
            edt_invoice_companyid.setVisibility(View.GONE);
            edt_invoice_email.setVisibility(View.GONE);
            findViewById(R.id.txt_invoice_email_title).setVisibility(View.GONE);
            findViewById(R.id.separator_invocie_companyid_below).setVisibility(View.GONE);
        }
        // The watchers are attached after the pre-fill above, so the setText calls on the edit
        // fields do not trigger validation.
        count = 0;
        edt_invoice_email = (EditText) findViewById(R.id.edt_invoice_email);
        edt_invoice_email.addTextChangedListener(new TextWatcher() {
            private String current = "";

            public void afterTextChanged(Editable s) {
                // Runs after every edit, so the button state always reflects the latest text in
                // both fields.
                Is_Valid_Email(edt_invoice_email);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count){
            }

            // Checks in order: empty email, then email format, then empty company ID; only when
            // all three pass is the text stored in valid_email and the button enabled. The first
            // failing check sets the error on the field concerned.
            public void Is_Valid_Email(EditText edt) {
                if(edt.getText().toString()==null || edt.getText().toString().equals("")){
                    edt.setError(getString(R.string.alert_message_invalid_mail_Address));
                    valid_email = null;
                    button_pay.setEnabled(false);
                    button_pay.setBackgroundColor(Color.parseColor("#979797"));
                } else if(!isEmailValid(edt.getText().toString())) {
                    edt.setError(getString(R.string.alert_message_invalid_mail_Address));
                    valid_email = null;
                    button_pay.setEnabled(false);
                    button_pay.setBackgroundColor(Color.parseColor("#979797"));
                } else if(edt_invoice_companyid.getText().toString()==null || edt_invoice_companyid.getText().toString().equals("")){
                    edt_invoice_companyid.setError(getString(R.string.alert_message_invalid_companyid));
                    button_pay.setEnabled(false);
                    button_pay.setBackgroundColor(Color.parseColor("#979797"));
                }else {
                    valid_email = edt.getText().toString();
                    button_pay.setEnabled(true);
                    button_pay.setBackgroundColor(Color.parseColor("#05803C"));
                }
            }
            boolean isEmailValid(CharSequence email) {
                // Uses Android's built-in email pattern and requires the whole text to match, not
                // just a substring.
                return Patterns.EMAIL_ADDRESS.matcher(email).matches();
            }
        });

        edt_invoice_companyid.addTextChangedListener(new TextWatcher() {
            private String current = "";
            @Override
            public void afterTextChanged(Editable s) {
                Is_Valid_CompanyID(edt_invoice_companyid);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count){
            }
            // Mirrors the email validator from the company ID side: the button is enabled only if
            // the ID is non-empty and the email field also matches the email pattern.
            public void Is_Valid_CompanyID(EditText edt) {
                if(edt.getText().toString()==null || edt.getText().toString().equals("")){
                    edt.setError(getString(R.string.alert_message_invalid_companyid));
                    button_pay.setEnabled(false);
                    button_pay.setBackgroundColor(Color.parseColor("#979797"));
                } else if(!isEmailValid(edt_invoice_email.getText().toString())) {
                    edt_invoice_email.setError(getString(R.string.alert_message_invalid_mail_Address));
                    button_pay.setEnabled(false);
                    button_pay.setBackgroundColor(Color.parseColor("#979797"));
                }else {
                    button_pay.setEnabled(true);
                    button_pay.setBackgroundColor(Color.parseColor("#05803C"));
                }
            }
            boolean isEmailValid(CharSequence email) {
                return Patterns.EMAIL_ADDRESS.matcher(email).matches();
            }
        });

        cardview_code_scan_with_amount_block_three = (CardView) findViewById(R.id.cardview_code_scan_with_amount_block_three);
        txt_hint_notice_one = (TextView) findViewById(R.id.txt_hint_notice_one);
        // Gives the rule text the screen width minus 60 dp, e.g. 1080 px minus 180 px at density
        // 3.0 leaves 900 px.
        txt_hint_notice_one.getLayoutParams().width = ScreenWidth - (int) new CommonFunction().pxFromDp(context, 60);
        // Rule texts contain the two characters backslash and n; replacing them with a real
        // newline makes them display as line breaks.
        txt_invoice_status.setText(invoiceRuleModel.getInvoicePromptMessage().replace("\\n", "\n"));
        txt_hint_notice_one.setText(invoiceRuleModel.getRuleDescription().replace("\\n", "\n"));
        button_pay = (Button) findViewById(R.id.button_pay);
        button_pay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SaveInvoiceData();

            }
        });
    }
    private void SaveInvoiceData() {
        // A fresh AppSharedRouteData is built here so the request takes the current auth token for
        // the stored company ID.
        String companyID = (new AppSharedSystemPreference(getApplicationContext())).getCompanyID();
        AppSharedRouteData routeData = new AppSharedRouteData(getApplicationContext(), companyID);

        // Only B2B copies the edited fields into the model; other types are posted with the buyer
        // values they already had.
        if (transactionLogModel.getInvoiceType().equals("B2B")) {
            transactionLogModel.setInvoiceBuyerName(edt_invoice_email.getText().toString());
            transactionLogModel.setInvoiceBuyerID(edt_invoice_companyid.getText().toString());
        } else if (transactionLogModel.getInvoiceType().equals("DONATE")) {
        } else {
        }

        final TransactionLogs transactionLogs = new TransactionLogs(context.getApplicationContext());
        API_INVOICE_SaveInvoice invoce_info = new API_INVOICE_SaveInvoice(context, transactionLogModel.getTransactionID(),
                transactionLogModel.getPaymentNO(), transactionLogModel.getInvoiceType(), transactionLogModel.getInvoiceBuyerID(),
                transactionLogModel.getInvoiceBuyerName(), routeData.getAuthToken(), Boolean.valueOf(true));
        // The callback's context parameter shadows the activity field, so the dialog and the
        // finishing check below use the context handed in by the API call.
        invoce_info.setCallBack(new API_INVOICE_SaveInvoice.API_INVOICE_SaveInvoiceCallBack() {
            @Override
            public void handleResponse(Context context, ArrayList<TransactionLogModel> transactionLogModels, String errorMessage) {
                // Re-resolves the screen size because the error dialog below is sized from
                // ScreenWidth and ScreenHeight.
                if (routeData.getDisplayWidth() > 0 && routeData.getDisplayWidth() > 0) {
                    ScreenWidth = routeData.getDisplayWidth();
                    ScreenHeight = routeData.getDisplayHeight();
                } else {
                    display = getWindowManager().getDefaultDisplay();
                    ScreenWidth = display.getWidth();
                    ScreenHeight = display.getHeight();
                    routeData.setDisplayWidth(display.getWidth());
                    routeData.setDisplayHeight(display.getHeight());
                }
                // The button is re-enabled on both success and failure, so the user can retry
                // after an error.
                button_pay.setEnabled(true);
                button_pay.setBackgroundColor(Color.parseColor("#05803C"));
                // A non-null list counts as success: each returned record replaces its local copy,
                // and the edited model goes back in the original intent under the same extra key.
                if (transactionLogModels != null) {
                    for (int i = 0; i < transactionLogModels.size(); i++)
                        transactionLogs.update(transactionLogModels.get(i));
                    Intent intentBack = getIntent();
                    intentBack.putExtra("transactionLogModel", new Gson().toJson(transactionLogModel));
                    // The caller receives CommonFunction.BACK_TRANSACTIONLOG_CANCEL together with
                    // the updated JSON, not RESULT_OK.
                    setResult(CommonFunction.BACK_TRANSACTIONLOG_CANCEL, intentBack);
                    finish();

                } else {
                    backEnable = true;
                    if (errorMessage != null && !errorMessage.isEmpty()) {
                        Dialog dialog = (new CommonFunction()).showProgressDialog(ScreenWidth, ScreenHeight, context, errorMessage);
                        // Skips showing the dialog when the activity is already finishing, since a
                        // dialog cannot attach to a window that is going away.
                        if (!((Activity) context).isFinishing())
                            dialog.show();
                    }
                }
            }
        });
        // Error display is handled in the callback above, which shows its own dialog for a
        // non-empty errorMessage.
        invoce_info.isShowErrorMessage(Boolean.valueOf(false));
        invoce_info.post();
    }

    /**
     * Reads the invoice rule cached per company ID and hands it straight to setUI; no request is
     * made here.
     */
    public void GetInvoiceRuleData(boolean isMockMode) {
        String companyID = (new AppSharedSystemPreference(context)).getCompanyID();
        AppSharedRouteData routeData = new AppSharedRouteData(context.getApplicationContext(), companyID);
        InvoiceRuleModel invoiceInfo = routeData.getInvoiceRuleModel();
        setUI(invoiceInfo);

    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                // Hides the keyboard both by window mode and through the email field's window
                // token before leaving, so it does not stay open over the previous screen.
                getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                InputMethodManager mgr = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                if (mgr != null) {
                    mgr.hideSoftInputFromWindow(edt_invoice_email.getWindowToken(), 0);
                }
                // Goes through onBackPressed so the caller receives BACK_MAIN_PAGE, unlike the
                // close item, which finishes without setting a result.
                onBackPressed();
                return true;
            }
            case R.id.action_car_close: {
                getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RESULT_FIRST_USER and BACK_MAIN_PAGE are passed up to this activity's own caller before
        // finishing, so a chain of screens can unwind together.
        if (resultCode == RESULT_CANCELED) {
            isFirst=false;
        } else if (resultCode == RESULT_FIRST_USER) {
            setResult(RESULT_FIRST_USER);
            finish();
        } else if (resultCode == CommonFunction.BACK_MAIN_PAGE) {
            setResult(CommonFunction.BACK_MAIN_PAGE);
            finish();
        }
    }

    private boolean backEnable = true;
    @Override
    public void onBackPressed() {
        // The result is set before the superclass call so it is already in place when the activity
        // finishes and the caller is notified.
        setResult(CommonFunction.BACK_MAIN_PAGE);
        super.onBackPressed();
        finish();
    }
}
