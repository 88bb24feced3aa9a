/*
 * Lets the user choose a six-digit payment passcode on an on-screen number pad and type it twice
 * to confirm. onCreate reads which flow opened the screen: forget-passcode, change
 * (isModifyPasscode is 2), or first-time setup when neither is set. onResume calls QueryUserData,
 * which lays out six digit boxes, sizes the pad and binds each key to a hidden input. A
 * TextWatcher on that input redraws the boxes and handles the sixth digit. A matching second entry
 * either posts the passcode through tipSuccess, which shows a success overlay and then finishes,
 * or hands it to ForgetPasscodeActivity during first-time setup.
 */
package com.taltario.camp.qpay.view.qpay_setting_passcode_page;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.app.ActivityCompat;

import com.taltario.camp.qpay.CommonFunction;
import com.taltario.camp.qpay.R;
import com.taltario.camp.qpay.data.UserData;
import com.taltario.camp.qpay.data.UserDataModel;
import com.taltario.camp.qpay.library.AppSharedRouteData;
import com.taltario.camp.qpay.library.AppSharedSystemPreference;
import com.taltario.camp.qpay.restapi.mycar.API_Account_ConfigPayValidateData;
import com.taltario.camp.qpay.view.qpay_code_page.ForgetPasscodeActivity;

import java.util.Timer;
import java.util.TimerTask;

import me.velrevan.libraries.dialog.FingerprintDialog;

/**
 * Keeps the entry state in fields shared by the TextWatcher, the menu and the callbacks.
 * tmpPasscode carries the first entry into the confirming round, while fromForgetPasscode and
 * isModifyPasscode pick titles, menu labels, the action taken on a match and the result code sent
 * back to the caller.
 */
public class SettingPasscodeActivity extends AppCompatActivity {

    private final static int REQUEST_CODE_ACTIVITY_MY_PROFILE_SETTING = 1;
    /**
     * Cancelled in onStop, and only when it is non-null.
     */
    private CountDownTimer countDownTimer;
    private boolean mIsFirstTime = true;
    /**
     * Set the first time QueryUserData attaches the TextWatcher. onResume runs QueryUserData on
     * every return to the foreground, so without this flag the hidden input would gain another
     * watcher each time and handle every digit more than once.
     */
    private boolean watcherAdded = false;
    private int countdownTime = 3000;
    private String codeText = "229279-7635-7246-4871-xuyd";
    private String org_Text = "";
    private boolean showDialog = false;
    private Dialog dialog;
    private FingerprintDialog fingerprintDialog;
    private boolean authResult = false;
    private int failedCount = 0;
    private boolean isFromShortcut = false;
    private boolean isFromTransactionLogCancel = false;
    private int amount = 0;
    private String store = "";
    private String store_desc = "";
    /**
     * Empty until the first six digits are entered, then holds that entry so the next six digits
     * can be compared with it. The same value is posted in tipSuccess, stored in the route data in
     * the forget flow, and passed to ForgetPasscodeActivity during first-time setup.
     */
    private String tmpPasscode = "";
    /**
     * Pixel size behind every computed margin and key size. QueryUserData fills it, and so does
     * the tipSuccess callback, either from cached route data or from the default display.
     */
    int ScreenWidth,ScreenHeight;
    private Context context;
    /**
     * Read from the launching intent with a default of 0. The value 2 selects the change-passcode
     * flow, which retitles the screen, calls tipSuccess on a match and returns BACK_MY_SETTING.
     */
    private int isModifyPasscode;
    boolean fromForgetPasscode,paymentSuccess,ForgetPasscodeFromMySetting;
    ConstraintLayout view_passcode_auth;
    TextView txt_title_auth,txt_setting_passcode_username;
    View imgEntryView;
    Display display;
    MenuItem txt_title_skip,action_goto_scan,action_car_close;
    private AppSharedRouteData routeData;
    private InputMethodManager inputMethodManager;
    /**
     * Written back to the window in onStop. BRIGHTNESS_OVERRIDE_NONE means the window follows the
     * system brightness setting.
     */
    private float screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
    private UserData mUserData;
    private String mCurrentUser,mCompanyId;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_passcode);
        ScreenWidth = 0;
        ScreenHeight = 0;
        // These two extras fix the flow for the life of the screen. The forget check comes first,
        // so when both are set the forget flow wins. First-time setup keeps the default action bar
        // title.
        fromForgetPasscode = getIntent().getBooleanExtra("fromForgetPasscode", false);
        isModifyPasscode = getIntent().getIntExtra("isModifyPasscode",0);
        if(fromForgetPasscode)
            new CommonFunction().setActionBarAndStatusBar(SettingPasscodeActivity.this,SettingPasscodeActivity.this,R.string.title_qpay_forget_passcode);
        else if(isModifyPasscode == 2)
            new CommonFunction().setActionBarAndStatusBar(SettingPasscodeActivity.this,SettingPasscodeActivity.this,R.string.txt_change_payment_passcode);
        context = this;
        // 取得公司 ID
        mCompanyId = new AppSharedSystemPreference(context).getCompanyID();
        // The route data store is built for the company ID read just before it, so these two steps
        // must stay in this order.
        routeData = new AppSharedRouteData(getApplicationContext(),mCompanyId);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_qpay_local_auth, menu);
        // The confirm item serves as the text action in the action bar. It reads close in the
        // forget and change flows and skip in first-time setup, and onOptionsItemSelected picks
        // the result code when it is tapped.
        txt_title_skip = menu.findItem(R.id.action_car_confirm);
        if(fromForgetPasscode)
            txt_title_skip.setTitle(R.string.action_txt_close);
        else if(isModifyPasscode == 2)
            txt_title_skip.setTitle(R.string.action_txt_close);
        else
            txt_title_skip.setTitle(R.string.txt_title_skip);
        txt_title_skip.setVisible(true);
        // The scan item gets a title but stays hidden, so users cannot reach its branch in
        // onOptionsItemSelected from this menu.
        action_goto_scan = menu.findItem(R.id.action_goto_scan);
        action_goto_scan.setTitle(R.string.icon_scan);
        action_goto_scan.setVisible(false);

        action_car_close = menu.findItem(R.id.action_car_close);
        action_car_close.setVisible(!ForgetPasscodeFromMySetting);
        // After this branch the close item is shown only when isFromShortcut is true; in that case
        // tapping it ends the whole app.
        if (!isFromShortcut) {
            action_car_close.setVisible(false);
        } else {
            action_car_close.setVisible(true);
        }

        // The custom action bar view shows the setting-passcode title on a white background,
        // whatever the flow.
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setCustomView(R.layout.custom_actionbar);
        //actionbar的title文字
        TextView textview = getSupportActionBar().getCustomView().findViewById(R.id.textView);
        // actionbar
        textview.setText(R.string.txt_title_setting_passcode);
        // actionbar背景顏色
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        return true;
    }

    /**
     * Builds the entry screen and runs on every onResume, so each step must be safe to repeat.
     * Margins and sizes are overwritten with the same values, the watcher is guarded by
     * watcherAdded, and each key's click listener is replaced by a new one rather than added
     * twice.
     */
    private void QueryUserData() {

        view_passcode_auth = findViewById(R.id.view_passcode_auth);
        view_passcode_auth.setVisibility(View.VISIBLE);
        txt_title_auth = findViewById(R.id.txt_title_auth);
        txt_setting_passcode_username = findViewById(R.id.txt_setting_passcode_username);
        // The forget and change flows both show the resetting hint; first-time setup shows the
        // setting hint.
        if(fromForgetPasscode || isModifyPasscode == 2) {
            txt_title_auth.setText(R.string.txt_title_resetting_passcode_hint);
        } else {
            txt_title_auth.setText(R.string.txt_title_setting_passcode_hint);
        }
        String companyId = new AppSharedSystemPreference(context).getCompanyID();
        AppSharedRouteData routeData = new AppSharedRouteData(context.getApplicationContext(), companyId);
        // A cached display size is used when one is stored. Otherwise the size is read from the
        // default display and both width and height are saved, so later calls and the tipSuccess
        // callback reuse them.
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

        // Example on a 1080 px wide screen at density 3: INPUT_MARGIN is 90 px. INPUT_UNIT_WIDTH
        // is (1080 - 210 - 100 - 540) / 5 = 46. Each digit box sits INPUT_MARGIN +
        // INPUT_UNIT_WIDTH = 136 px to the right of the one before.
        int INPUT_MARGIN = (int)pxFromDp(context,30);
        int INPUT_UNIT_WIDTH = (ScreenWidth - (int)pxFromDp(context,35*2) - 100 - INPUT_MARGIN*6 ) / 5;

        // 先設定外框的上邊距 40 dp
        ConstraintLayout.LayoutParams inputBorderLayoutParams = (ConstraintLayout.LayoutParams)findViewById(R.id.view_digital_border).getLayoutParams();
        inputBorderLayoutParams.setMargins(0, (int)pxFromDp(context,40), 0, 0);
        // 外框的寬度是 Screen 寬 - 左右總邊距
        findViewById(R.id.view_digital_border).getLayoutParams().width = ScreenWidth - (int)pxFromDp(context,35*2);
        findViewById(R.id.view_digital_border).getLayoutParams().height = (int)pxFromDp(context,60);


        /** Set margin for the passcode view. */
        //第一碼
        ConstraintLayout.LayoutParams passcodeDigitOneLayParams = (ConstraintLayout.LayoutParams)findViewById(R.id.edt_digital_1).getLayoutParams();
        // The left margin of digit k is 35 dp + 50 px + (k - 1) × (INPUT_MARGIN +
        // INPUT_UNIT_WIDTH). With the example numbers, digit one sits at 155 px and digit six at
        // 155 + 5 × 136 = 835 px. All six use a 55 dp top margin, which is 15 dp below the
        // border's 40 dp top margin.
        passcodeDigitOneLayParams.setMargins((int)pxFromDp(context,35)+50,(int)pxFromDp(context,55), 0,0);
        //第二碼
        ConstraintLayout.LayoutParams passcodeDigitTwoLayParams = (ConstraintLayout.LayoutParams)findViewById(R.id.edt_digital_2).getLayoutParams();
        passcodeDigitTwoLayParams.setMargins((int)pxFromDp(context,35)+50+INPUT_MARGIN+INPUT_UNIT_WIDTH,(int)pxFromDp(context,55), 0,0);
        //第三碼
        ConstraintLayout.LayoutParams passcodeDigitThreeLayParams = (ConstraintLayout.LayoutParams)findViewById(R.id.edt_digital_3).getLayoutParams();
        passcodeDigitThreeLayParams.setMargins((int)pxFromDp(context,35)+50+(INPUT_MARGIN+INPUT_UNIT_WIDTH)*2,(int)pxFromDp(context,55), 0,0);
        //第四碼
        ConstraintLayout.LayoutParams passcodeDigitFourLayParams = (ConstraintLayout.LayoutParams)findViewById(R.id.edt_digital_4).getLayoutParams();
        passcodeDigitFourLayParams.setMargins((int)pxFromDp(context,35)+50+(INPUT_MARGIN+INPUT_UNIT_WIDTH)*3,(int)pxFromDp(context,55), 0,0);
        //第五碼
        ConstraintLayout.LayoutParams passcodeDigitFiveLayParams = (ConstraintLayout.LayoutParams)findViewById(R.id.edt_digital_5).getLayoutParams();
        passcodeDigitFiveLayParams.setMargins((int)pxFromDp(context,35)+50+(INPUT_MARGIN+INPUT_UNIT_WIDTH)*4,(int)pxFromDp(context,55), 0,0);
        //第六碼
        ConstraintLayout.LayoutParams passcodeDigitSixLayParams = (ConstraintLayout.LayoutParams)findViewById(R.id.edt_digital_6).getLayoutParams();
        passcodeDigitSixLayParams.setMargins((int)pxFromDp(context,35)+50+(INPUT_MARGIN+INPUT_UNIT_WIDTH)*5,(int)pxFromDp(context,55), 0,0);


        // The hidden input is the only real store of typed digits. The pad keys append to it and
        // delete trims it, while its watcher redraws the six visible boxes from its length.
        EditText edt_passcode_input = (EditText)findViewById(R.id.edt_passcode_input);
        edt_passcode_input.setFocusableInTouchMode(true);
        edt_passcode_input.setFocusable(true);
        edt_passcode_input.requestFocus();
        this.getWindow();
        // The check and its block must stay together: the flag is set just before the one and only
        // listener is attached.
        if (!watcherAdded) {
        watcherAdded = true;
        edt_passcode_input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Each branch handles one new length n: box n shows the nth character as a dot,
                // the wrong-passcode text is hidden, and box n + 1 goes back to a dash. The dash
                // reset is what makes delete work. For example, typing 12 and then deleting gives
                // length 1, which restores the dash in box two.
                if(charSequence.length() == 0) {
                    ((EditText)findViewById(R.id.edt_digital_1)).setText("");
                    ((EditText)findViewById(R.id.edt_digital_1)).setBackgroundResource(R.mipmap.img_dash);
                } else if(charSequence.length() == 1) {
                    ((EditText)findViewById(R.id.edt_digital_1)).setText(charSequence);
                    ((EditText)findViewById(R.id.edt_digital_1)).setBackgroundResource(R.mipmap.img_dot);
                    ((TextView)findViewById(R.id.txt_wrong_passcode)).setVisibility(View.GONE);
                    // 第二個碼顯示 「-」
                    ((EditText)findViewById(R.id.edt_digital_2)).setText("");
                    ((EditText)findViewById(R.id.edt_digital_2)).setBackgroundResource(R.mipmap.img_dash);
                } else if(charSequence.length() == 2) {
                    ((EditText)findViewById(R.id.edt_digital_2)).setText(charSequence.subSequence(1,2));
                    ((EditText)findViewById(R.id.edt_digital_2)).setBackgroundResource(R.mipmap.img_dot);
                    ((TextView)findViewById(R.id.txt_wrong_passcode)).setVisibility(View.GONE);
                    // 第三個碼顯示 「-」
                    ((EditText)findViewById(R.id.edt_digital_3)).setText("");
                    ((EditText)findViewById(R.id.edt_digital_3)).setBackgroundResource(R.mipmap.img_dash);
                } else if(charSequence.length() == 3) {
                    ((EditText)findViewById(R.id.edt_digital_3)).setText(charSequence.subSequence(2,3));
                    ((EditText)findViewById(R.id.edt_digital_3)).setBackgroundResource(R.mipmap.img_dot);
                    ((TextView)findViewById(R.id.txt_wrong_passcode)).setVisibility(View.GONE);
                    // 第四個碼顯示 「-」
                    ((EditText)findViewById(R.id.edt_digital_4)).setText("");
                    ((EditText)findViewById(R.id.edt_digital_4)).setBackgroundResource(R.mipmap.img_dash);
                } else if(charSequence.length() == 4) {
                    ((EditText)findViewById(R.id.edt_digital_4)).setText(charSequence.subSequence(3,4));
                    ((EditText)findViewById(R.id.edt_digital_4)).setBackgroundResource(R.mipmap.img_dot);
                    ((TextView)findViewById(R.id.txt_wrong_passcode)).setVisibility(View.GONE);
                    // 第五個碼顯示 「-」
                    ((EditText)findViewById(R.id.edt_digital_5)).setText("");
                    ((EditText)findViewById(R.id.edt_digital_5)).setBackgroundResource(R.mipmap.img_dash);
                } else if(charSequence.length() == 5) {
                    ((EditText)findViewById(R.id.edt_digital_5)).setText(charSequence.subSequence(4,5));
                    ((EditText)findViewById(R.id.edt_digital_5)).setBackgroundResource(R.mipmap.img_dot);
                    ((TextView)findViewById(R.id.txt_wrong_passcode)).setVisibility(View.GONE);
                    // 第六個碼顯示 「-」
                    ((EditText)findViewById(R.id.edt_digital_6)).setText("");
                    ((EditText)findViewById(R.id.edt_digital_6)).setBackgroundResource(R.mipmap.img_dash);
                } else if(charSequence.length() == 6) {
                    // 密碼需要確認：第一次輸入後把 tmpPasscode 存起來
                    if(!tmpPasscode.isEmpty() && tmpPasscode.equals(String.valueOf(charSequence))) {
                        // On a match, the forget and change flows post the passcode through
                        // tipSuccess. First-time setup instead opens ForgetPasscodeActivity with
                        // FirstTimeSettingID and the passcode, and onActivityResult then decides
                        // whether this screen finishes.
                        if(fromForgetPasscode || isModifyPasscode == 2) {
                            tipSuccess();
                        } else {
                            Intent intent = new Intent(context,ForgetPasscodeActivity.class);
                            intent.putExtra("FirstTimeSettingID",true);
                            intent.putExtra("Passcode",tmpPasscode);
                            startActivityForResult(intent, 0);
                        }
                    } else if(!tmpPasscode.isEmpty() && !tmpPasscode.equals(String.valueOf(charSequence))) {
                        ((TextView)findViewById(R.id.txt_wrong_passcode)).setVisibility(View.VISIBLE);
                        ((TextView)findViewById(R.id.txt_wrong_passcode)).setText(R.string.txt_passcode_fail);
                    } else if(tmpPasscode.isEmpty()){
                        // First round: the entry is stored and nothing is posted. On a mismatch
                        // the failure text appears and tmpPasscode is kept, so the next six digits
                        // are compared with the same first entry. Example: 135790 and then 135791
                        // shows the error; typing 135790 after that matches.
                        tmpPasscode = String.valueOf(charSequence);
                    }
                    ((EditText)findViewById(R.id.edt_digital_6)).setText(charSequence.subSequence(5,6));

                    ((EditText)findViewById(R.id.edt_passcode_input)).setText("");
                    ((EditText)findViewById(R.id.edt_digital_1)).setText("");
                    ((EditText)findViewById(R.id.edt_digital_1)).setBackgroundResource(R.mipmap.img_dash);
                    ((EditText)findViewById(R.id.edt_digital_2)).setText("");
                    ((EditText)findViewById(R.id.edt_digital_2)).setBackgroundResource(R.mipmap.img_dash);
                    ((EditText)findViewById(R.id.edt_digital_3)).setText("");
                    ((EditText)findViewById(R.id.edt_digital_3)).setBackgroundResource(R.mipmap.img_dash);
                    ((EditText)findViewById(R.id.edt_digital_4)).setText("");
                    ((EditText)findViewById(R.id.edt_digital_4)).setBackgroundResource(R.mipmap.img_dash);
                    ((EditText)findViewById(R.id.edt_digital_5)).setText("");
                    ((EditText)findViewById(R.id.edt_digital_5)).setBackgroundResource(R.mipmap.img_dash);
                    ((EditText)findViewById(R.id.edt_digital_6)).setText("");
                    ((EditText)findViewById(R.id.edt_digital_6)).setBackgroundResource(R.mipmap.img_dash);

                    // The store or compare step runs before the hidden input is cleared. Clearing
                    // it calls this watcher again with length 0, which resets box one, and the
                    // next key then starts a new round of six. Once a first entry exists, the hint
                    // asks the user to enter it again.
                    if(!tmpPasscode.isEmpty()){
                        txt_setting_passcode_username.setText(R.string.txt_title_setting_passcode_hint_again_passcode);
                        txt_setting_passcode_username.setVisibility(View.VISIBLE);
                    }
                } else if(charSequence.length() == 1 && i == 0) {
                    ((EditText)findViewById(R.id.edt_digital_1)).setText(charSequence);
                    ((EditText)findViewById(R.id.edt_digital_1)).setBackgroundResource(R.mipmap.img_dot);
                    ((TextView)findViewById(R.id.txt_wrong_passcode)).setVisibility(View.GONE);
                } else if(charSequence.length() == 0 && i == 0) {
                    ((EditText)findViewById(R.id.edt_digital_1)).setText("");
                    ((EditText)findViewById(R.id.edt_digital_1)).setBackgroundResource(R.mipmap.img_dash);
                } else if(charSequence.length() == 1 && i == 1) {
                    ((EditText)findViewById(R.id.edt_digital_2)).setText("");
                    ((EditText)findViewById(R.id.edt_digital_2)).setBackgroundResource(R.mipmap.img_dash);
                } else if(charSequence.length() == 2 && i == 1) {
                    ((EditText)findViewById(R.id.edt_digital_2)).setText(charSequence.subSequence(i,charSequence.length()));
                    ((EditText)findViewById(R.id.edt_digital_2)).setBackgroundResource(R.mipmap.img_dot);
                } else if(charSequence.length() == 2 && i == 2) {
                    ((EditText)findViewById(R.id.edt_digital_3)).setText("");
                    ((EditText)findViewById(R.id.edt_digital_3)).setBackgroundResource(R.mipmap.img_dash);
                } else if(charSequence.length() == 3 && i == 2) {
                    ((EditText)findViewById(R.id.edt_digital_3)).setText(charSequence.subSequence(i,charSequence.length()));
                    ((EditText)findViewById(R.id.edt_digital_3)).setBackgroundResource(R.mipmap.img_dot);
                } else if(charSequence.length() == 3 && i == 3) {
                    ((EditText)findViewById(R.id.edt_digital_4)).setText("");
                    ((EditText)findViewById(R.id.edt_digital_4)).setBackgroundResource(R.mipmap.img_dash);
                } else if(charSequence.length() == 4 && i == 3) {
                    ((EditText)findViewById(R.id.edt_digital_4)).setText(charSequence.subSequence(i,charSequence.length()));
                    ((EditText)findViewById(R.id.edt_digital_4)).setBackgroundResource(R.mipmap.img_dot);
                } else if(charSequence.length() == 4 && i == 4) {
                    ((EditText)findViewById(R.id.edt_digital_5)).setText("");
                    ((EditText)findViewById(R.id.edt_digital_5)).setBackgroundResource(R.mipmap.img_dash);
                } else if(charSequence.length() == 5 && i == 4) {
                    ((EditText)findViewById(R.id.edt_digital_5)).setText(charSequence.subSequence(i,charSequence.length()));
                    ((EditText)findViewById(R.id.edt_digital_5)).setBackgroundResource(R.mipmap.img_dot);
                } else if(charSequence.length() == 5 && i == 5) {
                    ((EditText)findViewById(R.id.edt_digital_6)).setText("");
                    ((EditText)findViewById(R.id.edt_digital_6)).setBackgroundResource(R.mipmap.img_dash);
                } else if(charSequence.length() == 6 && i == 5) {
                    // 密碼需要確認：第一次輸入後把 tmpPasscode 存起來
                    if(!tmpPasscode.isEmpty() && tmpPasscode.equals(String.valueOf(charSequence))) {
                        if(fromForgetPasscode || isModifyPasscode == 2) {
                            tipSuccess();
                        } else {
                            Intent intent = new Intent(context,ForgetPasscodeActivity.class);
                            intent.putExtra("FirstTimeSettingID",true);
                            intent.putExtra("Passcode",tmpPasscode);
                            startActivityForResult(intent, 0);
                        }
                    } else if(!tmpPasscode.isEmpty() && !tmpPasscode.equals(String.valueOf(charSequence))) {
                        ((TextView)findViewById(R.id.txt_wrong_passcode)).setVisibility(View.VISIBLE);
                        ((TextView)findViewById(R.id.txt_wrong_passcode)).setText(R.string.txt_passcode_fail);
                    } else if(tmpPasscode.isEmpty()){
                        tmpPasscode = String.valueOf(charSequence);
                    }
                    ((EditText)findViewById(R.id.edt_digital_6)).setText(charSequence.subSequence(i,charSequence.length()));
                    ((EditText)findViewById(R.id.edt_digital_6)).setBackgroundResource(R.mipmap.img_dot);
                    tmpPasscode = String.valueOf(charSequence);

                    ((EditText)findViewById(R.id.edt_passcode_input)).setText("");
                    ((EditText)findViewById(R.id.edt_digital_1)).setText("");
                    ((EditText)findViewById(R.id.edt_digital_1)).setBackgroundResource(R.mipmap.img_dash);
                    ((EditText)findViewById(R.id.edt_digital_2)).setText("");
                    ((EditText)findViewById(R.id.edt_digital_2)).setBackgroundResource(R.mipmap.img_dash);
                    ((EditText)findViewById(R.id.edt_digital_3)).setText("");
                    ((EditText)findViewById(R.id.edt_digital_3)).setBackgroundResource(R.mipmap.img_dash);
                    ((EditText)findViewById(R.id.edt_digital_4)).setText("");
                    ((EditText)findViewById(R.id.edt_digital_4)).setBackgroundResource(R.mipmap.img_dash);
                    ((EditText)findViewById(R.id.edt_digital_5)).setText("");
                    ((EditText)findViewById(R.id.edt_digital_5)).setBackgroundResource(R.mipmap.img_dash);
                    ((EditText)findViewById(R.id.edt_digital_6)).setText("");
                    ((EditText)findViewById(R.id.edt_digital_6)).setBackgroundResource(R.mipmap.img_dash);

                    if(!tmpPasscode.isEmpty()){
                        txt_setting_passcode_username.setText(R.string.txt_title_setting_passcode_hint_again_passcode);
                        txt_setting_passcode_username.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        }
        // Alpha 0 hides the input but leaves it focusable, so digits reach it only through the pad
        // keys bound below.
        edt_passcode_input.setAlpha(0);
        TextView txt_forgetpasscode_hint = findViewById(R.id.txt_forgetpasscode_hint);
        txt_forgetpasscode_hint.setGravity(Gravity.CENTER);
        txt_forgetpasscode_hint.setText(R.string.txt_payment_passcode_hint);
        // The centred hint gets 20 dp of padding on each side.
        txt_forgetpasscode_hint.setPadding(new CommonFunction().pxFromDp(context,20),0,
                new CommonFunction().pxFromDp(context,20),0);

        /** Show the number pad and size its buttons. */
        findViewById(R.id.numPad_Grid_Layout).setVisibility(View.VISIBLE);
        ImageButton btn_one = findViewById(R.id.btn_one);
        ImageButton btn_two = findViewById(R.id.btn_two);
        ImageButton btn_three = findViewById(R.id.btn_three);
        ImageButton btn_four = findViewById(R.id.btn_four);
        ImageButton btn_five = findViewById(R.id.btn_five);
        ImageButton btn_six = findViewById(R.id.btn_six);
        ImageButton btn_seven = findViewById(R.id.btn_seven);
        ImageButton btn_eight = findViewById(R.id.btn_eight);
        ImageButton btn_nine = findViewById(R.id.btn_nine);
        ImageButton btn_space = findViewById(R.id.btn_space);
        ImageButton btn_zero = findViewById(R.id.btn_zero);
        ImageButton btn_del = findViewById(R.id.btn_del);

        // Each row holds three keys, each a third of the screen wide and a twelfth of it tall. On
        // a 1080 × 1920 px screen every key is 360 × 160 px.
        btn_one.getLayoutParams().width = ScreenWidth/3;
        btn_two.getLayoutParams().width = ScreenWidth/3;
        btn_three.getLayoutParams().width = ScreenWidth/3;

        btn_four.getLayoutParams().width = ScreenWidth/3;
        btn_five.getLayoutParams().width = ScreenWidth/3;
        btn_six.getLayoutParams().width = ScreenWidth/3;

        btn_seven.getLayoutParams().width = ScreenWidth/3;
        btn_eight.getLayoutParams().width = ScreenWidth/3;
        btn_nine.getLayoutParams().width = ScreenWidth/3;

        btn_zero.getLayoutParams().width = ScreenWidth/3;
        btn_space.getLayoutParams().width = ScreenWidth/3;
        btn_del.getLayoutParams().width = ScreenWidth/3;

        btn_one.getLayoutParams().height = ScreenHeight/12;
        btn_two.getLayoutParams().height = ScreenHeight/12;
        btn_three.getLayoutParams().height = ScreenHeight/12;

        btn_four.getLayoutParams().height = ScreenHeight/12;
        btn_five.getLayoutParams().height = ScreenHeight/12;
        btn_six.getLayoutParams().height = ScreenHeight/12;

        btn_seven.getLayoutParams().height = ScreenHeight/12;
        btn_eight.getLayoutParams().height = ScreenHeight/12;
        btn_nine.getLayoutParams().height = ScreenHeight/12;

        btn_zero.getLayoutParams().height = ScreenHeight/12;
        btn_space.getLayoutParams().height = ScreenHeight/12;
        btn_del.getLayoutParams().height = ScreenHeight/12;

        //addClickEffect,讓註冊的元件加入onclick的按下和放開的背景效果
        new CommonFunction().addClickEffect(btn_one);
        new CommonFunction().addClickEffect(btn_two);
        new CommonFunction().addClickEffect(btn_three);
        new CommonFunction().addClickEffect(btn_four);
        new CommonFunction().addClickEffect(btn_five);
        new CommonFunction().addClickEffect(btn_six);
        new CommonFunction().addClickEffect(btn_seven);
        new CommonFunction().addClickEffect(btn_eight);
        new CommonFunction().addClickEffect(btn_nine);
        new CommonFunction().addClickEffect(btn_zero);
        new CommonFunction().addClickEffect(btn_del);

        // digitClick gives each key a listener that edits the hidden input; delete shares that
        // listener and is told apart by its view id.
        digitClick(btn_one);
        digitClick(btn_two);
        digitClick(btn_three);
        digitClick(btn_four);
        digitClick(btn_five);
        digitClick(btn_six);
        digitClick(btn_seven);
        digitClick(btn_eight);
        digitClick(btn_nine);
        digitClick(btn_zero);
        digitClick(btn_del);
    }

    /**
     * Posts tmpPasscode through API_Account_ConfigPayValidateData and handles the answer in the
     * callback. It is reached only after two matching entries in the forget or change flow. The
     * callback and the error flag are set before post() so that they apply to this request.
     */
    public void tipSuccess(){
        API_Account_ConfigPayValidateData post = new API_Account_ConfigPayValidateData(
                context,
                tmpPasscode,
                "",
                "",
                "Y",
                false);
        // 實作 call-back 函式
        post.setCallBack(new API_Account_ConfigPayValidateData.API_Account_ConfigPayValidateDataCallBack() {
            @Override
            public void handleResponse(Context context, boolean isComplete, String rspno) {
                // The screen size is loaded again here, the same way QueryUserData does it,
                // because every overlay size below is derived from it.
                String companyId = new AppSharedSystemPreference(context).getCompanyID();
                AppSharedRouteData routeData = new AppSharedRouteData(context.getApplicationContext(), companyId);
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

                if (isComplete) {
                    // 更新 SharedData
                    UserDataModel userData = routeData.getUserDataModel();
                    // On success, the cached user model's pay-password status becomes Y and is
                    // saved back, so later readers of the route data see the passcode as
                    // configured.
                    userData.setPayPasswordStatus("Y");
                    routeData.setUserDataModel(userData);
                    // 密碼設置成功，顯示成功畫面

                    int viewId = View.generateViewId();
                    // The overlay rectangle is scaled from a 414 × 736 reference size. On a 1080 ×
                    // 1920 px screen it is 521 × 500 px after integer division. It sits 391 px
                    // from the top and (1080 - 521) / 2 = 279 px from the left, which centres it
                    // horizontally.
                    ViewGroup.LayoutParams lPmyrectView = new ViewGroup.LayoutParams(ScreenWidth*200/414,ScreenHeight*192/736);
                    View myrectView = new View(context);
                    myrectView.setId(viewId);
                    myrectView.setLayoutParams(lPmyrectView);
                    myrectView.setBackgroundResource(R.drawable.myrect);
                    // Each generated view gets a fresh id and is added before its ConstraintSet is
                    // cloned and applied. applyTo only writes constraints to children already in
                    // the layout, and the constraints find views by id.
                    view_passcode_auth.addView(myrectView);
                    // 設定位置
                    ConstraintSet myrectViewConstraintSet = new ConstraintSet();
                    myrectViewConstraintSet.clone(view_passcode_auth);
                    myrectViewConstraintSet.connect(
                            myrectView.getId(),
                            ConstraintSet.TOP,
                            ConstraintSet.PARENT_ID,
                            ConstraintSet.TOP,
                            ScreenHeight*150/736);
                    myrectViewConstraintSet.connect(
                            myrectView.getId(),
                            ConstraintSet.LEFT,
                            ConstraintSet.PARENT_ID,
                            ConstraintSet.LEFT,
                            (ScreenWidth - ScreenWidth*200/414)/2);
                    myrectViewConstraintSet.applyTo(view_passcode_auth);

                    // The text is pinned to all four edges of the rectangle, with a bottom margin
                    // of ScreenWidth / 5 (216 px on a 1080 px screen), which lifts it into the
                    // upper part of the rectangle.
                    int txtViewId = View.generateViewId();
                    ViewGroup.LayoutParams lPtxtView = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    TextView txtView = new TextView(context);
                    txtView.setId(txtViewId);
                    txtView.setLayoutParams(lPtxtView);
                    txtView.setText(R.string.txt_passcode_success_finish_dialog);
                    txtView.setTextColor(Color.parseColor("#4A4A4A"));
                    txtView.setTextSize(20);
                    view_passcode_auth.addView(txtView);
                    // 設定位置
                    ConstraintSet txtViewConstraintSet = new ConstraintSet();
                    txtViewConstraintSet.clone(view_passcode_auth);
                    txtViewConstraintSet.connect(
                            txtView.getId(),
                            ConstraintSet.TOP,
                            viewId,
                            ConstraintSet.TOP,
                            0);
                    txtViewConstraintSet.connect(
                            txtView.getId(),
                            ConstraintSet.BOTTOM,
                            viewId,
                            ConstraintSet.BOTTOM,
                            ScreenWidth/5);
                    txtViewConstraintSet.connect(
                            txtView.getId(),
                            ConstraintSet.LEFT,
                            viewId,
                            ConstraintSet.LEFT,
                            0);
                    txtViewConstraintSet.connect(
                            txtView.getId(),
                            ConstraintSet.RIGHT,
                            viewId,
                            ConstraintSet.RIGHT,
                            0);
                    txtViewConstraintSet.applyTo(view_passcode_auth);

                    // The image is square, sized as the ratio of two CommonFunction.pxFromDp
                    // results (70 over 414) times ScreenWidth. Its top margin is ScreenWidth / 5
                    // minus half that size, which places it inside the rectangle below the text.
                    int imgViewId = View.generateViewId();
                    ViewGroup.LayoutParams lPimgView = new ViewGroup.LayoutParams(
                            new CommonFunction().pxFromDp(context,70)*ScreenWidth/new CommonFunction().pxFromDp(context,414),
                            new CommonFunction().pxFromDp(context,70)*ScreenWidth/new CommonFunction().pxFromDp(context,414));
                    ImageView imgView = new ImageView(context);
                    imgView.setId(imgViewId);
                    imgView.setLayoutParams(lPimgView);
                    imgView.setImageResource(R.mipmap.img_ok);
                    view_passcode_auth.addView(imgView);
                    // 設定位置
                    ConstraintSet imgViewConstraintSet = new ConstraintSet();
                    imgViewConstraintSet.clone(view_passcode_auth);
                    imgViewConstraintSet.connect(
                            imgView.getId(),
                            ConstraintSet.TOP,
                            viewId,
                            ConstraintSet.TOP,
                            ScreenWidth/5 - new CommonFunction().pxFromDp(context,35)*ScreenWidth/new CommonFunction().pxFromDp(context,414));
                    imgViewConstraintSet.connect(
                            imgView.getId(),
                            ConstraintSet.BOTTOM,
                            viewId,
                            ConstraintSet.BOTTOM,
                            0);
                    imgViewConstraintSet.connect(
                            imgView.getId(),
                            ConstraintSet.LEFT,
                            viewId,
                            ConstraintSet.LEFT,
                            0);
                    imgViewConstraintSet.connect(
                            imgView.getId(),
                            ConstraintSet.RIGHT,
                            viewId,
                            ConstraintSet.RIGHT,
                            0);
                    imgViewConstraintSet.applyTo(view_passcode_auth);

                    // After 1000 ms the task runs once. It cancels its Timer so the timer thread
                    // ends, stores tmpPasscode in the route data in the forget flow or sets
                    // BACK_MY_SETTING in the change flow, and then finishes.
                    final Timer timer2 = new Timer();
                    timer2.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            timer2.cancel();
                            if(fromForgetPasscode){
                                routeData.setPasscode(tmpPasscode);
                            }else if(isModifyPasscode == 2) {
                                setResult(CommonFunction.BACK_MY_SETTING);
                            }
                            finish();
                        }
                    }, 1000);
                } else {
                    // On failure with a non-empty rspno, CommonFunction shows a dialog with that
                    // text. Its confirm button returns BACK_MY_SETTING and finishes the screen,
                    // and the dialog appears only while the activity is not finishing. A null or
                    // empty rspno leaves the screen open with the input already cleared.
                    if ((rspno != null) && (!rspno.isEmpty())) {
                        Dialog customDialog = new CommonFunction().showProgressDialog(ScreenWidth, ScreenHeight, context, rspno);
                        customDialog.findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                setResult(CommonFunction.BACK_MY_SETTING);
                                finish();
                            }
                        });
                        if (!((Activity) context).isFinishing()) customDialog.show();
                    }
                }
            }
        });
        post.isShowErrorMessage(false);
        // start POST
        post.post();
    }

    /**
     * Returns true as soon as any character from '0' to '9' (codes 48 to 57) appears a second
     * time; array[d] records that digit d was seen. Other characters are skipped, and an empty
     * string returns false. Example: 123456 gives false, and 121000 gives true at the second 1.
     */
    public boolean isRepeat(String passcode){
        int array[] = new int[10];
        char[] passcodeArray = passcode.toCharArray();
        for(char c:passcodeArray) {
            switch ((int) c) {
                case 48:
                    if (array[0] > 0) return true;
                    else array[0] = array[0] + 1;
                    break;
                case 49:
                    if (array[1] > 0) return true;
                    else array[1] = array[1] + 1;
                    break;
                case 50:
                    if (array[2] > 0) return true;
                    else array[2] = array[2] + 1;
                    break;
                case 51:
                    if (array[3] > 0) return true;
                    else array[3] = array[3] + 1;
                    break;
                case 52:
                    if (array[4] > 0) return true;
                    else array[4] = array[4] + 1;
                    break;
                case 53:
                    if (array[5] > 0) return true;
                    else array[5] = array[5] + 1;
                    break;
                case 54:
                    if (array[6] > 0) return true;
                    else array[6] = array[6] + 1;
                    break;
                case 55:
                    if (array[7] > 0) return true;
                    else array[7] = array[7] + 1;
                    break;
                case 56:
                    if (array[8] > 0) return true;
                    else array[8] = array[8] + 1;
                    break;
                case 57:
                    if (array[9] > 0) return true;
                    else array[9] = array[9] + 1;
                    break;
                default:
                    break;
            }
        }
        return false;
    }

    /**
     * Shows an alert with the success text and image, then after 1000 ms dismisses it, cancels the
     * timer, sets BACK_MY_SETTING in the change flow, and finishes.
     */
    public void tipClick(){
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.alert_passcode_success, null);
        dialog.setView(view);
        ((TextView)view.findViewById(R.id.txt_passcode_success)).setText(R.string.txt_passcode_success_finish_dialog);
        ((ImageView)view.findViewById(R.id.img_passcode_success)).setImageResource(R.mipmap.img_choose);
        final AlertDialog alertDialog = dialog.create();
        alertDialog.show();
        final Timer timer2 = new Timer();
        timer2.schedule(new TimerTask() {
            @Override
            public void run() {
                alertDialog.dismiss();
                timer2.cancel();
                if(isModifyPasscode == 2)
                    setResult(CommonFunction.BACK_MY_SETTING);
                finish();
            }
        }, 1000);
    }

    /**
     * Appending through setText fires the watcher once per key. No length limit is needed here
     * because the watcher empties the input when it reaches six. Delete removes the last character
     * and does nothing when the input is already empty.
     */
    public void digitClick(final ImageButton button){
        final EditText edt_passcode_input = (EditText) findViewById(R.id.edt_passcode_input);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View go) {
                switch (button.getId()) {
                    case R.id.btn_one:
                        edt_passcode_input.setText(edt_passcode_input.getText().toString()+"1");
                        break;
                    case R.id.btn_two:
                        edt_passcode_input.setText(edt_passcode_input.getText().toString()+"2");
                        break;
                    case R.id.btn_three:
                        edt_passcode_input.setText(edt_passcode_input.getText().toString()+"3");
                        break;
                    case R.id.btn_four:
                        edt_passcode_input.setText(edt_passcode_input.getText().toString()+"4");
                        break;
                    case R.id.btn_five:
                        edt_passcode_input.setText(edt_passcode_input.getText().toString()+"5");
                        break;
                    case R.id.btn_six:
                        edt_passcode_input.setText(edt_passcode_input.getText().toString()+"6");
                        break;
                    case R.id.btn_seven:
                        edt_passcode_input.setText(edt_passcode_input.getText().toString()+"7");
                        break;
                    case R.id.btn_eight:
                        edt_passcode_input.setText(edt_passcode_input.getText().toString()+"8");
                        break;
                    case R.id.btn_nine:
                        edt_passcode_input.setText(edt_passcode_input.getText().toString()+"9");
                        break;
                    case R.id.btn_zero:
                        edt_passcode_input.setText(edt_passcode_input.getText().toString()+"0");
                        break;
                    case R.id.btn_del:
                        if(edt_passcode_input.getText().length() > 0)
                            edt_passcode_input.setText(edt_passcode_input.getText().toString().substring(0,edt_passcode_input.getText().toString().length()-1));
                        break;
                }
            }
        });
    }

    /**
     * px to dp.
     */
    public static float dpFromPx(Context context, float pxValue) {
        // Divides by the display density. At density 3.0, 90 px becomes 30 dp.
        final float scale = context.getResources().getDisplayMetrics().density;
        return pxValue / scale;
    }

    /**
     * dp to px.
     */
    public static float pxFromDp(Context context, float dpValue) {
        // Multiplies by the display density. Callers cast the result to int, which drops the
        // fraction: 35 dp at density 2.625 gives 91.875, used as 91.
        final float scale = context.getResources().getDisplayMetrics().density;
        return dpValue * scale;
    }

    /**
     * Needs API 23 because FingerprintManager exists only from that level. Returns true only when
     * USE_FINGERPRINT is granted and hardware is detected, and the permission check runs first, so
     * the hardware query is skipped when it fails.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private boolean isSensorAvialable() {
        return (ActivityCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED)
                && (getSystemService(FingerprintManager.class)).isHardwareDetected();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Home runs normal back handling. When the screen was opened from a shortcut, it also
            // finishes the task's activities and ends the process.
            case android.R.id.home:
                onBackPressed();
                if (isFromShortcut) {
                    finishAffinity();
                    System.exit(0);
                }
                return true;
            // Close finishes the screen. Opened from a shortcut, it also clears the task and ends
            // the process; in the change flow it also sets BACK_MY_SETTING.
            case R.id.action_car_close:
                finish();
                if (isFromShortcut) {
                    finishAffinity();
                    System.exit(0);
                } else {
                    if(isModifyPasscode == 2) {
                        setResult(CommonFunction.BACK_MY_SETTING);
                        finish();
                    }
                }
                return true;
            // The skip or close label sends back 0 in the forget flow, BACK_MY_SETTING in the
            // change flow and BACK_MY_PAGE in first-time setup, then finishes.
            case R.id.action_car_confirm:
                if(fromForgetPasscode)
                    setResult(0);
                else {
                    if(isModifyPasscode == 2)
                        setResult(CommonFunction.BACK_MY_SETTING);
                    else
                        setResult(CommonFunction.BACK_MY_PAGE);
                }
                finish();
                return true;
            // Scan only finishes the screen.
            case R.id.action_goto_scan:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request code is ignored. Results 1, BACK_MYACCOUNTFRAGMENT and BACK_MAIN_PAGE close
        // this screen, and BACK_TRANSACTIONLOG_CANCEL is also passed on to the caller. Any other
        // result leaves the screen open.
        if (resultCode == 1) {
            finish();
        } else if(resultCode == CommonFunction.BACK_MYACCOUNTFRAGMENT) {
            finish();
        } else if(resultCode == CommonFunction.BACK_TRANSACTIONLOG_CANCEL) {
            setResult(CommonFunction.BACK_TRANSACTIONLOG_CANCEL);
            finish();
        } else if(resultCode == CommonFunction.BACK_MAIN_PAGE) {
            finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilding here means the layout and key bindings are in place again each time the
        // screen comes back, for example after returning from ForgetPasscodeActivity.
        QueryUserData();
    }

    @Override
    public void onStop() { // 當activity不在前台（退至背景或離開）時呼叫
        // Cancels the countdown, restores the stored brightness and empties every box. Clearing
        // the hidden input runs the watcher's length-0 branch. tmpPasscode is not reset, so the
        // next six digits are still compared with any first entry already made.
        super.onStop();
        // 取消倒數計時
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        // 回復原來的亮度
        WindowManager.LayoutParams layout = getWindow().getAttributes();
        layout.screenBrightness = screenBrightness; // 原來亮度
        getWindow().setAttributes(layout);
        ((EditText)findViewById(R.id.edt_passcode_input)).setText("");
        ((EditText)findViewById(R.id.edt_digital_1)).setText("");
        ((EditText)findViewById(R.id.edt_digital_1)).setBackgroundResource(R.mipmap.img_dash);
        ((EditText)findViewById(R.id.edt_digital_2)).setText("");
        ((EditText)findViewById(R.id.edt_digital_2)).setBackgroundResource(R.mipmap.img_dash);
        ((EditText)findViewById(R.id.edt_digital_3)).setText("");
        ((EditText)findViewById(R.id.edt_digital_3)).setBackgroundResource(R.mipmap.img_dash);
        ((EditText)findViewById(R.id.edt_digital_4)).setText("");
        ((EditText)findViewById(R.id.edt_digital_4)).setBackgroundResource(R.mipmap.img_dash);
        ((EditText)findViewById(R.id.edt_digital_5)).setText("");
        ((EditText)findViewById(R.id.edt_digital_5)).setBackgroundResource(R.mipmap.img_dash);
        ((EditText)findViewById(R.id.edt_digital_6)).setText("");
        ((EditText)findViewById(R.id.edt_digital_6)).setBackgroundResource(R.mipmap.img_dash);
        ((TextView)findViewById(R.id.txt_wrong_passcode)).setVisibility(View.GONE);
        // Drops the fingerprint dialog reference and resets org_Text and authResult, so a later
        // resume starts without them.
        if (fingerprintDialog != null) {
            fingerprintDialog = null;
        }
        org_Text = "";
        authResult = false;
    }

    /**
     * 處理使用者按鍵事件
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back press, and only when opened from a shortcut, ends the task and the
        // process; every other key goes to default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 && isFromShortcut) {
            finishAffinity();
            System.exit(0);
        }
        return super.onKeyDown(keyCode, event);
    }
}
