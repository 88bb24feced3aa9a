/*
 * Shows an HTML string, passed in through an intent extra, inside a WebView and titles the action
 * bar with an about label and the installed version name. The options menu is emptied, and the
 * home arrow acts as back. Private helpers either leave without a result or save today's date in
 * preferences and finish with RESULT_OK.
 */
package com.taltario.camp.qpay.view.qpay_my_page;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.syriza.cmp.library.CommonUtilities;
import com.taltario.camp.qpay.CommonFunction;
import com.taltario.camp.qpay.R;
import com.taltario.camp.qpay.library.AppSharedPreference;

import java.util.Date;

public class AgreementActivity extends AppCompatActivity {
    public static final String AGREEMENT_QMALL = "agreementQMall";
    public static final String ONLY_DISPLAY_CONTENT = "onlyDisplayContent";
    private TextView mTextViewAgreement;
    private boolean mOnlyDiplayContent;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

         super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_about);


        // The title reads about label, then "(", the version label, a full-width colon and the
        // version name, then ")"; the version part is empty if the lookup fails.
        String m_szVersion = getString(R.string.title_my_setting_about) + "(" + getString(R.string.title_version) +"："+ getVersionName(this)+")";
        new CommonFunction().setActionBarAndStatusBarAndArrow(this,AgreementActivity.this, m_szVersion,getResources());
        WebView txt_my_about = (WebView)findViewById(R.id.txt_my_about);

        String m_szText = getIntent().getStringExtra(AGREEMENT_QMALL);
        // The text is loaded as UTF-8 HTML with no base or history URL. A missing extra passes
        // null content.
        txt_my_about.loadDataWithBaseURL(null, m_szText, "text/html", "UTF-8",
                null);
    }
    /**
     * Looks up this app's own package and returns its versionName, or an empty string when the
     * lookup throws NameNotFoundException.
     */
    public String getVersionName(Context context)
    {
        PackageManager packageManager = context.getPackageManager();
        //getPackageName()是当前应用的包名，0代表是获取版本信息
        PackageInfo packInfo = null;
        try {
            packInfo = packageManager.getPackageInfo(context.getPackageName(),0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String version = "";
        if(packInfo != null) {
            version = packInfo.versionName;
        }
        return version;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Clearing the menu and returning true shows a menu with no items.
        menu.clear();
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int menuItemId = item.getItemId();
        switch(menuItemId){
            case android.R.id.home:{
                onBackPressed();
                break;
            }
            default:{
                break;
            }
        }
        // Every item is reported as handled, including ids that do nothing.
        return true;
    }
    private void agree(){
    }

    private void disagree(){
        // Leaves through the superclass back handling without setting a result, so the caller
        // receives the default RESULT_CANCELED.
        super.onBackPressed();
    }




    private void agreeConfirm(){
        AppSharedPreference sp= new AppSharedPreference(this);
        // Stores today's date as a year/month/day string, which records when the agreement was
        // accepted.
        String date = CommonUtilities.getDateTime(new Date(), "yyyy/MM/dd");
        sp.setQMallRoleAgreeDate(date);

        // RESULT_OK tells the starting screen that the user agreed before this activity closes.
        setResult(RESULT_OK);
        finish();
    }

    private void setAgreement(String message){
        // Null or empty messages are ignored, so any existing text stays.
        if(message!=null&&message.length()>0){
            mTextViewAgreement.setText(message);
        }
    }

}
