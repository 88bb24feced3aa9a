package com.taltario.camp.qpay.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.GradientDrawable;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.syriza.cmp.ErrorReporter;
import com.syriza.cmp.app.CMPMainAppCompatActivity;
import com.syriza.cmp.firebase.FirebaseHelper;
import com.syriza.cmp.library.CommonUtilities;
import com.syriza.cmp.library.QLog;
import com.syriza.cmp.library.UpgradeUtilities;
import com.syriza.cmp.restapi.home.API_AppVersion;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.taltario.camp.qpay.AppLifecycleListener;
import com.taltario.camp.qpay.CommonFunction;
import com.taltario.camp.qpay.Configuration;
import com.taltario.camp.qpay.LoginMainActivity;
import com.taltario.camp.qpay.NotificationHelper;
import com.taltario.camp.qpay.R;
import com.taltario.camp.qpay.data.Announcement;
import com.taltario.camp.qpay.data.FilterModel;
import com.taltario.camp.qpay.data.MessageUnReadModel;
import com.taltario.camp.qpay.data.NoticeModel;
import com.taltario.camp.qpay.data.UserDataModel;
import com.taltario.camp.qpay.library.ActionFilterAdapter;
import com.taltario.camp.qpay.library.AppSharedRouteData;
import com.taltario.camp.qpay.library.AppSharedSystemPreference;
import com.taltario.camp.qpay.library.CustomDialog;
import com.taltario.camp.qpay.myDB.MyDBHelper;
import com.taltario.camp.qpay.restapi.mycar.API_Announcement_GetUnReadMessageCount;
import com.taltario.camp.qpay.restapi.mycar.API_GetUserProfile;
import com.taltario.camp.qpay.restapi.mycar.API_UpdatePersonalPhoto;
import com.taltario.camp.qpay.view.notice.NoticeFragment;
import com.taltario.camp.qpay.view.notice.NoticeHelper;
import com.taltario.camp.qpay.view.notice.NoticeListFragment;
import com.taltario.camp.qpay.view.qpay_announcement_page.AnnouncementFragment;
import com.taltario.camp.qpay.view.qpay_announcement_page.AnnouncementHelper;
import com.taltario.camp.qpay.view.qpay_announcement_page.AnnouncementListFragment;
import com.taltario.camp.qpay.view.qpay_home_page.HomeFragment;
import com.taltario.camp.qpay.view.my.MyAccountFragment;
import com.taltario.camp.qpay.view.qpay_my_page.MyPasscodeSettingFragment;
import com.taltario.camp.qpay.view.qpay_my_page.MyQPaySettingFragment;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class MainActivity extends CMPMainAppCompatActivity implements NoticeListFragment.OnListFragmentInteractionListener, MyQPaySettingFragment.OnFragmentInteractionListener, HomeFragment.OnFragmentInteractionListener, NoticeListFragment.OnFragmentInteractionListener, AnnouncementListFragment.OnListFragmentInteractionListener, AnnouncementListFragment.OnFragmentInteractionListener, MyAccountFragment.OnFragmentInteractionListener, MyPasscodeSettingFragment.OnFragmentInteractionListener {
    private Fragment[] mFragments = new Fragment[4];
    private boolean mDestroyed = false;
    private AppLifecycleListener appLifecycleListener;
    private TextView mTextViewNotificationCount;
    private TextView mTextViewArticleCount;
    private int mNoticeCount;
    private int mArticleCount;
    public static ListView lvwFilter;
    public static CustomDialog mDialogFilter;
    public static ArrayList<FilterModel> mlstFilterModel;
    Display display;
    public static ActionFilterAdapter filterAdapter;
    private int retryTimes = 0;

    private static UserDataModel myUserData = null;

    private String myCompanyId;
    private String myUserId;

    private NetworkChangeReceiver mNetworkChangeReceiver;
    private NetworkInfo.State mState;
    public interface reloadPersonalViewCallBack{
        public void handleResponse(boolean isSuccess, boolean isUpdateComplete );
    }
    private static reloadPersonalViewCallBack mCallBack;

    private BottomNavigationView mBottomNavigationView;

    /**
     * Fragments are built lazily and kept in mFragments. Index 0 is home, 1 announcements, 2
     * notices and 3 settings.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            Fragment fragment = null;
            switch (item.getItemId()) {
                case R.id.navigation_mycar:
                    fragment = mFragments[0];
                    if (fragment == null) {
                        fragment = new HomeFragment();
                        mFragments[0] = fragment;
                    }
                    getSupportActionBar().hide();
                    break;
                case R.id.navigation_qa:
                    fragment = mFragments[1];
                    if (fragment == null) {
                        fragment = new AnnouncementFragment();
                        mFragments[1] = fragment;
                    }
                    setTitle(R.string.title_announcement);
                    getSupportActionBar().show();
                    break;
                case R.id.navigation_notifications:
                    fragment = mFragments[2];
                    if (fragment == null) {
                        fragment = new NoticeFragment();
                        mFragments[2] = fragment;
                    }
                    setTitle(R.string.title_notifications);
                    getSupportActionBar().show();
                    break;
                case R.id.navigation_myaccount:
                    fragment = mFragments[3];
                    if (fragment == null) {
                        fragment = new MyQPaySettingFragment();
                        mFragments[3] = fragment;
                    }
                    setTitle(R.string.title_more);
                    getSupportActionBar().show();
                    break;
            }

            // An already attached fragment is not replaced and the handler returns false. Any
            // exception from commit is dropped, yet the item still counts as selected.
            if (fragment != null && !fragment.isAdded()) {
                try {
                    getSupportFragmentManager().beginTransaction().setCustomAnimations(android.R.anim.fade_in, 0).replace(R.id.content, fragment).commit();
                } catch (Exception e) {
                }

                return true;
            }
            return false;
        }
    };

    /**
     * The selection is posted to the view's queue, so it runs after pending layout work. It is
     * skipped before the navigation view exists.
     */
    private void selectNavigationItem(final int itemId) {
        if (mBottomNavigationView != null) {
            mBottomNavigationView.post(new Runnable() {
                @Override
                public void run() {
                    mBottomNavigationView.setSelectedItemId(itemId);
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("Exception",">>>>>>appLifecycleListener");
        // The observer is registered on the process lifecycle with this activity as its context,
        // and removed again at destroy.
        appLifecycleListener = new AppLifecycleListener();
        appLifecycleListener.context = this;
        ProcessLifecycleOwner.get().getLifecycle().addObserver(appLifecycleListener);

        ErrorReporter.Init(this, 2);

        // The layout must be set before findViewById. ValidateAccount, called below, needs
        // mBottomNavigationView to attach the listener.
        setContentView(R.layout.activity_main);

        mBottomNavigationView = (BottomNavigationView) findViewById(R.id.navigation);

        AppSharedSystemPreference appSystemPrefs = new AppSharedSystemPreference(this);
        myCompanyId = appSystemPrefs.getCompanyID();
        myUserId = appSystemPrefs.getCurrentUser();


        getSupportActionBar().hide();
        setTitle("");
        ValidateAccount();



    }

    /**
     * Returns an empty string when the package lookup fails.
     */
    public String getVersionName(Context context){
        PackageManager packageManager = context.getPackageManager();
        String versionName = "";
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionName;
    }

    private void ValidateAccount(){
        com.syriza.cmp.library.AppSharedSystemPreference appSystemPrefs = new com.syriza.cmp.library.AppSharedSystemPreference(this);
        String companyId = appSystemPrefs.getCompanyID();
        AppSharedRouteData appRouteData = new AppSharedRouteData(this, companyId);

        String campToken = appRouteData.getCampUserID();
        if(campToken.contains("@")){
            enterMainActivity();
        }else {
            enterMainActivity();
        }
    }

    private void gotoCampWeb(String url){
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(browserIntent);
    }

    private void GetUserProfile(final boolean seleItem, final boolean isAutoLogin) {
        AppSharedSystemPreference appSystemPrefs = new AppSharedSystemPreference(getApplicationContext());
        String companyId = appSystemPrefs.getCompanyID();
        final AppSharedRouteData appRouteData = new AppSharedRouteData(getApplicationContext(), companyId);

        final Intent intent = getIntent();
        final boolean isGuest = intent.getBooleanExtra("isGuest", false);

        String uid = new CommonFunction().getUniquePsuedoID();
        String jsonRequest =  "{\"mobileDeviceID\":\"" + uid + "\", " + "\"AutoLogin\":\"" + (isAutoLogin ? "Y" : "N") + "\", " + "\"showDetail\":\"Y\", " + "\"AppVersion\":\"" + getVersionName(this) + "\", " + "\"AuthToken\":\"" + appRouteData.getAuthToken() + "\"}";
        // The JSON request is encrypted into the payload. A null or empty result returns below
        // without any request.
        String payLoad = new CommonFunction().EncryptAES(jsonRequest);

        int checkCount = 0;
        do {
            checkCount++;
        } while ((payLoad == null || payLoad.isEmpty()) && checkCount <= 10);
        API_GetUserProfile mAPI_GetUserProfile;

        if(payLoad == null || payLoad.isEmpty())
        {
           return;
        }
        mAPI_GetUserProfile = new API_GetUserProfile(this, (isAutoLogin ? "Y" : "N"), "Y", payLoad, appRouteData.getAuthToken(), true);
        mAPI_GetUserProfile.setCallBack(new  API_GetUserProfile.API_GetUserProfileCallBack() {
            @Override
            public void handleResponse(Context context, UserDataModel model, String returnMessage) {
                AppSharedSystemPreference appSystemPrefs = new AppSharedSystemPreference(context);
                String companyId = appSystemPrefs.getCompanyID();
                final AppSharedRouteData appRouteData = new AppSharedRouteData(context.getApplicationContext(), companyId);

                // The screen size is cached in route data on first use. Later calls read the cache
                // instead of the display.
                if (appRouteData.getDisplayWidth() > 0 && appRouteData.getDisplayWidth() > 0) {
                    ScreenWidth = appRouteData.getDisplayWidth();
                    ScreenHeight = appRouteData.getDisplayHeight();
                } else {
                    display = ((Activity) context).getWindowManager().getDefaultDisplay();
                    ScreenWidth = display.getWidth();
                    ScreenHeight = display.getHeight();

                    appRouteData.setDisplayWidth(display.getWidth());
                    appRouteData.setDisplayHeight(display.getHeight());
                }

                if (model != null) {
                    // A device mismatch reported during auto login forces logout. A manual login
                    // accepts the same answer.
                    if (model.getMobileDeviceDifferent().equalsIgnoreCase("Y") && isAutoLogin) {
                        appRouteData.setLoginState(false);
                        performLogout();
                    } else {
                        appRouteData.setLoginState(true);
                        appRouteData.setUserDataModel(model);
                        myUserData = model;

                        if (seleItem) {
                            selectNavigationItem(R.id.navigation_mycar);
                        }
                    }

                } else {
                    // Each null model triggers another request until five requests have failed.
                    // The counter is then reset, and it is reset only when that limit is hit.
                    retryTimes++;
                    if(retryTimes < 5) {
                        GetUserProfile(seleItem, isAutoLogin);
                    } else {
                        retryTimes = 0;
                        if (returnMessage != null && !returnMessage.isEmpty()) {
                            // Codes 1101 and 1202 log out at once, before the dialog is even
                            // shown.
                            if (returnMessage.contains("1101") || returnMessage.contains("1202")) {
                                performLogout();
                            }

                            final Dialog dialog = new CommonFunction().showProgressDialog(ScreenWidth, ScreenHeight, context, returnMessage);

                            View btnConfirm = dialog.findViewById(R.id.btn_confirm);
                            btnConfirm.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    // On confirm, 1101, 1202 and 1205 log out. Any other message
                                    // ends the whole process.
                                    if ((returnMessage.contains("1101")) || (returnMessage.contains("1202")) || (returnMessage.contains("1205"))) {
                                        performLogout();
                                    } else {
                                        System.exit(0);
                                    }
                                }
                            });
                            if (!((Activity) context).isFinishing()) {
                        dialog.show();
                            }
                        }
                    }
                }
            }
        });
        mAPI_GetUserProfile.post();
    }

    private void getMyCarList(final String LoginImage){
    }


    private void enterMainActivity() {
        boolean isFromNotification = NotificationHelper.isFromNotification(getIntent());

        mBottomNavigationView.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);

        // Coming from a notification opens the notices tab without fetching the user profile.
        if (isFromNotification) {
            selectNavigationItem(R.id.navigation_notifications);
        } else {
            GetUserProfile(true, getIntent().getBooleanExtra("isAutoLogin", false));
        }

        doGCMProcess();
        upgradeProcess();
        backgroundTask();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        boolean isFromNotification = NotificationHelper.isFromNotification(intent);
        Bundle bundle = intent.getExtras();
        String appParameter = bundle == null ? "" : bundle.getString("appparameter", "");
        // Clearing the slot makes the listener build a fresh fragment for this notification. An
        // empty appparameter opens announcements, and any other value opens notices.
        if (isFromNotification) {
            if (appParameter.isEmpty()) {
                mFragments[1] = null; // force fragment to recreate.
                selectNavigationItem(R.id.navigation_qa);
                getNoticeCount();
            } else {
                mFragments[2] = null;
                selectNavigationItem(R.id.navigation_notifications);
                getNoticeCount();
            }
        }
    }

    @Override
    protected void onDestroy() {
        mDestroyed = true;
        ProcessLifecycleOwner.get().getLifecycle().removeObserver(appLifecycleListener);
        ErrorReporter.onActivityDestroy(this);

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back at the task root asks before finishing. The key is consumed either way.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && isTaskRoot() ) {
            new AlertDialog.Builder(this)
                    .setIconAttribute(android.R.attr.alertDialogIcon)
                    .setTitle(R.string.app_exit_confirm)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            MainActivity.this.finish();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .show();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }



    int ScreenWidth = 0;
    int ScreenHeight = 0;

    /**
     * Shows the no-network dialog. Confirming it finishes this activity.
     */
    private void showProgressDialog() {
        AppSharedSystemPreference appSystemPrefs = new AppSharedSystemPreference(getApplicationContext());
        String companyId = appSystemPrefs.getCompanyID();
        final AppSharedRouteData appRouteData = new AppSharedRouteData(getApplication().getApplicationContext(), companyId);

        if(appRouteData.getDisplayWidth()>0 && appRouteData.getDisplayWidth()>0)
        {
            ScreenWidth = appRouteData.getDisplayWidth();
            ScreenHeight = appRouteData.getDisplayHeight();
        }
        else {
            display = getWindowManager().getDefaultDisplay();
            ScreenWidth = display.getWidth();
            ScreenHeight = display.getHeight();

            appRouteData.setDisplayWidth(display.getWidth());
            appRouteData.setDisplayHeight(display.getHeight());
        }


        final Dialog dialog = new Dialog(this);
        mNoNetworkDialog = dialog;
        dialog.setContentView(R.layout.dialog);
        dialog.setCanceledOnTouchOutside(false);
        ConstraintLayout lldialog = (ConstraintLayout) dialog.findViewById(R.id.lldialog);
        // The dialog is 75% of the screen width, with a 1.8:1 aspect ratio. On a 1080px-wide
        // screen that is 810x450.
        int newWidth = (int) (ScreenWidth * 0.75);
        int newHeight = (int) (ScreenWidth * 0.75 / 1.8);

        lldialog.getLayoutParams().width = newWidth;
        lldialog.getLayoutParams().height = newHeight;

        TextView txt_dialog = (TextView) dialog.findViewById(R.id.txt_dialog);

        txt_dialog.setText(R.string.error_message_no_network);
        // measure(0,0) is UNSPECIFIED, so the measured width is the whole message on one line.
        txt_dialog.measure(0,0);

        int messageWidth = txt_dialog.getMeasuredWidth();
        int messageHeight = txt_dialog.getMeasuredHeight();

        // Line count is the one-line width over screen width minus 30dp. A 1500px message on a
        // 1080px, 3x screen gives ceil(1500/990) = 2 lines.
        int messageLineCount = (int) Math.ceil((double) messageWidth / (ScreenWidth - (new CommonFunction().pxFromDp(this, (float)30.0))));
        int totalMessageHeight = messageHeight * messageLineCount;
        // Top padding centres the text in the space left after a 20dp margin and a button 6% of
        // the screen height tall. For 450px, 60px, 115px and 2x60px of text this gives
        // (450-60-115-120)/2 = 77px.
        int messagePadding = (int)(((ScreenWidth * 0.75 / 1.8) - (new CommonFunction().pxFromDp(this, (float)20.0))  - (ScreenHeight * 0.06) - totalMessageHeight) / 2);
        txt_dialog.setPadding(txt_dialog.getPaddingLeft(), messagePadding, txt_dialog.getPaddingRight(), txt_dialog.getPaddingBottom());

        Button btn_confirm = (Button) dialog.findViewById(R.id.btn_confirm);
        int sizeW = (int) (ScreenWidth * 0.75 - (new CommonFunction().pxFromDp(this, (float)20.0)));
        int sizeH = (int) (ScreenHeight * 0.06);

        btn_confirm.setWidth(sizeW);
        btn_confirm.setHeight(sizeH);

        GradientDrawable gd = new GradientDrawable();
        gd.setCornerRadius((new CommonFunction().pxFromDp(this, (float)12.0)));
        gd.setColor(Color.parseColor("#05803C"));

        btn_confirm.setBackground(gd);

        btn_confirm.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        dialog.show();
    }

    private Dialog mNoNetworkDialog;

    /**
     * The no-network dialog goes away when the connection returns.
     */
    @Override
    protected void onConnected() {
        if (mNoNetworkDialog != null) {
            mNoNetworkDialog.dismiss();
        }
    }

    @Override
    protected void onDisconnected() {

    }

    @Override
    protected boolean isNetworkAlertEnable() {
        return false;
    }

    /**
     * Fragments send requests as URIs with the "action" scheme, such as action:logout. Other
     * schemes and unknown parts are ignored.
     */
    @Override
    public void onFragmentInteraction(Uri uri) {
        final String EXTRA_LOGOUT = "logout";

        String scheme = uri.getScheme();
        if ("action".equals(scheme)) {
            String schemeSpecificPart = uri.getSchemeSpecificPart();
            if (EXTRA_LOGOUT.equals(schemeSpecificPart)) {
                confirmLogout();
            } else if ("getNoticeCount".equals(schemeSpecificPart)) {
                getNoticeCount();
            } else if ("setNoticeCount".equals(schemeSpecificPart)) {
                // Clears the notification badge and leaves the article badge untouched.
                setNoticeCount(0, -111);
            } else if ("setArticleCount".equals(schemeSpecificPart)) {
                // Clears the article badge and leaves the notification badge untouched.
                setNoticeCount(-111, 0);
            }
        }
    }

    @Override
    public void onListFragmentInteraction(NoticeModel item, boolean readed) {
        gotoNoticeContentActivity(item);
        if (readed) {
            displayNotificationCount(mNoticeCount - 1, mArticleCount - 1);
        }
    }

    @Override
    public void onListFragmentInteraction(Announcement item) {
        gotoAnnouncementContentActivity(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // A result without extras is handled as a picked image. One whose Source extra is "Normal"
        // re-runs enterMainActivity.
        if (data != null) {
            if(data.getExtras() == null){
                if (data == null) {
                    return;
                }
                Uri uri = null;
                // Get Picture Uri
                try {
                    // The full-size image is shown first. The compressed copy is made and uploaded
                    // afterwards. This uses the settings fragment in slot 3, so that tab must have
                    // been created.
                    Bitmap src = BitmapFactory.decodeStream(getContentResolver().openInputStream(data.getData()));
                    CircleImageView imageview = mFragments[3].getActivity().findViewById(R.id.imageView6);
                    imageview.setImageBitmap(src);

                    uri = data.getData();
                    if (uri == null) {
                        return;
                    }
                    // Cleared first so a path from an earlier pick is never uploaded.
                    mCompressImagePath = null;
                    receivePictureFromUri (uri);
                    if (mCompressImagePath != null)
                    {
                        API_UpdatePersonalPhoto api_UpdatePersonalPhoto = new API_UpdatePersonalPhoto(MainActivity.this, myUserId, false);
                        api_UpdatePersonalPhoto.isShowErrorMessage(true);
                        api_UpdatePersonalPhoto.setCallBack(new API_UpdatePersonalPhoto.API_UpdatePersonalPhotoCallBack() {
                            @Override
                            public void handleResponse(Context context, String response, String message) {
                                try
                                {
                                    // The compressed temp file is deleted whatever the upload
                                    // result was.
                                    if(mCompressImagePath != null)
                                    {
                                        CommonUtilities.deletePictureFile(mFragments[3].getActivity(), mCompressImagePath);
                                    }
                                }
                                catch(Exception e)
                                {}
                            }
                        });
                        api_UpdatePersonalPhoto.uploadFile(mCompressImagePath);

                    }

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                catch(Exception e)
                {}
            }else{
                String source = data.getExtras().getString("Source");
                if(source != null && source.equals("Normal")){
                    enterMainActivity();
                }
            }
        }
    }
    String mCompressImagePath;

    public static void setCallBack(reloadPersonalViewCallBack callBack)
    {
        mCallBack = callBack;

    }

    /**
     * Tries a file URI path, then a MediaStore path, then the provider's file descriptor. It sets
     * mCompressImagePath to a compressed copy, or to null when all three fail.
     */
    private void receivePictureFromUri(Uri uri) {
        boolean fail = true;
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            String mImageFilePath = uri.getPath();
            if (mImageFilePath != null && mImageFilePath.length() > 0) {
                // Get image from disk file.
                CircleImageView imageview = mFragments[3].getActivity().findViewById(R.id.imageView6);
                insertThumbPicture(imageview, mImageFilePath);
                mCompressImagePath = CommonUtilities.compressImage(this,mImageFilePath);
                fail = false;
            }
        }
        else {
            // Get image from MediaStore.
            String mImageFilePath = CommonUtilities.getImageFilePath(this, uri);
            if (mImageFilePath != null && mImageFilePath.length() > 0) {
                // Get image from disk file.
                CircleImageView imageview = mFragments[3].getActivity().findViewById(R.id.imageView6);
                insertThumbPicture(imageview, mImageFilePath);

                mCompressImagePath = CommonUtilities.compressImage(this,mImageFilePath);

                fail = false;
            }
            else {
                // No image file path found, so get from ContentProvider.
                ParcelFileDescriptor parcelFD = null;
                try {
                    parcelFD = getContentResolver().openFileDescriptor(uri, "r");
                }
                catch (FileNotFoundException e) {
                }
                // With only a descriptor there is no source path, so the thumbnail is decoded from
                // the compressed copy.
                if (parcelFD != null) {
                    FileDescriptor fd = parcelFD.getFileDescriptor();
                    if (fd != null) {
                        mCompressImagePath = CommonUtilities.compressImage(this,fd);
                        if(mCompressImagePath != null) {
                            CircleImageView imageview = mFragments[3].getActivity().findViewById(R.id.imageView6);
                            insertThumbPicture(imageview, mCompressImagePath);
                            fail = false;
                        }
                    }

                    try
                    {
                        // Closed only after compressImage has read from the descriptor.
                        parcelFD.close();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
        if (fail == true) {

            mCompressImagePath = null;
        }
    }

    private ImageView insertThumbPicture(
            ImageView imageView,
            String imagePath) {
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        BitmapWorkerTask task = new BitmapWorkerTask(imageView);
        // Runs on the shared thread pool, so several thumbnail decodes can run at once instead of
        // one after another.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imagePath);
        return imageView;
    }

    /**
     * Decodes a thumbnail off the UI thread. It holds the target view weakly so a finished
     * activity's view can be collected.
     */
    class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {
        private final WeakReference<ImageView> imageViewReference;
        private String data = null;

        public BitmapWorkerTask(ImageView imageView) {
            // Use a WeakReference to ensure the ImageView can be garbage collected
            imageViewReference = new WeakReference<ImageView>(imageView);
        }

        // Decode image in background.
        @Override
        protected Bitmap doInBackground(String... params) {
            data = params[0];
            return decodeSampledBitmapFromResource(data);
        }

        // Once complete, see if ImageView is still around and set bitmap.
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (imageViewReference != null && bitmap != null) {
                final ImageView imageView = imageViewReference.get();
                if (imageView != null) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }


    }

    static final int THUMB_SIZE = 800;
    public static Bitmap decodeSampledBitmapFromResource(String imagePath) {

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // This decodes only the bounds and returns no pixels; it fills outWidth and outHeight. An
        // unreadable file leaves them negative, so the loop below stops at once and i stays 1.
        BitmapFactory.decodeFile(imagePath, options);

        final BitmapFactory.Options options1 = new BitmapFactory.Options();
        int i = 1;
        int width = options.outWidth;
        int height = options.outHeight;
        // Halves both sides until one would drop under THUMB_SIZE, adding one to the sample size
        // each round. For 4000x3000 the first round gives 2000x1500 and the second stops at
        // 1000x750, so i is 2. The decoder rounds a non power-of-two inSampleSize down to a power
        // of two.
        while ((width /= 2) >= THUMB_SIZE && (height /= 2) >= THUMB_SIZE) {
            i++;
        }

        options1.inJustDecodeBounds = false;
        options1.inSampleSize = i;
        Bitmap imgBitmap =  BitmapFactory.decodeFile(imagePath, options1);
        // Null here means the file could not be decoded, and the caller's onPostExecute then
        // leaves the view as it was.
        if(imgBitmap == null)
            return null;
        // Always yields an 800x800 square whatever the source aspect ratio. The view's CENTER_CROP
        // only affects how this square is shown.
        Bitmap bitmapSelf = Bitmap.createScaledBitmap(imgBitmap, THUMB_SIZE, THUMB_SIZE, false);

        try {
            ExifInterface exif = new ExifInterface(imagePath);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            QLog.d("EXIF", "Exif: " + orientation);
            Matrix matrix = new Matrix();
            // EXIF orientation 6, 3 and 8 are the ROTATE_90, ROTATE_180 and ROTATE_270 tags.
            // Mirrored and undefined orientations keep the identity matrix.
            if (orientation == 6) {
                matrix.postRotate(90);
                QLog.d("EXIF", "Exif: " + orientation);
            }
            else if (orientation == 3) {
                matrix.postRotate(180);
                QLog.d("EXIF", "Exif: " + orientation);
            }
            else if (orientation == 8) {
                matrix.postRotate(270);
                QLog.d("EXIF", "Exif: " + orientation);
            }
            // Runs even with the identity matrix. If the EXIF read throws, the unrotated square is
            // returned.
            bitmapSelf = Bitmap.createBitmap(bitmapSelf, 0, 0, bitmapSelf.getWidth(), bitmapSelf.getHeight(), matrix, true);
        } catch (IOException e) {
            e.printStackTrace();
        }


        return bitmapSelf;
    }
    /**
     * -111 means "leave this badge as it is": that count is stored but no view is touched. Zero or
     * any other non-positive value hides the badge.
     */
    private void displayNotificationCount(int notificationCount, int articleCount) {
        mNoticeCount = notificationCount;
        mArticleCount = articleCount;

        if (notificationCount > 0) {
            // The work is posted so the navigation item has been laid out and getRight() is real.
            // The runnable reads mNoticeCount when it runs, so the latest stored count is shown.
            mBottomNavigationView.post(new Runnable() {
                @Override
                public void run() {
                    // The badge is created and added only once. Later calls just update its text
                    // and visibility.
                    if (mTextViewNotificationCount == null) {
                        DisplayMetrics metrics = getResources().getDisplayMetrics();
                        int size = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, metrics);
                        int border = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, metrics);

                        mTextViewNotificationCount = new TextView(MainActivity.this);
                        mTextViewNotificationCount.setBackgroundResource(R.drawable.bg_notification_count);
                        mTextViewNotificationCount.setGravity(Gravity.CENTER);
                        mTextViewNotificationCount.setTextSize(14);
                        mTextViewNotificationCount.setTextColor(Color.WHITE);

                        mTextViewNotificationCount.setHeight(size);
                        mTextViewNotificationCount.setWidth(size);

                        View viewItem = mBottomNavigationView.findViewById(R.id.navigation_notifications);
                        int xOffset = 0;
                        if (viewItem != null) {
                            // Places the 24dp badge inside the notifications item's right edge,
                            // 2dp in and 2dp from the top. If the item is missing it sits at the
                            // left edge.
                            xOffset = viewItem.getRight() - size - border;
                        }

                        // Add TextView to the Bottom Navigator level.
                        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size, size);
                        lp.setMargins(xOffset, border, 0, 0);

                        mTextViewNotificationCount.setLayoutParams(lp);
                        mBottomNavigationView.addView(mTextViewNotificationCount, lp);
                    }

                    String message = String.valueOf(mNoticeCount);
                    mTextViewNotificationCount.setText(message);
                    mTextViewNotificationCount.setVisibility(View.VISIBLE);
                }
            });
        }
        else if(notificationCount != -111) {
            hideNotificationCount();
        }

        if (articleCount > 0) {
            mBottomNavigationView.post(new Runnable() {
                @Override
                public void run() {
                    if (mTextViewArticleCount == null) {
                        DisplayMetrics metrics = getResources().getDisplayMetrics();
                        int size = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, metrics);
                        int border = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, metrics);

                        mTextViewArticleCount = new TextView(MainActivity.this);
                        mTextViewArticleCount.setBackgroundResource(R.drawable.bg_notification_count);
                        mTextViewArticleCount.setGravity(Gravity.CENTER);
                        mTextViewArticleCount.setTextSize(14);
                        mTextViewArticleCount.setTextColor(Color.WHITE);

                        mTextViewArticleCount.setHeight(size);
                        mTextViewArticleCount.setWidth(size);

                        View viewItem = mBottomNavigationView.findViewById(R.id.navigation_notifications);
                        int xOffset = 0;
                        if (viewItem != null) {
                            xOffset = viewItem.getRight() - size - border;

                            // Anchored on the same notifications item, then moved a quarter of the
                            // screen width further right. On a 1080px-wide screen that is 270px.
                            xOffset += (metrics.widthPixels / 4);
                        }

                        // Add TextView to the Bottom Navigator level.
                        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size, size);
                        lp.setMargins(xOffset, border, 0, 0);

                        mTextViewArticleCount.setLayoutParams(lp);
                        mBottomNavigationView.addView(mTextViewArticleCount, lp);
                    }

                    String message = String.valueOf(mArticleCount);
                    mTextViewArticleCount.setText(message);
                    mTextViewArticleCount.setVisibility(View.VISIBLE);
                }
            });
        }
        else if(articleCount != -111) {
            hideArticleCount();
        }
    }

    private void hideNotificationCount() {
        if (mTextViewNotificationCount != null) {
            mTextViewNotificationCount.setVisibility(View.GONE);
        }
    }

    private void hideArticleCount() {
        if (mTextViewArticleCount != null) {
            mTextViewArticleCount.setVisibility(View.GONE);
        }
    }

    private void getNoticeCount() {
        AppSharedSystemPreference appSystemPrefs = new AppSharedSystemPreference(getApplicationContext());
        String companyId = appSystemPrefs.getCompanyID();
        AppSharedRouteData appRouteData = new AppSharedRouteData(getApplicationContext(), companyId);

        String authToken = appRouteData.getAuthToken();
        API_Announcement_GetUnReadMessageCount apiGetUnReadMessageCount = new API_Announcement_GetUnReadMessageCount(this, authToken, false);
        apiGetUnReadMessageCount.setCallBack(new API_Announcement_GetUnReadMessageCount.API_Announcement_GetUnReadMessageCountCallBack() {
            @Override
            public void handleResponse(Context context, MessageUnReadModel message, String returnMessage) {
                if (message != null) {
                    displayNotificationCount(message.getNotification(), message.getArticle());
                }
            }
        });

        apiGetUnReadMessageCount.post();
    }

    public void setNoticeCount(int noticeCount, int articlecount) {
        displayNotificationCount(noticeCount, articlecount);
    }

    /**
     * The click goes through the item view, so the navigation listener runs as it does for a user
     * tap.
     */
    public void changeNavigationItemWithId(int navigationItemId) {
        View view = mBottomNavigationView.findViewById(navigationItemId);
        view.performClick();
    }


    public static final int REQUEST_CODE_ACTIVITY_BUYER_AGREEMENT = 1;
    public static final int REQUEST_CODE_ACTIVITY_SELLER_AGREEMENT = 2;
    public static final int REQUEST_CODE_ACTIVITY_QMALL_AGREEMENT = 3;

    private void gotoNoticeContentActivity(NoticeModel model) {
        Intent intent = NoticeHelper.getNoticeContentActivityIntent(this, model);
        startActivity(intent);
    }

    /**
     * A null intent from the helper opens nothing.
     */
    private void gotoAnnouncementContentActivity(Announcement item) {
        Intent intent = AnnouncementHelper.getAnnouncementContentActivityIntent(this, item);
        if(intent!=null)
            startActivity(intent);
    }

    private boolean checkIsDestroyed() {
        return isDestroyed();
    }

    private void confirmLogout() {
        new AlertDialog.Builder(this)
                .setIconAttribute(android.R.attr.alertDialogIcon)
                .setTitle(R.string.logout_confirm)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        performLogout();
                    }
                })
                .setNegativeButton(R.string.cancel, null)

                .show();
    }

    /**
     * Drops and recreates the four cached tables so the next session starts empty. It then clears
     * the saved sync dates and the auth token before handing off to the login screen.
     */
    private void performLogout() {
        AppSharedSystemPreference appSystemPrefs = new AppSharedSystemPreference(getApplicationContext());
        String companyId = appSystemPrefs.getCompanyID();
        AppSharedRouteData appRouteData = new AppSharedRouteData(getApplicationContext(), companyId);
        SQLiteDatabase db = MyDBHelper.getDatabase(getApplication());

        db.execSQL("DROP TABLE IF EXISTS DepositHistorys");
        db.execSQL("DROP TABLE IF EXISTS Notices");
        db.execSQL("DROP TABLE IF EXISTS Announcements");
        db.execSQL("DROP TABLE IF EXISTS TransactionLogs");

        db.execSQL("CREATE TABLE DepositHistorys (orderNO TEXT PRIMARY KEY, bankAccountID TEXT NOT NULL, bankName TEXT NOT NULL, amount INTEGER, expireDate TEXT NOT NULL, depositStatus TEXT NOT NULL, depositStatusString TEXT NOT NULL, promptString TEXT NOT NULL, systemID TEXT, paymentNO TEXT, paymentDate TEXT, depositRuleDescription TEXT )");

        db.execSQL("CREATE TABLE Notices (messageTitle TEXT NOT NULL, messageContent TEXT NOT NULL, appParameter TEXT, createDate TEXT )");

        db.execSQL("CREATE TABLE IF NOT EXISTS Announcements (articleId INTEGER PRIMARY KEY, sharingType INTEGER, imageFiles TEXT, imageFilesString TEXT, communityName TEXT, content TEXT, createUserName TEXT, createUserPhoto TEXT, createDate TEXT, createUserId TEXT, replyDateTime TEXT, modifyOrDeletePost TEXT, communityId TEXT )");

        db.execSQL("CREATE TABLE IF NOT EXISTS TransactionLogs (paymentNO TEXT PRIMARY KEY, transactionID TEXT, orderNO TEXT, referenceID TEXT, systemID TEXT, paymentDate TEXT, amount INTEGER, description TEXT, counterName TEXT, transactionType TEXT, paymentDateString TEXT, paymentTimeString TEXT, sourceCollection TEXT, sourceCollectionString TEXT, allowCancelStatus TEXT, cancelPromptMessage TEXT, allowInvoiceStatus TEXT, invoiceNumber TEXT, invoiceBuyerID TEXT, invoiceBuyerName TEXT, invoiceDate TEXT, invoiceType TEXT, invoiceStatusString TEXT  )");

        appRouteData.setAfterCreateDate("");
        appRouteData.setBeforeReplyDate("");
        appRouteData.setLastNoticeCreateDate("");
        appRouteData.setDepositExpireDate("");
        appRouteData.setPaymentDate("");
        appRouteData.setJWTDate("");
        appRouteData.setShowButton(true);
        appRouteData.setAuthToken("");

        LoginMainActivity.performLogout(this,LoginMainActivity.class);
        finish();
    }

    private void doGCMProcess() {
        FirebaseHelper.enableFirebaseMessaging(MainActivity.this, new NotificationHelper());
    }


    private class NetworkChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
                if (noConnectivity) {
                    disconnected();
                } else {
                    ConnectivityManager cm = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
                    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                    boolean isConnected = activeNetwork != null &&
                            activeNetwork.isConnected();

                    if (isConnected) {
                        connected();
                    } else {
                        disconnected();
                    }
                }
            }
        }
    }

    private void registerNetworkChangeReceiver() {

        if (null == mNetworkChangeReceiver) {
            mNetworkChangeReceiver = new NetworkChangeReceiver();
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mNetworkChangeReceiver, intentFilter);
    }

    private void unRegisterNetworkChangeReceiver() {
        unregisterReceiver(mNetworkChangeReceiver);
    }

    private void connected() {
        // onConnected is called only on a change into CONNECTED, not on repeated broadcasts.
        if (mState != NetworkInfo.State.CONNECTED) {
            mState = NetworkInfo.State.CONNECTED;
            onConnected();
        }
    }

    private void disconnected() {
        // mState is set back to UNKNOWN in onStart, so the first disconnect after each start shows
        // the dialog.
        if (mState != NetworkInfo.State.DISCONNECTED) {
            mState = NetworkInfo.State.DISCONNECTED;
            showProgressDialog();
        }
    }

    /**
     * The receiver is registered here and unregistered in onStop, so the two calls stay balanced.
     * Resetting mState makes the first broadcast after a start count as a change.
     */
    @Override
    protected void onStart() {
        super.onStart();
        mState = NetworkInfo.State.UNKNOWN;
        registerNetworkChangeReceiver();
    }

    @Override
    protected void onStop() {
        unRegisterNetworkChangeReceiver();
        super.onStop();
    }

    private void upgradeProcess() {

        Configuration config = new Configuration();
        API_AppVersion apiAppVersion = new API_AppVersion(this, config.getAppName());
        apiAppVersion.setCallBack(new API_AppVersion.API_AppVersionCallBack() {

            @Override
            public void handleResponse(final Context context, final String _latestVersion, final boolean isForcedUpgrade) {
                if (_latestVersion != null) {
                    // The server value can arrive wrapped in quotes, which are removed before
                    // comparing.
                    String latestVersion = _latestVersion.replace("\"", "");
                    String currentVersion = "";
                    try {
                        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                        currentVersion = info.versionName;
                    } catch (PackageManager.NameNotFoundException e1) {

                    }

                    // If the installed version cannot be read, currentVersion stays empty and no
                    // upgrade prompt is shown.
                    if (currentVersion.length() > 0 && latestVersion.length() > 0) {
                        if (UpgradeUtilities.hasNewAppVersion(latestVersion, currentVersion)) {
                            // The response can come after the activity is destroyed, and then no
                            // dialog is shown.
                            if (!checkIsDestroyed()) {


                                String message = context.getString(R.string.prefs_app_version_used) + " : " + currentVersion + "\n" +
                                        context.getString(R.string.prefs_app_version_latest) + " : " + latestVersion;

                                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this)
                                        .setIconAttribute(android.R.attr.alertDialogIcon)
                                        .setTitle(R.string.upgrade_confirm)
                                        .setPositiveButton(android.R.string.yes, new UpgradeUtilities.UpgradeButtonClick(MainActivity.this, latestVersion, isForcedUpgrade, new Configuration()));

                                // For a forced upgrade, cancel finishes the activity, and the
                                // dialog cannot be dismissed by back or an outside touch.
                                if (isForcedUpgrade) {
                                    message += "\n" + context.getString(R.string.upgrade_forced);
                                    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {

                                            MainActivity.this.finish();
                                        }
                                    });


                                } else {
                                    builder.setNegativeButton(android.R.string.cancel, null);
                                }

                                builder.setMessage(message);

                                AlertDialog dialog = builder.create();
                                dialog.setCancelable(!isForcedUpgrade);
                                dialog.setCanceledOnTouchOutside(!isForcedUpgrade);
                                dialog.show();
                            }
                        }
                    }
                    QLog.d("upgradeProcess", "latest version: " + latestVersion);
                    QLog.d("upgradeProcess", "current version: " + currentVersion);
                } else {
                    QLog.d("upgradeProcess", "latest version = null ");
                }
            }
        });

        apiAppVersion.isExecuteSerially(true);
        apiAppVersion.get();
    }

    private void backgroundTask() {
    }


    private void DeleteOvertimeCar(String payload, String sid) {
    }
}
