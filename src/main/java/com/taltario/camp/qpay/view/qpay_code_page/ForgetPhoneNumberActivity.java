/*
 * Collects a phone number twice and, when both entries match, saves it with the payment passcode
 * received from the launching screen. On the first press of the next button the typed number is
 * kept in tmpPhoneNumber, SecondTimeSettingID is set, and setUI runs again to switch the screen
 * into confirmation mode. On the second press a matching entry stores the passcode, the number as
 * the ID and a has-passcode flag in route data. If a fingerprint sensor is usable it asks whether
 * to enable fingerprint payment. It then calls tipSuccess, which posts the data, draws a success
 * box at runtime and finishes after one second. A separate verify button compares the input with
 * the stored ID and opens ForgetPasscodeFirstActivity, whose result code decides whether this
 * screen closes.
 */
package com.taltario.camp.qpay.view.qpay_code_page;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.app.ActivityCompat;

import com.taltario.camp.qpay.CommonFunction;
import com.taltario.camp.qpay.R;
import com.taltario.camp.qpay.data.UserDataModel;
import com.taltario.camp.qpay.library.AppSharedRouteData;
import com.taltario.camp.qpay.library.AppSharedSystemPreference;
import com.taltario.camp.qpay.restapi.mycar.API_Account_ConfigPayValidateData;

import java.util.Timer;
import java.util.TimerTask;

public class ForgetPhoneNumberActivity extends AppCompatActivity {

    /**
     * Both come from the launching intent's extras. They are passed unchanged to the API request
     * in tipSuccess, and Passcode is also saved in route data when the entries match.
     */
    private String Passcode;
    private String IdentityID;
    /**
     * False on the first pass. It is set true once a first non-empty number is entered, which
     * turns the next button into the confirmation step. It stays true after a mismatch, so the
     * user retries the confirmation.
     */
    private boolean SecondTimeSettingID = false;
    /**
     * Holds the first entry. The second entry must equal it exactly, and it is the number sent to
     * the API.
     */
    private String tmpPhoneNumber = "";
    private Display display;
    /**
     * Pixel sizes taken from the route-data cache or the default display. They drive widget widths
     * and the proportional layout of the success views.
     */
    int ScreenWidth = 0;
    int ScreenHeight = 0;
    Button btn_forget_passcode_auth_step1 ;
    Button btn_forget_passcode_auth_step1_next ;
    TextView title_hint_forget_passcode_step1;
    TextView txt_id_again;
    TextView title_area_code;
    TextView title_country;
    EditText edt_forget_passcode_auth_step1;
    TextView title_hint_input_id ;
    TextView txt_hint_input_id;
    TextView txt_wrong_id;
    ConstraintLayout constraintlayout;
    private Context context;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_forget_phonenumber);
        context = this;

        CommonFunction commonFunc = new CommonFunction();
        commonFunc.setActionBarAndStatusBar(this, this, R.string.title_phone_auth);

        // Assumes the intent carries extras; keys that are absent fall back to empty strings.
        Passcode = getIntent().getExtras().getString("Passcode","");
        IdentityID = getIntent().getExtras().getString("IdentityID","");
        String companyId =new AppSharedSystemPreference(context).getCompanyID();
        // Only tipSuccess uses this field; setUI builds its own instance from the same company ID.
        routeData = new AppSharedRouteData(getApplicationContext(),companyId);
        setUI();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_car_form, menu);
        // The shared menu's confirm item is hidden, and its close item is relabelled as a skip
        // action.
        menu.findItem(R.id.action_car_confirm).setVisible(false);
        MenuItem menuItemClose = menu.findItem(R.id.action_car_close);
        menuItemClose.setVisible(true);
        menuItemClose.setTitle(R.string.txt_title_skip);
        return true;
    }

    /**
     * Divides by screen density, e.g. 30 px at density 3 gives 10 dp.
     */
    public static float dpFromPx(final Context context, final float px) {
        return px / context.getResources().getDisplayMetrics().density;
    }

    /**
     * Multiplies by density, so the 3 dp corner radius below becomes 9 px at density 3.
     */
    public static float pxFromDp(final Context context, final float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    private AppSharedRouteData routeData ;



    public void setUI(){
        String CompanyID =new AppSharedSystemPreference(context).getCompanyID();
        // The click listeners created further down capture this local instance, not the routeData
        // field.
        AppSharedRouteData routeData = new AppSharedRouteData(context.getApplicationContext(),CompanyID);
        // A positive cached width means both sizes are reused; otherwise they are read from the
        // default display once and written back so later calls skip the lookup.
        if(routeData.getDisplayWidth()>0 && routeData.getDisplayWidth() >0) {
            ScreenWidth = routeData.getDisplayWidth();
            ScreenHeight = routeData.getDisplayHeight();
        }else{
            display = getWindowManager().getDefaultDisplay();
            ScreenWidth = display.getWidth();
            ScreenHeight = display.getHeight();

            routeData.setDisplayWidth(ScreenWidth);
            routeData.setDisplayHeight(ScreenHeight);
        }
        constraintlayout =(ConstraintLayout)findViewById(R.id.constraintlayout);

        title_hint_forget_passcode_step1 =(TextView)findViewById(R.id.title_hint_forget_passcode_step1);
        txt_id_again =(TextView)findViewById(R.id.txt_id_again);
        // Hidden on the first pass; the second-pass branch below makes it visible with the repeat
        // hint.
        txt_id_again.setVisibility(View.GONE);

        title_area_code =(TextView)findViewById(R.id.title_area_code);
        title_country =(TextView)findViewById(R.id.title_country);
        title_hint_input_id = (TextView)findViewById(R.id.title_hint_input_id);
        edt_forget_passcode_auth_step1 = (EditText)findViewById(R.id.edt_forget_passcode_auth_step1);
        txt_wrong_id =(TextView)findViewById(R.id.txt_wrong_id);
        btn_forget_passcode_auth_step1 = (Button)findViewById(R.id.btn_forget_passcode_auth_step1);
        btn_forget_passcode_auth_step1_next = (Button)findViewById(R.id.btn_forget_passcode_auth_step1_next);
        txt_hint_input_id = (TextView)findViewById(R.id.txt_hint_input_id);

        // The hint spans the screen minus 40 dp converted by CommonFunction; if that conversion
        // gives 120 px on a 1080-px screen, the hint is 960 px wide.
        txt_hint_input_id.setWidth(ScreenWidth -new CommonFunction().pxFromDp(context,40));

        // Both branches show the same phone hint; only the second pass relabels the next button
        // and shows the repeat-entry message.
        if(SecondTimeSettingID){
            btn_forget_passcode_auth_step1_next.setText(R.string.btn_enter_code_number);
            txt_id_again.setText(R.string.txt_title_setting_passcode_hint_again_phone);
            txt_id_again.setVisibility(View.VISIBLE);
            txt_hint_input_id.setText(R.string.txt_hint_input_phone);
            txt_hint_input_id.setVisibility(View.VISIBLE);
            txt_hint_input_id.setWidth(ScreenWidth -new CommonFunction().pxFromDp(context,40));
        }else {
            btn_forget_passcode_auth_step1_next.setText(R.string.btn_forget_passcode_auth_step1);
            txt_hint_input_id.setText(R.string.txt_hint_input_phone);
            txt_hint_input_id.setVisibility(View.VISIBLE);
            txt_hint_input_id.setWidth(ScreenWidth -new CommonFunction().pxFromDp(context,40));
        }
        title_area_code.setText(R.string.txt_area_code);
        title_country.setText(R.string.Taiwan);
        title_hint_forget_passcode_step1.setText(R.string.title_phone_auth);
        // The prefix is only a label; the typed number is compared and sent without it.
        title_hint_input_id.setText("+886");

        btn_forget_passcode_auth_step1.setText(R.string.btn_forget_passcode_auth_step1);


        // The verify button starts disabled and grey. Its default text colour is captured so the
        // watcher can restore it when the field is emptied.
        btn_forget_passcode_auth_step1.setEnabled(false);
        final int defaultTextColor = btn_forget_passcode_auth_step1.getCurrentTextColor();


        // This single drawable is recoloured and reassigned by the watcher rather than replaced.
        final GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(pxFromDp(ForgetPhoneNumberActivity.this, 3f));
        shape.setColor(Color.LTGRAY);//設置背景色
        btn_forget_passcode_auth_step1.setBackground(shape);

        edt_forget_passcode_auth_step1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any non-empty text enables the verify button, because no format is checked. It
                // also hides an earlier wrong-ID message. Clearing the field programmatically, as
                // the click handlers do, fires this path and disables the button again.
                if(s.length()>0) {
                    txt_wrong_id.setVisibility(View.GONE);
                    btn_forget_passcode_auth_step1.setEnabled(true);
                    btn_forget_passcode_auth_step1.setTextColor(Color.WHITE);
                    shape.setColor(Color.RED);//設置背景色
                    btn_forget_passcode_auth_step1.setBackground(shape);
                } else {
                    btn_forget_passcode_auth_step1.setEnabled(false);
                    btn_forget_passcode_auth_step1.setTextColor(defaultTextColor);
                    shape.setColor(Color.LTGRAY);//設置背景色
                    btn_forget_passcode_auth_step1.setBackground(shape);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        title_hint_forget_passcode_step1.setTextSize(18);
        // A raw 300-pixel inset, not dp, so a 1080-px screen gives 780 px.
        edt_forget_passcode_auth_step1.setWidth(ScreenWidth-300);
        btn_forget_passcode_auth_step1.setWidth(ScreenWidth-300);
        btn_forget_passcode_auth_step1.setHeight(100);
        btn_forget_passcode_auth_step1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Compares the input with the ID saved in route data, which the confirmation path
                // below writes as the phone number. On a match the field is cleared and
                // ForgetPasscodeFirstActivity starts with request code 0, and onActivityResult
                // handles its outcome. On a mismatch the error shows and the field is cleared.
                if(edt_forget_passcode_auth_step1.getText().toString().equals(routeData.getID())) {
                    edt_forget_passcode_auth_step1.setText("");
                    Intent intent = new Intent(context, ForgetPasscodeFirstActivity.class);
                    startActivityForResult(intent, 0);
                }else{
                    txt_wrong_id.setText(R.string.title_hint_input_phone_step1_fail);
                    txt_wrong_id.setVisibility(View.VISIBLE);
                    edt_forget_passcode_auth_step1.setText("");
                }
            }
        });
        btn_forget_passcode_auth_step1_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // An empty field is ignored in both passes, so nothing happens on an empty press.
                if(SecondTimeSettingID){
                    if(!edt_forget_passcode_auth_step1.getText().toString().isEmpty()) {
                        // The match must be exact; for example, 0912 then 912 fail. On failure the
                        // keyboard is hidden, the error is shown and the field is cleared, while
                        // tmpPhoneNumber is kept for the retry.
                        if (edt_forget_passcode_auth_step1.getText().toString().equals(tmpPhoneNumber)){
                            setResult(CommonFunction.BACK_MAIN_PAGE);
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            if (imm != null) {
                                imm.hideSoftInputFromWindow(edt_forget_passcode_auth_step1.getWindowToken(), 0);
                            }
                            // These writes happen before the API call in tipSuccess, so they are
                            // saved even if the request later fails.
                            routeData.setHasPaymentPasscode(true);

                            routeData.setPasscode(Passcode);
                            routeData.setID(edt_forget_passcode_auth_step1.getText().toString());

                            // The dialog cannot be cancelled, so the user must pick one of the
                            // buttons. The positive button stores false and the negative stores
                            // true for the current account, and both then continue to tipSuccess.
                            if (isSensorAvialable()){
                                new AlertDialog.Builder(context)
                                        .setCancelable(false)
                                        .setTitle(R.string.title_active_biometric_auth)
                                        .setPositiveButton(R.string.btn_unactive, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                routeData.setEnableFingerprintPayment(false,
                                                        routeData.getUserDataModel().getAccountID());
                                                tipSuccess();
                                            }
                                        })
                                        .setNegativeButton(R.string.btn_active, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                routeData.setEnableFingerprintPayment(true,
                                                        routeData.getUserDataModel().getAccountID());
                                                tipSuccess();
                                            }
                                        })
                                        .show();
                            } else
                                tipSuccess();
                        } else {
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            if (imm != null) {
                                imm.hideSoftInputFromWindow(edt_forget_passcode_auth_step1.getWindowToken(), 0);
                            }
                            txt_wrong_id.setText(R.string.title_hint_input_phone_step1_fail);
                            txt_wrong_id.setVisibility(View.VISIBLE);
                            edt_forget_passcode_auth_step1.setText("");
                        }
                    }
                } else {
                    // First pass: setUI runs before the number is read, and since setUI does not
                    // clear the field, the typed text is still there to be saved. The field is
                    // cleared afterwards, which greys out the verify button through the watcher.
                    if(!edt_forget_passcode_auth_step1.getText().toString().isEmpty()) {
                        SecondTimeSettingID = true;
                        setUI();
                        tmpPhoneNumber =edt_forget_passcode_auth_step1.getText().toString();
                        edt_forget_passcode_auth_step1.setText("");
                    }
                }
            }
        });
    }

    /**
     * Returns false without the USE_FINGERPRINT permission. It returns true only when hardware is
     * detected and at least one fingerprint is enrolled, and any exception on the way is treated
     * as false.
     */
    private boolean isSensorAvialable() {
        boolean sensorAvailable = false;

        try {
            FingerprintManager fingerprintManager;

            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT)
                    == PackageManager.PERMISSION_GRANTED) {
                fingerprintManager = getSystemService(FingerprintManager.class);
            } else {
                return sensorAvailable;
            }
            // The enrolled check runs on a freshly fetched instance of the same system service.
            if (fingerprintManager.isHardwareDetected()) {
                //check have ever record finger...
                fingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
                if (fingerprintManager.hasEnrolledFingerprints()) {
                    sensorAvailable = true;
                }
            }
        } catch (Exception ex) {
            // treated as no sensor available
        }
        return sensorAvailable;
    }

    //showing result
    public void tipSuccess(){
        //將ID，PASSCODE傳給後台
        API_Account_ConfigPayValidateData api_car_cancel = new API_Account_ConfigPayValidateData(context,
                Passcode,IdentityID,tmpPhoneNumber, "N",false);
        // Only the success path does anything; on failure the callback returns and the screen
        // stays as it is.
        api_car_cancel.setCallBack(new API_Account_ConfigPayValidateData.API_Account_ConfigPayValidateDataCallBack() {
            @Override
            public void handleResponse(Context context, boolean isSuccess, String responseData) {
                if (isSuccess) {
                    // The cached user model is updated to show a payment password is set, then
                    // written back.
                    UserDataModel tmpUserDataModel = routeData.getUserDataModel();
                    tmpUserDataModel.setPayPasswordStatus("Y");//更新PayPasswordStatus
                    routeData.setUserDataModel(tmpUserDataModel);

                    // 1. 建新的 view ，設id, size
                    int myView1_id = View.generateViewId();//設id

                    // Sizes scale from a 414 x 736 reference. On a 1080 x 1920 screen, integer
                    // division gives a 521 x 500 box, placed with a 391 px top margin and a 270 px
                    // left margin.
                    ViewGroup.LayoutParams params1 = new ViewGroup.LayoutParams(
                            ScreenWidth*200/414,//width
                            ScreenHeight*192/736);//height
                    final View myView1 = new View(context);
                    myView1.setId(myView1_id);
                    myView1.setLayoutParams(params1);
                    myView1.setBackgroundResource(R.drawable.myrect);


                    // 2. 建新的 view ，加到 constraintlayout
                    constraintlayout.addView(myView1)  ;

                    // 3. 指定 位置
                    ConstraintSet set1 = new ConstraintSet();
                    // The view is added before cloning so the set includes it alongside the
                    // existing children's constraints, and applyTo then positions it.
                    set1.clone(constraintlayout);
                    // 連結並指定 myview 上下左右 邊的位置
                    set1.connect(myView1.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, ScreenHeight*150/736);
                    set1.connect(myView1.getId(), ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT, ScreenWidth/4);
                    set1.applyTo(constraintlayout);

                    // 2. 建新的 view ，設id, size
                    int myView2_id = View.generateViewId();//設id
                    ViewGroup.LayoutParams params2 = new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,//width
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    ); //height
                    final TextView  myView2 = new TextView(context);
                    myView2.setId(myView2_id);
                    myView2.setLayoutParams(params2);
                    myView2.setText(R.string.txt_passcode_success_finish_dialog);
                    myView2.setTextColor(Color.parseColor("#4A4A4A"));
                    myView2.setTextSize(20);

                    //2.1 addView myView2
                    constraintlayout.addView(myView2)  ;

                    // 3. 指定 位置
                    ConstraintSet set2 = new ConstraintSet();
                    set2.clone(constraintlayout);
                    // 連結並指定 myview 上下左右 邊的位置

                    set2.connect(myView2.getId(), ConstraintSet.TOP, myView1_id, ConstraintSet.TOP, 0);
                    // The text is tied to the box on all four sides. A bottom margin of
                    // ScreenWidth/5 (216 px on a 1080-px width) lifts it above the box's centre.
                    set2.connect(myView2.getId(), ConstraintSet.BOTTOM, myView1_id, ConstraintSet.BOTTOM,ScreenWidth/5);
                    set2.connect(myView2.getId(), ConstraintSet.LEFT, myView1_id, ConstraintSet.LEFT, 0);
                    set2. connect(myView2.getId(), ConstraintSet.RIGHT, myView1_id, ConstraintSet.RIGHT, 0);

                    set2.applyTo(constraintlayout);




                    // 2. 建新的 view ，設id, size
                    int myView3_id = View.generateViewId();//設id
                    // The icon side is about 70/414 of the screen width, around 182 px on a
                    // 1080-px-wide screen.
                    ViewGroup.LayoutParams params3 = new ViewGroup.LayoutParams(
                            new CommonFunction().pxFromDp(context,70)*ScreenWidth/new CommonFunction().pxFromDp(context,414),//width
                            new CommonFunction().pxFromDp(context,70)*ScreenWidth/new CommonFunction().pxFromDp(context,414)
                    ); //height
                    ImageView myView3 = new ImageView(context);
                    myView3.setId(myView3_id);
                    myView3.setLayoutParams(params3);
                    myView3.setImageResource(R.mipmap.img_ok);
                    //2.1 addView myView3

                    constraintlayout.addView(myView3)  ;

                    // 3. 指定 位置
                    ConstraintSet set3 = new ConstraintSet();
                    // The icon is tied to the box's sides and bottom. Its top margin is
                    // ScreenWidth/5 minus roughly half the icon size, about 216 - 91 = 125 px on a
                    // 1080-px width.
                    set3.clone(constraintlayout);
                    // 連結並指定 myview 上下左右 邊的位置

                    set3.connect(myView3.getId(), ConstraintSet.TOP, myView1_id, ConstraintSet.TOP, ScreenWidth/5-new CommonFunction().pxFromDp(context,35)*ScreenWidth/new CommonFunction().pxFromDp(context,414));
                    set3.connect(myView3.getId(), ConstraintSet.BOTTOM, myView1_id, ConstraintSet.BOTTOM, 0);
                    set3.connect(myView3.getId(), ConstraintSet.LEFT, myView1_id, ConstraintSet.LEFT, 0);
                    set3. connect(myView3.getId(), ConstraintSet.RIGHT, myView1_id, ConstraintSet.RIGHT, 0);

                    set3.applyTo(constraintlayout);

                    // The task runs once on the timer's background thread after one second. It
                    // cancels its own timer and then closes the activity.
                    final Timer timer2 = new Timer();
                    TimerTask task2 = new TimerTask() {
                        @Override
                        public void run() {
                            timer2.cancel();

                            finish();
                        }
                    };
                    timer2.schedule(task2, 1000); // 1000 ms is one second
                }
            }
        });
        // Error messages are switched off before posting, so a failed request shows nothing to the
        // user.
        api_car_cancel.isShowErrorMessage(false);
        api_car_cancel.post();

    }

    /**
     * Shows a cancelable dialog with a fixed message and no buttons.
     */
    public void tipClick(){
        android.app.AlertDialog.Builder dialog=new android.app.AlertDialog.Builder(this);
        dialog.setMessage("密碼輸入錯誤");
        dialog.setCancelable(true);
        android.app.AlertDialog dd=dialog.create();
        dd.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                this.onBackPressed();
                return true;
            // Closing sets the back-to-main result and hides the keyboard before finishing, so the
            // caller receives the result.
            case R.id.action_car_close: {
                setResult(CommonFunction.BACK_MAIN_PAGE);
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(edt_forget_passcode_auth_step1.getWindowToken(), 0);
                }
                ForgetPhoneNumberActivity.this.finish();
                return true;
            }default:
                return super.onOptionsItemSelected(item);

        }


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Result code 0 only closes this screen, while 1 is passed back to this screen's caller.
        // Any other code leaves the screen open.
        if (resultCode == 0) {
            finish();
        } else if(resultCode == 1) {
            setResult(1);
            finish();
        }
    }
}
