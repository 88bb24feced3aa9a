/*
 * Drives the home screen of a payment app inside a host activity. Every onResume, and each
 * qualifying fling over the point area, calls MemberTermContent. For a user stored as agreed, it
 * encrypts a JSON request and fetches the profile; otherwise it fetches the membership terms.
 * Either way it hands over to setUI, which shows either the terms in a WebView with an agree
 * button, or the home layout that QueryUserData fills with the user block, balance and an action
 * grid. Screen size, the profile and the cached terms HTML live in AppSharedRouteData, keyed by
 * the company ID, and most callbacks rebuild their own copy. canRefresh stops fling reloads from
 * when a profile request starts until its response leads anywhere other than the terms screen.
 */
package com.taltario.camp.qpay.view.qpay_home_page;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GestureDetectorCompat;
import androidx.fragment.app.Fragment;

import com.taltario.camp.qpay.CommonFunction;
import com.taltario.camp.qpay.R;
import com.taltario.camp.qpay.data.MemberTermModel;
import com.taltario.camp.qpay.data.MessageUnReadModel;
import com.taltario.camp.qpay.data.UserDataModel;
import com.taltario.camp.qpay.library.AppSharedRouteData;
import com.taltario.camp.qpay.library.AppSharedSystemPreference;
import com.taltario.camp.qpay.restapi.mycar.API_Announcement_GetUnReadMessageCount;
import com.taltario.camp.qpay.restapi.mycar.API_GetUserProfile;
import com.taltario.camp.qpay.restapi.mycar.API_MemberTerm_Agree;
import com.taltario.camp.qpay.restapi.mycar.API_MemberTerm_Content;
import com.taltario.camp.qpay.view.MainActivity;
import com.taltario.camp.qpay.view.qpay_code_page.CodeScannerActivity;
import com.taltario.camp.qpay.view.qpay_code_page.LocalAuthenticationActivity;
import com.taltario.camp.qpay.view.qpay_recharge_page.CashRechargeActivity;
import com.taltario.camp.qpay.view.qpay_setting_passcode_page.SettingPasscodeActivity;
import com.taltario.camp.qpay.view.qpay_transaction_log_page.TransactionLogActivity;
import com.taltario.camp.qpay.view.qpay_transfer_page.MyCodeReceiptActivity;
import com.taltario.camp.qpay.view.qpay_transfer_page.TransferActivity;

/**
 * View references are kept as fields but filled in QueryUserData and setUI rather than in
 * onCreateView. Each one stays null until the layout that uses it has been built at least once.
 */
public class HomeFragment extends Fragment {

    // Constants
    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;
    private static final float MIN_SCALE = 0.95f;

    /**
     * Read from AppSharedSystemPreference in onCreateView; it keys the AppSharedRouteData store,
     * and setUI reuses it each time it rebuilds routeData.
     */
    private String mCompanyId = "";

    private OnFragmentInteractionListener mListener;

    /**
     * Shared store of the auth token, user profile, guest flag, cached terms HTML and cached
     * screen size. It is reassigned in setUI and QueryUserData, while the API callbacks build
     * local instances from their own context.
     */
    private AppSharedRouteData routeData;

    /**
     * Root of the inflated fragment_home layout; setUI and QueryUserData look up every child view
     * from it, so both must run after onCreateView.
     */
    private View mView;

    ImageView img_cash_account;
    ImageView img_activity_account;
    ImageView img_user_account;
    ImageView img_user_setting;
    ImageView img_point_total;
    ImageView img_point_detail;
    ImageView img_point_account;

    /**
     * Assigned only when the options menu is inflated. The profile callback calls setVisible on
     * it, so the menu must exist before that response arrives.
     */
    MenuItem action_menu_disagree;

    private float mLastScaleFactor = 0;

    LinearLayout linearLayout_user_block;

    TextView txt_cash_account;
    TextView txt_activity_account;
    TextView txt_user_name;
    TextView txt_user_email;
    TextView txt_title_point;
    TextView txt_point_result;
    TextView txt_point_account;
    TextView txt_membership_terms;

    View separator_gridview_below;
    View view_click_point_detail;

    Button button_membership_terms_agree;

    ScrollView scrollview_membership_terms;

    private GestureDetectorCompat mDetector;

    /**
     * Gate for the fling reload. MemberTermContent clears it before a profile request, and the
     * callback sets it back when the profile says agreed or comes back null. A terms prompt leaves
     * it false, so flings do nothing while the terms are shown.
     */
    boolean canRefresh = true;

    /**
     * Default display, measured only when routeData holds no positive cached width.
     */
    Display display;

    ImageView img;

    /**
     * Screen size in pixels, taken from routeData when the cached width there is positive,
     * otherwise measured and written back. It sizes the error dialogs, the terms scroll view, the
     * agree button, the grid and the separator.
     */
    int ScreenWidth = 0;
    int ScreenHeight = 0;

    private float mTouchY;

    public HomeFragment() {

    } // Required empty public constructor

    /**
     * Results from the activities started with request code 0 are not read. The screen is
     * refreshed instead by onResume, which runs again when this fragment becomes visible after the
     * started activity closes.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getArguments();

        // Needed for onCreateOptionsMenu to run, which captures action_menu_disagree and styles
        // the action bar for the terms or home state.
        setHasOptionsMenu(true);
        // The detector is fed by touches forwarded from view_click_point_detail in QueryUserData:
        // a single tap opens the point detail, a fling reloads the screen.
        mDetector = new GestureDetectorCompat(getContext(), new MyGestureListener());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mView = inflater.inflate(R.layout.fragment_home, container, false);

        ((AppCompatActivity) getActivity()).setTitle("");

        // The company ID must be read before routeData is built, because the store is keyed by it;
        // onCreateOptionsMenu and MemberTermContent both read the routeData set here.
        mCompanyId = new AppSharedSystemPreference(getContext()).getCompanyID();
        routeData = new AppSharedRouteData(getContext().getApplicationContext(), mCompanyId);

        return mView;
    }

    /**
     * Returns the versionName of this app's own package, or an empty string when the package
     * manager cannot find it. The result is sent as AppVersion in the profile request.
     */
    public String getVersionName(Context context){
        PackageManager packageManager = context.getPackageManager();
        String versionName = "";
        try {
            versionName = packageManager.getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionName;
    }

    /**
     * Chooses the request by the locally stored agreement status. 'Y', in any letter case, fetches
     * the user profile; any other value fetches the terms text. isShowProcessDialog is passed to
     * the profile request and to the terms request nested in its callback, but the direct terms
     * request below always passes false.
     */
    private void MemberTermContent(boolean isShowProcessDialog) {

        if (routeData.getUserDataModel().getAgreementStatus().equalsIgnoreCase("Y")) {

            // Cleared before any work so that a fling cannot start another profile request while
            // this one is pending. If the encrypted payload comes out empty, no request is made
            // and the flag keeps this false value.
            canRefresh = false;

            // The request body is built by string concatenation: a device ID, fixed AutoLogin and
            // showDetail flags of 'N', the app version and the auth token.
            String jsonString = "{\"mobileDeviceID\":\"" + new CommonFunction().getUniquePsuedoID() + "\","
                    + " \"AutoLogin\":\"N\","
                    + " \"showDetail\":\"N\","
                    + " \"AppVersion\":\"" + getVersionName(getContext()) + "\","
                    + "\"AuthToken\":\"" + routeData.getAuthToken() + "\"}";

            // The whole JSON string is encrypted, and only the encrypted text is passed to the API
            // object as its payload.
            String jsonData = new CommonFunction().EncryptAES(jsonString);

            int errcount = 0;

            do {
                errcount += 1;
            } while ((jsonData == null || jsonData.isEmpty()) && errcount <= 10);


            if (jsonData != null && !jsonData.isEmpty()) {

                API_GetUserProfile api_getUserProfile = new API_GetUserProfile(getContext(), "N", "N", jsonData, routeData.getAuthToken(), isShowProcessDialog);
                api_getUserProfile.setCallBack(new API_GetUserProfile.API_GetUserProfileCallBack() {

                    @Override
                    public void handleResponse(Context context, UserDataModel responseObj, String message) {

                        try {

                            // A local store built from the callback's context shadows the field,
                            // so the writes below go through this instance rather than the
                            // fragment's routeData.
                            String mCompanyId = new AppSharedSystemPreference(context).getCompanyID();

                            AppSharedRouteData routeData = new AppSharedRouteData(context.getApplicationContext(), mCompanyId);


                            // Uses the cached size when the stored width is positive. Otherwise it
                            // measures the default display, which needs the callback context to be
                            // an Activity, and caches both dimensions for later calls.
                            if (routeData.getDisplayWidth() > 0 && routeData.getDisplayWidth() > 0) {

                                ScreenWidth = routeData.getDisplayWidth();
                                ScreenHeight = routeData.getDisplayHeight();

                            } else {

                                display = ((Activity) context).getWindowManager().getDefaultDisplay();
                                ScreenWidth = display.getWidth();
                                ScreenHeight = display.getHeight();

                                routeData.setDisplayWidth(display.getWidth());
                                routeData.setDisplayHeight(display.getHeight());

                            }


                            if (responseObj != null) {

                                // A profile reporting 'N' means the user has not yet agreed. The
                                // terms come from the cache when already downloaded, otherwise
                                // from the server.
                                if (responseObj.getAgreementStatus().equalsIgnoreCase("N")) {

                                    // An empty cache triggers the terms request; the response's
                                    // getDescription6 value is the HTML that is both cached and
                                    // shown.
                                    if (routeData.getMembershipTermsContent().isEmpty()) {

                                        API_MemberTerm_Content apiMemberTermContent = new API_MemberTerm_Content(getContext(), isShowProcessDialog);
                                        apiMemberTermContent.setCallBack(new API_MemberTerm_Content.API_MemberTerm_ContentCallBack() {

                                            @Override
                                            public void handleResponse(Context context, MemberTermModel memberTermModelResponse, String message) {

                                                if (memberTermModelResponse != null) {

                                                    // Shows the disagree menu item next to the terms;
                                                    // choosing it ends the app in onOptionsItemSelected.
                                                    action_menu_disagree.setVisible(true);

                                                    // Caching the HTML lets the next 'N' profile skip
                                                    // this request and take the else branch below.
                                                    routeData.setMembershipTermsContent(memberTermModelResponse.getDescription6());

                                                    setUI(memberTermModelResponse.getDescription6(), false);

                                                } else {

                                                    // A null terms response only shows the server
                                                    // message as a long toast; canRefresh stays false
                                                    // and the layout is unchanged.
                                                    Toast toast = Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_LONG);
                                                    toast.show();

                                                }

                                            }
                                        });
                                        apiMemberTermContent.isShowErrorMessage(false);
                                        apiMemberTermContent.post();

                                    } else {

                                        action_menu_disagree.setVisible(true);

                                        setUI(routeData.getMembershipTermsContent(), false);

                                    }

                                } else {

                                    // Any status other than 'N' is stored as 'Y' together with the
                                    // rest of the profile, so the next MemberTermContent call
                                    // takes the profile path again.
                                    responseObj.setAgreementStatus("Y");
                                    routeData.setUserDataModel(responseObj);

                                    // Unread counts are fetched without a progress dialog and
                                    // passed to the host as notification and article counts; the
                                    // context is cast to MainActivity for that.
                                    API_Announcement_GetUnReadMessageCount apiGetUnReadMessageCount = new API_Announcement_GetUnReadMessageCount(context, routeData.getAuthToken(), false);
                                    apiGetUnReadMessageCount.setCallBack(new API_Announcement_GetUnReadMessageCount.API_Announcement_GetUnReadMessageCountCallBack() {

                                        @Override
                                        public void handleResponse(Context context, MessageUnReadModel responseObj, String message) {

                                            if (responseObj != null) {

                                                ((MainActivity) context).setNoticeCount(responseObj.getNotification(), responseObj.getArticle());

                                            }
                                        }
                                    });
                                    apiGetUnReadMessageCount.post();

                                    // Empty HTML with isHomePage true switches to the home layout,
                                    // where QueryUserData reads the profile saved just above.
                                    setUI("", true);

                                    canRefresh = true;

                                }

                            } else {

                                // A null profile that comes with a message opens a dialog whose
                                // confirm button ends the process with System.exit(0). The dialog
                                // is shown only while the activity is not finishing. With no
                                // message nothing is shown, but canRefresh is still reset below.
                                if (message != null && !message.isEmpty()) {

                                    CommonFunction commonFunction = new CommonFunction();

                                                    Dialog dialogProgress = commonFunction.showProgressDialog(ScreenWidth, ScreenHeight, context, message);
                                                    View btn_confirm = dialogProgress.findViewById(R.id.btn_confirm);
                                                    btn_confirm.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {

                                                            System.exit(0);

                                                        }
                                                    });

                                                    if (!((Activity) context).isFinishing()) {

                                                        dialogProgress.show();

                                                    }

                                }

                                canRefresh = true;

                            }

                        } catch (Exception e) {

                                    // An exception from anything in the handling above leads here.
                                    // That includes the Activity cast and equalsIgnoreCase on a
                                    // null status. It shows the generic error text with the same
                                    // exit button, and canRefresh is left as it was.
                                    CommonFunction commonFunction = new CommonFunction();

                                                    Dialog dialogProgress = commonFunction.showProgressDialog(ScreenWidth, ScreenHeight, context, getString(R.string.error_message_other));
                                                    View btn_confirm = dialogProgress.findViewById(R.id.btn_confirm);
                                                    btn_confirm.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {

                                                            System.exit(0);

                                                        }
                                                    });

                                                    if (!((Activity) context).isFinishing()) {

                                                        dialogProgress.show();

                                                    }

                        }

                    }
                });
                api_getUserProfile.isShowErrorMessage(false);
                api_getUserProfile.post();

            }

        } else {

            // Not agreed locally: this fetches the terms with no progress dialog whatever
            // isShowProcessDialog says, and canRefresh is not changed on this path.
            API_MemberTerm_Content api_memberTerm_content = new API_MemberTerm_Content(getContext(), false);
            api_memberTerm_content.setCallBack(new API_MemberTerm_Content.API_MemberTerm_ContentCallBack() {
                @Override
                public void handleResponse(Context context, MemberTermModel responseObj, String message) {

                    String mCompanyId = new AppSharedSystemPreference(context).getCompanyID();

                    AppSharedRouteData routeData = new AppSharedRouteData(context.getApplicationContext(), mCompanyId);

                    if (routeData.getDisplayWidth() > 0 && routeData.getDisplayWidth() > 0) {

                        ScreenWidth = routeData.getDisplayWidth();
                        ScreenHeight = routeData.getDisplayHeight();

                    } else {

                        display = ((Activity) context).getWindowManager().getDefaultDisplay();
                        ScreenWidth = display.getWidth();
                        ScreenHeight = display.getHeight();

                        routeData.setDisplayWidth(display.getWidth());
                        routeData.setDisplayHeight(display.getHeight());

                    }

                    // The terms HTML is cached and shown. On this path the disagree item is not
                    // touched here, so its visibility is whatever onCreateOptionsMenu set from the
                    // stored status.
                    if (responseObj != null) {

                        routeData.setMembershipTermsContent(responseObj.getDescription6());

                        setUI(responseObj.getDescription6(), false);

                    } else {

                        // A null response with a message shows the exit dialog; with no message
                        // the screen is left as it was.
                        if (message != null && !message.isEmpty()) {

                            CommonFunction commonFunction = new CommonFunction();

                                            Dialog dialogProgress = commonFunction.showProgressDialog(ScreenWidth, ScreenHeight, context, message);
                                            View btn_confirm = dialogProgress.findViewById(R.id.btn_confirm);
                                            btn_confirm.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {

                                                    System.exit(0);

                                                }
                                            });

                                            if (!((Activity) context).isFinishing()) {

                                                dialogProgress.show();

                                            }

                        }

                    }

                }
            });
            api_memberTerm_content.isShowErrorMessage(false);
            api_memberTerm_content.post();

        }

    }

    /**
     * Switches the fragment between two layouts. With isHomePage false it shows
     * MembershipTermsContent as HTML with an agree button, a white action bar and a light status
     * bar. With true it hides those, restores the home bars and fills the data through
     * QueryUserData. Nothing happens when the fragment has no context, so a callback arriving
     * after detach changes no views.
     */
    public void setUI(String MembershipTermsContent, boolean isHomePage) {

        if (getContext() != null) {

            // The field is rebuilt from mCompanyId so that the reads below see values the API
            // callbacks have just stored through their own instances.
            routeData = new AppSharedRouteData(getContext().getApplicationContext(), mCompanyId);

            if (routeData.getDisplayWidth() > 0 && routeData.getDisplayWidth() > 0) {

                ScreenWidth = routeData.getDisplayWidth();
                ScreenHeight = routeData.getDisplayHeight();

            } else {

                display = ((Activity) getContext()).getWindowManager().getDefaultDisplay();
                ScreenWidth = display.getWidth();
                ScreenHeight = display.getHeight();

                routeData.setDisplayWidth(display.getWidth());
                routeData.setDisplayHeight(display.getHeight());

            }

            if (!isHomePage) {

                ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowCustomEnabled(true); //enable it to display a custom view in the action bar.
                ((AppCompatActivity) getActivity()).getSupportActionBar().setCustomView(R.layout.custom_actionbar);//add your custom view in this action bar layout
                // The custom action bar layout has to be set on the line above before its textView
                // child can be found.
                TextView textTitle = (TextView) ((AppCompatActivity) getActivity()).getSupportActionBar().getCustomView().findViewById(R.id.textView);
                textTitle.setText(R.string.txt_membership_terms);

                ((AppCompatActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.WHITE));

                ((Activity) getContext()).getWindow().setStatusBarColor(Color.parseColor("#FFFFFF"));
                ((Activity) getContext()).getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

                // The host activity's bottom navigation view is hidden while the terms are shown;
                // the home branch makes it visible again.
                getActivity().findViewById(R.id.navigation).setVisibility(View.GONE);

                ((AppCompatActivity) getActivity()).getSupportActionBar().show();

                // The three home sections are hidden here, and the home branch makes each of them
                // visible again.
                mView.findViewById(R.id.linearLayout_user_block).setVisibility(View.GONE);
                mView.findViewById(R.id.view_grid_view).setVisibility(View.GONE);
                mView.findViewById(R.id.separator_point_below).setVisibility(View.GONE);

                scrollview_membership_terms = (ScrollView) mView.findViewById(R.id.scrollview_membership_terms);
                ViewGroup.LayoutParams params = scrollview_membership_terms.getLayoutParams();

                int statusBarHeight = 0;
                int resourceId = getResources().
                        getIdentifier("status_bar_height", "dimen", "android");
                if (resourceId > 0) {
                    statusBarHeight = getResources().getDimensionPixelSize(resourceId);
                }

                int actionBarHeight = 0;
                TypedValue tv = new TypedValue();
                if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
                {
                    actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
                }

                int bottomNavigationBarHeight = 0;
                if (getResources().
                        getIdentifier("navigation_bar_height", "dimen", "android") > 0) {
                    bottomNavigationBarHeight = getResources().getDimensionPixelSize(resourceId);
                }

                // Scroll view height is the screen height minus 60 dp, the agree button height set
                // below, and a further 35 dp. Example at density 3 on a 1920 px screen: 1920 - 180
                // - 105 = 1635 px.
                params.height = ScreenHeight - new CommonFunction().pxFromDp(getContext(), 60.0F) - new CommonFunction().pxFromDp(getContext(), 35.0F);
                scrollview_membership_terms.setLayoutParams(params);
                scrollview_membership_terms.setVisibility(View.VISIBLE);

                Rect r = new Rect();
                scrollview_membership_terms.getWindowVisibleDisplayFrame(r);

                WebView txt_membership_terms = (WebView)mView.findViewById(R.id.txt_membership_terms);
                txt_membership_terms.loadDataWithBaseURL(null, MembershipTermsContent, "text/html", "UTF-8", null);

                txt_membership_terms.setVisibility(View.VISIBLE);

                // The button spans the full screen width and is 60 dp tall, matching the space
                // taken off the scroll view height above.
                button_membership_terms_agree = (Button)mView.findViewById(R.id.button_membership_terms_agree);
                button_membership_terms_agree.setVisibility(View.VISIBLE);
                button_membership_terms_agree.setText(R.string.button_membership_terms_agree);
                button_membership_terms_agree.setWidth(ScreenWidth);
                button_membership_terms_agree.setHeight(new CommonFunction().pxFromDp(getContext(), 60.0F));
                button_membership_terms_agree.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The agree request shows a progress dialog. On success the locally stored
                        // profile is marked 'Y' before the next screen is chosen.
                        API_MemberTerm_Agree api_memberTerm_agree = new API_MemberTerm_Agree(getContext(), true);
                        api_memberTerm_agree.setCallBack(new API_MemberTerm_Agree.API_MemberTerm_AgreeCallBack() {

                            @Override
                            public void handleResponse(Context context, boolean responseObj, String message) {

                                String mCompanyId = new AppSharedSystemPreference(context).getCompanyID();

                                AppSharedRouteData routeData = new AppSharedRouteData(context.getApplicationContext(), mCompanyId);



                                if (routeData.getDisplayWidth() > 0 && routeData.getDisplayWidth() > 0) {

                                    ScreenWidth = routeData.getDisplayWidth();
                                    ScreenHeight = routeData.getDisplayHeight();

                                } else {

                                    display = ((Activity) context).getWindowManager().getDefaultDisplay();
                                    ScreenWidth = display.getWidth();
                                    ScreenHeight = display.getHeight();

                                    routeData.setDisplayWidth(display.getWidth());
                                    routeData.setDisplayHeight(display.getHeight());

                                }


                                if (responseObj) {

                                    // Only the stored copy of the profile changes here; the
                                    // server's view is read again only when MemberTermContent next
                                    // runs.
                                    UserDataModel userDataModel = routeData.getUserDataModel();
                                    userDataModel.setAgreementStatus("Y");
                                    routeData.setUserDataModel(userDataModel);

                                    // A user who is not a guest and has no pay password goes to
                                    // passcode setup first. The home screen loads when this
                                    // fragment resumes, because onResume calls MemberTermContent.
                                    if (!routeData.getUserDataModel().getPayPasswordStatus().equalsIgnoreCase("Y") && !routeData.getIsGuest()) {

                                        Intent intent = new Intent(getContext(), SettingPasscodeActivity.class);
                                        startActivityForResult(intent, 0);

                                    } else {

                                        // With the status now 'Y', MemberTermContent takes the
                                        // profile path and ends in the home layout if the server
                                        // also reports agreement.
                                        MemberTermContent(true);

                                    }

                                } else {

                                    // A failed agree with a message shows the exit dialog; with no
                                    // message the terms stay on screen and the button can be
                                    // pressed again.
                                    if (message != null && !message.isEmpty()) {

                                        CommonFunction commonFunction = new CommonFunction();

                                                        Dialog dialogProgress = commonFunction.showProgressDialog(ScreenWidth, ScreenHeight, context, message);
                                                        View btn_confirm = dialogProgress.findViewById(R.id.btn_confirm);
                                                        btn_confirm.setOnClickListener(new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View v) {

                                                                System.exit(0);

                                                            }
                                                        });

                                                        if (!((Activity) context).isFinishing()) {

                                                            dialogProgress.show();

                                                        }

                                    }

                                }
                            }
                        });
                        api_memberTerm_agree.isShowErrorMessage(false);
                        api_memberTerm_agree.post();

                    }
                });

            } else {

                ((AppCompatActivity) getActivity()).setTitle("");

                ((Activity) getContext()).getWindow().setStatusBarColor(Color.parseColor("#05803C"));
                ((Activity) getContext()).getWindow().getDecorView().setSystemUiVisibility(0);

                // Home branch: the title, status bar colour and light-status flag set by the terms
                // branch were reset just above; the bottom navigation is shown again here.
                getActivity().findViewById(R.id.navigation).setVisibility(View.VISIBLE);

                mView.findViewById(R.id.scrollview_membership_terms).setVisibility(View.GONE);

                mView.findViewById(R.id.button_membership_terms_agree).setVisibility(View.GONE);

                ((AppCompatActivity) getActivity()).getSupportActionBar().hide();

                ((AppCompatActivity) getActivity()).setTitle("");

                mView.findViewById(R.id.linearLayout_user_block).setVisibility(View.VISIBLE);
                mView.findViewById(R.id.view_grid_view).setVisibility(View.VISIBLE);
                mView.findViewById(R.id.separator_point_below).setVisibility(View.VISIBLE);

                // Populates the home views from the stored profile; in this code this is the only
                // place QueryUserData is called from.
                QueryUserData();

            }

        }

    }

    /**
     * Returns true only when the device reports neither a permanent menu key nor a hardware back
     * key. The non-short-circuit & evaluates both checks, which gives the same result here as &&.
     */
    public static boolean checkDeviceHasNavigationBar(Context context)
    {
        boolean haveNavigationBar = true;
        if(!ViewConfiguration.get(context).hasPermanentMenuKey() & !KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK))
        {
            haveNavigationBar = true;
        } else {
            haveNavigationBar = false;
        }
        return haveNavigationBar;
    }

    /**
     * Fills the home layout from the stored profile: portrait, name, email, balance, point
     * description and the action grid, plus their click and touch handlers. Every value is read
     * from routeData, so the profile must already be saved, as the profile callback does before
     * calling setUI.
     */
    private void QueryUserData() {

        String mCompanyId = new AppSharedSystemPreference(getContext()).getCompanyID();

        routeData = new AppSharedRouteData(getContext().getApplicationContext(), mCompanyId);

        img_user_account = (ImageView) mView.findViewById(R.id.img_user_account);

        try {

            // Downloads the portrait in the background when a URL is present. A null or empty URL,
            // or an exception while checking it, falls back to the bundled placeholder image.
            if (routeData.getUserDataModel().getPortraitPictureUrl() != null && !routeData.getUserDataModel().getPortraitPictureUrl().equals("")) {

                new CommonFunction.DownloadImageTask(img_user_account).execute(routeData.getUserDataModel().getPortraitPictureUrl());

            } else {

                img_user_account.setBackgroundResource(R.mipmap.img_listhead);

            }

        } catch (Exception e) {

            img_user_account.setBackgroundResource(R.mipmap.img_listhead);

        }

        txt_user_name = (TextView)mView.findViewById(R.id.txt_user_name);
        txt_user_name.setText(routeData.getUserDataModel().getAccountName());
        txt_user_name.setTextColor(Color.WHITE);

        txt_user_email = (TextView)mView.findViewById(R.id.txt_user_email);
        txt_user_email.setText(routeData.getUserDataModel().getEMail());
        txt_user_email.setTextColor(Color.WHITE);

        img_user_setting = (ImageView)mView.findViewById(R.id.img_user_setting);
        img_user_setting.setImageResource(R.mipmap.btn_pushsetting);

        txt_title_point = (TextView)mView.findViewById(R.id.txt_title_point);
        txt_title_point.setText(R.string.txt_title_my_point);

        img_point_total = (ImageView)mView.findViewById(R.id.img_point_total);

        // Guests see the activity icon and their activity balance as the main figure; other users
        // see the point icon and their main balance.
        if (routeData.getIsGuest()) {

            img_point_total.setImageResource(R.mipmap.img_activity);

        } else {

            img_point_total.setImageResource(R.mipmap.img_qpoint_small);

        }

        txt_point_result = (TextView)mView.findViewById(R.id.txt_point_result);

        if (routeData.getIsGuest()) {

            txt_point_result.setText(new CommonFunction().FormatCost(routeData.getUserDataModel().getActivityBalance()));

        } else {

            txt_point_result.setText(new CommonFunction().FormatCost(routeData.getUserDataModel().getBalance()));

        }

        img_point_detail = (ImageView)mView.findViewById(R.id.img_point_detail);
        img_point_detail.setImageResource(R.mipmap.img_next);

        img_point_account = (ImageView)mView.findViewById(R.id.img_point_account);
        img_point_account.setImageResource(R.mipmap.img_activity);

        txt_point_account = (TextView)mView.findViewById(R.id.txt_point_account);
        txt_point_account.setText(R.string.txt_still_has_activity_points);

        TextView txt_point_description = (TextView)mView.findViewById(R.id.txt_point_description);
        txt_point_description.setText(routeData.getUserDataModel().getPointDescription());

        // The extra activity-points line appears only for non-guests with a non-zero activity
        // balance; guests already see that balance as their main figure.
        if (routeData.getUserDataModel().getActivityBalance() != 0 && !routeData.getIsGuest()) {

            img_point_account.setVisibility(View.VISIBLE);
            txt_point_account.setVisibility(View.VISIBLE);

        } else {

            img_point_account.setVisibility(View.GONE);
            txt_point_account.setVisibility(View.GONE);

        }

        // These cash and activity views are filled but set to GONE each time the home layout is
        // built.
        img_cash_account = (ImageView)mView.findViewById(R.id.img_cash_account);
        img_cash_account.setImageResource(R.mipmap.btn_more_green);
        img_cash_account.setVisibility(View.GONE);

        txt_cash_account = (TextView)mView.findViewById(R.id.txt_cash_account);
        txt_cash_account.setText(new CommonFunction().FormatCost(800) + " | ");
        txt_cash_account.setVisibility(View.GONE);

        img_activity_account = (ImageView)mView.findViewById(R.id.img_activity_account);
        img_activity_account.setImageResource(R.mipmap.btn_shuttle_green);
        img_activity_account.setVisibility(View.GONE);

        txt_activity_account = (TextView)mView.findViewById(R.id.txt_activity_account);
        txt_activity_account.setText(new CommonFunction().FormatCost(88));
        txt_activity_account.setVisibility(View.GONE);

        linearLayout_user_block = (LinearLayout)mView.findViewById(R.id.linearLayout_user_block);
        // The whole user block acts as a button that asks MainActivity to switch the bottom
        // navigation to the account item.
        new CommonFunction().addClickEffect(linearLayout_user_block);
        linearLayout_user_block.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ((MainActivity)getActivity()).changeNavigationItemWithId(R.id.navigation_myaccount);

            }
        });

        view_click_point_detail = mView.findViewById(R.id.view_click_point_detail);
        // Touches on the point area are forwarded to the gesture detector, and its result is
        // returned as the touch result, so a tap opens point details and a fling reloads.
        view_click_point_detail.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                return mDetector.onTouchEvent(event);

            }
        });

        MyGridView gridview = (MyGridView) mView.findViewById(R.id.gridview);
        // The adapter gets the screen size, three columns and four permission flags from the
        // profile. The click handler below maps positions 0 to 5 to fixed actions and checks the
        // same flags again before the guarded ones.
        gridview.setAdapter(new ImageAdapter(getContext(), ScreenWidth, ScreenHeight, 3, routeData.getUserDataModel().getAllowDisplayQRCode().equalsIgnoreCase("Y"), routeData.getUserDataModel().getAllowBankTransaction().equalsIgnoreCase("Y"), routeData.getUserDataModel().getAllowTransferPoint().equalsIgnoreCase("Y"), routeData.getUserDataModel().getAllowReceivePoint().equalsIgnoreCase("Y")));
        gridview.setNumColumns(3);
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                // Checked before any tile action: a password error count of exactly 5 sends the
                // user to local authentication whichever tile was tapped. Next, a non-guest
                // without a pay password is sent to passcode setup.
                if (routeData.getUserDataModel().getPasswordErrorCount() == 5) {

                    Intent intent = new Intent(getContext(), LocalAuthenticationActivity.class);
                    intent.putExtra("shortcut", false);
                    startActivityForResult(intent, 0);

                } else if (!routeData.getUserDataModel().getPayPasswordStatus().equalsIgnoreCase("Y") && !routeData.getIsGuest()) {

                    Intent intent = new Intent(getContext(), SettingPasscodeActivity.class);
                    startActivityForResult(intent, 0);

                } else {

                    // Position 0 scans, 1 shows a QR code through local authentication, 2 opens
                    // the transaction log, 3 cash recharge, 4 the receipt code and 5 transfer.
                    // Positions 1, 3, 4 and 5 do nothing when their flag is not 'Y'.
                    switch (position) {

                        case 0:
                            Intent intent1 = new Intent(getActivity(), CodeScannerActivity.class);
                            intent1.putExtra("isGuest", true);
                            startActivityForResult(intent1, 0);

                            break;

                        case 1:
                            if (routeData.getUserDataModel().getAllowDisplayQRCode().equalsIgnoreCase("Y")) {

                                Intent intent2 = new Intent(getActivity(), LocalAuthenticationActivity.class);
                                intent2.putExtra("shortcut", false);
                                intent2.putExtra("isGuest", true);

                                startActivityForResult(intent2, 0);

                            }

                            break;

                        case 2:
                            Intent intent3 = new Intent(getActivity(), TransactionLogActivity.class);
                            startActivityForResult(intent3, 0);

                            break;

                        case 3:
                            if (routeData.getUserDataModel().getAllowBankTransaction().equalsIgnoreCase("Y")) {

                                Intent intent4 = new Intent(getActivity(), CashRechargeActivity.class);
                                startActivityForResult(intent4, 0);

                            }


                            break;

                        case 4:
                            if (routeData.getUserDataModel().getAllowReceivePoint().equalsIgnoreCase("Y")) {

                                Intent intent5 = new Intent(getActivity(), MyCodeReceiptActivity.class);
                                startActivityForResult(intent5, 0);

                            }

                            break;

                        case 5:
                            if (routeData.getUserDataModel().getAllowTransferPoint().equalsIgnoreCase("Y")) {

                                Intent intent6 = new Intent(getActivity(), TransferActivity.class);
                                startActivityForResult(intent6, 0);

                            }

                            break;

                    }

                }


            }

        });

        // An empty invoice mail shows an alert with only an OK button, every time the home layout
        // is built.
        if (routeData.getUserDataModel().getInvoiceMail().length() <= 0) {

            AlertDialog errorDialog = new AlertDialog.Builder(getContext()).setMessage(getString(R.string.error_message_invoicemail_empty)).setPositiveButton(R.string.ok, null).show();

        }

        separator_gridview_below = mView.findViewById(R.id.separator_gridview_below);
        ViewGroup.LayoutParams separator_gridview_below_layoutParams = separator_gridview_below.getLayoutParams();
        // Separator width is the screen width less 20 dp, e.g. 1080 - 60 = 1020 px at density 3.
        separator_gridview_below_layoutParams.width = ScreenWidth - new CommonFunction().pxFromDp(getContext(), 20.0F);

    }

    /**
     * Converts pixels to density-independent pixels by dividing by the display density; e.g. 300
     * px at density 2.0 gives 150 dp.
     */
    public static float dpFromPx(final Context context, final float px) {
        return px / context.getResources().getDisplayMetrics().density;
    }

    /**
     * Multiplies by the display density and returns a float, e.g. 20 dp at density 2.75 gives 55.0
     * px.
     */
    public static float pxFromDp(final Context context, final float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    /**
     * Inflates the home menu and captures the disagree item. When the stored status is 'N', it
     * shows the item and the white terms action bar; otherwise it hides the item and restores the
     * home status bar. It reads routeData, so it depends on onCreateView having run.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_qpay_home_page, menu);
        action_menu_disagree = menu.findItem(R.id.action_menu_disagree);

        if (routeData.getUserDataModel().getAgreementStatus().equalsIgnoreCase("N")) {

            action_menu_disagree.setVisible(true);

            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowCustomEnabled(true); //enable it to display a custom view in the action bar.
            ((AppCompatActivity) getActivity()).getSupportActionBar().setCustomView(R.layout.custom_actionbar);//add your custom view in this action bar layout
            TextView textTitle = (TextView) ((AppCompatActivity) getActivity()).getSupportActionBar().getCustomView().findViewById(R.id.textView);
            textTitle.setText(R.string.txt_membership_terms);

            ((AppCompatActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.WHITE));

            int statusBar = ((Activity) getContext()).getWindow().getDecorView().getSystemUiVisibility();
            ((Activity) getContext()).getWindow().setStatusBarColor(Color.parseColor("#FFFFFF"));
            ((Activity) getContext()).getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        } else {

            action_menu_disagree.setVisible(false);

            ((AppCompatActivity) getActivity()).setTitle("");

            ((Activity) getContext()).getWindow().setStatusBarColor(Color.parseColor("#05803C"));
            ((Activity) getContext()).getWindow().getDecorView().setSystemUiVisibility(0);

        }
    }

    /**
     * Shows the given text, centred and blue, as a custom view in the action bar.
     */
    public void setTitle(String titleId){
        ((AppCompatActivity)getActivity()).getSupportActionBar().setHomeButtonEnabled(true);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //set your custom title
        TextView textView=new TextView(getActivity());
        textView.setText(titleId);
        textView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(Color.BLUE);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setCustomView(textView);
    }

    /**
     * Scan opens the code scanner. Disagree closes every activity in this task's affinity and then
     * ends the process, so the return after System.exit is never reached.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {

            case R.id.action_menu_scan:
                Intent intent1 = new Intent(getActivity(), CodeScannerActivity.class);
                intent1.putExtra("isGuest", true);
                startActivityForResult(intent1, 0);

                return super.onOptionsItemSelected(item);

            case R.id.action_menu_disagree:
                getActivity().finishAffinity();
                System.exit(0);

                return super.onOptionsItemSelected(item);

            default:
                return super.onOptionsItemSelected(item);
        }

    }

    /**
     * Asks the host for notice counts through the listener URI action:getNoticeCount; it does
     * nothing while mListener is null.
     */
    private void getNoticeCount() {

        if (mListener != null) {

            mListener.onFragmentInteraction(Uri.parse("action:getNoticeCount"));

        }
    }

    /**
     * Sends action:logout to the host through the listener; it does nothing while mListener is
     * null.
     */
    public void onLogoutPressed() {

        if (mListener != null) {

            mListener.onFragmentInteraction(Uri.parse("action:logout"));

        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement OnFragmentInteractionListener, or attaching fails at
        // once with a RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {

            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads on every resume, so returning from any started activity fetches again and
        // chooses the terms or home layout anew.
        MemberTermContent(true);

    }

    @Override
    public void onStop() {
        super.onStop();

        WindowManager.LayoutParams attrbs = ((Activity) getContext()).getWindow().getAttributes();
        ((Activity) getContext()).getWindow().setAttributes(attrbs);

        // Drops the listener reference; getNoticeCount and onLogoutPressed check for null, so from
        // this point they send nothing.
        mListener = null;
        img = null;

    }

    @Override
    public void onDetach() {
        super.onDetach();

        WindowManager.LayoutParams attrbs = ((Activity) getContext()).getWindow().getAttributes();
        ((Activity) getContext()).getWindow().setAttributes(attrbs);

        // Clears the same two references as onStop.
        mListener = null;
        img = null;

    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {

        /**
         * Receives each action as a URI with the action scheme, such as action:logout.
         */
        void onFragmentInteraction(Uri uri);

    }

    /**
     * Handles gestures on the point area: a single tap opens PointDetailActivity, and a fast fling
     * in any of four directions reloads through MemberTermContent while canRefresh is true.
     */
    class MyGestureListener extends GestureDetector.SimpleOnGestureListener {

        private static final String DEBUG_TAG = "Gestures";

        @Override
        public boolean onSingleTapUp(MotionEvent e) {

            Intent intent2 = new Intent(getContext(), PointDetailActivity.class);
            startActivityForResult(intent2, 0);

            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            // The catch treats any exception while reading the two events, such as a missing first
            // event, as no reload.
            try {

                // right to left swipe
                if (canRefresh == true) {

                    // Directions are tested left, right, up, then down, and all four reload the
                    // same way. Example: x falling from 500 to 300 at 800 px/s passes both 200 >
                    // 120 and 800 > 200.
                    if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {

                        MemberTermContent(true);

                        return false;

                    }
                    // left to right swipe
                    else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {

                        MemberTermContent(true);

                        return false;

                    }  // down to up swipe
                    else if (e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {

                        MemberTermContent(true);

                        return false;

                    }  // up to down swipe
                    else if (e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {

                        MemberTermContent(true);

                        return false;

                    }

                }

            } catch (Exception e) {

                // nothing

            }

            // True is returned whenever no reload happened: canRefresh false, a fling too short or
            // too slow, or a caught exception.
            return true;

        }

    }

}
