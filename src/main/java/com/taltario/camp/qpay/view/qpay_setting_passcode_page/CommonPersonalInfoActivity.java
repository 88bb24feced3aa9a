/*
 * Shows and saves the signed-in user's invoice email and phone number. onCreate reads the user
 * from shared preferences and calls setUI. setUI fills the fields from the cached user model held
 * by AppSharedRouteData and starts a profile fetch whose reply may refresh the email field. The
 * save button sends the email, phone number and mail-sharing consent through
 * API_Account_UpdateInvoiceMail. If consent is not already "Y", the user must first accept a
 * dialog, and the request then sends "Y". A save with no warning writes the new values back into
 * the cached model and closes the screen with the BACK_MY_SETTING result, the same result that
 * back and the home arrow return.
 */
package com.taltario.camp.qpay.view.qpay_setting_passcode_page;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.taltario.camp.qpay.CommonFunction;
import com.taltario.camp.qpay.R;
import com.taltario.camp.qpay.data.Announcement;
import com.taltario.camp.qpay.data.FaqCollectionModel;
import com.taltario.camp.qpay.data.UserDataModel;
import com.taltario.camp.qpay.library.AppSharedRouteData;
import com.taltario.camp.qpay.library.AppSharedSystemPreference;
import com.taltario.camp.qpay.restapi.mycar.API_Account_UpdateInvoiceMail;
import com.taltario.camp.qpay.restapi.mycar.API_GetUserProfile;

import java.util.ArrayList;

/**
 * The fields below are shared between setUI, which assigns the views, and the asynchronous profile
 * and save callbacks, which read those views and write the screen size.
 */
public class CommonPersonalInfoActivity extends AppCompatActivity {
    private static final int PARA_LOAD_COUNT = 20;
    private String mCurrentUser;
    private String mCurrentUserName;
    private String mCompanyId;
    private ArrayList<Announcement> mNoticeList = new ArrayList<>();
    private Switch mChk_agreeMailStatus;
    private TextView mTextViewPrompt;
    private String mUrl;
    /**
     * Set to this activity in onCreate before setUI runs; setUI and the save methods use it to
     * reach the application context and to build the API requests.
     */
    private Context context;
    ConstraintLayout constraintLayout_common_problem_classification;
    EditText edt_email;
    TextView txt_invoice_description;
    EditText edt_phoneNumber;
    Button btnSave;
    ArrayList<FaqCollectionModel> noticeList;
    Display display;
    /**
     * Screen size in pixels passed to CommonFunction.showProgressDialog. Both stay 0 until a
     * callback fills them, from the size cached in AppSharedRouteData or else from the default
     * display, and that always happens before any dialog is built.
     */
    int ScreenWidth = 0;
    int ScreenHeight = 0;

    /**
     * 取得 CommonPersonalInfoActivity 的 Instance
     */
    public static CommonPersonalInfoActivity newInstance() {
        // Only runs the constructor; the framework has not called onCreate on this object, so its
        // views and context are still unset.
        return new CommonPersonalInfoActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_common_personal_list);
        AppSharedSystemPreference appSharedSystemPreference = new AppSharedSystemPreference(this);
        mCurrentUser = appSharedSystemPreference.getCurrentUser();
        mCurrentUserName = appSharedSystemPreference.getChineseName();
        // An empty Chinese name falls back to the English name, so the Chinese name is used
        // whenever it is set.
        if (mCurrentUserName.length() == 0){
            mCurrentUserName = appSharedSystemPreference.getEnglishName();
        }
        context =this;
        CommonFunction commonFunction = new CommonFunction();
        commonFunction.setActionBarAndStatusBarAndArrow(this,this, R.string.txt_title_email,getResources());

        // setUI uses the context field, so it must run after the assignment above.
        setUI();
    }
    public void setUI(){
        // Kept in a field because saveData and saveData_agree open AppSharedRouteData with the
        // same company ID.
        mCompanyId = new AppSharedSystemPreference(context.getApplicationContext()).getCompanyID();

        final AppSharedRouteData appSharedRouteData = new AppSharedRouteData(context.getApplicationContext(), mCompanyId);

        // Starts a profile fetch. When the response returns a model, it fills the email field
        // with the fetched InvoiceMail unless the field was edited since it was filled.
        GetUserProfile();
        //帳單信箱
        edt_email = (EditText)this.findViewById(R.id.edt_email);
        // The field starts with the cached InvoiceMail, and the profile reply compares the field
        // against this same cached value to tell whether the user has edited it.
        edt_email.setText(appSharedRouteData.getUserDataModel().getInvoiceMail());
        edt_email.setHint(getString(R.string.txt_invoicemail_hint));

        //帳單信箱_說明
        txt_invoice_description = (TextView)this.findViewById(R.id.txt_invoice_description);
        txt_invoice_description.setText(appSharedRouteData.getUserDataModel().getInvoiceMail_Description());

        //手機號碼
        //編輯個人手機
        edt_phoneNumber = (EditText)this.findViewById(R.id.edt_phonenumber);
        edt_phoneNumber.setText(appSharedRouteData.getUserDataModel().getPhoneNumber());
        edt_phoneNumber.setHint(getString(R.string.txt_phone_placeholder));
        // Flow rule "8" hides the phone field and its title, and any other value shows them. A
        // hidden field still keeps its cached text, and that text is still sent on save.
        if(appSharedRouteData.getUserDataModel().getFlowRule().equals("8")) {
            edt_phoneNumber.setVisibility(View.GONE);
            findViewById(R.id.txt_title_phonenumber).setVisibility(View.GONE);
        }else {
            edt_phoneNumber.setVisibility(View.VISIBLE);
            findViewById(R.id.txt_title_phonenumber).setVisibility(View.VISIBLE);
        }
        btnSave = (Button)this.findViewById(R.id.button_save);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Consent is read from the cached model when the button is clicked rather than
                // when setUI runs, so it reflects a model stored by the profile reply. A null or
                // non-"Y" status goes through the consent dialog before anything is sent.
                if(appSharedRouteData.getUserDataModel().getAgreeMailStatus() != null){
                    if (appSharedRouteData.getUserDataModel().getAgreeMailStatus().equals("Y")){
                        saveData();
                    }else{
                        saveData_dailog();
                    }
                }else{
                    saveData_dailog();
                }
            }
        });
        // Every branch enables the button. The only difference is that the mail-sharing prompt is
        // hidden when consent is already "Y".
        if(appSharedRouteData.getUserDataModel().getAgreeMailStatus() != null) {
            if (appSharedRouteData.getUserDataModel().getAgreeMailStatus().equals("Y")) {
                btnSave.setEnabled(true);
                mTextViewPrompt = (TextView) findViewById(R.id.txt_sharemail_prompt);
                mTextViewPrompt.setVisibility(View.GONE);
            }else{
                btnSave.setEnabled(true);
            }
        }else{
            btnSave.setEnabled(true);
        }

        edt_email.addTextChangedListener(new TextWatcher() {

            private String current = "";

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit, and marks text that is not an email address.
                Is_Valid_Email(edt_email);
            }
            // Marks the field whenever its text fails isEmailValid. An empty field fails the
            // pattern too, so clearing the field also shows the error, and so does a partial
            // address such as "name@".
            public void Is_Valid_Email(EditText edt) {
                if (edt.getText().toString() == null) {
                    edt.setError(getString(R.string.alert_message_invalid_mail_Address));
                } else if (isEmailValid(edt.getText().toString()) == false) {
                    edt.setError(getString(R.string.alert_message_invalid_mail_Address));
                }
            }
        });

    }

    // return true 代表 email格式正確
    private boolean isEmailValid(CharSequence email) {
        return android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }


    /**
     * 用PackageManager取得版本號
     */
    public String getVersionName(Context context) {
        PackageManager packageManager = context.getPackageManager();
        String versionName = "";
        try {
            // When the package lookup fails, the method returns the empty string. The value is
            // sent in the profile request as AppVersion.
            versionName = packageManager.getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * 取得會員個人資料
     */
    private void GetUserProfile() {
        String companyId = new AppSharedSystemPreference(this.getApplicationContext()).getCompanyID();

        final AppSharedRouteData routeData = new AppSharedRouteData(this.getApplicationContext(),companyId);
        Intent p_intent = getIntent();
        int retry_index = 0;
        p_intent.getBooleanExtra("isGuest",false);
        CommonFunction commonFunction = new CommonFunction();
        String mobileDeviceID = commonFunction.getUniquePsuedoID();
        String AutoLogin = "N";
        String AppVersion = getVersionName(this);
        String AuthToken = routeData.getAuthToken();
        String showDetailed = "Y";
        // A JSON object holding the device ID, AutoLogin "N", showDetail "Y", the app version and
        // the auth token is built as a string. It is then encrypted with
        // CommonFunction.EncryptAES, and the encrypted text is passed to API_GetUserProfile.
        String tmp = "{\"mobileDeviceID\":\"" + mobileDeviceID + "\", \"AutoLogin\":\"" + AutoLogin + "\", \"showDetail\":\"" + showDetailed + "\", \"AppVersion\":\"" + AppVersion + "\", \"AuthToken\":\"" + AuthToken + "\"}";
        tmp =commonFunction.EncryptAES(tmp);
        do{
            retry_index ++;
        }while ((tmp == null || tmp.isEmpty()) && retry_index <= 10);
        // No request is made when encryption yields null or an empty string, so the form keeps
        // showing the cached values.
        if (tmp != null && !tmp.isEmpty()) {
            API_GetUserProfile api_GetUserProfile = new API_GetUserProfile(this, AutoLogin, showDetailed, tmp, AuthToken, true);
            api_GetUserProfile.setCallBack(new API_GetUserProfile.API_GetUserProfileCallBack() {
                @Override
                public void handleResponse(Context context, UserDataModel userDataModel, String message) {
                    String companyId = new AppSharedSystemPreference(context).getCompanyID();
                    final AppSharedRouteData appSharedRouteData = new AppSharedRouteData(context.getApplicationContext(),companyId);
                    // When a positive width is cached in AppSharedRouteData, the cached size is
                    // reused. Otherwise the size is read from the default display and stored there
                    // for later callbacks.
                    if(appSharedRouteData.getDisplayWidth() > 0 && appSharedRouteData.getDisplayWidth() >0){
                        ScreenWidth = appSharedRouteData.getDisplayWidth();
                        ScreenHeight = appSharedRouteData.getDisplayHeight();
                    }
                    else {
                        display = ((Activity)context).getWindowManager().getDefaultDisplay();
                        ScreenWidth = display.getWidth();
                        ScreenHeight = display.getHeight();
                        appSharedRouteData.setDisplayWidth(display.getWidth());
                        appSharedRouteData.setDisplayHeight(display.getHeight());
                    }
                    if(userDataModel!= null){
                        String cachedMail = appSharedRouteData.getUserDataModel().getInvoiceMail();
                        boolean untouched = edt_email.getText().toString().equals(cachedMail == null ? "" : cachedMail);
                        // The fetched model is stored even when the field text is kept, so the
                        // consent check on the next save click reads the fetched status.
                        appSharedRouteData.setUserDataModel(userDataModel);
                        if (untouched) {
                            edt_email.setText(appSharedRouteData.getUserDataModel().getInvoiceMail());
                        }
                    }
                }
            });
            api_GetUserProfile.post();
        }
    }
    protected void saveData() {
            try {

                // The consent status is sent unchanged from the cached model, because the click
                // handler calls this method only when that status is "Y".
                String check_AgreeMailResult = new AppSharedRouteData(context.getApplicationContext(), mCompanyId).getUserDataModel().getAgreeMailStatus();
                // As in saveData_agree, an address that is not valid is not sent; the field
                // already shows its error.
                if (!isEmailValid(edt_email.getText())) return;
                API_Account_UpdateInvoiceMail Api = new API_Account_UpdateInvoiceMail(context, edt_email.getText().toString(), edt_phoneNumber.getText().toString(), check_AgreeMailResult, false);
                Api.setCallBack(new API_Account_UpdateInvoiceMail.API_Account_UpdateInvoiceMailCallBack() {
                    @Override
                    public void handleResponse(Context context, String warning_message) {
                        String companyId = new AppSharedSystemPreference(context).getCompanyID();
                        final AppSharedRouteData appSharedRouteData = new AppSharedRouteData(context.getApplicationContext(),companyId);
                        // These setters run before the warning check, so they run on both outcomes
                        // of the reply.
                        appSharedRouteData.getUserDataModel().setInvoiceMail(edt_email.getText().toString());
                        appSharedRouteData.getUserDataModel().setPhoneNumber(edt_phoneNumber.getText().toString());
                        if(appSharedRouteData.getDisplayWidth() > 0 && appSharedRouteData.getDisplayWidth() >0){
                            ScreenWidth = appSharedRouteData.getDisplayWidth();
                            ScreenHeight = appSharedRouteData.getDisplayHeight();
                        }
                        else {
                            display = getWindowManager().getDefaultDisplay();
                            ScreenWidth = display.getWidth();
                            ScreenHeight = display.getHeight();
                            appSharedRouteData.setDisplayWidth(display.getWidth());
                            appSharedRouteData.setDisplayHeight(display.getHeight());
                        }
                        // A non-empty warning_message is treated as a rejected save. It is shown
                        // in a dialog whose confirm button closes it, and the screen stays
                        // open.
                        if (warning_message != null && !warning_message.isEmpty()) {
                            final Dialog dialog = new CommonFunction().showProgressDialog(ScreenWidth, ScreenHeight, context, warning_message);
                            dialog.findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            });

                            // The dialog is shown only while the activity is not finishing, since
                            // the reply can arrive after the user has left the screen.
                            if (!((Activity) context).isFinishing()) {
                                dialog.show();
                            }
                        } else {
                            // On success the model is stored back with setUserDataModel, and the
                            // screen closes only when the user confirms the success dialog.
                            UserDataModel userDataModel1 = appSharedRouteData.getUserDataModel();
                            userDataModel1.setInvoiceMail(edt_email.getText().toString());
                            userDataModel1.setPhoneNumber(edt_phoneNumber.getText().toString());
                            userDataModel1.setAgreeMailStatus(check_AgreeMailResult);
                            appSharedRouteData.setUserDataModel(userDataModel1);
                            Dialog dialog = new CommonFunction().showProgressDialog(ScreenWidth, ScreenHeight, context, getString(R.string.save_success));
                            dialog.findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    setResult(CommonFunction.BACK_MY_SETTING);
                                    finish();
                                }
                            });
                            if (!((Activity) context).isFinishing()) {
                                dialog.show();
                            }

                        }
                    }
                });
                // Turns off the API's own error display before posting; warnings from this save
                // are shown by the callback above.
                Api.isShowErrorMessage(false);
                Api.post();

            } catch (Exception e) {
                e.printStackTrace();
            }
    }
    protected void saveData_dailog() {
        // Reached when the cached consent is not "Y". Only Agree sends anything; Cancel has an
        // empty handler, so the stored consent stays as it was.
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(CommonPersonalInfoActivity.this);
        alertDialog.setMessage(getString(R.string.prompt_agreeMailShare_dailog));
        alertDialog.setPositiveButton(getString(R.string.agree), new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                saveData_agree();
            }
        });

        alertDialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        AlertDialog dialog1 = alertDialog.create();
        dialog1.show();

    }
    protected void saveData_agree() {
        try {
            final AppSharedRouteData appSharedRouteData = new AppSharedRouteData(context.getApplicationContext(), mCompanyId);

            // An invalid email sends nothing, even after the user agreed in the dialog, and the
            // field already shows the error set by the TextWatcher.
            if (isEmailValid(edt_email.getText())){
                // Consent is sent as "Y" because the user has just agreed. The cached model is
                // marked "Y" only after a reply without a warning.
                API_Account_UpdateInvoiceMail Api = new API_Account_UpdateInvoiceMail(context, edt_email.getText().toString(), edt_phoneNumber.getText().toString(), "Y", false);
                Api.setCallBack(new API_Account_UpdateInvoiceMail.API_Account_UpdateInvoiceMailCallBack() {
                    @Override
                    public void handleResponse(Context context, String warning_message) {
                        String companyId = new AppSharedSystemPreference(context).getCompanyID();
                        final AppSharedRouteData appSharedRouteData = new AppSharedRouteData(context.getApplicationContext(),companyId);
                        appSharedRouteData.getUserDataModel().setInvoiceMail(edt_email.getText().toString());
                        appSharedRouteData.getUserDataModel().setPhoneNumber(edt_phoneNumber.getText().toString());
                        if(appSharedRouteData.getDisplayWidth() > 0 && appSharedRouteData.getDisplayWidth() >0){
                            ScreenWidth = appSharedRouteData.getDisplayWidth();
                            ScreenHeight = appSharedRouteData.getDisplayHeight();
                        }
                        else {
                            display = getWindowManager().getDefaultDisplay();
                            ScreenWidth = display.getWidth();
                            ScreenHeight = display.getHeight();
                            appSharedRouteData.setDisplayWidth(display.getWidth());
                            appSharedRouteData.setDisplayHeight(display.getHeight());
                        }
                        if (warning_message != null && !warning_message.isEmpty()) {
                            final Dialog dialog = new CommonFunction().showProgressDialog(ScreenWidth, ScreenHeight, context, warning_message);
                            dialog.findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            });

                            if (!((Activity) context).isFinishing()) {
                                dialog.show();
                            }
                        } else {
                            // Unlike saveData, success closes the screen at once with
                            // BACK_MY_SETTING and shows no success dialog. This branch writes only
                            // the email and consent into the model it stores.
                            UserDataModel userDataModel1 = appSharedRouteData.getUserDataModel();
                            userDataModel1.setInvoiceMail(edt_email.getText().toString());
                            userDataModel1.setAgreeMailStatus("Y");
                            appSharedRouteData.setUserDataModel(userDataModel1);
                            setResult(CommonFunction.BACK_MY_SETTING);
                            finish();

                        }
                    }
                });
                Api.isShowErrorMessage(false);
                Api.post();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Both items of the inflated menu are hidden, so none of this menu's items appear in the
        // action bar.
        getMenuInflater().inflate(R.menu.menu_car_form, menu);
        MenuItem item_confirm = menu.findItem(R.id.action_car_confirm);
        item_confirm.setVisible(false);
        item_confirm.setTitle(R.string.btn_title_recharge_history);

        MenuItem item_close = menu.findItem(R.id.action_car_close);
        item_close.setVisible(false);

        return true;
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onStop() {
        super.onStop();
        // Uses the email field's window token to hide the keyboard. This runs on every stop,
        // including when the activity only moves to the background.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(edt_email.getWindowToken(), 0);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home hides the keyboard and goes through onBackPressed, so it sets the same result.
        // Every other item id is also reported as handled by returning true.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(edt_email.getWindowToken(), 0);
            }
            onBackPressed();
            return true;
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        // Back always returns BACK_MY_SETTING, whether or not anything was saved, so the caller
        // gets the same code as after a successful save.
        setResult(CommonFunction.BACK_MY_SETTING);
        finish();
    }
}
