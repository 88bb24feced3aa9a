/*
 * Collects an identity ID, either to start recovering a forgotten payment passcode or, when the
 * intent carries FirstTimeSettingID and a Passcode, to confirm the ID twice during first-time
 * setup. In recovery mode the step button posts the ID to the validation API, and on success it
 * opens ForgetPasscodeFirstActivity with the returned validation data. In setup mode the first
 * entry is kept in tmpID and setUI is run again for a confirmation pass. A matching second entry
 * either saves the passcode locally and calls tipSuccess, or moves on to
 * ForgetPhoneNumberActivity, depending on the stored flow rule. Results from child screens are
 * passed back to the caller through onActivityResult.
 */
package com.taltario.camp.qpay.view.qpay_code_page;

import android.Manifest;
import android.app.Activity;
import android.app.Service;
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
import androidx.viewpager.widget.ViewPager;

import com.syriza.cmp.library.QProgressDialog;
import com.taltario.camp.qpay.CommonFunction;
import com.taltario.camp.qpay.R;
import com.taltario.camp.qpay.data.UserData;
import com.taltario.camp.qpay.data.UserDataModel;
import com.taltario.camp.qpay.data.ValidatePayModel;
import com.taltario.camp.qpay.library.AppSharedRouteData;
import com.taltario.camp.qpay.library.AppSharedSystemPreference;
import com.taltario.camp.qpay.restapi.mycar.API_Account_ConfigPayValidateData;
import com.taltario.camp.qpay.restapi.mycar.API_Account_ValidatePayValidateName;

import java.util.Timer;
import java.util.TimerTask;

public class ForgetPasscodeActivity extends AppCompatActivity {
    Button btn_forget_passcode_auth_step1;
    Button btn_forget_passcode_auth_step1_next;

    TextView title_hint_forget_passcode_step1;

    TextView title_hint_input_id;
    EditText edt_forget_passcode_auth_step1;


    TextView txt_wrong_id,txt_id_again,txt_hint_input_id;
    /**
     * Set once in onCreate from the intent. It picks between the setup path and the recovery path
     * in setUI, in the options menu and in the next button.
     */
    private boolean FirstTimeSettingID;
    /**
     * Only assigned in setup mode, from the "Passcode" extra. It is saved to routeData and sent to
     * the config API in tipSuccess.
     */
    private String Passcode;
    /**
     * Flips to true after the first non-empty ID in setup mode and is never reset, so later setUI
     * calls show the confirmation labels.
     */
    private boolean SecondTimeSettingID=false;
    /**
     * Holds the first ID entered in setup mode. The second entry is compared with it, and
     * tipSuccess sends it to the config API.
     */
    private String tmpID="";


    private UserData mUserData;
    private String mCurrentUser;

    private TextView vCommuting, vIdentity;

    private ViewPager mViewPager;


    private TextView mTextViewUserName;
    private TextView mTextViewUserDept;

    private String mCompanyId;

    /**
     * Per-company shared store built in onCreate. The click handlers read the user model and flow
     * rule from it and write the passcode, ID and fingerprint flag to it.
     */
    private AppSharedRouteData routeData;
    private Context context;
    private QProgressDialog mQProgressDialog;
    private Display display;
    ConstraintLayout constraintlayout;
    /**
     * Screen size in pixels, filled by setUI. It sizes the input views and scales the success
     * overlay in tipSuccess.
     */
    int ScreenWidth = 0;
    int ScreenHeight = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_passcode_step1);
        context=this;

        this.setTitle(R.string.title_qpay_forget_passcode);
        // Defaults to false when the extra is absent, which selects the recovery path.
        FirstTimeSettingID = getIntent().getBooleanExtra("FirstTimeSettingID",false);
        if (FirstTimeSettingID){
            CommonFunction commonFunction = new CommonFunction();
            commonFunction.setActionBarAndStatusBar(this, this, R.string.title_hint_forget_passcode_step1);//更改狀態列顏色
            Passcode = getIntent().getExtras().getString("Passcode", "");
        }else{
            CommonFunction commonFunction = new CommonFunction();
            commonFunction.setActionBarAndStatusBarAndArrow(this,this, R.string.title_qpay_forget_passcode,getResources());//更改狀態列顏色
        }


        // The company ID scopes the route data, so routeData must be built before setUI installs
        // the handlers that use it.
        AppSharedSystemPreference spref = new AppSharedSystemPreference(context);
        mCompanyId = spref.getCompanyID();
        routeData = new AppSharedRouteData(getApplicationContext(), mCompanyId);
        setUI();



    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_car_form, menu);
        // Hides the confirm item. The close item appears only in setup mode, relabelled as skip,
        // and is hidden in recovery mode.
        MenuItem item = menu.findItem(R.id.action_car_confirm);
        item.setVisible(false);
        item = menu.findItem(R.id.action_car_close);
        item.setVisible(true);
        if (FirstTimeSettingID)
            item.setTitle(R.string.txt_title_skip);
        else
            item.setVisible(false);
        return true;
    }

    /**
     * Divides by display density, e.g. 100 px at density 2.0 gives 50 dp.
     */
    public static float dpFromPx(final Context context, final float px) {
        return px / context.getResources().getDisplayMetrics().density;
    }


    /**
     * Multiplies by display density, e.g. 3 dp at density 2.75 gives 8.25 px.
     */
    public static float pxFromDp(final Context context, final float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }



    /**
     * Runs from onCreate and again from the next button when setup moves to its confirmation pass.
     * Each call looks the views up again, sets their labels, replaces both click listeners and
     * registers one more text watcher on the input field.
     */
    public void setUI(){
        AppSharedSystemPreference mAppSharedSystemPreference = new AppSharedSystemPreference(context);
        String companyId = mAppSharedSystemPreference.getCompanyID();
        AppSharedRouteData mAppSharedRouteData = new AppSharedRouteData(context.getApplicationContext(), companyId);
        // A cached display size in route data is used when present; otherwise the size is read
        // from the Display and cached for later screens.
        if (mAppSharedRouteData.getDisplayWidth()>0 && mAppSharedRouteData.getDisplayWidth()>0){
            ScreenWidth = mAppSharedRouteData.getDisplayWidth();
            ScreenHeight = mAppSharedRouteData.getDisplayHeight();
        }else{
            display = getWindowManager().getDefaultDisplay();
            ScreenWidth = display.getWidth();
            ScreenHeight = display.getHeight();
            mAppSharedRouteData.setDisplayWidth(display.getWidth());
            mAppSharedRouteData.setDisplayHeight(display.getHeight());
        }
        constraintlayout = findViewById(R.id.constraintlayout);
        title_hint_forget_passcode_step1 = (TextView)findViewById(R.id.title_hint_forget_passcode_step1);
        txt_id_again = (TextView)findViewById(R.id.txt_id_again);
        txt_id_again.setVisibility(View.GONE);

        title_hint_input_id = (TextView)findViewById(R.id.title_hint_input_id);
        edt_forget_passcode_auth_step1 = (EditText)findViewById(R.id.edt_forget_passcode_auth_step1);
        txt_wrong_id = (TextView)findViewById(R.id.txt_wrong_id);
        btn_forget_passcode_auth_step1 = (Button)findViewById(R.id.btn_forget_passcode_auth_step1);
        btn_forget_passcode_auth_step1_next = (Button)findViewById(R.id.btn_forget_passcode_auth_step1_next);


        txt_hint_input_id = (TextView)findViewById(R.id.txt_hint_input_id);
        // Screen width minus 40 dp in pixels, e.g. 1080 minus 110 at density 2.75 gives 970.
        txt_hint_input_id.setWidth(ScreenWidth-new CommonFunction().pxFromDp(context,40));
        // Setup mode shows the hint text, and in its confirmation pass also shows the "again"
        // prompt and the passcode button label. Recovery mode keeps the step label on the next
        // button.
        if (FirstTimeSettingID){
            if (SecondTimeSettingID){
                btn_forget_passcode_auth_step1_next.setText(R.string.btn_enter_code_number);
                txt_id_again.setText(R.string.txt_title_setting_passcode_hint_again_id);
                txt_id_again.setVisibility(View.VISIBLE);
                txt_hint_input_id.setText(R.string.txt_hint_input_id);
                txt_hint_input_id.setVisibility(View.VISIBLE);
                txt_hint_input_id.setWidth(ScreenWidth-new CommonFunction().pxFromDp(context,40));
            }else{
                btn_forget_passcode_auth_step1_next.setText(R.string.btn_forget_passcode_auth_step1);

                txt_hint_input_id.setText(R.string.txt_hint_input_id);
                txt_hint_input_id.setVisibility(View.VISIBLE);


                txt_hint_input_id.setWidth(ScreenWidth-new CommonFunction().pxFromDp(context,40));
            }
        }else{
            btn_forget_passcode_auth_step1_next.setText(R.string.btn_forget_passcode_auth_step1);

            txt_hint_input_id.setText(R.string.txt_hint_input_id);
        }

        title_hint_forget_passcode_step1.setText(R.string.title_hint_forget_passcode_step1);
        title_hint_input_id.setText(R.string.title_hint_input_id);

        btn_forget_passcode_auth_step1.setText(R.string.btn_forget_passcode_auth_step1);
        // Starts disabled. The text watcher below enables it once the field holds at least one
        // character.
        btn_forget_passcode_auth_step1.setEnabled(false);

        // Captured before any change so the watcher can restore it when the field is emptied.
        final int defaultTextColor = btn_forget_passcode_auth_step1.getCurrentTextColor();
        // The watcher recolours this same drawable object between grey and red.
        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius( pxFromDp(this, 3));
        shape.setColor(Color.LTGRAY);
        btn_forget_passcode_auth_step1.setBackground(shape);

        GradientDrawable shape2 = new GradientDrawable();
        shape2.setCornerRadius( pxFromDp(this, 2));
        shape2.setStroke((int)pxFromDp(this, 1), Color.parseColor("#979797"));
        edt_forget_passcode_auth_step1.setBackground(shape2);



        edt_forget_passcode_auth_step1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A non-empty field hides the error text and makes the button enabled, white on
                // red. An empty field, including after the code clears it with setText(""),
                // disables the button and turns it grey.
                if(s.length() > 0){
                    txt_wrong_id.setVisibility(View.GONE);
                    btn_forget_passcode_auth_step1.setEnabled(true);
                    btn_forget_passcode_auth_step1.setTextColor(Color.WHITE);
                    shape.setColor(Color.RED);
                    btn_forget_passcode_auth_step1.setBackground(shape);
                }else{
                    btn_forget_passcode_auth_step1.setEnabled(false);
                    btn_forget_passcode_auth_step1.setTextColor(defaultTextColor);
                    shape.setColor(Color.LTGRAY);
                    btn_forget_passcode_auth_step1.setBackground(shape);
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        title_hint_forget_passcode_step1.setTextSize(18);
        // These sizes are raw pixels, not dp.
        edt_forget_passcode_auth_step1.setWidth(ScreenWidth-100);
        btn_forget_passcode_auth_step1.setWidth(ScreenWidth-100);
        btn_forget_passcode_auth_step1.setHeight(100);
        btn_forget_passcode_auth_step1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Read before the asynchronous call because both callback branches clear the
                // field.
                final String identityID = edt_forget_passcode_auth_step1.getText().toString();
                // This button passes false as the third argument, while the recovery branch of the
                // next button passes true.
                API_Account_ValidatePayValidateName validatePayValidateName = new API_Account_ValidatePayValidateName(context, edt_forget_passcode_auth_step1.getText().toString(),false);
                validatePayValidateName.setCallBack(new API_Account_ValidatePayValidateName.API_Account_ValidatePayValidateNameCallBack() {
                    @Override
                    public void handleResponse(Context context, ValidatePayModel validatePayModel, String displayMessage) {
                        // A null model means the ID was rejected. The error text is shown and the
                        // field cleared, so the button is disabled again.
                        if (validatePayModel != null){
                            edt_forget_passcode_auth_step1.setText("");
                            Intent uIntent = new Intent();
                            uIntent.setClass(context, ForgetPasscodeFirstActivity.class);
                            uIntent.putExtra("ValidateNumber", validatePayModel.getValidateNumber());
                            uIntent.putExtra("RemainSeconds", validatePayModel.getRemainSeconds());
                            uIntent.putExtra("PromptMessage", validatePayModel.getPromptMessage());
                            uIntent.putExtra("IdentityID", identityID);


                            // Request code 0. What the child screen returns is handled in
                            // onActivityResult.
                            startActivityForResult(uIntent, 0);
                        }else{
                            txt_wrong_id.setText(R.string.title_hint_input_id_step1_fail);
                            txt_wrong_id.setVisibility(View.VISIBLE);
                            edt_forget_passcode_auth_step1.setText("");
                        }
                    }
                });
                // The API's own error display is switched off, because failures are reported
                // through txt_wrong_id.
                validatePayValidateName.isShowErrorMessage(false);
                validatePayValidateName.post();




            }
        });

        btn_forget_passcode_auth_step1_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In setup mode, the first pass stores the ID and the second pass checks it. In
                // recovery mode the ID goes to the validation API.
                if (FirstTimeSettingID){
                    if (SecondTimeSettingID){
                        // An empty confirmation entry does nothing.
                        if (!edt_forget_passcode_auth_step1.getText().toString().isEmpty()){
                            // The ID must equal the first entry, and the stored flow rule must be
                            // "8", compared ignoring case, to finish setup on this screen.
                            if (edt_forget_passcode_auth_step1.getText().toString().equals(tmpID) && routeData.getUserDataModel().getFlowRule().equalsIgnoreCase("8")){
                                // Set before tipSuccess later finishes the activity, so the caller
                                // receives BACK_MAIN_PAGE.
                                setResult(CommonFunction.BACK_MAIN_PAGE);
                                InputMethodManager imm = (InputMethodManager)getSystemService(Service.INPUT_METHOD_SERVICE);
                                if (imm != null) {
                                    imm.hideSoftInputFromWindow(edt_forget_passcode_auth_step1.getWindowToken(), 0);
                                }
                                // Passcode, ID and the has-passcode flag are written locally
                                // before tipSuccess reports them to the server.
                                routeData.setHasPaymentPasscode(true);
                                routeData.setPasscode(Passcode);
                                routeData.setID(edt_forget_passcode_auth_step1.getText().toString());
                                // Without usable fingerprint support the biometric question is
                                // skipped.
                                if (!isSensorAvialable()){
                                    tipSuccess();
                                    return;
                                }
                                // Not cancelable, so the user must choose. Either button stores
                                // the fingerprint flag for the current account ID and then calls
                                // tipSuccess.
                                new AlertDialog.Builder(context)
                                        .setCancelable(false)
                                        .setTitle(R.string.title_active_biometric_auth)
                                        .setPositiveButton(R.string.btn_unactive, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                routeData.setEnableFingerprintPayment(false,routeData.getUserDataModel().getAccountID());
                                                tipSuccess();
                                            }
                                        })
                                        .setNegativeButton(R.string.btn_active,new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                routeData.setEnableFingerprintPayment(true,routeData.getUserDataModel().getAccountID());
                                                tipSuccess();
                                            }
                                        })
                                        .show();


                            }else if(edt_forget_passcode_auth_step1.getText().toString().equals(tmpID)){
                                // Matching ID under any other flow rule: the passcode and ID are
                                // handed to the phone-number screen.
                                Intent uIntent = new Intent();
                                uIntent.setClass(context, ForgetPhoneNumberActivity.class);
                                uIntent.putExtra("Passcode", Passcode);
                                uIntent.putExtra("IdentityID", tmpID);
                                startActivityForResult(uIntent, 0);

                            }else{
                                // Mismatch: the keyboard is hidden, the error is shown and the
                                // field cleared. tmpID is kept, so the user retries the
                                // confirmation rather than starting over.
                                InputMethodManager imm = (InputMethodManager)getSystemService(Service.INPUT_METHOD_SERVICE);
                                if (imm != null) {
                                    imm.hideSoftInputFromWindow(edt_forget_passcode_auth_step1.getWindowToken(), 0);
                                }
                                txt_wrong_id.setText(R.string.title_hint_input_id_step1_fail);
                                txt_wrong_id.setVisibility(View.VISIBLE);
                                edt_forget_passcode_auth_step1.setText("");
                            }
                        }

                    }else{
                        if (!edt_forget_passcode_auth_step1.getText().toString().isEmpty()) {
                            // The flag is set before setUI so the confirmation labels appear. The
                            // ID is saved before the field is cleared, because clearing would lose
                            // it.
                            SecondTimeSettingID = true;
                            setUI();
                            tmpID = edt_forget_passcode_auth_step1.getText().toString();
                            edt_forget_passcode_auth_step1.setText("");
                        }
                    }
                }else {
                    // Recovery mode mirrors the step button, but also hides the keyboard on
                    // failure.
                    final String identityID = edt_forget_passcode_auth_step1.getText().toString();
                    API_Account_ValidatePayValidateName validatePayValidateName = new API_Account_ValidatePayValidateName(context, edt_forget_passcode_auth_step1.getText().toString(), true);
                    validatePayValidateName.setCallBack(new API_Account_ValidatePayValidateName.API_Account_ValidatePayValidateNameCallBack() {
                        @Override
                        public void handleResponse(Context context, ValidatePayModel validatePayModel, String displayMessage) {
                            if (validatePayModel != null) {
                                edt_forget_passcode_auth_step1.setText("");
                                Intent uIntent = new Intent();
                                uIntent.setClass(context, ForgetPasscodeFirstActivity.class);
                                uIntent.putExtra("ValidateNumber", validatePayModel.getValidateNumber());
                                uIntent.putExtra("RemainSeconds", validatePayModel.getRemainSeconds());
                                uIntent.putExtra("PromptMessage", validatePayModel.getPromptMessage());
                                uIntent.putExtra("IdentityID", identityID);

                                startActivityForResult(uIntent, 0);

                            } else {
                                InputMethodManager imm = (InputMethodManager)getSystemService(Service.INPUT_METHOD_SERVICE);
                                if (imm != null) {
                                    imm.hideSoftInputFromWindow(edt_forget_passcode_auth_step1.getWindowToken(), 0);
                                }
                                txt_wrong_id.setText(R.string.title_hint_input_id_step1_fail);
                                txt_wrong_id.setVisibility(View.VISIBLE);
                                edt_forget_passcode_auth_step1.setText("");
                            }
                        }
                    });
                    validatePayValidateName.isShowErrorMessage(false);
                    validatePayValidateName.post();
                }
            }
        });


    }
    /**
     * Returns true only when the fingerprint permission is granted, hardware is detected and at
     * least one fingerprint is enrolled. Any exception counts as unavailable.
     */
    private boolean isSensorAvialable(){
        try{
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT)!=PackageManager.PERMISSION_GRANTED
            || !getSystemService(FingerprintManager.class).isHardwareDetected()){
                return false;
            }
            FingerprintManager fingerprintManager = (FingerprintManager)context.getSystemService(Context.FINGERPRINT_SERVICE);
            return fingerprintManager.hasEnrolledFingerprints();
        }catch (Exception e){
            return false;
        }
    }
    public void tipSuccess(){
        // Sends the passcode and the first-entered ID with an empty string, "N" and false.
        API_Account_ConfigPayValidateData configPayValidateData = new API_Account_ConfigPayValidateData(context, Passcode, tmpID, "", "N",false);
        configPayValidateData.setCallBack(new API_Account_ConfigPayValidateData.API_Account_ConfigPayValidateDataCallBack() {
            @Override
            public void handleResponse(Context context, boolean status, String message) {
                // Only a true status continues. It marks the stored user model's pay password
                // status "Y", then draws a success panel over the layout. On a false status
                // nothing is shown and the screen stays open.
                if (status) {
                    UserDataModel userDataModel = routeData.getUserDataModel();
                    userDataModel.setPayPasswordStatus("Y");
                    routeData.setUserDataModel(userDataModel);

                    final int image_view_id = View.generateViewId();
                    ConstraintSet constraintSet;
                    constraintSet = new ConstraintSet();

                    // Sizes are scaled from a 414 by 736 reference, multiplying before dividing to
                    // keep integer precision. On 1080 by 1920 the box is 216000/414 = 521 by
                    // 368640/736 = 500 px.
                    ViewGroup.LayoutParams layoutParams  = new ViewGroup.LayoutParams(200*ScreenWidth/414,192*ScreenHeight/736);

                    View view = new View(context);
                    view.setId(image_view_id);
                    view.setLayoutParams(layoutParams);

                    view.setBackgroundResource(R.drawable.myrect);
                    constraintlayout.addView(view);
                    // Cloned after addView so the constraint set includes the new view.
                    constraintSet.clone(constraintlayout);
                    // Top margin 150 reference units, e.g. 288000/736 = 391 px. The left margin
                    // (1080 - 521)/2 = 279 centres the box horizontally.
                    constraintSet.connect(view.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, 150*ScreenHeight/736);
                    constraintSet.connect(view.getId(), ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT, (ScreenWidth-200*ScreenWidth/414)/2);
                    constraintSet.applyTo(constraintlayout);

                    final int txt_view_id = View.generateViewId();
                    ViewGroup.LayoutParams layoutParams2  = new ViewGroup.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    TextView textview = new TextView(context);
                    textview.setId(txt_view_id);
                    textview.setLayoutParams(layoutParams2);
                    textview.setText(R.string.txt_passcode_success_finish_dialog);
                    textview.setTextColor(Color.parseColor("#4A4A4A"));
                    textview.setTextSize(20);
                    constraintlayout.addView(textview);
                    constraintSet = new ConstraintSet();
                    constraintSet.clone(constraintlayout);
                    constraintSet.connect(textview.getId(), ConstraintSet.TOP, view.getId(), ConstraintSet.TOP, 0);
                    // Pinned to all four sides of the box, with a bottom margin of ScreenWidth/5
                    // (216 px at 1080 wide) that lifts the text above the box's centre.
                    constraintSet.connect(textview.getId(), ConstraintSet.BOTTOM, view.getId(), ConstraintSet.BOTTOM, ScreenWidth/5);
                    constraintSet.connect(textview.getId(), ConstraintSet.LEFT, view.getId(), ConstraintSet.LEFT, 0);
                    constraintSet.connect(textview.getId(), ConstraintSet.RIGHT, view.getId(), ConstraintSet.RIGHT, 0);

                    constraintSet.applyTo(constraintlayout);


                    final int image_view_id2 = View.generateViewId();
                    // Square icon whose side is the pxFromDp result for 70 times ScreenWidth,
                    // divided by the pxFromDp result for 414, so it grows with screen width.
                    ViewGroup.LayoutParams layoutParams3  = new ViewGroup.LayoutParams(new CommonFunction().pxFromDp(context,70)*ScreenWidth/new CommonFunction().pxFromDp(context,414), new CommonFunction().pxFromDp(context,70)*ScreenWidth/new CommonFunction().pxFromDp(context,414));
                    ImageView imageView2 = new ImageView(context);
                    imageView2.setId(image_view_id2);
                    imageView2.setLayoutParams(layoutParams3);
                    imageView2.setImageResource(R.mipmap.img_ok);
                    constraintlayout.addView(imageView2);
                    constraintSet = new ConstraintSet();
                    constraintSet.clone(constraintlayout);
                    // Top margin is ScreenWidth/5 minus the same formula using 35, which is half
                    // the icon's size term.
                    constraintSet.connect(imageView2.getId(), ConstraintSet.TOP, view.getId(), ConstraintSet.TOP, ScreenWidth/5-new CommonFunction().pxFromDp(context,35)*ScreenWidth/new CommonFunction().pxFromDp(context,414));
                    constraintSet.connect(imageView2.getId(), ConstraintSet.RIGHT, view.getId(), ConstraintSet.RIGHT, 0);
                    constraintSet.connect(imageView2.getId(), ConstraintSet.LEFT, view.getId(), ConstraintSet.LEFT, 0);
                    constraintSet.connect(imageView2.getId(), ConstraintSet.BOTTOM, view.getId(), ConstraintSet.BOTTOM, 0);

                    constraintSet.applyTo(constraintlayout);

                    // Close the screen one second after the success message is shown
                    Timer timer = new Timer();
                    // Runs once after 1000 ms on the Timer's own thread. Cancelling inside run
                    // ends that thread, and then the activity finishes.
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            timer.cancel();
                            ForgetPasscodeActivity.this.finish();
                        }
                    }, 1000);
                }
            }
        });
        configPayValidateData.isShowErrorMessage(false);
        configPayValidateData.post();
    }

    /**
     * Builds a cancelable platform AlertDialog with a fixed message and shows it.
     */
    public void tipClick(){

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setMessage("密碼輸入錯誤");

        builder.setCancelable(true);

        android.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            // Close, shown as skip in setup mode, returns BACK_MAIN_PAGE, hides the keyboard and
            // finishes. Home behaves like the back key.
            case R.id.action_car_close:
                setResult(CommonFunction.BACK_MAIN_PAGE);
                InputMethodManager imm = (InputMethodManager)getSystemService(Service.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(edt_forget_passcode_auth_step1.getWindowToken(), 0);
                }
                finish();
                return true;
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request code is ignored. A cancelled child also sends this screen back with
        // BACK_MAIN_PAGE, while result 1 and BACK_MAIN_PAGE are passed through unchanged. Any
        // other result code leaves this screen open for another try.
        if (resultCode == Activity.RESULT_CANCELED){
            setResult(CommonFunction.BACK_MAIN_PAGE);
            finish();
        }else if (resultCode == 1){
            setResult(1);
            finish();
        }else if (resultCode== CommonFunction.BACK_MAIN_PAGE){
            setResult(CommonFunction.BACK_MAIN_PAGE);
            finish();
        }
    }


}
