/*
 * Settings screen for the payment passcode and fingerprint payment. setUI sets the label texts and
 * opens ForgetPasscodeSecondActivity for a passcode change. It also hides the fingerprint rows
 * when no usable sensor is found. The fingerprint switch is bound to a per-account flag held by
 * AppSharedRouteData, which is selected by company id. Result codes from the passcode screen close
 * this activity, with code 1 passed on to its own caller. The first back-key press is intercepted,
 * and the up arrow sets CommonFunction.BACK_MYACCOUNTFRAGMENT as the result before leaving. The
 * class also holds dp/px conversions and several helpers that broadcast launcher shortcut-install
 * intents.
 */
package com.taltario.camp.qpay.view.my;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.viewpager.widget.ViewPager;

import com.syriza.cmp.library.QProgressDialog;
import com.taltario.camp.qpay.CommonFunction;
import com.taltario.camp.qpay.R;
import com.taltario.camp.qpay.data.UserData;
import com.taltario.camp.qpay.library.AppSharedRouteData;
import com.taltario.camp.qpay.library.AppSharedSystemPreference;
import com.taltario.camp.qpay.view.MainActivity;
import com.taltario.camp.qpay.view.qpay_code_page.ForgetPasscodeSecondActivity;

public class MySettingActivity extends AppCompatActivity {
    /**
     * 標題
     */
    TextView txt_setting_title_passcode, txt_setting_title_fingerprint;
    /**
     * 標題下的文字
     */
    TextView txt_setting_passcode, txt_setting_fingerprint;
    Switch switch_setting_fingerprint;
    private boolean isFormShortcut=false;
    /**
     * Set to this activity in onCreate before setUI runs, because setUI's click listener and
     * isSensorAvialable use it.
     */
    private Context context;
    private SharedPreferences appSettings;

    private TextView mTextViewUserName;
    private TextView mTextViewUserDept;
    private TextView vIdentity;
    private TextView vCommuting;

    private String mCompanyId;
    private String mCurrentUser;


    private QProgressDialog mQProgressDialog;
    private ViewPager mViewPager;
    private UserData mUserData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        context=this;
        setTitle("設定");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        new AppSharedSystemPreference(this);

        setUI();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Reuses the car form menu but hides its confirm and close items. Returning true still
        // shows the menu so the up arrow is available.
        getMenuInflater().inflate(R.menu.menu_car_form, menu);
        MenuItem menuItem = menu.findItem(R.id.action_car_confirm);
        menuItem.setVisible(false);
        menuItem = menu.findItem(R.id.action_car_close);
        menuItem.setVisible(false);
        return true;
    }

    /**
     * Divides by display density. For example, at density 2.0, 48 px becomes 24 dp.
     */
    public static float dpFromPx(final Context context, final float px) {
        return px / context.getResources().getDisplayMetrics().density;
    }

    /**
     * Inverse of dpFromPx. For example, at density 2.0, 24 dp becomes 48 px.
     */
    public static float pxFromDp(final Context context, final float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /**
     * 設定畫面文字與事件
     */
    public void setUI() {
        /**
         * 標題
         */
        txt_setting_title_passcode = (TextView) findViewById(R.id.txt_setting_title_passcode);
        txt_setting_title_passcode.setText("付款密碼");

        txt_setting_passcode = (TextView) findViewById(R.id.txt_setting_passcode);
        txt_setting_passcode.setText("數字密碼");

        txt_setting_title_fingerprint = (TextView) findViewById(R.id.txt_setting_title_fingerprint);
        txt_setting_title_fingerprint.setText("快速輸入方式");

        txt_setting_fingerprint = (TextView) findViewById(R.id.txt_setting_fingerprint);
        txt_setting_fingerprint.setText("使用指紋辨識付款");
        /**
         * 點擊付款密碼進入變更密碼頁
         */
        findViewById(R.id.view_setting_passcode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, ForgetPasscodeSecondActivity.class);
                intent.putExtra("ForgetPasscodeFromMySetting", true);
                // Request code 0 is not checked later; onActivityResult acts on the result code
                // alone.
                startActivityForResult(intent, 0);
            }
        });
        //無指紋硬體或未登錄指紋時隱藏指紋選項
        if (!isSensorAvialable()) {
            findViewById(R.id.txt_setting_title_fingerprint).setVisibility(View.GONE);
            findViewById(R.id.img_setting_fingerprint).setVisibility(View.GONE);
            findViewById(R.id.txt_setting_fingerprint).setVisibility(View.GONE);
            findViewById(R.id.switch_setting_fingerprint).setVisibility(View.GONE);
            findViewById(R.id.separator_setting_fingerprint_below).setVisibility(View.GONE);
        }

        // The company id picks which route-data store is read. The fingerprint flag inside it is
        // further keyed by the account id from that store's user data model.
        String companyID = new AppSharedSystemPreference(getApplicationContext()).getCompanyID();
        final AppSharedRouteData routeData = new AppSharedRouteData(getApplicationContext(), companyID);

        switch_setting_fingerprint= (Switch) findViewById(R.id.switch_setting_fingerprint);
        // The switch is given its stored state before the listener is attached, so this initial
        // setChecked does not write the value back.
        switch_setting_fingerprint.setChecked(routeData.getEnableFingerprintPayment(routeData.getUserDataModel().getAccountID()));
        switch_setting_fingerprint.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        // Each toggle is saved at once for the current account, with no
                        // confirmation step.
                        routeData.setEnableFingerprintPayment(b, routeData.getUserDataModel().getAccountID());
                    }
                });
    }

    /**
     * 確認是否有指紋硬體與指紋
     */
    private boolean isSensorAvialable() {
        try {
            // Returns true only when the fingerprint permission is granted, hardware is detected
            // and at least one fingerprint is enrolled. Any other case gives false.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED) {
                FingerprintManager fingerprintManager = getSystemService(FingerprintManager.class);
                if (fingerprintManager.isHardwareDetected()) {
                    FingerprintManager fm = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
                    return fm.hasEnrolledFingerprints();
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } catch (Exception e) {
            // Any exception, for example on a platform without FingerprintManager, counts as no
            // sensor, so the fingerprint rows are hidden.
            return false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id){
            case android.R.id.home:
                //返回鍵
                setResult(CommonFunction.BACK_MYACCOUNTFRAGMENT);// 回首頁時，回到 MyAccountFragment
                onBackPressed();
                return true;
            case R.id.action_car_close:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
       // 0 is RESULT_CANCELED and closes this screen without setting a result. 1 is
       // RESULT_FIRST_USER and is passed on before closing. Any other code, such as RESULT_OK
       // (-1), keeps this screen open.
       if(resultCode==0){
           finish();
       }else if(resultCode==1){
           setResult(1);
           finish();
       }
    }
    /**
     * 攔截返回鍵
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 確定按下返回鍵
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            // Only the first event of a back press (repeat count 0) is intercepted. Other keys and
            // repeated events fall through to the default handling.
            return false; // 攔截功能，點擊return即無反應
        }

        return super.onKeyDown(keyCode, event);
    }


    /**
     * 新增捷徑
     */
    private void addShortcut() {
        // This shortcut opens this settings screen and is labelled with the class's simple name.
        Intent shortcutIntent = new Intent(getApplicationContext(), MySettingActivity.class);
        Intent addIntent = new Intent();
        //設置附加資訊
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        //設置捷徑名稱
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, MySettingActivity.class.getSimpleName());
        //設置捷徑圖標
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                Intent.ShortcutIconResource.fromContext(getApplicationContext(),
                        R.mipmap.img_code_qpay));
        //設置不可重複添加
        addIntent.putExtra("duplicate", false);

        // sendBroadcast returns nothing, so whether a launcher installed the shortcut is not known
        // here. The preference below is written regardless.
        addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        getApplicationContext().sendBroadcast(addIntent);


        SharedPreferences.Editor editor = appSettings.edit();
        editor.putBoolean("shortcut", true);
        // commit writes synchronously, so the "shortcut" flag is stored before this method
        // returns.
        editor.commit();
    }

    /**
     * The caller supplies the title and icon resource. The shortcut's target carries MAIN and
     * LAUNCHER, so it starts MainActivity the way the app icon does.
     */
    public void createDeskShortCut(Context context, String Title, int resId, String shortTitle) {
        Intent sendIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");//廣播
        // 設置是否重複創建
        sendIntent.putExtra("duplicate", false);
        // 設置快捷方式的標題
        sendIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, Title);
        Intent.ShortcutIconResource icon = Intent.ShortcutIconResource.fromContext(getApplicationContext(), resId);//加個快捷圖標
        sendIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
        //設置關聯程式
        //以快捷方式啟動 MainActivity
        Intent launcherIntent = new Intent(getApplicationContext(), MainActivity.class);

        launcherIntent.setAction("android.intent.action.MAIN");
        launcherIntent.addCategory("android.intent.category.LAUNCHER");
        sendIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launcherIntent);
        sendBroadcast(sendIntent);
    }

    /**
     * 創建快捷方式
     */
    public void createShortCut() {
        // Fixed label and icon. The target MainActivity intent carries no action or category,
        // unlike createDeskShortCut.
        Intent shortcutintent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        // 不允許重複創建
        shortcutintent.putExtra("duplicate", false);
        // 需要顯示的名稱
        shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_NAME, "哈哈");
        Intent.ShortcutIconResource icon = Intent.ShortcutIconResource.fromContext(getApplicationContext(),
                R.mipmap.img_code_qpay);
        // 快捷圖片
        shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);

        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
        sendBroadcast(shortcutintent);
    }

    /**
     * Uses the app name resource as the label and a separate icon, targeting MainActivity with
     * ACTION_MAIN.
     */
    private void addShortcut1() {
        // Adding shortcut for Activity on Home screen
        Intent shortcutIntent = new Intent(getApplicationContext(),
                MainActivity.class);
        shortcutIntent.setAction(Intent.ACTION_MAIN);

        Intent addIntent = new Intent();
        addIntent
                .putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));//捷徑名稱
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                Intent.ShortcutIconResource.fromContext(
                        getApplicationContext(),
                        R.mipmap.shuttle_icon_camp)); //捷徑圖標
        addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        getApplicationContext().sendBroadcast(addIntent);
    }

    /**
     * Targets this settings screen with ACTION_MAIN, using a fixed label and the QPay code icon.
     */
    private void addShortcut2() {
        Intent.ShortcutIconResource iconResource = Intent.ShortcutIconResource.fromContext(
                this, R.mipmap.img_code_qpay); //新增捷徑圖示

        Intent shortcutIntent = new Intent();
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, "c8c8"); //捷徑名稱
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);

        Intent intent = new Intent(this, MySettingActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent); //要執行的程式

        shortcutIntent.putExtra("isFormShortcut",true);

        shortcutIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        sendBroadcast(shortcutIntent);
    }
}
