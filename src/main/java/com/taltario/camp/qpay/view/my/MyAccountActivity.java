/*
 * Shows the signed-in user's account details. It reads a UserData parcelable from the launching
 * intent and fills four text views with the name, department, personal type and traffic type name.
 * The action bar's up arrow acts as back.
 */
package com.taltario.camp.qpay.view.my;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.syriza.cmp.library.QProgressDialog;
import com.taltario.camp.qpay.R;
import com.taltario.camp.qpay.data.UserData;

public class MyAccountActivity extends AppCompatActivity {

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
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myaccount);
        setTitle(R.string.title_myaccount);
        mTextViewUserName = (TextView) findViewById(R.id.UserName);
        mTextViewUserDept = (TextView) findViewById(R.id.UserDept);
        vIdentity = (TextView) findViewById(R.id.vIdentity);
        vCommuting = (TextView) findViewById(R.id.vCommuting);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The lines below call getters on this object directly, so the activity must be started
        // with a UserData under the "UserData" key, as MyAccountFragment.gotoMyAccount does.
        // Without it, onCreate throws a NullPointerException.
        mUserData = (UserData) getIntent().getParcelableExtra("UserData");
        mTextViewUserName.setText(mUserData.getEmployeeChineseName());
        mTextViewUserDept.setText(mUserData.getDeptChineseName());
        vIdentity.setText(mUserData.getPersonalType());
        vCommuting.setText(mUserData.getTrafficTypeName());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // android.R.id.home is the up arrow enabled in onCreate. Treating it as back returns
            // to whatever screen started this one.
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
