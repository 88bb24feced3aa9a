/*
 * Runs a screen where the user types a verification code, checks it against a code received in
 * advance, and on a match opens SettingPasscodeActivity. onCreate reads the extras RemainSeconds,
 * PromptMessage, ValidateNumber and IdentityID before calling setUI, which depends on them for the
 * prompt, the countdown and the code check. The resend button stays disabled until the countdown
 * ends; resending calls API_Account_ValidatePayValidateName with IdentityID, and a reply replaces
 * the expected code, prompt and countdown and restarts the timer. The passcode screen's result
 * decides whether this screen closes and what it passes back.
 */
package com.taltario.camp.qpay.view.qpay_code_page;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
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
import com.taltario.camp.qpay.data.UserData;
import com.taltario.camp.qpay.data.ValidatePayModel;
import com.taltario.camp.qpay.library.AppSharedRouteData;
import com.taltario.camp.qpay.library.AppSharedSystemPreference;
import com.taltario.camp.qpay.restapi.mycar.API_Account_ValidatePayValidateName;
import com.taltario.camp.qpay.view.qpay_setting_passcode_page.SettingPasscodeActivity;

public class ForgetPasscodeFirstActivity extends AppCompatActivity {
    private Context context;
    private QProgressDialog mQProgressDialog;
    private ViewPager mViewPager;

    //UI
    TextView title_hint_forget_passcode_step1;
    TextView title_hint_input_id;
    EditText edt_forget_passcode_auth_step1;
    TextView btn_forget_passcode_auth_step1_resent;
    TextView txt_forget_passcode_remaining_step1;
    TextView txt_forget_passcode_remaining_countdown_step1;
    Button btn_forget_passcode_auth_step1;
    TextView txt_wrong_verification_code;
    private TextView vCommuting;
    private TextView vIdentity;
    private TextView mTextViewUserName, mTextViewUserDept;
    //Data
    private String mCurrentUser;
    private String mCompanyId;
    private UserData mUserData;

    Display display;

    private CountDownTimer countDownTimer;
    /**
     * Countdown length in milliseconds; the 90000 default (90 s) is overwritten in onCreate and
     * again after each successful resend.
     */
    private int countdownTime=90000;
    private String PromptMessage="";
    /**
     * The code the typed text must equal exactly; the comparison is a local string match, not a
     * server call.
     */
    private String ValidateNumber="";
    private String IdentityID="";
    int ScreenWidth=0;
    int ScreenHeight=0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_passcode_step_first);
        context=this;
        //裝 actionbar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setCustomView(R.layout.custom_actionbar);
        TextView mTextViewTitle = getSupportActionBar().getCustomView().findViewById(R.id.textView);
        mTextViewTitle.setText(R.string.title_qpay_forget_passcode);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        getSupportActionBar().setHomeAsUpIndicator(new CommonFunction().getColoredArrow(getResources()));

        // RemainSeconds must be an integer string, or parsing throws; for example "90" gives 90 *
        // 1000 = 90000 ms.
        countdownTime = Integer.valueOf(getIntent().getStringExtra("RemainSeconds"))*1000;
        PromptMessage = getIntent().getStringExtra("PromptMessage");
        ValidateNumber = getIntent().getStringExtra("ValidateNumber");
        IdentityID = getIntent().getStringExtra("IdentityID");
        setUI();
    }

    /**
     * 裝 Menu
     * @param menu
     * @return
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Reuses a shared menu and hides its confirm and close items on this screen.
        getMenuInflater().inflate(R.menu.menu_car_form, menu);
        menu.findItem(R.id.action_car_confirm).setVisible(false);
        menu.findItem(R.id.action_car_close).setVisible(false);
        return true;
    }

    /**
     * Divides by the display density; at density 2.0, 40 px gives 20 dp.
     */
    public static float dpFromPx(final Context context, final float px) {
        return px / context.getResources().getDisplayMetrics().density;
    }

    /**
     * Multiplies by the display density; at density 2.0, 1 dp gives 2 px. Used for the input box
     * border below.
     */
    public static float pxFromDp(final Context context, final float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /** Counts countdownTime down on screen, replacing a countdown still running, and enables resend at the end. */
    private void startCountDownTimer() {
        // Cancelling first keeps two timers from writing the same label and enabling resend at
        // different times.
        if(countDownTimer !=null) {
            countDownTimer.cancel();
        }
        countDownTimer = new CountDownTimer(countdownTime, 1000){
            @Override
            public void onTick(long millisUntilFinished) {

                // Ticks come about once a second; for 125000 ms left, minute is 2 and seconds are
                // 125 % 60 = 5, so the label reads " 02:05".
                int minute = (int)((millisUntilFinished / 60 / 1000));
                txt_forget_passcode_remaining_countdown_step1.setText(" "+   String.format("%02d", minute) + ":" + String.format("%02d",(millisUntilFinished / 1000) % 60));
            }

            @Override
            public void onFinish() {
                txt_forget_passcode_remaining_countdown_step1.setText(" 00:00");
                btn_forget_passcode_auth_step1_resent.setEnabled(true);
            }
        }.start();
    }

    public void setUI(){
        AppSharedSystemPreference mAppSharedSystemPreference = new AppSharedSystemPreference(context);
        String myCompanyId = mAppSharedSystemPreference.getCompanyID();
        AppSharedRouteData mAppSharedRouteData = new AppSharedRouteData(context.getApplicationContext(), myCompanyId);

        // Screen size is taken from AppSharedRouteData when its stored width is positive.
        // Otherwise it is measured from the default display and stored for later screens.
        if(mAppSharedRouteData.getDisplayWidth()>0 && mAppSharedRouteData.getDisplayWidth()>0) {
            ScreenWidth = mAppSharedRouteData.getDisplayWidth();
            ScreenHeight = mAppSharedRouteData.getDisplayHeight();
        }else{
            display = getWindowManager().getDefaultDisplay();
            ScreenWidth = display.getWidth();
            ScreenHeight = display.getHeight();
            mAppSharedRouteData.setDisplayWidth(display.getWidth());
            mAppSharedRouteData.setDisplayHeight(display.getHeight());
        }

        title_hint_forget_passcode_step1 = findViewById(R.id.title_hint_forget_passcode_step1);
        title_hint_input_id = findViewById(R.id.title_hint_input_id);
        edt_forget_passcode_auth_step1 = findViewById(R.id.edt_forget_passcode_auth_step1);
        btn_forget_passcode_auth_step1_resent = findViewById(R.id.btn_forget_passcode_auth_step1_resent);
        txt_forget_passcode_remaining_step1 = findViewById(R.id.txt_forget_passcode_remaining_step1);
        txt_forget_passcode_remaining_countdown_step1 = findViewById(R.id.txt_forget_passcode_remaining_countdown_step1);
        txt_wrong_verification_code = findViewById(R.id.txt_wrong_verification_code);
        btn_forget_passcode_auth_step1 = findViewById(R.id.btn_forget_passcode_auth_step1);

        title_hint_forget_passcode_step1.setText(R.string.title_hint_input_id_step1);
        title_hint_input_id.setText(PromptMessage);
        // Limits the prompt to the screen width minus 40 dp of margin.
        title_hint_input_id.setWidth(ScreenWidth-new CommonFunction().pxFromDp(context, 40));

        btn_forget_passcode_auth_step1_resent.setText(R.string.btn_forget_passcode_auth_step1_resent);
        // Resend starts disabled; only the countdown's onFinish turns it on.
        btn_forget_passcode_auth_step1_resent.setEnabled(false);
        btn_forget_passcode_auth_step1_resent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                API_Account_ValidatePayValidateName postDataWithApaya = new API_Account_ValidatePayValidateName(context, IdentityID, false);
                postDataWithApaya.setCallBack(new API_Account_ValidatePayValidateName.API_Account_ValidatePayValidateNameCallBack() {
                    @Override
                    public void handleResponse(Context context, ValidatePayModel data, String message) {
                        AppSharedSystemPreference mAppSharedSystemPreference = new AppSharedSystemPreference(context);
                        String myCompanyId = mAppSharedSystemPreference.getCompanyID();
                        AppSharedRouteData mAppSharedRouteData = new AppSharedRouteData(context.getApplicationContext(), myCompanyId);
                        // Looks up the screen size again because the error dialog below needs both
                        // dimensions.
                        if (mAppSharedRouteData.getDisplayWidth() > 0 && mAppSharedRouteData.getDisplayWidth() > 0) {
                            ScreenWidth = mAppSharedRouteData.getDisplayWidth();
                            ScreenHeight = mAppSharedRouteData.getDisplayHeight();
                        } else {
                            display = getWindowManager().getDefaultDisplay();
                            ScreenWidth = display.getWidth();
                            ScreenHeight = display.getHeight();
                            mAppSharedRouteData.setDisplayWidth(display.getWidth());
                            mAppSharedRouteData.setDisplayHeight(display.getHeight());
                        }
                        //有回應
                        if(data!=null) {
                            btn_forget_passcode_auth_step1_resent.setEnabled(false);
                            ValidateNumber=data.getValidateNumber();
                            countdownTime = Integer.valueOf(data.getRemainSeconds())*1000;
                            PromptMessage = data.getPromptMessage();
                            title_hint_input_id.setText(PromptMessage);
                            startCountDownTimer();
                        }else{
                            // With no data and a non-empty message, a dialog shows the message and
                            // its confirm button closes this screen. With a null or empty message
                            // nothing is shown, and resend stays enabled.
                            if (message!=null && !message.isEmpty()) {
                                Dialog loadingDialog = new CommonFunction().showProgressDialog(ScreenWidth, ScreenHeight, context, message);
                                View btn_confirm = loadingDialog.findViewById(R.id.btn_confirm);
                                btn_confirm.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        finish();
                                    }
                                });
                                // Showing a dialog for an activity that is already finishing is
                                // skipped.
                                if (! ((Activity) context).isFinishing()) {
                                    loadingDialog.show();
                                }
                            }
                        }
                    }
                });
                // Set before post() so the setting is in place when the request is sent.
                postDataWithApaya.isShowErrorMessage(false);
                //發送訊息
                postDataWithApaya.post();
            }
        });

        txt_forget_passcode_remaining_step1.setText(R.string.txt_forget_passcode_remaining_step1);

        edt_forget_passcode_auth_step1.setHint(R.string.edt_forget_passcode_auth_step1_hint);
        btn_forget_passcode_auth_step1.setText(R.string.btn_enter_code_number);
        btn_forget_passcode_auth_step1.setEnabled(false);
        // Captured before any change so that clearing the input can restore the original text
        // colour; only the text colour is restored, not the background.
        final int defaultTextColor = btn_forget_passcode_auth_step1.getCurrentTextColor();

        GradientDrawable gd = new GradientDrawable();
        // The input box gets a 1 dp corner radius and a 1 dp grey border.
        gd.setCornerRadius(ForgetPasscodeFirstActivity.pxFromDp(this,1));
        gd.setStroke((int)ForgetPasscodeFirstActivity.pxFromDp(this,1), Color.parseColor("#979797"));
        edt_forget_passcode_auth_step1.setBackground(gd);
        edt_forget_passcode_auth_step1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Any non-empty input hides the wrong-code message and enables the submit button.
                // Empty input disables it again, which also happens when the code clears the field
                // after a check.
                if (charSequence.length()>0) {
                    txt_wrong_verification_code.setVisibility(View.GONE);
                    btn_forget_passcode_auth_step1.setEnabled(true);
                    btn_forget_passcode_auth_step1.setTextColor(Color.WHITE);
                    btn_forget_passcode_auth_step1.setBackgroundColor(Color.parseColor("#05803C"));
                }else{
                    btn_forget_passcode_auth_step1.setEnabled(false);
                    btn_forget_passcode_auth_step1.setTextColor(defaultTextColor);
                }
            }
            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        // Width here is screen pixels minus a fixed 100 px, unlike the dp-based margin used for
        // the prompt.
        edt_forget_passcode_auth_step1.setWidth(ScreenWidth-100);

        // Fills the label before the timer's first tick; 90000 ms shows " 01:30".
        txt_forget_passcode_remaining_countdown_step1.setText(" "+   String.format("%02d", countdownTime / 1000 / 60) + ":" + String.format("%02d",(countdownTime / 1000) % 60));

        // Started after the label is filled, and cancelled in onDestroy.
        startCountDownTimer();

        btn_forget_passcode_auth_step1.setWidth(ScreenWidth-100);
        btn_forget_passcode_auth_step1.setHeight(100);
        btn_forget_passcode_auth_step1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On a match the field is cleared and SettingPasscodeActivity opens with
                // fromForgetPasscode set. Its result comes back through onActivityResult under
                // request code 0.
                if(edt_forget_passcode_auth_step1.getText().toString().equals(ValidateNumber)) {
                    edt_forget_passcode_auth_step1.setText("");
                    Intent intent = new Intent(context, SettingPasscodeActivity.class);
                    intent.putExtra("fromForgetPasscode", true);
                    startActivityForResult(intent, 0);
                }else{
                    txt_wrong_verification_code.setText(R.string.btn_forget_passcode_auth_step1_fail);
                    txt_wrong_verification_code.setVisibility(View.VISIBLE);
                    // Clearing the field fires onTextChanged with empty text, which disables the
                    // submit button while the wrong-code message stays visible.
                    edt_forget_passcode_auth_step1.setText("");
                }
            }
        });
    }

    /**
     *訊息提示點擊關閉
     */
    public void tipClick(){
        // Builds and shows a cancelable alert with a fixed message.
        AlertDialog.Builder builder= new AlertDialog.Builder(this);
        builder.setMessage("密碼輸入錯誤");
        builder.setCancelable(true);
        AlertDialog dialog2=builder.create();
        dialog2.show();
    }


    /**
     * 返回事件
     * @param item
     * @return
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home://返回
                // RESULT_CANCELED is 0, so the caller receives 999. It is set before onBackPressed
                // so that this result is in place when the screen closes.
                setResult(AppCompatActivity.RESULT_CANCELED+999);
                onBackPressed();
                return true;
            // The close item is hidden in onCreateOptionsMenu, so this branch runs only if that
            // item is made visible.
            case R.id.action_car_close://關閉頁面
                finish();
                return true;
            default:{
                // For the BACK_MAIN_PAGE item id, that same constant is passed back as the result
                // and the screen finishes. The superclass handler is still called and its value
                // returned.
                if (item.getItemId()==CommonFunction.BACK_MAIN_PAGE){
                    //APP回首頁
                    setResult(CommonFunction.BACK_MAIN_PAGE);
                    finish();
                }
                return super.onOptionsItemSelected(item);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the ticks so they no longer update this screen's views after it is destroyed.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // If the passcode screen was cancelled, this screen closes too. A result of 1 is forwarded
        // to the caller, and any other code leaves this screen open.
        if (resultCode==RESULT_CANCELED){
            finish();
        }else if (resultCode==1){
            setResult(1);
            finish();
        }
    }
}
