package com.taltario.camp.qpay.view.qpay_code_page;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.syriza.cmp.library.QProgressDialog;
import com.taltario.camp.qpay.CommonFunction;
import com.taltario.camp.qpay.R;
import com.taltario.camp.qpay.data.PointSummaryTotalModel;
import com.taltario.camp.qpay.data.ScanCodeModel;
import com.taltario.camp.qpay.data.UserData;
import com.taltario.camp.qpay.library.AppSharedRouteData;
import com.taltario.camp.qpay.library.AppSharedSystemPreference;
import com.taltario.camp.qpay.restapi.mycar.API_Account_GetPointSummary;

public class EnterCodeNumberActivity extends AppCompatActivity {
    Display display;
    /**
     * Screen size in pixels; setUI fills it, and each error path refreshes it before sizing its
     * dialog.
     */
    int ScreenWidth = 0;
    int ScreenHeight = 0;
    EditText edt_enter_code_number;
    Button btn_enter_code_number;
    private UserData mUserData;
    private String mCurrentUser;
    private String mCompanyId;
    private TextView mTextViewUserName;
    private TextView mTextViewUserDept;
    private ViewPager mViewPager;
    private TextView vCommuting;
    private TextView vIdentity;
    /**
     * Set to this in onCreate; the error paths later cast it to Activity to check isFinishing.
     */
    private Context mContext;
    private QProgressDialog mQProgressDialog;

    TextView title_hint_enter_code;
    TextView title_hint_enter_code_number;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enter_code_number);
        mContext = this;

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setCustomView(R.layout.custom_actionbar);

        // The custom action bar layout holds the title view, found by R.id.textView.
        TextView cusTextView = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.textView);
        cusTextView.setText(R.string.title_enter_code_number);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        CommonFunction commonFunction = new CommonFunction();
        Drawable d = commonFunction.getColoredArrow(getResources());
        // The coloured arrow from CommonFunction replaces the default up indicator.
        getSupportActionBar().setHomeAsUpIndicator(d);
        setUI();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_qpay_local_auth, menu);

        // All three items of the shared menu are hidden, leaving the home arrow as the action
        // bar's only control.
        MenuItem confirmItem = menu.findItem(R.id.action_car_confirm);
        confirmItem.setTitle(R.string.txt_title_icon_code);
        confirmItem.setVisible(false);
        MenuItem gotoScanItem = menu.findItem(R.id.action_goto_scan);
        gotoScanItem.setVisible(false);
        MenuItem closeItem = menu.findItem(R.id.action_car_close);
        closeItem.setVisible(false);
        return true;
    }

    /**
     * Divides by display density, e.g. 100 px at density 2.0 gives 50 dp.
     */
    public static float dpFromPx(final Context context, final float px) {
        return px / context.getResources().getDisplayMetrics().density;
    }

    /**
     * Multiplies by density, e.g. 50 dp at density 3.0 gives 150 px; the view widths below use
     * this.
     */
    public static float pxFromDp(final Context context, final float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public void setUI() {
        String companyId = new AppSharedSystemPreference(mContext).getCompanyID();
        AppSharedRouteData mAppSharedRouteData = new AppSharedRouteData(mContext.getApplicationContext(), companyId);

        // The cached size is used when the stored width is positive; otherwise the display is
        // measured and stored for later screens.
        if(mAppSharedRouteData.getDisplayWidth() > 0 && mAppSharedRouteData.getDisplayWidth() > 0) {
            ScreenWidth = mAppSharedRouteData.getDisplayWidth();
            ScreenHeight = mAppSharedRouteData.getDisplayHeight();
        }
        else {
            display = getWindowManager().getDefaultDisplay();
            ScreenWidth = display.getWidth();
            ScreenHeight = display.getHeight();
            mAppSharedRouteData.setDisplayWidth(display.getWidth());
            mAppSharedRouteData.setDisplayHeight(display.getHeight());
        }
        title_hint_enter_code_number = (TextView)findViewById(R.id.title_hint_enter_code_number);

        edt_enter_code_number = findViewById(R.id.edt_enter_code_number);

        btn_enter_code_number = findViewById(R.id.btn_enter_code_number);

        title_hint_enter_code_number.setText(R.string.title_hint_enter_code_number);
        btn_enter_code_number.setText(R.string.btn_enter_code_number);

        // The button starts disabled and is enabled only by the text watcher, so an empty field
        // cannot be submitted.
        btn_enter_code_number.setEnabled(false);

        title_hint_enter_code = findViewById(R.id.title_hint_enter_code);
        title_hint_enter_code.setText(R.string.code_txt_input_hint);
        // The colour is captured before any change, so clearing the field restores the button's
        // original text colour.
        final int defaultTextColor = btn_enter_code_number.getCurrentTextColor();

        GradientDrawable gd = new GradientDrawable();
        // The field's outline is drawn in code: 2 dp corner radius and a 1 dp grey stroke.
        gd.setCornerRadius(EnterCodeNumberActivity.pxFromDp(this, 2));
        gd.setStroke((int) EnterCodeNumberActivity.pxFromDp(this, 1), Color.parseColor("#979797"));
        edt_enter_code_number.setBackground(gd);
        edt_enter_code_number.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Any non-empty text enables the button, including text made only of spaces.
                if (charSequence.length() > 0) {
                    btn_enter_code_number.setEnabled(true);
                    btn_enter_code_number.setTextColor(Color.WHITE);
                } else {
                    btn_enter_code_number.setEnabled(false);
                    btn_enter_code_number.setTextColor(defaultTextColor);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // The text views and the field get the screen width less 50 dp, e.g. 1080 - 150 = 930 px
        // at density 3.0.
        title_hint_enter_code_number.setWidth(ScreenWidth - (int)EnterCodeNumberActivity.pxFromDp(this, 50));
        title_hint_enter_code.setWidth(ScreenWidth - (int) EnterCodeNumberActivity.pxFromDp(mContext, 50));
        edt_enter_code_number.setWidth(ScreenWidth - (int) EnterCodeNumberActivity.pxFromDp(mContext, 50));
        // The button's sizes are raw pixels, not dp: at width 1080 it is 980 px wide and 100 px
        // tall on every density.
        btn_enter_code_number.setWidth(ScreenWidth - 100);
        btn_enter_code_number.setHeight(100);
        btn_enter_code_number.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                // replace removes every occurrence of the prefix, not only a leading one; the
                // remaining text is decrypted, and that result is decrypted again to get the JSON
                // string.
                String txt_code = new CommonFunction().DecryptAES(edt_enter_code_number.getText().toString().replace("Qpay://", ""));
                String stringJson =  new CommonFunction().DecryptAES(txt_code);

                // A null or empty result from decryption falls through to the qrcode_error dialog
                // at the end.
                if(stringJson != null && !stringJson.isEmpty()) {
                    ScanCodeModel scanCodeModel = ScanCodeModel.fromJson(stringJson);

                    // When parsing yields no model, the same qrcode_error dialog is shown from the
                    // branch below.
                    if(scanCodeModel != null) {
                        // The counter ID comes from the decoded code; "Y" and false are passed to
                        // the API as given.
                        API_Account_GetPointSummary api_Account_GetPointSummary = new API_Account_GetPointSummary(EnterCodeNumberActivity.this.mContext, scanCodeModel.getCounterID(), "Y", false);
                        api_Account_GetPointSummary.setCallBack(new API_Account_GetPointSummary.API_Account_GetPointSummaryCallBack() {
                            @Override
                            public void handleResponse(Context context, PointSummaryTotalModel pointSummaryTotalModel, String message) {
                                // The screen size is re-read in the callback because the error
                                // dialog is sized from it; context is the one the API hands back.
                                String companyId = new AppSharedSystemPreference(context).getCompanyID();
                                AppSharedRouteData mAppSharedRouteData = new AppSharedRouteData(context.getApplicationContext(), companyId);
                                if(mAppSharedRouteData.getDisplayWidth() > 0 && mAppSharedRouteData.getDisplayWidth() > 0) {
                                    ScreenWidth = mAppSharedRouteData.getDisplayWidth();
                                    ScreenHeight = mAppSharedRouteData.getDisplayHeight();
                                }
                                else {
                                    display = getWindowManager().getDefaultDisplay();
                                    ScreenWidth = display.getWidth();
                                    ScreenHeight = display.getHeight();
                                    mAppSharedRouteData.setDisplayWidth(display.getWidth());
                                    mAppSharedRouteData.setDisplayHeight(display.getHeight());
                                }
                                if(pointSummaryTotalModel != null) {
                                    scanCodeModel.setActivityBalance(pointSummaryTotalModel.getActivityBalance());
                                    scanCodeModel.setBalance(pointSummaryTotalModel.getBalance());
                                    scanCodeModel.setCounterName(pointSummaryTotalModel.getCounterName());
                                    scanCodeModel.setPointSummaryCollection(pointSummaryTotalModel.getPointSummaryCollection());
                                    // An amount of 0 opens CodeScanWithAmountActivity, where the
                                    // amount is entered; any other amount opens
                                    // CodeScanPaymentConfirmActivity with an "amount" extra.
                                    Intent intent = new Intent(context, scanCodeModel.getAmount() == 0 ? CodeScanWithAmountActivity.class : CodeScanPaymentConfirmActivity.class);
                                    if(scanCodeModel.getAmount() != 0) {
                                        intent.putExtra("amount", scanCodeModel.getAmount());
                                    }
                                    // The remaining extras are the same for both target screens.
                                    intent.putExtra("balance", scanCodeModel.getBalance());
                                    intent.putExtra("activityBalance", scanCodeModel.getActivityBalance());
                                    intent.putExtra("store", scanCodeModel.getCounterName());
                                    intent.putExtra("store_desc", scanCodeModel.getDescription());
                                    intent.putExtra("store_validity_period", scanCodeModel.getExpireDate());
                                    intent.putExtra("counterID", scanCodeModel.getCounterID());
                                    intent.putExtra("transactionID", scanCodeModel.getTransactionID());
                                    intent.putExtra("referenceID", scanCodeModel.getReferenceID());
                                    intent.putExtra("orderNO", scanCodeModel.getOrderNO());
                                    intent.putExtra("sourceType", scanCodeModel.getSourceType());
                                    // The child screen's result comes back through
                                    // onActivityResult, which relays 1 or BACK_MAIN_PAGE to the
                                    // caller.
                                    startActivityForResult(intent, 0);
                                }
                                else {
                                    // When the summary is null and the message is empty, nothing
                                    // is shown, and the user stays here and can submit again.
                                    if(message != null && !message.isEmpty()) {
                                        CommonFunction commonFunction = new CommonFunction();
                                        Dialog mDialog = commonFunction.showProgressDialog(ScreenWidth, ScreenHeight, context, message);
                                        View confirm = mDialog.findViewById(R.id.btn_confirm);
                                        confirm.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                finish();
                                            }
                                        });
                                        // The dialog is shown only while the activity is not
                                        // finishing, since it cannot be attached to a closing
                                        // window.
                                        if (!((Activity) context).isFinishing()) {
                                            mDialog.show();
                                        }
                                    }
                                }

                            }
                        });
                        // The API's own error display is turned off, so the callback alone decides
                        // what message the user sees.
                        api_Account_GetPointSummary.isShowErrorMessage(false);
                        // The result arrives through the callback set above.
                        api_Account_GetPointSummary.post();
                    }
                    else {
                        // This branch is reached when decryption produced text but fromJson
                        // returned null.
                        String companyId = new AppSharedSystemPreference(mContext).getCompanyID();
                        AppSharedRouteData mAppSharedRouteData = new AppSharedRouteData(mContext.getApplicationContext(), companyId);

                        if(mAppSharedRouteData.getDisplayWidth() > 0 && mAppSharedRouteData.getDisplayWidth() > 0) {
                            ScreenWidth = mAppSharedRouteData.getDisplayWidth();
                            ScreenHeight = mAppSharedRouteData.getDisplayHeight();
                        }
                        else {
                            display = getWindowManager().getDefaultDisplay();
                            ScreenWidth = display.getWidth();
                            ScreenHeight = display.getHeight();
                            mAppSharedRouteData.setDisplayWidth(display.getWidth());
                            mAppSharedRouteData.setDisplayHeight(display.getHeight());
                        }

                        CommonFunction commonFunction = new CommonFunction();
                        // showProgressDialog builds the message dialog here; its btn_confirm is
                        // wired to close this screen.
                        Dialog mDialog = commonFunction.showProgressDialog(ScreenWidth, ScreenHeight, mContext, mContext.getString(R.string.qrcode_error));
                        View confirm = mDialog.findViewById(R.id.btn_confirm);
                        confirm.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Confirming the error returns the user to the screen that opened
                                // this one.
                                finish();
                            }
                        });
                        if (!((Activity) mContext).isFinishing()) {
                            mDialog.show();
                        }
                    }
                }
                else {
                    // This branch is reached when decryption produced null or an empty string.
                    String companyId = new AppSharedSystemPreference(mContext).getCompanyID();
                    AppSharedRouteData mAppSharedRouteData = new AppSharedRouteData(mContext.getApplicationContext(), companyId);

                    if(mAppSharedRouteData.getDisplayWidth() > 0 && mAppSharedRouteData.getDisplayWidth() > 0) {
                        ScreenWidth = mAppSharedRouteData.getDisplayWidth();
                        ScreenHeight = mAppSharedRouteData.getDisplayHeight();
                    }
                    else {
                        display = getWindowManager().getDefaultDisplay();
                        ScreenWidth = display.getWidth();
                        ScreenHeight = display.getHeight();
                        mAppSharedRouteData.setDisplayWidth(display.getWidth());
                        mAppSharedRouteData.setDisplayHeight(display.getHeight());
                    }

                    CommonFunction commonFunction = new CommonFunction();
                    Dialog mDialog = commonFunction.showProgressDialog(ScreenWidth, ScreenHeight, mContext, mContext.getString(R.string.qrcode_error));
                    View confirm = mDialog.findViewById(R.id.btn_confirm);
                    confirm.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            finish();
                        }
                    });
                    if (!((Activity) mContext).isFinishing()) {
                        mDialog.show();
                    }
                }
            }
        });
    }

    public void tipClick() {
        // Builds a cancelable alert with a fixed message and shows it at once.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("密碼輸入錯誤");
        builder.setCancelable(true);
        AlertDialog show = builder.create();
        show.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home arrow goes back without setting a result, so the caller sees result
                // code 0.
                onBackPressed();
                return true;
            case R.id.action_car_close:
                finish();
                return true;
            case R.id.action_car_confirm:
                // Opens local authentication and finishes at once, so this screen does not receive
                // that result.
                Intent mIntent = new Intent(EnterCodeNumberActivity.this, LocalAuthenticationActivity.class);
                mIntent.putExtra("shortcut", false);
                startActivityForResult(mIntent, 0);
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result code 0 (RESULT_CANCELED) is ignored and the user stays here; 1 equals
        // Activity.RESULT_FIRST_USER, and it and BACK_MAIN_PAGE are passed to the caller as this
        // screen closes.
        if(resultCode != 0) {
            if(resultCode == 1) {
                setResult(1);
                finish();
            }
            else if(resultCode == CommonFunction.BACK_MAIN_PAGE){
                setResult(CommonFunction.BACK_MAIN_PAGE);
                finish();
            }
        }
    }
}
