/*
 * Shows an agreement fetched with API_GetAgreement in a WebView and lets the user accept or
 * decline it. The isForRegister extra (default true) sends acceptance on to RegisterActivity with
 * the agreement id. Otherwise acceptance is posted with API_AcceptAgreement for CurrentUser and
 * the screen returns RESULT_OK. isReadonly hides the agree button and turns disagree into an OK
 * button. The agree button stays disabled until setAgreementData has both content and an id, so
 * mAgreementId is set before agree can run.
 */
package com.syriza.cmp.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.syriza.cmp.R;
import com.syriza.cmp.data.AgreementData;
import com.syriza.cmp.library.QProgressDialog;
import com.syriza.cmp.restapi.login.API_AcceptAgreement;
import com.syriza.cmp.restapi.login.API_GetAgreement;

public class AgreementActivity extends Activity {

    private Dialog progressDialog;

    private boolean mIsForRegister;
    private String mCurrentUser;
    private boolean mIsReadonly;

    private TextView mTv_Title;
    private WebView mWv_Content;
    private Button mAgreeButton;
    /**
     * Set only by setAgreementData when the response has both content and an id; agree depends on
     * the button staying disabled until then.
     */
    private String mAgreementId;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agreement);

        // Defaults to true, so a launcher that omits the extra gets the registration flow.
        mIsForRegister = getIntent().getBooleanExtra("isForRegister", true);
        mCurrentUser = getIntent().getStringExtra("CurrentUser");
        mIsReadonly = getIntent().getBooleanExtra("isReadonly", false);

        mTv_Title = findViewById(R.id.title);
        // Keep the WebView's scrollbars visible instead of fading them out.
        mWv_Content = findViewById(R.id.content);
        mWv_Content.setScrollbarFadingEnabled(false);
        mAgreeButton = findViewById(R.id.agree);
        // Stays disabled if the fetch fails or returns incomplete data.
        mAgreeButton.setEnabled(false);
        Button disagreeButton = findViewById(R.id.disagree);
        // In read-only mode the agree button gets no click listener, and the relabelled disagree
        // button is the only way out.
        if (mIsReadonly) {
            mAgreeButton.setVisibility(View.GONE);
            disagreeButton.setText(R.string.ok);
            disagreeButton.setBackgroundResource(R.drawable.bg_button_activate);
        } else {
            mAgreeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    agree();
                }
            });
        }
        disagreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                disagree();
            }
        });

        getAgreementData();
    }

    @Override
    protected void onDestroy() {
        // Hiding and destroying the WebView before super.onDestroy releases the page it holds.
        if (mWv_Content != null) {
            mWv_Content.setVisibility(View.GONE);
            mWv_Content.destroy();
        }
        super.onDestroy();
    }

    private void getAgreementData() {
        progressDialog = QProgressDialog.show(this);
        API_GetAgreement api = new API_GetAgreement(this);
        api.setCallBack(new API_GetAgreement.API_GetAgreementCallBack() {
            @Override
            public void handleResponse(AgreementData data) {
                // setAgreementData ignores null, so on failure the title and content stay empty
                // and only the toast reports the problem.
                dismissProgressDialog();
                setAgreementData(data);
                if (data == null) {
                    Toast toast = Toast.makeText(AgreementActivity.this, R.string.get_agreement_failed, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }
        });
        api.get();
    }

    private void setAgreementData(AgreementData data) {
        if (data != null) {
            mTv_Title.setText(data.AgreementTitle);
            // Content without an id, or an id without content, shows only the title and keeps
            // agree disabled.
            if (data.AgreementContent != null && data.Id != null) {
                // Null base and history URLs; the HTML string is rendered as UTF-8 text/html.
                mWv_Content.loadDataWithBaseURL(null, data.AgreementContent, "text/html", "utf-8", null);
                mAgreementId = data.Id;
                mAgreeButton.setEnabled(true);
                mAgreeButton.setBackgroundResource(R.drawable.bg_button_activate);
            }
        }
    }

    private void agree() {
        if (mIsForRegister) {
            Intent intent = new Intent(this, RegisterActivity.class);
            intent.putExtra("AgreementId", mAgreementId);
            startActivity(intent);
            // Finishing here means that going back from RegisterActivity does not return to the
            // agreement.
            finish();
        } else {
            progressDialog = QProgressDialog.show(this);
            API_AcceptAgreement api = new API_AcceptAgreement(this, mCurrentUser, mAgreementId);
            api.setCallBack(new API_AcceptAgreement.API_AcceptAgreementCallBack() {
                @Override
                public void handleResponse(boolean isSuccessful, String errorMessage) {
                    dismissProgressDialog();
                    if (isSuccessful) {
                        setResult(RESULT_OK);
                        finish();
                    } else if (!TextUtils.isEmpty(errorMessage)) {
                        Toast toast = Toast.makeText(AgreementActivity.this, errorMessage, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                }
            });
            api.isShowErrorMessage(true);
            api.post();
        }
    }

    private void disagree() {
        // Finishes without calling setResult, so the caller receives the default RESULT_CANCELED.
        finish();
    }

    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
