/*
 * Shows the full detail of one payment record passed in as JSON, and lets the user edit its
 * invoice or start a cancellation. onCreate decodes the record and sets up the action bar, then
 * setUI fills the static layout from it. setUI then adds one row per payment-source entry below a
 * fixed separator, with a remark block at the end, by chaining setTitleWithImageValue,
 * setSeparator, setTitle and setTitleEnd. Each helper anchors its views to the view id the
 * previous step returned. The invoice edit and cancel screens are started with request code 0, and
 * onActivityResult passes three result codes back to this screen's caller and closes it.
 */
package com.taltario.camp.qpay.view.qpay_transaction_log_page;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.viewpager.widget.ViewPager;

import com.syriza.cmp.library.QProgressDialog;
import com.google.gson.Gson;
import com.taltario.camp.qpay.CommonFunction;
import com.taltario.camp.qpay.R;
import com.taltario.camp.qpay.data.TransactionCollectionModel;
import com.taltario.camp.qpay.data.TransactionLogModel;
import com.taltario.camp.qpay.data.UserData;
import com.taltario.camp.qpay.data.UserDataModel;
import com.taltario.camp.qpay.library.AppSharedRouteData;
import com.taltario.camp.qpay.library.AppSharedSystemPreference;
import com.taltario.camp.qpay.view.qpay_code_page.LocalAuthenticationActivity;
import com.taltario.camp.qpay.view.qpay_recharge_page.CashRechargeHistoryActivity;

import java.util.List;

/**
 * Every field that setUI and the helpers read is set in onCreate, before setUI runs. These are
 * transactionLog, arrTransactionLogDetailInfo, context and the cached screen size.
 */
public class TransactionLogDetailActivity extends AppCompatActivity {
    private String mCurrentUser,mCompanyId;
    private ViewPager mViewPager;
    Display display;
    ScrollView scrollview;
    ConstraintLayout constraintLayout;
    private TextView mTextViewUserName;
    private TextView mTextViewUserDept;
    TextView txt_transaction_log_detail_store_name;
    TextView txt_transaction_log_detail_amount;
    TextView txt_title_transaction_log_detail_date;
    TextView txt_title_transaction_log_detail_date_value;
    TextView txt_title_transaction_log_detail_time;
    TextView txt_title_transaction_log_detail_time_value;
    TextView txt_title_transaction_log_detail_number;
    TextView txt_title_transaction_log_detail_number_value;
    TextView txt_title_transaction_log_invoice_status;
    TextView txt_title_transaction_log_invoice_status_value;
    TextView txt_title_transaction_log_invoice_edit;
    TextView txt_title_transaction_log_invoice_edit_value;
    TextView txt_title_transaction_log_invoice_number;
    TextView txt_title_transaction_log_invoice_number_value;
    TextView txt_title_transaction_log_invoice_email;
    TextView txt_title_transaction_log_invoice_email_value;
    TextView txt_title_transaction_log_invoice_date;
    TextView txt_title_transaction_log_invoice_date_value;
    TextView txt_title_transaction_log_invoice_companyid;
    TextView txt_title_transaction_log_invoice_companyid_value;
    ImageView img_invoice_next;
    TextView txt_title_transaction_log_payment_attributes;
    View separator_title_transaction_log_payment_attributes_below;
    private UserData mUserData;
    Button button_transaction_log;

    private QProgressDialog mQProgressDialog;
    /**
     * The record decoded from the "transactionLog" extra. Every branch of setUI and both click
     * listeners read it, so it must not be null once onCreate has decoded it.
     */
    private TransactionLogModel transactionLog;
    /**
     * Payment-source entries of the record; setUI builds one dynamic row per entry, in list order,
     * so an empty list produces no rows and the remark block hangs directly under the static
     * separator.
     */
    private List<TransactionCollectionModel> arrTransactionLogDetailInfo;
    private TextView vIdentity,vCommuting;
    /**
     * Screen size in pixels, taken from the per-company cache or the default Display; it sizes the
     * scroll area, the dynamic row widths and the cancel button.
     */
    int ScreenWidth=0,ScreenHeight=0;

    /**
     * Kept so the anonymous click listeners can build Intents without qualifying the outer
     * activity.
     */
    private Context context;

    /**
     * The launching intent must carry a "transactionLog" extra holding a JSON TransactionLogModel;
     * nothing below checks for a missing extra or a null result before dereferencing the model.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transaction_log_detail);
        context=this;

        Intent intent=getIntent();
        Bundle extras = intent.getExtras();
        Gson gson = new Gson();
        // A missing key yields the empty-string default rather than null, and that is what Gson
        // receives next.
        String logString = extras.getString("transactionLog", "");
        transactionLog=gson.fromJson(logString,TransactionLogModel.class);
        // Taken once here so setUI can loop over it; later changes to the model are not reread.
        arrTransactionLogDetailInfo=transactionLog.getSourceCollection();

        // The up arrow enabled here is handled by the android.R.id.home case in
        // onOptionsItemSelected, which hides the soft keyboard and goes back.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setCustomView(R.layout.custom_actionbar);
        TextView abTitle = (TextView)getSupportActionBar().getCustomView().findViewById(R.id.textView);
        abTitle.setText(R.string.title_transaction_log_detail);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.WHITE));

        // Replaces the default up indicator with a colored arrow built from resources, so it stays
        // visible on the white action bar set just above.
        getSupportActionBar().setHomeAsUpIndicator(new CommonFunction().getColoredArrow(getResources()));

        // setUI must run after setContentView and after transactionLog is decoded, because it
        // looks up layout views and reads the model throughout.
        setUI();
    }

    /**
     * The shared form menu is inflated but both of its items are hidden, so only the up arrow is
     * shown in practice.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_car_form, menu);
        // The confirm item is retitled even though it is hidden; onOptionsItemSelected still maps
        // it to the recharge history screen.
        MenuItem menuItemConfirm=menu.findItem(R.id.action_car_confirm);
        menuItemConfirm.setVisible(false);
        menuItemConfirm.setTitle(R.string.btn_title_recharge_history);
        menu.findItem(R.id.action_car_close).setVisible(false);
        return true;
    }

    /**
     * Converts pixels to density-independent pixels by dividing by the display density; for
     * example 80 px at density 2.0 gives 40 dp.
     */
    public static float dpFromPx(final Context context, final float px) {
        return px / context.getResources().getDisplayMetrics().density;
    }

    /**
     * Converts dp to pixels by multiplying by the display density; for example 40 dp at density
     * 2.0 gives 80 px, and callers cast the float to int, which truncates.
     */
    public static float pxFromDp(final Context context, final float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /**
     * Fills the static layout from transactionLog, shows or repositions the invoice rows by
     * permission and invoice type, and appends the dynamic payment rows and remark. It also sizes
     * the scroll area and wires the cancel button.
     */
    public void setUI(){
        // The route-data cache is keyed by the stored company id, so the cached screen size and
        // user data are read per company.
        String companyid = new AppSharedSystemPreference(this.getApplicationContext()).getCompanyID();
        AppSharedRouteData routeData = new AppSharedRouteData(this.getApplication().getApplicationContext(),companyid);
        // Get the Display:
        if (routeData.getDisplayWidth() > 0 && routeData.getDisplayWidth() > 0) {
            ScreenWidth = routeData.getDisplayWidth();
            ScreenHeight = routeData.getDisplayHeight();
        }else{
            // First visit for this company: read the size from the default Display and store it so
            // later visits take the cached branch.
            display = getWindowManager().getDefaultDisplay();

            // Find the dimensions of the Display in pixels.
            ScreenWidth = display.getWidth();
            ScreenHeight = display.getHeight();

            routeData.setDisplayWidth(display.getWidth());
            routeData.setDisplayHeight(display.getHeight());
        }

        scrollview=(ScrollView)findViewById(R.id.scrollview);
        // The scroll view and the content layout both get the screen height minus 40 dp. For
        // example, 1920 px at density 2.0 gives 1840 px; the scroll view is shrunk further below
        // when a cancel prompt is shown.
        scrollview.getLayoutParams().height=ScreenHeight-((int) pxFromDp(this,40));

        constraintLayout =(ConstraintLayout)findViewById(R.id.constraintLayout_transaction_log_detail);
        constraintLayout.getLayoutParams().height= ScreenHeight-((int) pxFromDp(this,40));

        txt_transaction_log_detail_store_name=(TextView)findViewById(R.id.txt_transaction_log_detail_store_name);
        txt_transaction_log_detail_store_name.setText(transactionLog.getCounterName());
        txt_transaction_log_detail_amount=(TextView)findViewById(R.id.txt_transaction_log_detail_amount) ;
        // Both branches format the amount the same way and differ only in text color, one color
        // for negative amounts and another for zero or positive ones.
        if (transactionLog.getAmount()<0) {
            txt_transaction_log_detail_amount.setText(new CommonFunction().FormatCost(transactionLog.getAmount()));
            txt_transaction_log_detail_amount.setTextColor(Color.parseColor("#D0021B"));
        }else{
            txt_transaction_log_detail_amount.setText(new CommonFunction().FormatCost(transactionLog.getAmount()));
            txt_transaction_log_detail_amount.setTextColor(Color.parseColor("#4ECD00"));
        }

        txt_title_transaction_log_detail_date=(TextView)findViewById(R.id.txt_title_transaction_log_detail_date);
        txt_title_transaction_log_detail_date.setText(R.string.txt_title_transaction_log_detail_date);
        txt_title_transaction_log_detail_date_value=(TextView)findViewById(R.id.txt_title_transaction_log_detail_date_value);
        // The converted date string is split on a space, with the first part shown as the date and
        // the second as the time, so it must contain a space or the [1] index on the time line
        // throws.
        txt_title_transaction_log_detail_date_value.setText((new CommonFunction().ConvertToDateString(transactionLog.getPaymentDate())).split(" ")[0]);
        txt_title_transaction_log_detail_time=(TextView)findViewById(R.id.txt_title_transaction_log_detail_time);
        txt_title_transaction_log_detail_time.setText(R.string.txt_title_transaction_log_detail_time);
        txt_title_transaction_log_detail_time_value=(TextView)findViewById(R.id.txt_title_transaction_log_detail_time_value);
        txt_title_transaction_log_detail_time_value.setText((new CommonFunction().ConvertToDateString(transactionLog.getPaymentDate())).split(" ")[1]);
        txt_title_transaction_log_detail_number=(TextView)findViewById(R.id.txt_title_transaction_log_detail_number);
        txt_title_transaction_log_detail_number.setText(R.string.txt_title_transaction_log_detail_number);
        txt_title_transaction_log_detail_number_value=(TextView)findViewById(R.id.txt_title_transaction_log_detail_number_value);
        txt_title_transaction_log_detail_number_value.setText(transactionLog.getPaymentNO());

        txt_title_transaction_log_detail_number_value.setText(transactionLog.getPaymentNO());

        // The invoice status, number, date, company id and email rows are looked up here, and most
        // of them start hidden further down. The permission and invoice-type branches then reveal
        // only the rows they need.
        txt_title_transaction_log_invoice_status_value=(TextView)findViewById(R.id.txt_title_transaction_log_detail_invoice_status_value);

        txt_title_transaction_log_invoice_status=(TextView)findViewById(R.id.txt_title_transaction_log_detail_invoice_status);
        txt_title_transaction_log_invoice_status.setText(getString(R.string.txt_title_transaction_log_invoice_status));

        txt_title_transaction_log_invoice_edit=(TextView)findViewById(R.id.txt_title_transaction_log_detail_invoice_edit);
        txt_title_transaction_log_invoice_edit.setText(getString(R.string.txt_title_transaction_log_detail_invoice_edit));

        txt_title_transaction_log_invoice_number_value=(TextView)findViewById(R.id.txt_title_transaction_log_detail_invoice_number_value);

        txt_title_transaction_log_invoice_number=(TextView)findViewById(R.id.txt_title_transaction_log_detail_invoice_number);
        txt_title_transaction_log_invoice_number.setText(getString(R.string.txt_title_transaction_log_detail_invoice_number));

        txt_title_transaction_log_invoice_date_value=(TextView)findViewById(R.id.txt_title_transaction_log_detail_invoice_date_value);

        txt_title_transaction_log_invoice_date=(TextView)findViewById(R.id.txt_title_transaction_log_detail_invoice_date);
        txt_title_transaction_log_invoice_date.setText(getString(R.string.txt_title_transaction_log_detail_invoice_date));

        // The invoice arrow and edit row start invisible and are shown only in the editable branch
        // below.
        img_invoice_next=(ImageView)findViewById(R.id.img_invoice_next);
        img_invoice_next.setVisibility(View.INVISIBLE);

        txt_title_transaction_log_invoice_edit.setVisibility(View.INVISIBLE);

        txt_title_transaction_log_payment_attributes=(TextView)findViewById(R.id.txt_title_transaction_log_payment_attributes);
        txt_title_transaction_log_payment_attributes.setText(R.string.txt_title_transaction_log_payment_attributes);

        txt_title_transaction_log_invoice_companyid=(TextView)findViewById(R.id.txt_title_transaction_log_detail_invoice_companyid);
        txt_title_transaction_log_invoice_companyid_value=(TextView)findViewById(R.id.txt_title_transaction_log_detail_invoice_companyid_value);

        txt_title_transaction_log_invoice_email=(TextView)findViewById(R.id.txt_title_transaction_log_detail_invoice_email);
        txt_title_transaction_log_invoice_email.setText(R.string.txt_title_transaction_log_invoice_email);
        txt_title_transaction_log_invoice_email_value=(TextView)findViewById(R.id.txt_title_transaction_log_detail_invoice_email_value);

        // Every optional invoice row is first set to INVISIBLE rather than GONE, so it still takes
        // part in constraint layout until a branch re-anchors the separator or attributes title
        // past it.
        findViewById(R.id.separator_title_transaction_log_detail_invoice_below).setVisibility(View.VISIBLE);
        txt_title_transaction_log_invoice_number_value.setVisibility(View.INVISIBLE);
        txt_title_transaction_log_invoice_number.setVisibility(View.INVISIBLE);
        txt_title_transaction_log_invoice_date_value.setVisibility(View.INVISIBLE);
        txt_title_transaction_log_invoice_date.setVisibility(View.INVISIBLE);
        txt_title_transaction_log_invoice_companyid.setVisibility(View.INVISIBLE);
        txt_title_transaction_log_invoice_companyid_value.setVisibility(View.INVISIBLE);
        txt_title_transaction_log_invoice_email.setVisibility(View.INVISIBLE);
        txt_title_transaction_log_invoice_email_value.setVisibility(View.INVISIBLE);

        // The user's invoice-edit permission is the outer switch; a null flag or anything but "Y"
        // takes the final else, which removes the whole invoice section.
        UserDataModel userDataModel=routeData.getUserDataModel();
        if(userDataModel.getAllowEditInvoice()!=null&&userDataModel.getAllowEditInvoice().equals("Y")) {
            // The record's own flag decides between the editable layout and the read-only one;
            // unlike the user flag it is not checked for null.
            if(transactionLog.getAllowInvoiceStatus().equals("Y")) {
                // Only the width from these metrics is used, to size the edit row as the screen
                // width minus 150 px.
                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);
                int heightPixels = metrics.heightPixels;
                int widthPixels = metrics.widthPixels;

                img_invoice_next.setVisibility(View.VISIBLE);
                txt_title_transaction_log_invoice_number.setText(R.string.txt_title_transaction_log_detail_invoice_edit);
                ImageView img_invoice_next = (ImageView) findViewById(R.id.img_invoice_next);
                img_invoice_next.setVisibility(View.VISIBLE);

                txt_title_transaction_log_invoice_edit.setVisibility(View.VISIBLE);
                // Setting layout params width directly works here because the first layout pass
                // has not happened yet while onCreate is running.
                txt_title_transaction_log_invoice_edit.getLayoutParams().width = widthPixels - 150;

                txt_title_transaction_log_invoice_status.setVisibility(View.VISIBLE);
                txt_title_transaction_log_invoice_status_value.setText(transactionLog.getInvoiceStatusString());

                // For B2B and DONATE the company-id and email rows are shown with type-specific
                // labels. They are anchored under the status row, and the separator moves below
                // the email row; every other type puts the separator directly below status.
                if (transactionLog.getInvoiceType().equals("B2B")) {
                    txt_title_transaction_log_invoice_companyid.setVisibility(View.VISIBLE);
                    txt_title_transaction_log_invoice_companyid_value.setVisibility(View.VISIBLE);
                    txt_title_transaction_log_invoice_email.setVisibility(View.VISIBLE);
                    txt_title_transaction_log_invoice_email_value.setVisibility(View.VISIBLE);
                    txt_title_transaction_log_invoice_companyid.setText(getString(R.string.txt_title_transaction_log_invoice_companyid));
                    txt_title_transaction_log_invoice_email.setText(getString(R.string.txt_title_transaction_log_invoice_email));
                    txt_title_transaction_log_invoice_companyid_value.setText(transactionLog.getInvoiceBuyerID());
                    txt_title_transaction_log_invoice_email_value.setText(transactionLog.getInvoiceBuyerName());

                    // These LayoutParams fields are changed in place instead of through a
                    // ConstraintSet; they take effect when the layout is first measured.
                    ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) findViewById(R.id.txt_title_transaction_log_detail_invoice_companyid).getLayoutParams();
                    layoutParams.topToBottom = R.id.txt_title_transaction_log_detail_invoice_status;

                    ConstraintLayout.LayoutParams layoutParams2 = (ConstraintLayout.LayoutParams) findViewById(R.id.txt_title_transaction_log_detail_invoice_companyid_value).getLayoutParams();
                    layoutParams2.topToBottom = R.id.txt_title_transaction_log_detail_invoice_status;

                    ConstraintLayout.LayoutParams layoutParams_separator = (ConstraintLayout.LayoutParams) findViewById(R.id.separator_title_transaction_log_detail_invoice_below).getLayoutParams();
                    layoutParams_separator.topToBottom = R.id.txt_title_transaction_log_detail_invoice_email;
                } else if (transactionLog.getInvoiceType().equals("DONATE")) {
                    txt_title_transaction_log_invoice_companyid.setVisibility(View.VISIBLE);
                    txt_title_transaction_log_invoice_companyid_value.setVisibility(View.VISIBLE);
                    txt_title_transaction_log_invoice_email.setVisibility(View.VISIBLE);
                    txt_title_transaction_log_invoice_email_value.setVisibility(View.VISIBLE);
                    txt_title_transaction_log_invoice_companyid.setText(getString(R.string.txt_title_transaction_log_detail_invoice_donateID));
                    txt_title_transaction_log_invoice_email.setText(getString(R.string.txt_title_transaction_log_detail_invoice_donate));
                    txt_title_transaction_log_invoice_companyid_value.setText(transactionLog.getInvoiceBuyerID());
                    txt_title_transaction_log_invoice_email_value.setText(transactionLog.getInvoiceBuyerName());

                    ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) findViewById(R.id.txt_title_transaction_log_detail_invoice_companyid).getLayoutParams();
                    layoutParams.topToBottom = R.id.txt_title_transaction_log_detail_invoice_status;

                    ConstraintLayout.LayoutParams layoutParams2 = (ConstraintLayout.LayoutParams) findViewById(R.id.txt_title_transaction_log_detail_invoice_companyid_value).getLayoutParams();
                    layoutParams2.topToBottom = R.id.txt_title_transaction_log_detail_invoice_status;

                    ConstraintLayout.LayoutParams layoutParams_separator = (ConstraintLayout.LayoutParams) findViewById(R.id.separator_title_transaction_log_detail_invoice_below).getLayoutParams();
                    layoutParams_separator.topToBottom = R.id.txt_title_transaction_log_detail_invoice_email;
                } else {
                    // Types other than B2B and DONATE show no buyer rows, so the separator closes
                    // the section right after the status row.
                    ConstraintLayout.LayoutParams layoutParams_separator = (ConstraintLayout.LayoutParams) findViewById(R.id.separator_title_transaction_log_detail_invoice_below).getLayoutParams();
                    layoutParams_separator.topToBottom = R.id.txt_title_transaction_log_detail_invoice_status;
                }

                // In the editable layout the status row and its value are moved under the edit
                // row, which is shown above them.
                ConstraintLayout.LayoutParams layoutParams1 = (ConstraintLayout.LayoutParams) findViewById(R.id.txt_title_transaction_log_detail_invoice_status).getLayoutParams();
                layoutParams1.topToBottom = R.id.txt_title_transaction_log_detail_invoice_edit;

                ConstraintLayout.LayoutParams layoutParams1_value = (ConstraintLayout.LayoutParams) findViewById(R.id.txt_title_transaction_log_detail_invoice_status_value).getLayoutParams();
                layoutParams1_value.topToBottom = R.id.txt_title_transaction_log_detail_invoice_edit;


                // The edit row opens the invoice type screen with request code 0, so its result
                // arrives in onActivityResult together with the cancel flow's.
                txt_title_transaction_log_invoice_edit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The store, balance and ID extras are sent as empty strings and zeros,
                        // with isTransfer true and group type "M"; the invoice screen gets the
                        // record itself from the JSON extra.
                        Intent intent = new Intent(context, InvoiceTypeActivity.class);
                        intent.putExtra("balance", 0);
                        intent.putExtra("activityBalance", 0);
                        intent.putExtra("store", "");
                        intent.putExtra("store_desc", "");
                        intent.putExtra("store_validity_period", "");
                        intent.putExtra("counterID", "");
                        intent.putExtra("transactionID", "");
                        intent.putExtra("referenceID", "");
                        intent.putExtra("orderNO", "");
                        intent.putExtra("sourceType", "");
                        intent.putExtra("isTransfer", true);
                        intent.putExtra("selectedGroupType", "M");
                        // The whole record is serialized back to JSON so the invoice screen
                        // receives the same fields this screen decoded.
                        Gson gson = new Gson();
                        String logString = gson.toJson(transactionLog);
                        intent.putExtra("transactionLogModel", logString);
                        startActivityForResult(intent, 0);
                    }
                });
            }else{
                // Read-only layout: each invoice type chooses which of the rows hidden above
                // become visible and which view the separator hangs from.
                if(transactionLog.getInvoiceType().equals("DONATE")) {
                    txt_title_transaction_log_invoice_number_value.setVisibility(View.VISIBLE);
                    txt_title_transaction_log_invoice_number.setVisibility(View.VISIBLE);
                    txt_title_transaction_log_invoice_status_value.setText(transactionLog.getInvoiceStatusString());
                    txt_title_transaction_log_invoice_number_value.setText(transactionLog.getInvoiceBuyerName());

                    // For a donation only the number row is shown, filled with the buyer name, so
                    // the separator is hung below that value.
                    ConstraintLayout.LayoutParams layoutParams_separator = (ConstraintLayout.LayoutParams) findViewById(R.id.separator_title_transaction_log_detail_invoice_below).getLayoutParams();
                    layoutParams_separator.topToBottom = R.id.txt_title_transaction_log_detail_invoice_number_value;

                }else if(transactionLog.getInvoiceType().equals("B2B")){
                    // B2B shows number, date, company id and email rows and leaves the separator
                    // constraint as the layout file sets it.
                    txt_title_transaction_log_invoice_number_value.setVisibility(View.VISIBLE);
                    txt_title_transaction_log_invoice_number.setVisibility(View.VISIBLE);
                    txt_title_transaction_log_invoice_date.setVisibility(View.VISIBLE);
                    txt_title_transaction_log_invoice_date_value.setVisibility(View.VISIBLE);
                    txt_title_transaction_log_invoice_companyid.setVisibility(View.VISIBLE);
                    txt_title_transaction_log_invoice_companyid_value.setVisibility(View.VISIBLE);
                    txt_title_transaction_log_invoice_email.setVisibility(View.VISIBLE);
                    txt_title_transaction_log_invoice_email_value.setVisibility(View.VISIBLE);

                    txt_title_transaction_log_invoice_status_value.setText(transactionLog.getInvoiceStatusString());
                    txt_title_transaction_log_invoice_number_value.setText(transactionLog.getInvoiceNumber());
                    txt_title_transaction_log_invoice_date_value.setText(transactionLog.getInvoiceDate());
                    txt_title_transaction_log_invoice_companyid.setText(getString(R.string.txt_title_transaction_log_invoice_companyid));
                    txt_title_transaction_log_invoice_companyid_value.setText(transactionLog.getInvoiceBuyerID());
                    txt_title_transaction_log_invoice_email.setText(getString(R.string.txt_title_transaction_log_invoice_email));
                    txt_title_transaction_log_invoice_email_value.setText(transactionLog.getInvoiceBuyerName());
                }else if(transactionLog.getInvoiceType().equals("OTHER")||transactionLog.getInvoiceType().equals("NONE")){
                    txt_title_transaction_log_invoice_status_value.setText(transactionLog.getInvoiceStatusString());

                    ConstraintLayout.LayoutParams layoutParams_separator = (ConstraintLayout.LayoutParams) findViewById(R.id.separator_title_transaction_log_detail_invoice_below).getLayoutParams();
                    layoutParams_separator.topToBottom = R.id.txt_title_transaction_log_detail_invoice_status;

                    ConstraintLayout.LayoutParams layoutParams_attribute = (ConstraintLayout.LayoutParams) findViewById(R.id.txt_title_transaction_log_payment_attributes).getLayoutParams();
                    layoutParams_attribute.topToBottom = R.id.separator_title_transaction_log_detail_invoice_below;

                }else if(transactionLog.getInvoiceType().equals("CANCEL")){
                    txt_title_transaction_log_invoice_status_value.setText(transactionLog.getInvoiceStatusString());

                    ConstraintLayout.LayoutParams layoutParams_separator = (ConstraintLayout.LayoutParams) findViewById(R.id.separator_title_transaction_log_detail_invoice_below).getLayoutParams();
                    layoutParams_separator.topToBottom = R.id.txt_title_transaction_log_detail_invoice_status;

                    ConstraintLayout.LayoutParams layoutParams_attribute = (ConstraintLayout.LayoutParams) findViewById(R.id.txt_title_transaction_log_payment_attributes).getLayoutParams();
                    layoutParams_attribute.topToBottom = R.id.separator_title_transaction_log_detail_invoice_below;

                }else{
                    // Any other invoice type shows the number and date rows, and the separator
                    // moves below the date row.
                    txt_title_transaction_log_invoice_number_value.setVisibility(View.VISIBLE);
                    txt_title_transaction_log_invoice_number.setVisibility(View.VISIBLE);
                    txt_title_transaction_log_invoice_date.setVisibility(View.VISIBLE);
                    txt_title_transaction_log_invoice_date_value.setVisibility(View.VISIBLE);

                    txt_title_transaction_log_invoice_status_value.setText(transactionLog.getInvoiceStatusString());
                    txt_title_transaction_log_invoice_number_value.setText(transactionLog.getInvoiceNumber());
                    txt_title_transaction_log_invoice_date_value.setText(transactionLog.getInvoiceDate());

                    ConstraintLayout.LayoutParams layoutParams_separator = (ConstraintLayout.LayoutParams) findViewById(R.id.separator_title_transaction_log_detail_invoice_below).getLayoutParams();
                    layoutParams_separator.topToBottom = R.id.txt_title_transaction_log_detail_invoice_date;
                }
            }
        }else{
            // Without edit permission the status rows and separator are removed with GONE. The
            // attributes title is then pinned to the time row's separator so no gap remains.
            txt_title_transaction_log_invoice_status.setVisibility(View.GONE);
            txt_title_transaction_log_invoice_status_value.setVisibility(View.GONE);
            findViewById(R.id.separator_title_transaction_log_detail_invoice_below).setVisibility(View.GONE);

            ConstraintLayout.LayoutParams layoutParams_attribute = (ConstraintLayout.LayoutParams) findViewById(R.id.txt_title_transaction_log_payment_attributes).getLayoutParams();
            layoutParams_attribute.topToBottom = R.id.separator_title_transaction_log_detail_time_below;
        }

        // The static separator under the payment-attributes title is the anchor for the first
        // dynamic row.
        separator_title_transaction_log_payment_attributes_below=findViewById(R.id.separator_title_transaction_log_payment_attributes_below);

        int targetId=separator_title_transaction_log_payment_attributes_below.getId();

        // Each iteration adds one row and feeds the id it returns back as the anchor of the next
        // row. For example, with three entries the first two return their separator ids and the
        // third returns its title id.
        for (int i=0;i<arrTransactionLogDetailInfo.size();i++) {
            int id = View.generateViewId();
            // Only the last entry gets isSpace false, which leaves its divider uncolored and makes
            // the next block anchor to its title instead.
            if (i == arrTransactionLogDetailInfo.size() - 1) {
                targetId =setTitleWithImageValue(constraintLayout,targetId, arrTransactionLogDetailInfo.get(i).getAccountGroupType(), arrTransactionLogDetailInfo.get(i).getDescription(), arrTransactionLogDetailInfo.get(i).getPayAmount(), id, false);
            }else{
                targetId =setTitleWithImageValue(constraintLayout,targetId, arrTransactionLogDetailInfo.get(i).getAccountGroupType(), arrTransactionLogDetailInfo.get(i).getDescription(), arrTransactionLogDetailInfo.get(i).getPayAmount(), id, true);
            }
        }

        // After the rows come a divider, a remark heading and the remark text, each anchored to
        // the bottom of the one before.
        int separatorID= View.generateViewId();
        View separatorView=setSeparator(constraintLayout, targetId, separatorID);

        int TitleID= View.generateViewId();
        TextView txt_title= setTitle(constraintLayout, separatorView.getId(), context.getString(R.string.txt_title_transaction_log_remark), TitleID);

        int TitleEndID= View.generateViewId();
        // HTML-style "<br>" tags in the description become newlines, since the TextView shows
        // plain text.
        TextView txtEnd= setTitleEnd(constraintLayout, txt_title.getId(), transactionLog.getDescription().replace("<br>","\n"), TitleEndID);

        button_transaction_log =(Button)findViewById(R.id.button_transaction_log);
        button_transaction_log.setText(R.string.button_transaction_log_cancel);
        button_transaction_log.setTextColor(Color.WHITE);
        button_transaction_log.setBackgroundColor(Color.parseColor("#D0021B"));

        // The cancel button spans the full cached screen width.
        button_transaction_log.setWidth(ScreenWidth);

        TextView prompt_message=(TextView) findViewById(R.id.txt_transaction_log);
        prompt_message.setText(transactionLog.getCancelPromptMessage());
        prompt_message.setTextColor(Color.parseColor("#D0021B"));
        // contentWidth is the width the prompt text actually wraps to, and is used below to
        // estimate its line count.
        int contentWidth = ScreenWidth-new CommonFunction().pxFromDp(context,60);// 扣掉左右二邊共 60 dp
        prompt_message.setWidth(contentWidth);
        prompt_message.setGravity(Gravity.CENTER_HORIZONTAL);

        // measure(0,0) measures with an unspecified spec, so the text is laid out on one unbounded
        // line. Its width is the full single-line length and its height is one line.
        prompt_message.measure(0,0);
        int messageHeight = prompt_message.getMeasuredHeight();
        int messageWidth = prompt_message.getMeasuredWidth();

        // Estimated wrapped line count is the single-line width over the content width, rounded
        // up. For example, a 1500 px line in 900 px of room gives ceil(1.67) = 2 rows.
        int row = (int)Math.ceil((double) messageWidth / contentWidth);

        // A non-empty prompt shrinks the scroll view by rows times line height. For example, 1840
        // px minus 2 rows of 40 px leaves 1760 px; an empty prompt is removed with GONE and the
        // height is left unchanged.
        if(!transactionLog.getCancelPromptMessage().isEmpty()) {
            scrollview.getLayoutParams().height = ScreenHeight - ((int) pxFromDp(this, 40)) -messageHeight*row;
            prompt_message.setVisibility(View.VISIBLE);
        }else{
            prompt_message.setVisibility(View.GONE);
        }

        // Cancelling goes through LocalAuthenticationActivity with the record's identifiers and
        // the isFromTransactionLogCancel flag. Its result comes back through onActivityResult
        // under request code 0.
        button_transaction_log.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(context, LocalAuthenticationActivity.class);
                intent.putExtra("shortcut",false);
                intent.putExtra("isFromTransactionLogCancel",true);
                intent.putExtra("store",transactionLog.getCounterName());
                intent.putExtra("amount",transactionLog.getAmount());
                intent.putExtra("transactionID",transactionLog.getTransactionID());
                intent.putExtra("paymentNO",transactionLog.getPaymentNO());
                intent.putExtra("systemID",transactionLog.getSystemID());
                startActivityForResult(intent, 0);
            }
        });

        // The button is shown only when the record's cancel flag is "Y" in any letter case; the
        // listener is attached either way.
        if(transactionLog.getAllowCancelStatus().equalsIgnoreCase("Y")){
            button_transaction_log.setVisibility(View.VISIBLE);
        }else{
            button_transaction_log.setVisibility(View.GONE);
        }
    }

    /**
     * Adds one payment row (icon, title, amount and a 1 dp divider) to rootLayout and returns the
     * id the next row should anchor to. That is the divider id when isSpace is true, otherwise the
     * title id.
     */
    public int setTitleWithImageValue(ConstraintLayout rootLayout, int TargetID, String accountGroupType, String title, int value, int id,boolean isSpace){

        // The divider id is generated up front because the icon, title and amount anchor their
        // bottoms to the divider before the divider view is added.
        int separatorID= View.generateViewId();
        int ImageID= View.generateViewId();

        // The 20 dp layout params are overridden by the 15 dp constraints applied below.
        LinearLayout.LayoutParams Params = new LinearLayout.LayoutParams((int) pxFromDp(this,20), (int) pxFromDp(this,20));
        ImageView imageView = new ImageView(this);
        imageView.setLayoutParams(Params);
        imageView.setId(ImageID);

        // Entries whose account group type is "G" in any case get one icon; every other type gets
        // the other.
        if(accountGroupType.equalsIgnoreCase("G")){
            imageView.setImageResource(R.mipmap.img_qpoint_small);
        }else {
            imageView.setImageResource(R.mipmap.img_activity);
        }
        rootLayout.addView(imageView);

        //AutoLayout
        ConstraintSet constraintSetImage = new ConstraintSet();
        // Each ConstraintSet clones the layout after the new view is added, so it includes that
        // view and keeps all constraints applied by earlier steps.
        constraintSetImage.clone(rootLayout);
        constraintSetImage.constrainHeight(imageView.getId(), (int) pxFromDp(this,15));
        constraintSetImage.constrainWidth(imageView.getId(), (int) pxFromDp(this,15));
        // The row's top aligns with the anchor's top, not its bottom; the vertical gap between
        // rows comes from the divider's 10 dp top margin.
        constraintSetImage.connect(imageView.getId(), ConstraintSet.TOP, TargetID, ConstraintSet.TOP, 0);
        constraintSetImage.connect(imageView.getId(), ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT, (int) pxFromDp(this,20));
        // Top pinned to the anchor and bottom to the divider centres the icon vertically in the
        // row's space.
        constraintSetImage.connect(imageView.getId(), ConstraintSet.BOTTOM, separatorID, ConstraintSet.BOTTOM, 0);

        constraintSetImage.applyTo(rootLayout);

        // The title is wrapped in width and height, sits 5 dp right of the icon and is centred
        // between the anchor and the divider like the icon.
        LinearLayout.LayoutParams titleTextViewParams = new LinearLayout.LayoutParams(ConstraintLayout.LayoutParams.FILL_PARENT, 1);
        TextView titleTextView = new TextView(this);
        titleTextView.setLayoutParams(titleTextViewParams);
        titleTextView.setId(id);
        titleTextView.setText(title);
        titleTextView.setTextSize(16);
        titleTextView.setTextColor(Color.parseColor("#000000"));
        rootLayout.addView(titleTextView);

        //AutoLayout
        ConstraintSet constraintSetTitle = new ConstraintSet();
        constraintSetTitle.clone(rootLayout);
        constraintSetTitle.constrainHeight(titleTextView.getId(), ConstraintLayout.LayoutParams.WRAP_CONTENT);
        constraintSetTitle.constrainWidth(titleTextView.getId(), ConstraintLayout.LayoutParams.WRAP_CONTENT);

        constraintSetTitle.connect(titleTextView.getId(), ConstraintSet.TOP, TargetID, ConstraintSet.TOP,0);
        constraintSetTitle.connect(titleTextView.getId(), ConstraintSet.LEFT, imageView.getId(), ConstraintSet.RIGHT,(int)pxFromDp(this,5));
        constraintSetTitle.connect(titleTextView.getId(), ConstraintSet.BOTTOM, separatorID, ConstraintSet.BOTTOM, 0);

        constraintSetTitle.applyTo(rootLayout);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ConstraintLayout.LayoutParams.FILL_PARENT, 1);

        View addDetailDivider = new View(this);
        addDetailDivider.setLayoutParams(layoutParams);
        addDetailDivider.setId(separatorID);
        // Without isSpace the divider has no background, so it still spaces the layout but is not
        // drawn; only the last entry uses this.
        if(isSpace)
            addDetailDivider.setBackgroundColor(Color.parseColor("#C9C9CE"));
        rootLayout.addView(addDetailDivider);

        //AutoLayout
        ConstraintSet constraintSetView = new ConstraintSet();
        constraintSetView.clone(rootLayout);
        // The divider is 1 dp high and the screen width minus 40 dp wide, placed 40 dp from the
        // left. For example, at 1080 px and density 2.0 it is 1000 px wide, starting at 80 px.
        constraintSetView.constrainHeight(addDetailDivider.getId(), (int) pxFromDp(this,1));
        constraintSetView.constrainWidth(addDetailDivider.getId(), ScreenWidth-(int)pxFromDp(this,40));
        // The divider hangs 10 dp below the title, and that sets where the next row starts.
        constraintSetView.connect(addDetailDivider.getId(), ConstraintSet.TOP, titleTextView.getId(), ConstraintSet.BOTTOM,(int) pxFromDp(this,10));
        constraintSetView.connect(addDetailDivider.getId(), ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT, (int) pxFromDp(this,40));

        constraintSetView.applyTo(rootLayout);


        // The amount's id is generated locally and not returned, so nothing later anchors to it.
        int valueID= View.generateViewId();
        LinearLayout.LayoutParams valueTextViewParams = new LinearLayout.LayoutParams(ConstraintLayout.LayoutParams.FILL_PARENT, 1);
        TextView valueTextVIew = new TextView(this);
        valueTextVIew.setLayoutParams(valueTextViewParams);
        valueTextVIew.setId(valueID);
        valueTextVIew.setTextSize(16);

        // The amount color follows the sign of the whole transaction amount rather than of this
        // entry's value; the text is the same formatted value in both branches.
        if (transactionLog.getAmount()<0) {
            valueTextVIew.setText(new CommonFunction().FormatCost(value));
            valueTextVIew.setTextColor(Color.parseColor("#D0021B"));
        }else{
            valueTextVIew.setText(new CommonFunction().FormatCost(value));
            valueTextVIew.setTextColor(Color.parseColor("#4ECD00"));
        }

        rootLayout.addView(valueTextVIew);

        //AutoLayout
        ConstraintSet constraintSetValue = new ConstraintSet();
        constraintSetValue.clone(rootLayout);
        constraintSetValue.constrainHeight(valueTextVIew.getId(), ConstraintLayout.LayoutParams.WRAP_CONTENT);
        constraintSetValue.constrainWidth(valueTextVIew.getId(), ConstraintLayout.LayoutParams.WRAP_CONTENT);
        // The amount is pinned 20 dp from the right edge and centred between the anchor and the
        // divider, level with the title.
        constraintSetValue.connect(valueTextVIew.getId(), ConstraintSet.TOP, TargetID, ConstraintSet.TOP,0);
        constraintSetValue.connect(valueTextVIew.getId(), ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT, (int)pxFromDp(this,20));
        constraintSetValue.connect(valueTextVIew.getId(), ConstraintSet.BOTTOM, separatorID, ConstraintSet.BOTTOM, 0);

        constraintSetValue.applyTo(rootLayout);

        // Returning the divider lets the next row start below a drawn line; returning the title id
        // for the last row lets setSeparator place the closing divider 10 dp below its title.
        if(isSpace)
            return (separatorID);
        else
            return (id);
    }

    /**
     * Adds a black 16 sp heading 10 dp below TargetID and 20 dp from the left, and returns it so
     * the caller can anchor the next view to its id.
     */
    public TextView setTitle(ConstraintLayout rootLayout, int TargetID, String title, int id){
        LinearLayout.LayoutParams Params = new LinearLayout.LayoutParams(ConstraintLayout.LayoutParams.FILL_PARENT, 1);
        TextView textView = new TextView(this);
        textView.setLayoutParams(Params);
        textView.setId(id);
        textView.setText(title);
        textView.setTextSize(16);
        textView.setTextColor(Color.parseColor("#000000"));
        rootLayout.addView(textView);

        //AutoLayout
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(rootLayout);
        constraintSet.constrainHeight(textView.getId(), ConstraintLayout.LayoutParams.WRAP_CONTENT);
        // Width is the screen width minus 40 dp, so with the 20 dp left margin the text also keeps
        // 20 dp clear on the right.
        constraintSet.constrainWidth(textView.getId(), ScreenWidth-(int)pxFromDp(this,40));

        constraintSet.connect(textView.getId(), ConstraintSet.TOP, TargetID, ConstraintSet.BOTTOM,(int) pxFromDp(this,10));
        constraintSet.connect(textView.getId(), ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT, (int) pxFromDp(this,20));

        constraintSet.applyTo(rootLayout);

        return textView;

    }

    /**
     * Same as setTitle, but it also ties the view's bottom to the content layout's bottom with a
     * 100 dp margin, closing the chain of dynamic views.
     */
    public TextView setTitleEnd(ConstraintLayout rootLayout, int TargetID, String title, int id){
        LinearLayout.LayoutParams Params = new LinearLayout.LayoutParams(ConstraintLayout.LayoutParams.FILL_PARENT, 1);
        TextView textView = new TextView(this);
        textView.setLayoutParams(Params);
        textView.setId(id);
        textView.setText(title);
        textView.setTextSize(16);
        textView.setTextColor(Color.parseColor("#000000"));
        rootLayout.addView(textView);

        //AutoLayout
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(rootLayout);
        constraintSet.constrainHeight(textView.getId(), ConstraintLayout.LayoutParams.WRAP_CONTENT);
        constraintSet.constrainWidth(textView.getId(), ScreenWidth-(int)pxFromDp(this,40));

        constraintSet.connect(textView.getId(), ConstraintSet.TOP, TargetID, ConstraintSet.BOTTOM,(int) pxFromDp(this,10));
        constraintSet.connect(textView.getId(), ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT, (int) pxFromDp(this,20));

        // Uses the constraintLayout field rather than rootLayout; setUI passes that same layout,
        // so both refer to one view.
        constraintSet.connect(textView.getId(), ConstraintSet.BOTTOM, constraintLayout.getId(), ConstraintSet.BOTTOM, (int) pxFromDp(this,100));
        constraintSet.applyTo(rootLayout);

        return textView;

    }

    /**
     * Adds a right-aligned formatted amount 10 dp below TargetID. When the transaction amount is
     * negative the text is prefixed with "-" and uses the negative color.
     */
    public TextView setValue(ConstraintLayout rootLayout, int TargetID, int value, int id){
        LinearLayout.LayoutParams Params = new LinearLayout.LayoutParams(ConstraintLayout.LayoutParams.FILL_PARENT, 1);
        TextView textView = new TextView(this);
        textView.setLayoutParams(Params);
        textView.setId(id);
        if (transactionLog.getAmount()<0) {
            textView.setText("-"+new CommonFunction().FormatCost(value));
            textView.setTextColor(Color.parseColor("#D0021B"));
        }else{
            textView.setText(new CommonFunction().FormatCost(value));
            textView.setTextColor(Color.parseColor("#4ECD00"));
        }

        rootLayout.addView(textView);

        //AutoLayout
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(rootLayout);
        constraintSet.constrainHeight(textView.getId(), ConstraintLayout.LayoutParams.WRAP_CONTENT);
        constraintSet.constrainWidth(textView.getId(), ConstraintLayout.LayoutParams.WRAP_CONTENT);

        constraintSet.connect(textView.getId(), ConstraintSet.TOP, TargetID, ConstraintSet.BOTTOM,(int) pxFromDp(this,10));
        constraintSet.connect(textView.getId(), ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT, (int) pxFromDp(this,20));

        constraintSet.applyTo(rootLayout);

        return textView;

    }

    /**
     * Plain-text variant: adds an unstyled, right-aligned TextView 10 dp below TargetID, 20 dp
     * from the right edge, and returns it.
     */
    public TextView setValue(ConstraintLayout rootLayout, int TargetID, String value, int id){
        LinearLayout.LayoutParams Params = new LinearLayout.LayoutParams(ConstraintLayout.LayoutParams.FILL_PARENT, 1);
        TextView textView = new TextView(this);
        textView.setLayoutParams(Params);
        textView.setId(id);
        textView.setText(value);
        rootLayout.addView(textView);

        //AutoLayout
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(rootLayout);
        constraintSet.constrainHeight(textView.getId(), ConstraintLayout.LayoutParams.WRAP_CONTENT);
        constraintSet.constrainWidth(textView.getId(), ConstraintLayout.LayoutParams.WRAP_CONTENT);

        constraintSet.connect(textView.getId(), ConstraintSet.TOP, TargetID, ConstraintSet.BOTTOM,(int) pxFromDp(this,10));
        constraintSet.connect(textView.getId(), ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT, (int) pxFromDp(this,20));

        constraintSet.applyTo(rootLayout);

        return textView;

    }


    /**
     * Adds a 1 dp colored divider 10 dp below TargetID and returns the view; setUI uses its id as
     * the anchor for the remark heading.
     */
    public View setSeparator(ConstraintLayout rootLayout, int TargetID, int id){

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ConstraintLayout.LayoutParams.FILL_PARENT, (int)pxFromDp(this,1));

        View addDetailDivider = new View(this);
        addDetailDivider.setLayoutParams(layoutParams);
        addDetailDivider.setBackgroundColor(Color.parseColor("#C9C9CE"));
        addDetailDivider.setId(id);
        rootLayout.addView(addDetailDivider);

        //AutoLayout
        ConstraintSet constraintSetView = new ConstraintSet();
        constraintSetView.clone(rootLayout);
        constraintSetView.constrainHeight(addDetailDivider.getId(), (int)pxFromDp(this,1));
        // A width of 0 means match-constraint in ConstraintSet, so the divider's width comes from
        // its constraints and not from its content.
        constraintSetView.constrainWidth(addDetailDivider.getId(), 0);
        constraintSetView.connect(addDetailDivider.getId(), ConstraintSet.TOP, TargetID, ConstraintSet.BOTTOM,(int) pxFromDp(this,10));
        constraintSetView.applyTo(rootLayout);

        return addDetailDivider;
    }

    /**
     * Each handled item hides the soft keyboard before leaving or navigating, and returns true so
     * the default handling is skipped.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow behaves like the back key and returns to the caller without setting a
            // result.
            case android.R.id.home:
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                onBackPressed();
                return true;

            // The close item finishes directly without a result; onCreateOptionsMenu hides it.
            case R.id.action_car_close:
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                finish();
                return true;
            // The confirm item, retitled to recharge history and hidden in onCreateOptionsMenu,
            // opens that history screen with request code 0.
            case R.id.action_car_confirm:
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                Intent intent=new Intent(this, CashRechargeHistoryActivity.class);
                startActivityForResult(intent, 0);

                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }


    /**
     * Both the invoice edit and cancel flows use request code 0, so only resultCode is checked.
     * The cancel code, 1 and the main-page code are each passed back to this screen's caller
     * before finishing, and any other result leaves the screen open.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Passing the same code on lets the activity that opened this screen react to a completed
        // cancellation.
        if(resultCode == CommonFunction.BACK_TRANSACTIONLOG_CANCEL){
            setResult(CommonFunction.BACK_TRANSACTIONLOG_CANCEL);
            finish();
        }else if(resultCode == 1){
            setResult(1);
            finish();
        }else if(resultCode == CommonFunction.BACK_MAIN_PAGE){
            setResult(CommonFunction.BACK_MAIN_PAGE);
            finish();
        }

    }
}
