package com.taltario.camp.qpay.view.qpay_code_page;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.taltario.camp.qpay.CommonFunction;
import com.taltario.camp.qpay.R;
import com.taltario.camp.qpay.data.PayeeAccountModel;
import com.taltario.camp.qpay.data.TransactionCollectionModel;

import java.util.ArrayList;

/**
 * The result of a completed payment, transfer, receipt (isReceipt) or cancelled payment
 * (isCancel): the amount, the store or payee, the note, the payment number and date, and the
 * points each source gave. Every caller starts it with request code BACK_MAIN_PAGE, and leaving it
 * in any way returns BACK_MAIN_PAGE so the whole chain of screens closes back to the main page.
 */
public class CodeScanPaymentSuccessActivity extends AppCompatActivity {
    private Context context;

    private int amount = 0;
    private String store = "", store_desc = "", paymentDate = "", paymentNO = "";
    private boolean isTransfer = false, isCancel = false, isReceipt = false;
    private PayeeAccountModel transferListModel;
    private ArrayList<TransactionCollectionModel> sourceCollection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_code_scan_payment_success);
        context = this;

        amount = getIntent().getIntExtra("amount", 0);
        store = getStringExtra("store");
        store_desc = getStringExtra("store_desc");
        paymentDate = getStringExtra("paymentDate");
        paymentNO = getStringExtra("paymentNO");
        isTransfer = getIntent().getBooleanExtra("isTransfer", false);
        isCancel = getIntent().getBooleanExtra("isCancel", false);
        isReceipt = getIntent().getBooleanExtra("isReceipt", false);
        Gson gson = new Gson();
        // Outside transfers the model is sent as the text "null", which parses to null.
        transferListModel = gson.fromJson(getStringExtra("transferListModel"), PayeeAccountModel.class);
        sourceCollection = gson.fromJson(getStringExtra("sourceCollection"), new TypeToken<ArrayList<TransactionCollectionModel>>() {
        }.getType());

        int titleId = isCancel ? R.string.txt_cancel_success_title : (isReceipt ? R.string.txt_receipt_success_title : (isTransfer ? R.string.txt_transfer_success_title : R.string.txt_payment_success_title));
        new CommonFunction().setActionBarAndStatusBarAndArrow(this, this, titleId, getResources());

        setUI(titleId);
    }

    private String getStringExtra(String name) {
        String value = getIntent().getStringExtra(name);
        return value == null ? "" : value;
    }

    public void setUI(int titleId) {
        CommonFunction commonFunction = new CommonFunction();
        ((TextView) findViewById(R.id.txt_payment_success_title)).setText(titleId);
        // A cancel returns the points, so its amount may come signed; the size is shown.
        ((TextView) findViewById(R.id.txt_payment_success_amount)).setText(commonFunction.FormatCost(Math.abs(amount)) + " " + getString(R.string.title_point_type));

        // A transfer names the payee, with the company plant the confirm page showed as store.
        if (isTransfer && transferListModel != null) {
            setRow(R.id.txt_payment_success_store_title, R.id.txt_payment_success_store, getString(R.string.txt_transfer_success_payee), transferListModel.getName() + (store.isEmpty() ? "" : "  " + store));
        } else {
            setRow(R.id.txt_payment_success_store_title, R.id.txt_payment_success_store, getString(R.string.txt_payment_success_store), store);
        }
        setRow(R.id.txt_payment_success_desc_title, R.id.txt_payment_success_desc, getString(R.string.txt_payment_success_description), store_desc.replace("<br>", "\n"));
        setRow(R.id.txt_payment_success_number_title, R.id.txt_payment_success_number, getString(R.string.txt_payment_success_number), paymentNO);
        setRow(R.id.txt_payment_success_date_title, R.id.txt_payment_success_date, getString(R.string.txt_payment_success_date), paymentDate);

        LinearLayout linearLayout = findViewById(R.id.linearlayout_payment_success_sources);
        linearLayout.removeAllViews();
        if (sourceCollection != null && sourceCollection.size() > 0) {
            for (TransactionCollectionModel source : sourceCollection) {
                View row = LayoutInflater.from(context).inflate(R.layout.list_item_point_source, linearLayout, false);
                // Group type "G" is the QPoint icon, any other the activity icon.
                ((ImageView) row.findViewById(R.id.img_point_source_type)).setImageResource("G".equalsIgnoreCase(source.getAccountGroupType()) ? R.mipmap.img_qpoint_small : R.mipmap.img_activity);
                ((TextView) row.findViewById(R.id.txt_point_source_name)).setText(source.getDescription());
                ((TextView) row.findViewById(R.id.txt_point_source_value)).setText(commonFunction.FormatCost(source.getPayAmount()));
                linearLayout.addView(row);
            }
        } else {
            findViewById(R.id.txt_payment_success_sources_title).setVisibility(View.GONE);
        }
        ((TextView) findViewById(R.id.txt_payment_success_sources_title)).setText(R.string.txt_payment_success_sources);

        Button button_payment_success_done = findViewById(R.id.button_payment_success_done);
        button_payment_success_done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backToMainPage();
            }
        });
    }

    /**
     * An empty value hides its row.
     */
    private void setRow(int titleViewId, int valueViewId, String title, String value) {
        TextView titleView = findViewById(titleViewId);
        TextView valueView = findViewById(valueViewId);
        titleView.setText(title);
        valueView.setText(value);
        titleView.setVisibility(value.isEmpty() ? View.GONE : View.VISIBLE);
        valueView.setVisibility(value.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void backToMainPage() {
        setResult(CommonFunction.BACK_MAIN_PAGE);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            backToMainPage();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            backToMainPage();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
