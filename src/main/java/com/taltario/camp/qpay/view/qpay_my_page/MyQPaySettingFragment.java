/*
 * Shows the user's settings page: an account header with portrait, name and department, then rows
 * for passcode, email, biometric enrollment, about, common problems and logout, with every row tap
 * sent through one click handler. The same views serve two modes. hide() switches to passcode
 * management when a passcode screen returns BACK_MY_PAGE while a pay password exists. show()
 * restores the normal list on the toolbar home button or on BACK_MY_SETTING. The isChangePasscode
 * flag records the mode so the passcode row opens a different flow. Per-company route data built
 * in onCreate supplies the user data, guest flag, cached terms and fingerprint setting, so it must
 * exist before onCreateView fills in the views.
 */
package com.taltario.camp.qpay.view.qpay_my_page;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.syriza.cmp.login.BiometricEnrollActivity;
import com.taltario.camp.qpay.CommonFunction;
import com.taltario.camp.qpay.Configuration;
import com.taltario.camp.qpay.R;
import com.taltario.camp.qpay.data.MemberTermModel;
import com.taltario.camp.qpay.data.UserDataModel;
import com.taltario.camp.qpay.library.AppSharedRouteData;
import com.taltario.camp.qpay.library.AppSharedSystemPreference;
import com.taltario.camp.qpay.restapi.mycar.API_MemberTerm_Content;
import com.taltario.camp.qpay.view.qpay_code_page.LocalAuthenticationActivity;
import com.taltario.camp.qpay.view.qpay_setting_passcode_page.CommonProblemActivity;
import com.taltario.camp.qpay.view.qpay_setting_passcode_page.SettingPasscodeActivity;

public class MyQPaySettingFragment extends Fragment {
    /**
     * Root of the inflated layout, kept so hide() and show() can look up rows long after
     * onCreateView returns; it is null until onCreateView runs.
     */
    private View mView;

    private static final int REQUEST_CODE_ACTIVITY_MY_PROFILE_SETTING = 1;//我的設定
    /**
     * Per-company store for user data, the guest flag, cached terms and the fingerprint setting.
     * It is created in onCreate from the company ID in system preferences, so every later method
     * relies on onCreate having run first.
     */
    private AppSharedRouteData routeData;
    private TextView tvMyname;
    private TextView tvDeptName;
    private UserDataModel mUserData;
    private String mCurrentUser;

    private String mCompanyId;

    private boolean mIsFirstTime=true;
    /**
     * True only between hide() and the next show(); gotoMyPasscode reads it to choose which flow
     * the passcode row starts.
     */
    private boolean isChangePasscode = false;
    /**
     * Display size filled in by the terms callback in about() and used there to size its error
     * dialog; zero until that callback has run.
     */
    Display display;
    int ScreenWidth=0;
    int ScreenHeight=0;
    TextView title_instructions;
    TextView txt_common_problem,txt_about;
    TextView title_passcode_setting,txt_title_passcode,txt_title_email,txt_title_faceid;
    /**
     * Fingerprint-payment toggle, hidden in normal mode and shown by hide() only when
     * isSensorAvialable() returns true.
     */
    Switch switch_setting_fingerprint;
    public MyQPaySettingFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
        //設定工具列
        setHasOptionsMenu(true);

        // The request goes through the activity, so the grant result is delivered to the
        // activity's onRequestPermissionsResult, not to this fragment; request code 12345 is not
        // checked anywhere here.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 12345);
        }

        AppSharedSystemPreference appPreference = new AppSharedSystemPreference(getContext());
        mCompanyId = appPreference.getCompanyID();
        // The application context keeps the store from holding on to the activity, and the company
        // ID scopes whose route data is read.
        routeData = new AppSharedRouteData(getContext().getApplicationContext(), mCompanyId);
        //設定工具列
        CommonFunction commonFunction = new CommonFunction();
        commonFunction.setActionBarAndStatusBar(getContext(),(AppCompatActivity) getActivity(),R.string.title_my);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_my_qpay_setting, container, false);
        mView = v;
        tvMyname = (TextView) mView.findViewById(R.id.tvMyName);
        tvDeptName = (TextView) mView.findViewById(R.id.tvDeptName);

        // The layout is fully configured before it is returned, so later visibility changes from
        // hide() and show() act on rows already set up here.
        QueryUserData();
        return v;
    }

    private void QueryUserData() {
        // This runs after onAttach, so mListener is normally set and the host is asked for a fresh
        // notice count each time the view is built.
        getNoticeCount();

        mUserData = routeData.getUserDataModel();
        try {
            // A null or empty URL uses the default head image, and any exception, including one
            // from a null user model, falls back to the same image instead of breaking view
            // creation.
            if(routeData.getUserDataModel().getPortraitPictureUrl()!=null&&!routeData.getUserDataModel().getPortraitPictureUrl().equals("")){
                new CommonFunction.DownloadImageTask((ImageView) mView.findViewById(R.id.imageView6))
                        .execute(routeData.getUserDataModel().getPortraitPictureUrl());
            } else {
                ((ImageView) mView.findViewById(R.id.imageView6)).setBackgroundResource(R.mipmap.img_acounthead);
            }
        } catch (Exception e){
            ((ImageView) mView.findViewById(R.id.imageView6)).setBackgroundResource(R.mipmap.img_acounthead);
        }
        mView.findViewById(R.id.imageView6).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens a picker for any image type with request code 888. onActivityResult
                // branches only on resultCode, so this result goes through the same checks as the
                // passcode screens.
                Intent intent=new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                startActivityForResult(intent, 888);
            }
        });

        title_passcode_setting = (TextView)mView.findViewById(R.id.title_passcode_setting);
        title_passcode_setting.setText(R.string.txt_title_my_setting_passcode);
        txt_title_passcode = (TextView)mView.findViewById(R.id.txt_title_passcode);
        txt_title_passcode.setText(R.string.txt_title_passcode);
        txt_title_email = (TextView)mView.findViewById(R.id.txt_title_email);
        // The email row appears only when AllowEditInvoice is exactly "Y", and null, or no user
        // data, counts as not allowed. When the row is hidden, separator_img_email is attached
        // under img_passcode to close the gap. The params are changed in place, which works only
        // because this runs before the first layout pass.
        if(mUserData!=null&&mUserData.getAllowEditInvoice()!=null&&mUserData.getAllowEditInvoice().equals("Y")){
            txt_title_email.setText(R.string.txt_title_email);
        } else {
            txt_title_email.setVisibility(View.GONE);
            mView.findViewById(R.id.img_email).setVisibility(View.GONE);
            ConstraintLayout.LayoutParams theLayout6 = (ConstraintLayout.LayoutParams)mView.findViewById(R.id.separator_img_email).getLayoutParams();
            theLayout6.topToBottom = R.id.img_passcode;
        }
        txt_title_faceid = (TextView)mView.findViewById(R.id.txt_title_faceid);
        // The face ID row follows the same AllowEditInvoice rule as the email row, so the two rows
        // are shown or hidden together, and hiding it reattaches the same separator under
        // img_passcode.
        if(mUserData!=null&&mUserData.getAllowEditInvoice()!=null&&mUserData.getAllowEditInvoice().equals("Y")){
            txt_title_faceid.setText(R.string.txt_title_faceid);
        } else {
            txt_title_faceid.setVisibility(View.GONE);
            mView.findViewById(R.id.img_faceid).setVisibility(View.GONE);
            ConstraintLayout.LayoutParams theLayout6 = (ConstraintLayout.LayoutParams)mView.findViewById(R.id.separator_img_email).getLayoutParams();
            theLayout6.topToBottom = R.id.img_passcode;
        }
        title_instructions = (TextView)mView.findViewById(R.id.title_instructions);
        // Guests lose the whole passcode section, including rows the invoice checks above may have
        // just shown; running after those checks makes the guest rule win.
        if(routeData.getIsGuest() == true){
            mView.findViewById(R.id.space5).setVisibility(View.GONE);
            mView.findViewById(R.id.space6).setVisibility(View.GONE);
            title_passcode_setting.setVisibility(View.GONE);
            txt_title_passcode.setVisibility(View.GONE);
            txt_title_email.setVisibility(View.GONE);
            txt_title_faceid.setVisibility(View.GONE);
            mView.findViewById(R.id.img_email).setVisibility(View.GONE);
            mView.findViewById(R.id.img_faceid).setVisibility(View.GONE);
            ConstraintLayout.LayoutParams theLayout6 = (ConstraintLayout.LayoutParams)mView.findViewById(R.id.separator_img_email).getLayoutParams();
            theLayout6.topToBottom = R.id.img_passcode;
            mView.findViewById(R.id.img_passcode).setVisibility(View.GONE);
            mView.findViewById(R.id.view_separate1).setVisibility(View.GONE);
        }
        txt_about = (TextView)mView.findViewById(R.id.txt_about);
        txt_about.setText(R.string.title_my_setting_about);
        txt_common_problem = (TextView)mView.findViewById(R.id.txt_common_problem);
        txt_common_problem.setText(R.string.txt_common_problem);
        switch_setting_fingerprint = (Switch)mView.findViewById(R.id.switch_setting_fingerprint);
        // The switch starts hidden, and only hide() can reveal it.
        switch_setting_fingerprint.setVisibility(View.GONE);
        // The model is read again here. A null model clears both labels, while a present model
        // with an empty name or department leaves the layout's own text in place.
        mUserData = routeData.getUserDataModel();
        if (mUserData != null) {
            String accountName = mUserData.getAccountName();
            if (accountName != null && !accountName.equals("")) {
                tvMyname.setText(accountName);
            }
            String department = mUserData.getDepname();
            if (department != null && !department.equals("")) {
                tvDeptName.setText(department);
            }

        } else {
            tvMyname.setText("");
            tvDeptName.setText("");
        }
        // A single listener is shared by all six rows, and handleViewOnClick tells them apart by
        // view ID.
        View.OnClickListener viewOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleViewOnClick(view);
            }
        };

        mView.findViewById(R.id.view_passcode).setOnClickListener(viewOnClickListener);
        mView.findViewById(R.id.view_abount).setOnClickListener(viewOnClickListener);
        mView.findViewById(R.id.view_faceid).setOnClickListener(viewOnClickListener);
        mView.findViewById(R.id.view_common_problem).setOnClickListener(viewOnClickListener);
        mView.findViewById(R.id.view_logout).setOnClickListener(viewOnClickListener);
        mView.findViewById(R.id.view_email).setOnClickListener(viewOnClickListener);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Clearing the menu removes any items the host added, so only the toolbar itself is left for
     * this page.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        //把原本的工具列給清除
        menu.clear();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The home button returns to the normal list through show(); in normal mode this simply
        // reapplies the normal layout.
        if (id == android.R.id.home) {
            show();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Every screen started here uses request code 0 or 888, and only resultCode tells their
     * results apart. BACK_MY_PAGE enters passcode mode only when the pay password status is "Y",
     * compared case-insensitively, and BACK_MY_SETTING returns to the normal list. Any other
     * result code changes nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        //這裡做密碼頁面回來的跳轉
        if(resultCode == CommonFunction.BACK_MY_PAGE){
            if(routeData.getUserDataModel().getPayPasswordStatus().equalsIgnoreCase("Y") ) {
                hide();
            }
        }
        else if(resultCode == CommonFunction.BACK_MY_SETTING){
            show();
        }
    }

    /**
     * Contract the host activity must implement; the fragment sends it requests as URIs with the
     * action scheme, such as action:logout and action:getNoticeCount.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Set in onAttach and cleared in onDetach, which is why each sender checks it for null first.
     */
    private OnFragmentInteractionListener mListener;

    public void onLogoutPressed() {
        if (mListener != null) {
            mListener.onFragmentInteraction(Uri.parse("action:logout"));
        }
    }
    private void getNoticeCount(){
        if (mListener != null) {
            mListener.onFragmentInteraction(Uri.parse("action:getNoticeCount"));
        }
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host without the listener fails here at attach time with RuntimeException, not later
        // on a logout tap.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }
    /**
     * Starts the enrollment screen with the app name and platform from Configuration as extras. It
     * is started without a result, so it never changes this page's mode.
     */
    private void setBiometric() {
        Configuration mConfig = new Configuration();
        Intent intent = new Intent();
        intent.setClass(getContext(), BiometricEnrollActivity.class);
        intent.putExtra("AppName", mConfig.getAppName(getContext()));
        intent.putExtra("AppPlatform", mConfig.getAppPlatform());
        startActivity(intent);
    }

    /**
     * Unknown IDs are ignored. The email and face ID rows keep their listener even when hidden,
     * but a GONE view receives no taps.
     */
    private void handleViewOnClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.view_passcode:
                gotoMyPasscode();
                break;
            case R.id.view_abount:
                about();
                break;
            case R.id.view_faceid:
                setBiometric();
                break;
            case R.id.view_common_problem:
                gotoCommonProblem();
                break;
            case R.id.view_logout:
                logout();
                break;
            case R.id.view_email:
                gotoeMail();
                break;
            default:
                break;
        }
    }
    /**
     * Turns the page into passcode management. It hides the account block, the email and face ID
     * rows and the section title, puts a back arrow on the toolbar, and hides the host activity's
     * bottom navigation; show() reverses all of this. The passcode row is relabelled to changing
     * the payment passcode.
     */
    private void hide() {
        isChangePasscode = true;
        //帳戶區塊
        mView.findViewById(R.id.imageView6).setVisibility(View.GONE);
        mView.findViewById(R.id.imageView12).setVisibility(View.GONE);
        mView.findViewById(R.id.tvMyName).setVisibility(View.GONE);
        mView.findViewById(R.id.tvDeptName).setVisibility(View.GONE);
        //密碼標題+隱藏分隔線
        mView.findViewById(R.id.view_separate1).setVisibility(View.GONE);
        mView.findViewById(R.id.view_email).setVisibility(View.GONE);
        mView.findViewById(R.id.view_faceid).setVisibility(View.GONE);
        mView.findViewById(R.id.img_faceid).setVisibility(View.GONE);
        mView.findViewById(R.id.img_email).setVisibility(View.GONE);
        mView.findViewById(R.id.separator_img_faceid).setVisibility(View.GONE);
        txt_title_email.setVisibility(View.GONE);
        txt_title_faceid.setVisibility(View.GONE);
        mView.findViewById(R.id.title_passcode_setting).setVisibility(View.GONE);
        mView.findViewById(R.id.space5).setVisibility(View.GONE);
        //隱藏左上LOGO，改顯示返回箭頭
        CommonFunction commonFunction = new CommonFunction();
        commonFunction.setActionBarAndStatusBarAndArrow( //設定工具列
            getContext(),(AppCompatActivity) getActivity(), R.string.title_my, getResources());
        //隱藏底部菜單
        getActivity().findViewById(R.id.navigation).setVisibility(View.GONE);
        //重要設定
        ((ImageView)mView.findViewById(R.id.img_passcode)).setImageResource(R.mipmap.img_changepassword);
        txt_title_passcode.setText(R.string.txt_change_payment_passcode);
        // With a usable sensor the about row is reused as the fingerprint row; without one, every
        // row except the passcode row is hidden.
        if(isSensorAvialable()){
            ((ImageView)mView.findViewById(R.id.img_about)).setImageResource(R.mipmap.img_touchid);

            txt_about.setText(R.string.txt_title_fingerprint);
            switch_setting_fingerprint.setVisibility(View.VISIBLE);
            switch_setting_fingerprint = (Switch)mView.findViewById(R.id.switch_setting_fingerprint);
            // The stored value for the current account is applied before the listener is attached,
            // so setting the initial state does not write it back. After that, each toggle is
            // saved at once under the account ID.
            switch_setting_fingerprint.setChecked(routeData.getEnableFingerprintPayment(routeData.getUserDataModel().getAccountID()));
            switch_setting_fingerprint.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton switchButton, boolean onOrOff) {
                    routeData.setEnableFingerprintPayment(onOrOff,routeData.getUserDataModel().getAccountID());
                }
            });
            title_instructions.setText(R.string.txt_quick_input_method);
            mView.findViewById(R.id.img_common_problem).setVisibility(View.GONE);
            mView.findViewById(R.id.txt_common_problem).setVisibility(View.GONE);
            mView.findViewById(R.id.separator_common_problem_below).setVisibility(View.GONE);
            mView.findViewById(R.id.img_logout).setVisibility(View.GONE);
            mView.findViewById(R.id.txt_logout).setVisibility(View.GONE);
            // Hiding the about row's click area stops a tap on the reused row from opening the
            // terms.
            mView.findViewById(R.id.view_abount).setVisibility(View.GONE);
        } else {
            // Without a sensor only the passcode row remains, and the fingerprint switch stays
            // hidden.
            mView.findViewById(R.id.view_separate1).setVisibility(View.GONE);
            mView.findViewById(R.id.space5).setVisibility(View.GONE);
            mView.findViewById(R.id.img_about).setVisibility(View.GONE);
            mView.findViewById(R.id.separator_img_passcode).setVisibility(View.GONE);
            mView.findViewById(R.id.title_instructions).setVisibility(View.GONE);
            mView.findViewById(R.id.space6).setVisibility(View.GONE);
            mView.findViewById(R.id.img_common_problem).setVisibility(View.GONE);
            mView.findViewById(R.id.txt_common_problem).setVisibility(View.GONE);
            mView.findViewById(R.id.separator_about_below).setVisibility(View.GONE);
            mView.findViewById(R.id.separator_common_problem_below).setVisibility(View.GONE);
            mView.findViewById(R.id.img_logout).setVisibility(View.GONE);
            mView.findViewById(R.id.txt_logout).setVisibility(View.GONE);
            txt_about.setVisibility(View.GONE);
            switch_setting_fingerprint.setVisibility(View.GONE);
            mView.findViewById(R.id.view_abount).setVisibility(View.GONE);
        }
    }
    /**
     * Reverses hide() by restoring the normal icons, labels, toolbar and bottom navigation. The
     * home button calls it in either mode, so it also has to work when the page is already in
     * normal mode.
     */
    private void show() {
        isChangePasscode = false;
        // The email and face ID rows come back only for a user that onCreateView showed them to.
        int invoiceRows = mUserData!=null&&"Y".equals(mUserData.getAllowEditInvoice()) ? View.VISIBLE : View.GONE;
        //帳戶區塊
        mView.findViewById(R.id.imageView6).setVisibility(View.VISIBLE);
        mView.findViewById(R.id.tvMyName).setVisibility(View.VISIBLE);
        mView.findViewById(R.id.tvDeptName).setVisibility(View.VISIBLE);
        //密碼標題+顯示分隔線
        mView.findViewById(R.id.view_separate1).setVisibility(View.VISIBLE);
        mView.findViewById(R.id.title_passcode_setting).setVisibility(View.VISIBLE);
        mView.findViewById(R.id.separator_img_faceid).setVisibility(View.VISIBLE);
        mView.findViewById(R.id.view_faceid).setVisibility(invoiceRows);
        mView.findViewById(R.id.img_faceid).setVisibility(invoiceRows);
        txt_title_faceid.setVisibility(invoiceRows);
        mView.findViewById(R.id.view_email).setVisibility(invoiceRows);
        mView.findViewById(R.id.img_email).setVisibility(invoiceRows);
        mView.findViewById(R.id.separator_img_email).setVisibility(View.VISIBLE);
        txt_title_email.setVisibility(invoiceRows);
        mView.findViewById(R.id.space5).setVisibility(View.VISIBLE);
        //顯示LOGO，隱藏返回箭頭
        CommonFunction commonFunction = new CommonFunction();
        commonFunction.setActionBarAndStatusBar( //設定工具列
                getContext(),(AppCompatActivity) getActivity(), R.string.title_my);
        //顯示底部菜單
        getActivity().findViewById(R.id.navigation).setVisibility(View.VISIBLE);
        //恢復預設設定
        ((ImageView)mView.findViewById(R.id.img_passcode)).setImageResource(R.mipmap.img_password);
        txt_title_passcode.setText(R.string.txt_title_passcode);
        ((ImageView)mView.findViewById(R.id.img_about)).setImageResource(R.mipmap.img_info);
        txt_about.setText(R.string.title_my_setting_about);
        mView.findViewById(R.id.img_about).setVisibility(View.VISIBLE);
        mView.findViewById(R.id.separator_img_passcode).setVisibility(View.VISIBLE);
        mView.findViewById(R.id.title_instructions).setVisibility(View.VISIBLE);
        mView.findViewById(R.id.space6).setVisibility(View.VISIBLE);
        mView.findViewById(R.id.img_common_problem).setVisibility(View.VISIBLE);
        mView.findViewById(R.id.txt_common_problem).setVisibility(View.VISIBLE);
        mView.findViewById(R.id.separator_about_below).setVisibility(View.VISIBLE);
        mView.findViewById(R.id.separator_common_problem_below).setVisibility(View.VISIBLE);
        mView.findViewById(R.id.img_logout).setVisibility(View.VISIBLE);
        mView.findViewById(R.id.txt_logout).setVisibility(View.VISIBLE);
        txt_about.setVisibility(View.VISIBLE);
        // The switch is hidden again but keeps its listener; it matters only the next time hide()
        // reveals it.
        switch_setting_fingerprint.setVisibility(View.GONE);
        // hide() set the instructions title to the quick input text, and here that title is
        // emptied rather than restored.
        title_instructions.setText("");
        mView.findViewById(R.id.view_abount).setVisibility(View.VISIBLE);
    }
    /**
     * All three checks must pass: USE_FINGERPRINT is granted, hardware is present, and at least
     * one fingerprint is enrolled. Any exception counts as no sensor, for example a null
     * FingerprintManager on a device without the service, so hide() falls back to the
     * passcode-only layout.
     */
    private boolean isSensorAvialable(){
        try{
            if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED) {
                AppCompatActivity activity = (AppCompatActivity) getActivity();
                FingerprintManager mFingerprintManager = activity.getSystemService(FingerprintManager.class);
                if (mFingerprintManager.isHardwareDetected()) {
                        if (!((FingerprintManager) getContext().getSystemService(Context.FINGERPRINT_SERVICE)).hasEnrolledFingerprints()) {
                            return false;
                        } else {
                            return true;
                        }

                } else {
                    return false;
                }
            } else {
                return false;
            }
        } catch (Exception e){
            return false;
        }
    }
    private void gotoMyPasscode() {
        // In normal mode, a pay password status of "Y" opens LocalAuthenticationActivity with
        // isModifyPasscode 1, and any other status opens SettingPasscodeActivity. In passcode mode
        // the same authentication activity opens with isModifyPasscode 2 instead.
        if(!isChangePasscode) {
            if(routeData.getUserDataModel().getPayPasswordStatus().equalsIgnoreCase("Y") ) {
                Intent intent = new Intent(getActivity(), LocalAuthenticationActivity.class);
                intent.putExtra("isModifyPasscode", 1);
                intent.putExtra("shortcut", false);
                // All of these screens use request code 0; their resultCode decides in
                // onActivityResult whether the page changes mode.
                startActivityForResult(intent, 0);
            } else {
                Intent intent=new Intent(getActivity(), SettingPasscodeActivity.class);
                startActivityForResult(intent,0);
            }
        } else {
            Intent intent = new Intent(getActivity(), LocalAuthenticationActivity.class);
            intent.putExtra("shortcut", false);
            intent.putExtra("isModifyPasscode", 2);
            startActivityForResult(intent, 0);
        }
    }
    private void gotoeMail(){
        // The email row also goes through LocalAuthenticationActivity, told apart by the
        // isEditMail flag, and its result comes back through onActivityResult.
        Intent intent = new Intent(getContext(),LocalAuthenticationActivity.class);
        intent.putExtra("isEditMail",true);
        startActivityForResult(intent,0);
    }
    private void gotoCommonProblem() {
        Intent intent=new Intent(getActivity(), CommonProblemActivity.class);
        startActivityForResult(intent,0);
    }
    /**
     * Shows the membership terms in AgreementActivity and fetches them only when the cached copy
     * is empty; the response is cached, so later taps open the terms without a request.
     */
    private void about() {
        if( routeData.getMembershipTermsContent().isEmpty()) {
            API_MemberTerm_Content apiMemberTermContent = new API_MemberTerm_Content(getContext(), false);
            apiMemberTermContent.setCallBack(new API_MemberTerm_Content.API_MemberTerm_ContentCallBack() {
                @Override
                public void handleResponse(Context context, MemberTermModel model, String errorMsg) {
                    // The callback works from the context it is given and rebuilds the route data
                    // from the stored company ID, instead of using the fragment's own routeData.
                    AppSharedSystemPreference appSharedSystemPreference = new AppSharedSystemPreference(context);
                    String CompanyId =  appSharedSystemPreference.getCompanyID();
                    AppSharedRouteData appSharedRouteData  = new AppSharedRouteData(context.getApplicationContext(), CompanyId);
                    // When the stored width is not positive, the size is read from the default
                    // display and stored; otherwise the stored size is reused. Both values size
                    // the error dialogs below.
                    if(appSharedRouteData.getDisplayWidth()<=0|| appSharedRouteData.getDisplayWidth()<=0) {
                        display = ((Activity) context).getWindowManager().getDefaultDisplay();
                        ScreenWidth = display.getWidth();
                        ScreenHeight = display.getHeight();
                        appSharedRouteData.setDisplayWidth(display.getWidth());
                        appSharedRouteData.setDisplayHeight(display.getHeight());
                    } else {
                        ScreenWidth = appSharedRouteData.getDisplayWidth();
                        ScreenHeight = appSharedRouteData.getDisplayHeight();
                    }
                    if (model != null) {
                        // The description is cached even when it is null or empty, so an empty
                        // response leaves the cache empty and the next tap fetches again.
                        appSharedRouteData.setMembershipTermsContent(model.getDescription6());
                        if (model.getDescription6() != null && model.getDescription6().length() > 0) {
                            Intent intent = new Intent(getActivity(), AgreementActivity.class);
                            intent.putExtra("agreementQMall", model.getDescription6());
                            intent.putExtra("onlyDisplayContent", true);
                            startActivity(intent);
                        } else if (errorMsg != null && !errorMsg.isEmpty()) {
                            CommonFunction commonFunction = new CommonFunction();
                            Dialog dialog = commonFunction.showProgressDialog(ScreenWidth, ScreenHeight, context, errorMsg);
                            dialog.findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            });
                            // Showing a dialog for a finishing activity would fail, so the dialog
                            // is skipped in that case.
                            if (!((Activity) context).isFinishing()) {
                                dialog.show();
                            }
                        }
                    } else {
                        // A null model with an error message shows a dialog whose confirm button
                        // ends the whole process through System.exit(0); a null model without a
                        // message shows nothing.
                        if (errorMsg != null && !errorMsg.isEmpty()) {
                            CommonFunction commonFunction = new CommonFunction();
                            Dialog dialog = commonFunction.showProgressDialog(ScreenWidth, ScreenHeight, context, errorMsg);
                            dialog.findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    System.exit(0);
                                }
                            });
                            if (!((Activity) context).isFinishing()) {
                                dialog.show();
                            }
                        }
                    }
                }
            });
            // The request is configured with isShowErrorMessage(false) and then sent, and the
            // callback above handles its response, including the error dialogs.
            apiMemberTermContent.isShowErrorMessage(false);
            apiMemberTermContent.post();
        } else {
            // Cached content opens AgreementActivity with the same two extras as the fetched path.
            if(routeData.getMembershipTermsContent()!=null&& routeData.getMembershipTermsContent().length()>0) {
                Intent intent = new Intent(getActivity(), AgreementActivity.class);
                intent.putExtra("agreementQMall", routeData.getMembershipTermsContent());
                intent.putExtra("onlyDisplayContent", true);
                startActivity(intent);
            } else {
                Toast.makeText(getActivity(),"抱歉,暫時無法取得最新內容",Toast.LENGTH_SHORT).show();
            }
        }
    }
    /**
     * Logout is carried out by the host activity through the listener; when the fragment is
     * detached the tap does nothing.
     */
    private void logout() {
        onLogoutPressed();
    }
}
