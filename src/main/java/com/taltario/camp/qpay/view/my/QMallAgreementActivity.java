/*
 * Shows agreement text passed in the AGREEMENT_QMALL extra. When ONLY_DISPLAY_CONTENT is true, as
 * MyAccountFragment.about sends it, the agree button is hidden and no menu is inflated, so the
 * page is read-only. Otherwise the agree button is shown and the disagree menu item leaves as a
 * back press. agreeConfirm stores the agreement date and finishes with RESULT_OK.
 */
package com.taltario.camp.qpay.view.my;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.syriza.cmp.library.CommonUtilities;
import com.taltario.camp.qpay.R;
import com.taltario.camp.qpay.library.AppSharedPreference;

import java.util.Date;

public class QMallAgreementActivity extends AppCompatActivity {

    public static final String ONLY_DISPLAY_CONTENT = "onlyDisplayContent";
    public static final String AGREEMENT_QMALL = "agreementQMall";

    private TextView mTextViewAgreement;
    private View mViewButtonAgree;
    private boolean mOnlyDiplayContent;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buyer_agreement);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        mTextViewAgreement = (TextView)findViewById(R.id.text);
        mViewButtonAgree = findViewById(R.id.agree);
        mViewButtonAgree.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                agree();
            }
        });
        String content = getIntent().getStringExtra(AGREEMENT_QMALL);
        // Read before setAgreement and before the options menu is built, because both branch on
        // it.
        mOnlyDiplayContent = getIntent().getBooleanExtra(ONLY_DISPLAY_CONTENT,false);
        setAgreement(content);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // In display-only mode no menu is inflated, so there is no disagree action.
        if (!mOnlyDiplayContent) {
            getMenuInflater().inflate(R.menu.menu_buyer_agreement, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_disagree) {
            disagree();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * 有取到同意書時才顯示畫面
     */
    private void setAgreement(String agreement) {
        // A null or empty agreement leaves the text and the button visibility as the layout
        // defines them.
        if (agreement !=null && agreement.length()>0) {
            mTextViewAgreement.setText(agreement);
            if (mOnlyDiplayContent) {
                mViewButtonAgree.setVisibility(View.GONE);
            } else {
                mViewButtonAgree.setVisibility(View.VISIBLE);
            }
        }
    }

    private void disagree() {
        // Leaves as a back press without setting a result, so the caller sees the default
        // RESULT_CANCELED.
        super.onBackPressed();
    }

    private void agree() {
    }

    private void agreeConfirm() {
        AppSharedPreference appSharedPreference = new AppSharedPreference(this);
        // Today's date is stored as text in the pattern yyyy/MM/dd before RESULT_OK is returned.
        appSharedPreference.setQMallRoleAgreeDate(CommonUtilities.getDateTime(new Date(), "yyyy/MM/dd"));
        setResult(RESULT_OK);
        finish();
    }



}
