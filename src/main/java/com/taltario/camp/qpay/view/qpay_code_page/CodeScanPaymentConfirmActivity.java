/*
 * Shows a confirmation screen for a scanned-code payment, a receive-by-code request or a point
 * transfer, built from the starting intent's extras, and then hands off the chosen action.
 * onCreate reads the extras into fields and calls setUI, which sizes and fills the views, switches
 * transfer-only and payment-only blocks on or off, and renders the notice text on a background
 * thread. The pay button either forwards the same data to LocalAuthenticationActivity or, for code
 * type "6", posts API_Payment_Confirm itself and opens the success screen or an error dialog from
 * its callback. Child screens report back through onActivityResult, which passes result 1 or
 * BACK_MAIN_PAGE up to the caller and closes this screen.
 */
package com.taltario.camp.qpay.view.qpay_code_page;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.syriza.cmp.library.QProgressDialog;
import com.google.gson.Gson;
import com.taltario.camp.qpay.CommonFunction;
import com.taltario.camp.qpay.R;
import com.taltario.camp.qpay.data.PayeeAccountModel;
import com.taltario.camp.qpay.data.PaymentConfirmModel;
import com.taltario.camp.qpay.data.PointSummaryForTransferModel;
import com.taltario.camp.qpay.data.UserData;
import com.taltario.camp.qpay.library.AppSharedRouteData;
import com.taltario.camp.qpay.library.AppSharedSystemPreference;
import com.taltario.camp.qpay.restapi.mycar.API_Payment_Confirm;
import com.taltario.camp.qpay.view.qpay_home_page.PointDetailActivity;

import java.io.InputStream;
import java.net.URL;

/**
 * The mode flags isTransfer and qrcodeType are assigned only in onCreate and then drive every
 * branch in setUI and in the pay button handler.
 */
public class CodeScanPaymentConfirmActivity extends AppCompatActivity {
    private Context context;
    Display display;
    private AppSharedRouteData routeData;
    private String mCompanyId, mCurrentUser;
    private ViewPager mViewPager;
    private TextView mTextViewUserDept;
    private TextView mTextViewUserName;
    private QProgressDialog mQProgressDialog;
    private UserData mUserData;
    private TextView vCommuting;
    private TextView vIdentity;
    ImageView img_icon_qpay,img_transfer_qa,img_icon_qpay_user;
    TextView txt_user_qpay_name,txt_icon_qpay,txt_store_qpay_name,txt_store_qpay_amount,txt_store_qpay_desc,txt_title_notice,txt_hint_notice_one,txt_user_qpay,txt_store_qpay_validity_period,txt_transer_dept,txt_pay_point_value,txt_pay_point_activity_value,txt_user_qpay_company,txt_user_qpay_dept;
    Button button_pay;
    EditText edt_transfer_desc;
    private PayeeAccountModel transferListModel;
    private PointSummaryForTransferModel pointSummaryForTransfer;
    /**
     * Raw JSON of the transfer point summary, kept alongside the parsed object so it can be passed
     * unchanged to PointDetailActivity.
     */
    private String pointSummaryForTransferModel;


    /**
     * Point values arrive as int extras and default to 0 when absent; amount is shown on the
     * screen and the button and is sent on to the next step.
     */
    private int amount = 0,balance = 0,activityBalance = 0;
    /**
     * Identifiers from the scanned code default to empty strings, so they can be forwarded in
     * extras and API calls without null checks.
     */
    private String store = "", store_desc = "",store_validity_period = "", transactionID = "", referenceID = "", orderNO = "", sourceType = "", counterID = "";
    private boolean isTransfer=false;
    private String sourceDeviceID = "";
    /**
     * Selects the point icon in setUI: "A" picks the activity icon and any other value picks the
     * standard point icon.
     */
    private String transferGroupType="G";
    private String qrcodeType = "";

    /**
     * Screen size in pixels, taken from the AppSharedRouteData cache or measured and stored there;
     * used to size views and the error dialogs.
     */
    int ScreenWidth = 0,ScreenHeight = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_code_scan_confirm);
        context = this;
        // getExtras() is dereferenced directly here, so the starting intent must carry extras or
        // onCreate fails.
        qrcodeType = getIntent().getExtras().getString("qrcodeType", "");
        isTransfer = getIntent().getBooleanExtra("isTransfer", false);
        // The title checks transfer first, then uses the receive title for type "6", and the pay
        // title otherwise.
        new CommonFunction().setActionBarAndStatusBarAndArrow(this, this, isTransfer ? R.string.title_transfer_payment : (qrcodeType.equalsIgnoreCase("6") ? R.string.icon_scan_receive : R.string.icon_scan_pay), getResources());
        amount = getIntent().getIntExtra("amount", 0);
        balance = getIntent().getIntExtra("balance", 0);
        activityBalance = getIntent().getIntExtra("activityBalance", 0);
        store = getIntent().getExtras().getString("store","");
        store_desc = getIntent().getExtras().getString("store_desc","");
        store_validity_period = getIntent().getExtras().getString("store_validity_period","");

        transactionID = getIntent().getExtras().getString("transactionID","");
        referenceID = getIntent().getExtras().getString("referenceID","");
        orderNO = getIntent().getExtras().getString("orderNO","");
        sourceType = getIntent().getExtras().getString("sourceType","");
        counterID = getIntent().getExtras().getString("counterID","");
        // Defaults to "G" when absent, which selects the standard point icon.
        transferGroupType = getIntent().getExtras().getString("transferGroupType","G");
        sourceDeviceID = (getIntent().getExtras() != null) ? getIntent().getExtras().getString("sourceDeviceID","") : "";
        // Transfer mode needs both JSON extras, because setUI reads transferListModel and
        // pointSummaryForTransfer without null checks.
        if(isTransfer){
            transferListModel = new Gson().fromJson(getIntent().getExtras().getString("transferListModel",""), PayeeAccountModel.class);
            pointSummaryForTransferModel = getIntent().getExtras().getString("pointSummaryForTransferModel","");
            pointSummaryForTransfer = new Gson().fromJson(pointSummaryForTransferModel,PointSummaryForTransferModel.class);
        }
        setUI();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Reuses a shared form menu but hides both of its items, so no action items are visible.
        getMenuInflater().inflate(R.menu.menu_car_form, menu);
        menu.findItem(R.id.action_car_confirm).setVisible(false);
        menu.findItem(R.id.action_car_close).setVisible(false);
        return true;
    }
    /**
     * Divides by display density; for example, 390 px at density 3.0 gives 130 dp.
     */
    public static float dpFromPx(final Context context, final float px) {
        return px / context.getResources().getDisplayMetrics().density;
    }
    /**
     * Multiplies by display density; for example, 13 dp at density 3.0 gives 39 px.
     */
    public static float pxFromDp(final Context context, final float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }
    /**
     * Must run after setContentView and after onCreate has filled the extras fields, since it
     * looks up views and branches on isTransfer, qrcodeType and the amounts.
     */
    public void setUI(){
        String _completePreference = new AppSharedSystemPreference(this.context).getCompanyID();
        routeData = new AppSharedRouteData(this.context.getApplicationContext(),_completePreference);
        new CommonFunction().FormatCost(amount);

        // A cached display width above zero is reused together with the cached height; otherwise
        // the default display is measured and both values are written back to the cache.
        final AppSharedRouteData appSharedRouteData = new AppSharedRouteData(this.getApplication().getApplicationContext(),_completePreference);
        if(appSharedRouteData.getDisplayWidth()>0 && appSharedRouteData.getDisplayWidth()>0){
            ScreenWidth = appSharedRouteData.getDisplayWidth();
            ScreenHeight = appSharedRouteData.getDisplayHeight();
        }else{
            display = getWindowManager().getDefaultDisplay();
            ScreenWidth = display.getWidth();
            ScreenHeight = display.getHeight();
            appSharedRouteData.setDisplayWidth(display.getWidth());
            appSharedRouteData.setDisplayHeight(display.getHeight());
        }

        img_icon_qpay_user =(ImageView) findViewById(R.id.img_icon_qpay_user);
        // A null or empty portrait URL uses the default head image, and so does any exception
        // while reading the profile, for example a missing user model.
        try {
            if(appSharedRouteData.getUserDataModel().getPortraitPictureUrl() == null || appSharedRouteData.getUserDataModel().getPortraitPictureUrl().equals("")) {
                img_icon_qpay_user.setBackgroundResource(R.mipmap.img_listhead);
            } else {
                new CommonFunction.DownloadImageTask(img_icon_qpay_user).execute(appSharedRouteData.getUserDataModel().getPortraitPictureUrl());
            }
        }catch(Exception ex){
            img_icon_qpay_user.setBackgroundResource(R.mipmap.img_listhead);
        }
        txt_user_qpay_name =(TextView) findViewById(R.id.txt_user_qpay_name);
        txt_user_qpay_name.getLayoutParams().width = ScreenWidth - new CommonFunction().pxFromDp(context, 130);
        txt_user_qpay_name.setText(appSharedRouteData.getUserDataModel().getAccountName());
        txt_user_qpay_name.setTextColor(Color.parseColor("#4A4A4A"));
        txt_user_qpay =(TextView) findViewById(R.id.txt_user_qpay);
        txt_user_qpay.setText(qrcodeType.equalsIgnoreCase("6") ? context.getString(R.string.txt_user_pay_now3) : context.getString(R.string.txt_user_pay_now2));
        txt_user_qpay.setTextColor(Color.parseColor("#D0021B"));
        txt_user_qpay.setVisibility(View.GONE);
        txt_pay_point_value =(TextView) findViewById(R.id.txt_pay_point_value);
        txt_pay_point_value.setText(new CommonFunction().FormatCost(balance));

        // Activity points are shown only outside transfer mode, and only when the activity balance
        // is non-zero.
        if (activityBalance == 0 ||isTransfer){
            findViewById(R.id.img_pay_point_activity).setVisibility(View.GONE);
            findViewById(R.id.txt_pay_point_activity_value).setVisibility(View.GONE);
        }else {
            findViewById(R.id.img_pay_point_activity).setVisibility(View.VISIBLE);
            findViewById(R.id.txt_pay_point_activity_value).setVisibility(View.VISIBLE);
        }
        txt_pay_point_activity_value =(TextView) findViewById(R.id.txt_pay_point_activity_value);
        txt_pay_point_activity_value.setText(R.string.txt_still_has_activity_points);
        // Non-guest users see the fixed prompt string; only guests see the formatted activity
        // balance.
        if (appSharedRouteData.getIsGuest()) {
            txt_pay_point_activity_value.setText(new CommonFunction().FormatCost(activityBalance));
        }

        txt_icon_qpay =(TextView) findViewById(R.id.txt_icon_qpay);
        txt_icon_qpay.setText("QPay");
        GradientDrawable layout = new GradientDrawable();
        // The badge corner radius of 13 dp becomes 39 px at density 3.0.
        layout.setCornerRadius(pxFromDp(context, 13));
        layout.setColor(Color.parseColor("#05803C"));
        txt_icon_qpay.setBackground(layout);
        // Badge size is a fraction of the screen, and the casts truncate: 1080 x 1920 gives 169.56
        // -> 169 px wide and 71.04 -> 71 px high.
        txt_icon_qpay.setWidth((int)((double)ScreenWidth*0.157));
        txt_icon_qpay.setHeight((int)((double)ScreenHeight*0.037));
        img_icon_qpay = (ImageView) findViewById(R.id.img_icon_qpay);
        img_icon_qpay.setImageResource(R.mipmap.img_code_qpay);


        txt_store_qpay_name = (TextView) findViewById(R.id.txt_store_qpay_name);
        txt_user_qpay_company = (TextView) findViewById(R.id.txt_user_qpay_company);
        txt_user_qpay_dept = (TextView) findViewById(R.id.txt_user_qpay_dept);
        // The payer's company and department lines appear only in transfer mode.
        if(isTransfer){
            txt_user_qpay_company.setVisibility(View.VISIBLE);
            txt_user_qpay_dept.setVisibility(View.VISIBLE);
        }else{
            txt_user_qpay_company.setVisibility(View.GONE);
            txt_user_qpay_dept.setVisibility(View.GONE);
        }
        edt_transfer_desc = (EditText) findViewById(R.id.edt_transfer_desc);
        img_transfer_qa = (ImageView) findViewById(R.id.img_transfer_qa);
        ((ImageView)findViewById(R.id.img_pay_point)).setImageResource(transferGroupType.equalsIgnoreCase("A") ?  R.mipmap.img_activity : R.mipmap.img_qpoint_small);
        ((ImageButton)findViewById(R.id.img_store_qpay_amount)).setBackgroundResource(transferGroupType.equalsIgnoreCase("A") ?  R.mipmap.img_activity : R.mipmap.img_qpoint_small);
        if(isTransfer){
            txt_user_qpay_company.setText(appSharedRouteData.getUserDataModel().getCompanyName());
            txt_user_qpay_dept.setText(appSharedRouteData.getUserDataModel().getDepname());
            // The fourth card block and its separator appear only in transfer mode.
            findViewById(R.id.cardview_code_scan_with_amount_block_four).setVisibility(View.VISIBLE);
            findViewById(R.id.separator_block_four).setVisibility(View.VISIBLE);
            // With no description passed in, a default is built from the payer name, the
            // transfer-to string and the payee name, then copied into store_desc; the pay button
            // and the success screen send store_desc, not later edits to the text box.
            if(store_desc.isEmpty()){
                edt_transfer_desc.setText(appSharedRouteData.getUserDataModel().getAccountName()+getString(R.string.txt_user_transfer_now2)+transferListModel.getName());
                store_desc = edt_transfer_desc.getText().toString();
            }else{
                edt_transfer_desc.setText(store_desc);
            }
            img_transfer_qa.setVisibility(View.VISIBLE);
            // Both the balance and the help icon open PointDetailActivity with the raw summary
            // JSON, using request code 0, so its result goes through onActivityResult like the
            // other child screens.
            txt_pay_point_value.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, PointDetailActivity.class);
                    intent.putExtra("isTransfer", true);
                    intent.putExtra("pointSummaryForTransferModel", pointSummaryForTransferModel);
                    startActivityForResult(intent, 0);
                }
            });
            img_transfer_qa.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, PointDetailActivity.class);
                    intent.putExtra("isTransfer", true);
                    intent.putExtra("pointSummaryForTransferModel", pointSummaryForTransferModel);
                    startActivityForResult(intent, 0);
                }
            });
        }else{
            findViewById(R.id.cardview_code_scan_with_amount_block_four).setVisibility(View.GONE);
            findViewById(R.id.separator_block_four).setVisibility(View.GONE);
            img_transfer_qa.setVisibility(View.GONE);
        }

        // In transfer mode the store lines show the payee's plant and department, with the payee
        // name in the larger line below; otherwise they show the scanned store and its
        // description.
        if(isTransfer){
            txt_store_qpay_name.setText(transferListModel.getCompanyPlantName());
        }else{
            txt_store_qpay_name.setText(store);
        }
        txt_store_qpay_desc = (TextView) findViewById(R.id.txt_store_qpay_desc);
        if(isTransfer){
            txt_store_qpay_desc.setText(transferListModel.getDepName());
        }else{
            // Break tags are stripped because the description is forced onto a single line just
            // below.
            txt_store_qpay_desc.setText(store_desc.replace("<br>", ""));
        }
        txt_store_qpay_desc.setSingleLine(true);

        txt_transer_dept =(TextView) findViewById(R.id.txt_transer_dept);
        if(isTransfer){
            txt_transer_dept.setVisibility(View.VISIBLE);
            txt_transer_dept.setText(transferListModel.getName());
            txt_store_qpay_name.setTextSize(14);
            txt_store_qpay_name.setTextColor(Color.parseColor("#808080"));
            txt_store_qpay_desc.setTextSize(14);
            txt_store_qpay_desc.setTextColor(Color.parseColor("#808080"));
            txt_transer_dept.setTextSize(24);
            findViewById(R.id.cardview_code_scan_with_amount_block_three).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.txt_transfer_to)).setText(R.string.txt_user_transfer_now2);
        }else{
            txt_transer_dept.setVisibility(View.GONE);
            txt_store_qpay_name.setTextSize(24);
            txt_store_qpay_desc.setTextSize(16);
            txt_transer_dept.setTextSize(16);
            ((TextView) findViewById(R.id.txt_transfer_to)).setText(qrcodeType.equalsIgnoreCase("6") ? R.string.txt_user_pay_now3 : R.string.txt_user_pay_now2);
            // For type "6" the third card block is hidden; transfers and all other payment types
            // show it.
            if(qrcodeType.equalsIgnoreCase("6")){
                findViewById(R.id.cardview_code_scan_with_amount_block_three).setVisibility(View.GONE);
            }else{
                findViewById(R.id.cardview_code_scan_with_amount_block_three).setVisibility(View.VISIBLE);
            }
        }

        txt_store_qpay_amount =(TextView) findViewById(R.id.txt_store_qpay_amount);
        txt_store_qpay_amount.setText(new CommonFunction().FormatCost(amount));
        txt_store_qpay_validity_period = (TextView) findViewById(R.id.txt_store_qpay_validity_period);
        txt_store_qpay_validity_period.setText(store_validity_period);
        // The validity line is hidden when no period was passed in.
        if (store_validity_period.isEmpty()){
            txt_store_qpay_validity_period.setVisibility(View.GONE);
        }
        else {
            txt_store_qpay_validity_period.setVisibility(View.VISIBLE);
        }
        txt_title_notice =(TextView) findViewById(R.id.txt_title_notice);
        txt_title_notice.setText(R.string.txt_title_notice);
        txt_hint_notice_one =(TextView) findViewById(R.id.txt_hint_notice_one);
        txt_hint_notice_one.getLayoutParams().width = ScreenWidth - new CommonFunction().pxFromDp(context,60);
        if(isTransfer)
        {
            // The prompt holds literal backslash-n pairs, which become real line breaks here, so
            // "a\\nb" shows as two lines.
            txt_hint_notice_one.setText(pointSummaryForTransfer.getPromptDescription2().replace("\\n", "\n"));
        }
        else
        {
            // The markers "ooxx" and "xxoo" in the notice string become inline image tags for the
            // point and activity icons, so the text must go through Html.fromHtml with an image
            // getter.
            String notice_content = context.getString(R.string.txt_hint_notice_one).replace("ooxx", "<IMG src=\"https://assets.example/images/img_qpoint_small@2x.png\" width=14 ></IMG>").replace("xxoo", "<IMG src=\"https://assets.example/images/img_activity_big@2x.png\" width=14 ></IMG>");
            String memo_appendtext = appSharedRouteData.getUserDataModel().getPointDescription();
            // A non-empty point description from the user model is appended as item 3 after two
            // line breaks; a null or empty one adds nothing.
            if (memo_appendtext != null && !memo_appendtext.isEmpty())notice_content+="<BR><BR>3."+memo_appendtext;
            final String mNotice_content = notice_content;
            // Parse the HTML off the UI thread, since the image getter downloads the inline icons
            new Thread(new Runnable() {
                public void run()
                {
                    // Fetches each image source over the network and scales it to a 14 dp square.
                    // Any failure, including a stream that cannot be decoded, returns null for
                    // that image, and the finally block closes the stream on every path.
                    Html.ImageGetter imgGetter = new Html.ImageGetter() {
                        public Drawable getDrawable(String source) {
                            Drawable drawable = null;
                            InputStream is = null;
                            try {
                                URL url = new URL(source);
                                is = (InputStream) url.getContent();
                                drawable = Drawable.createFromStream(is, "src");
                                drawable.setBounds(0, 0, new CommonFunction().pxFromDp(context,14), new CommonFunction().pxFromDp(context,14));
                                is.close();
                                return drawable;
                            } catch (Exception ex) {
                                return null;
                            } finally {
                                if (is != null) {
                                    try {
                                        is.close();
                                    } catch (Exception ignored) {
                                    }
                                }
                            }
                        }
                    };
                    // fromHtml calls the getter once per image tag on this same thread, so both
                    // downloads finish before the Spanned is built.
                    final Spanned sp = Html.fromHtml(mNotice_content, imgGetter, null);
                    // wait(500) requires holding this Runnable's monitor, hence the synchronized
                    // block; the thread pauses up to 500 ms before posting the text.
                    synchronized (this) {
                        try {
                            wait(500);
                            // setText must run on the UI thread, so the parsed text is posted
                            // through runOnUiThread.
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    txt_hint_notice_one.setText(sp);
                                }
                            });
                        } catch (InterruptedException e) {
                            // If the thread is interrupted, the post is skipped and the HTML
                            // notice is never applied to the view.
                            e.printStackTrace();
                        }
                    }
                }
            }).start();
        }

        button_pay =(Button) findViewById(R.id.button_pay);
        // The label picks transfer, receive for type "6", or pay, then adds the formatted amount
        // and the point type string, separated by spaces.
        button_pay.setText((isTransfer ? context.getText(R.string.txt_button_transfer) : (qrcodeType.equalsIgnoreCase("6") ? context.getText(R.string.txt_user_pay_now3) : context.getText(R.string.txt_button_pay)))+ " " + new CommonFunction().FormatCost(amount)+ " "+context.getString(R.string.title_point_type));
        button_pay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Every type except "6" goes through LocalAuthenticationActivity with all the scan
                // data; type "6" is confirmed directly through the API call below.
                if (!qrcodeType.equalsIgnoreCase("6")) {
                    Intent intent = new Intent(context, LocalAuthenticationActivity.class);
                    intent.putExtra("amount", amount);
                    // Sends the displayed name, which in transfer mode is the payee's plant rather
                    // than the store extra.
                    intent.putExtra("store", txt_store_qpay_name.getText().toString());
                    intent.putExtra("store_desc", store_desc);
                    intent.putExtra("transactionID", transactionID);
                    intent.putExtra("counterID", counterID);
                    intent.putExtra("referenceID", referenceID);
                    intent.putExtra("orderNO", orderNO);
                    intent.putExtra("sourceType", sourceType);
                    intent.putExtra("PaymentSuccess", true);
                    intent.putExtra("isTransfer", isTransfer);
                    // The payee model is serialised back to JSON because the extras carry it as a
                    // string.
                    intent.putExtra("transferListModel", new Gson().toJson(transferListModel));
                    intent.putExtra("sourceDeviceID", sourceDeviceID);
                    intent.putExtra("qrcodeType", qrcodeType);
                    intent.putExtra("shortcut", false);
                    // Request code 0; a result of 1 or BACK_MAIN_PAGE from
                    // LocalAuthenticationActivity is passed up by onActivityResult.
                    startActivityForResult(intent, 0);
                } else {
                    // 收款動作
                    API_Payment_Confirm apiPaymentConfirm = new API_Payment_Confirm(context, transactionID, referenceID, orderNO, sourceType, "", String.valueOf(amount), "", store_desc, counterID, isTransfer ? "5" : (!qrcodeType.equalsIgnoreCase("6") ? "2" : "6"), isTransfer ? transferListModel.getAccountID() : "", "3", "", "", sourceDeviceID, true);
                    apiPaymentConfirm.setCallBack(new API_Payment_Confirm.API_Payment_ConfirmCallBack() {
                                @Override
                                public void handleResponse(Context context, PaymentConfirmModel paymentConfirmModel, String errorMessage) {
                                    try {
                                        String mCompanyId = new AppSharedSystemPreference(context).getCompanyID();
                                        final AppSharedRouteData appSharedRouteData = new AppSharedRouteData(context.getApplicationContext(), mCompanyId);
                                        // The screen size is read again here because the error
                                        // dialogs below are sized from ScreenWidth and
                                        // ScreenHeight.
                                        if (appSharedRouteData.getDisplayWidth() > 0 && appSharedRouteData.getDisplayWidth() > 0) {
                                            ScreenWidth = appSharedRouteData.getDisplayWidth();
                                            ScreenHeight = appSharedRouteData.getDisplayHeight();
                                        } else {
                                            display = getWindowManager().getDefaultDisplay();
                                            ScreenWidth = display.getWidth();
                                            ScreenHeight = display.getHeight();
                                            appSharedRouteData.setDisplayWidth(display.getWidth());
                                            appSharedRouteData.setDisplayHeight(display.getHeight());
                                        }
                                        // A returned model means success: its amount, counter,
                                        // IDs, source list, date and number go to
                                        // CodeScanPaymentSuccessActivity, started with request
                                        // code BACK_MAIN_PAGE, while onActivityResult checks only
                                        // the result code.
                                        if (paymentConfirmModel != null) {
                                            Intent intent = new Intent(context, CodeScanPaymentSuccessActivity.class);
                                            intent.putExtra("amount", paymentConfirmModel.getAmount());
                                            intent.putExtra("store", paymentConfirmModel.getCounterName());
                                            // A transfer keeps its local description; otherwise
                                            // the server's description is shown.
                                            intent.putExtra("store_desc", isTransfer ? store_desc : paymentConfirmModel.getDescription());
                                            intent.putExtra("transactionID", paymentConfirmModel.getTransactionID());
                                            intent.putExtra("sourceCollection", new Gson().toJson(paymentConfirmModel.getSourceCollection()));
                                            intent.putExtra("paymentDate", paymentConfirmModel.getPaymentDate());
                                            intent.putExtra("paymentNO", paymentConfirmModel.getPaymentNO());
                                            intent.putExtra("isTransfer", isTransfer);
                                            intent.putExtra("transferListModel", new Gson().toJson(transferListModel));
                                            startActivityForResult(intent, CommonFunction.BACK_MAIN_PAGE);

                                        } else if (errorMessage != null && !errorMessage.isEmpty()) {
                                            Dialog progressDialog = (new CommonFunction().showProgressDialog(ScreenWidth, ScreenHeight, context, errorMessage));
                                            progressDialog.findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    // Confirming the error closes this screen and passes
                                                    // BACK_MAIN_PAGE to the caller.
                                                    CodeScanPaymentConfirmActivity.this.setResult(CommonFunction.BACK_MAIN_PAGE);
                                                    CodeScanPaymentConfirmActivity.this.finish();
                                                }
                                            });
                                            // The callback's context is cast to Activity, so it
                                            // must be one; the dialog is not shown while that
                                            // activity is finishing.
                                            if (!((Activity) context).isFinishing()) {
                                                //show dialog
                                                progressDialog.show();
                                            }
                                        }
                                    } catch (Exception e) {
                                        // Any exception while handling the response, such as a
                                        // missing user model, shows the generic error dialog with
                                        // the same close behaviour.
                                        Dialog progressDialog = (new CommonFunction().showProgressDialog(ScreenWidth, ScreenHeight, context, getString(R.string.error_message_other)));
                                        progressDialog.findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                CodeScanPaymentConfirmActivity.this.setResult(CommonFunction.BACK_MAIN_PAGE);
                                                CodeScanPaymentConfirmActivity.this.finish();
                                            }
                                        });
                                        if (!((Activity) context).isFinishing()) {
                                            //show dialog
                                            progressDialog.show();
                                        }
                                    }
                                }
                            });
                    // Error display is configured and the callback attached before post starts the
                    // request.
                    apiPaymentConfirm.isShowErrorMessage(false);
                    apiPaymentConfirm.post();
                }
            }
        });

    }
    /**
     * Builds a store info dialog from dialog_store_info with fixed title, label and content
     * strings; its confirm button only dismisses it.
     */
    public void tipClick(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_store_info, null);
        builder.setView(dialogView);
        TextView title_store = dialogView.findViewById(R.id.txt_title_store);
        title_store.setText("商家資訊");
        TextView title_store_name = dialogView.findViewById(R.id.txt_title_store_name);
        title_store_name.setText("商家名稱");
        TextView content = dialogView.findViewById(R.id.txt_content_store);
        content.setText("測試商店");
        AlertDialog alert_dialog = builder.create();
        Button btn_confirm = dialogView.findViewById(R.id.button_confirm);
        btn_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert_dialog.dismiss();
            }
        });
        alert_dialog.show();
    }
    /**
     * Home hides the soft keyboard and then goes back; the close item hides it and finishes with
     * no result set.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                onBackPressed();
                return true;
            case R.id.action_car_close:
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Only the result code is checked, so results from the authentication, point detail and
     * success screens are handled alike. A code of 0 keeps this screen open, 1 and BACK_MAIN_PAGE
     * are copied into this screen's result before it closes, and any other code is ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != 0) {
            if (resultCode == 1){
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
