/*
 * Takes an account ID typed by the user, asks the server for the transfer summary for that payee,
 * and either opens the amount screen with the payee it found or shows an error under the field.
 * setUI wires up the field and the button, findPayee runs the lookup, and onActivityResult decides
 * whether this page closes once the amount screen returns.
 */
package com.taltario.camp.qpay.view.qpay_transfer_page;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.taltario.camp.qpay.CommonFunction;
import com.taltario.camp.qpay.R;
import com.taltario.camp.qpay.data.PayeeAccountModel;
import com.taltario.camp.qpay.data.PointSummaryForTransferModel;
import com.taltario.camp.qpay.restapi.mycar.API_Account_GetPointSummaryForTransfer;
import com.taltario.camp.qpay.view.qpay_code_page.CodeScanWithAmountActivity;

/**
 * Transfer to a payee outside the user's company (the external tab of TransferActivity): the
 * payee's account ID is looked up with the transfer summary, whose payeeAccountData names the
 * payee, and the transfer goes on in CodeScanWithAmountActivity with the same extras as a payee
 * picked from the list. BACK_MAIN_PAGE and 1 from there are passed back to TransferActivity.
 */
public class TransferExternalActivity extends AppCompatActivity {
    private Context context;
    EditText edt_transfer_external_account;
    TextView txt_wrong_account;
    Button btn_transfer_external_next;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transfer_external);
        context = this;
        new CommonFunction().setActionBarAndStatusBarAndArrow(this, this, R.string.txt_transfer_external_title, getResources());
        setUI();
    }

    public void setUI() {
        ((TextView) findViewById(R.id.txt_transfer_external_hint)).setText(R.string.txt_transfer_external_hint);
        txt_wrong_account = findViewById(R.id.txt_wrong_account);
        edt_transfer_external_account = findViewById(R.id.edt_transfer_external_account);
        edt_transfer_external_account.setHint(R.string.txt_transfer_external_account_hint);
        btn_transfer_external_next = findViewById(R.id.btn_transfer_external_next);
        // The button starts disabled, and the text watcher enables it only while the trimmed input
        // is non-empty, so "   " cannot be submitted.
        btn_transfer_external_next.setEnabled(false);
        edt_transfer_external_account.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit hides the error left by the previous lookup.
                txt_wrong_account.setVisibility(View.GONE);
                btn_transfer_external_next.setEnabled(s.toString().trim().length() > 0);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        btn_transfer_external_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The ID is trimmed here as well, matching the check that enabled the button.
                findPayee(edt_transfer_external_account.getText().toString().trim());
            }
        });
    }

    private void findPayee(String payeeAccountID) {
        API_Account_GetPointSummaryForTransfer api = new API_Account_GetPointSummaryForTransfer(context, payeeAccountID, true);
        api.setCallBack(new API_Account_GetPointSummaryForTransfer.API_Account_GetPointSummaryForTransferCallBack() {
            @Override
            public void handleResponse(Context context, PointSummaryForTransferModel pointSummaryForTransferModel, String message) {
                // A null reply and a reply without payeeAccountData are both treated as not found.
                if (pointSummaryForTransferModel != null && pointSummaryForTransferModel.getPayeeAccountData() != null) {
                    PayeeAccountModel payee = pointSummaryForTransferModel.getPayeeAccountData();
                    // The same extras TransferActivity sends for a payee picked from the list.
                    Intent intent = new Intent(context, CodeScanWithAmountActivity.class);
                    // Both balances are sent as zero for an external payee.
                    intent.putExtra("balance", 0);
                    intent.putExtra("activityBalance", 0);
                    intent.putExtra("store", payee.getName());
                    intent.putExtra("store_desc", payee.getCompanyPlantName());
                    intent.putExtra("store_validity_period", "");
                    intent.putExtra("counterID", payee.getDepName());
                    intent.putExtra("transactionID", "");
                    intent.putExtra("referenceID", "");
                    intent.putExtra("orderNO", "");
                    intent.putExtra("sourceType", "");
                    intent.putExtra("isTransfer", true);
                    // The whole payee record goes along as JSON.
                    intent.putExtra("transferListModel", new Gson().toJson(payee));
                    startActivityForResult(intent, 0);
                } else {
                    // The server's message is shown when there is one, otherwise the generic
                    // not-found text.
                    txt_wrong_account.setText(message != null && !message.isEmpty() ? message : getString(R.string.txt_transfer_external_not_found));
                    txt_wrong_account.setVisibility(View.VISIBLE);
                }
            }
        });
        // Errors are shown inline in txt_wrong_account, so the API's own display is turned off.
        api.isShowErrorMessage(false);
        api.post();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); //強制隱藏鍵盤
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A finished or abandoned transfer goes back through TransferActivity; a cancel from the
        // amount screen leaves this page open for another payee.
        if (resultCode == 1) {
            // Result code 1 is passed on unchanged so that TransferActivity can act on it too.
            setResult(1);
            finish();
        } else if (resultCode == CommonFunction.BACK_MAIN_PAGE) {
            setResult(CommonFunction.BACK_MAIN_PAGE);
            finish();
        }
    }
}
