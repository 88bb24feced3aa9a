/*
 * Reads the transfer summary and the current selection from the launching intent, then setUI
 * builds one row for each eligible point source. Each row has its own click listener, which
 * returns that source's fields and finishes. Nothing is stored, so the result extras are the only
 * output.
 */
package com.taltario.camp.qpay.view.qpay_transfer_page;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.taltario.camp.qpay.CommonFunction;
import com.taltario.camp.qpay.R;
import com.taltario.camp.qpay.data.AccountSourceModel;
import com.taltario.camp.qpay.data.PointSummaryForTransferModel;

/**
 * Picks the point source a transfer draws on, among the sources of pointSummaryForTransferModel
 * open to employee transfers. The current choice (selectedType, selectedSourceType) is ticked. A
 * tap returns BACK_TRANSFER with transferType (the description), transferBalance (the formatted
 * balance), transferGroupType and selectedSourceType; back returns RESULT_CANCELED and keeps the
 * choice.
 */
public class TransferTypeActivity extends AppCompatActivity {
    private Context context;
    private PointSummaryForTransferModel pointSummaryForTransferModel;
    private String selectedType = "";
    private String selectedSourceType = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transfer_type);
        context = this;
        new CommonFunction().setActionBarAndStatusBarAndArrow(this, this, R.string.txt_transfer_type_title, getResources());

        String summary = getIntent().getStringExtra("pointSummaryForTransferModel");
        // A missing extra becomes "", which Gson turns into null, and setUI then leaves the list
        // empty.
        pointSummaryForTransferModel = new Gson().fromJson(summary == null ? "" : summary, PointSummaryForTransferModel.class);
        // Null extras become "" so that the comparisons in setUI need no null checks.
        selectedType = getIntent().getStringExtra("selectedType") == null ? "" : getIntent().getStringExtra("selectedType");
        selectedSourceType = getIntent().getStringExtra("selectedSourceType") == null ? "" : getIntent().getStringExtra("selectedSourceType");
        setUI();
    }

    public void setUI() {
        CommonFunction commonFunction = new CommonFunction();
        LinearLayout linearLayout = findViewById(R.id.linearlayout_transfer_type_list);
        // Clearing the list first keeps rows from doubling if setUI runs again.
        linearLayout.removeAllViews();
        if (pointSummaryForTransferModel == null || pointSummaryForTransferModel.getAccountSourceCollection() == null) {
            return;
        }
        for (final AccountSourceModel source : pointSummaryForTransferModel.getAccountSourceCollection()) {
            // Only sources marked EmployeeTransfer "Y" can be transferred from, as on the amount
            // screen.
            if (!"Y".equalsIgnoreCase(source.getEmployeeTransfer())) {
                continue;
            }
            // The balance is formatted once, so the row and the returned transferBalance show the
            // same text.
            final String transferBalance = formatBalance(commonFunction, source.getBalance());
            View row = LayoutInflater.from(context).inflate(R.layout.list_item_point_source, linearLayout, false);
            ((ImageView) row.findViewById(R.id.img_point_source_type)).setImageResource(source.getAccountGroupType().equalsIgnoreCase("A") ? R.mipmap.img_activity : R.mipmap.img_qpoint_small);
            ((TextView) row.findViewById(R.id.txt_point_source_name)).setText(source.getDescription());
            ((TextView) row.findViewById(R.id.txt_point_source_value)).setText(transferBalance);
            // A row is ticked when its description equals selectedType and, if a source type was
            // recorded, its source type matches as well; with selectedSourceType "", every source
            // whose description equals selectedType is ticked.
            boolean isSelected = source.getDescription().equals(selectedType) && (selectedSourceType.isEmpty() || source.getSourceType().equals(selectedSourceType));
            row.findViewById(R.id.img_point_source_selected).setVisibility(isSelected ? View.VISIBLE : View.INVISIBLE);
            new CommonFunction().addClickEffect(row);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.putExtra("transferType", source.getDescription());
                    intent.putExtra("transferBalance", transferBalance);
                    intent.putExtra("transferGroupType", source.getAccountGroupType());
                    intent.putExtra("selectedSourceType", source.getSourceType());
                    // A tap returns BACK_TRANSFER; this is the only path that sends the four
                    // extras.
                    setResult(CommonFunction.BACK_TRANSFER, intent);
                    finish();
                }
            });
            linearLayout.addView(row);
        }
    }

    /**
     * The amount screen parses the balance back after dropping separators, so plain digits are
     * formatted and anything else is passed as it came.
     */
    private String formatBalance(CommonFunction commonFunction, String balance) {
        try {
            // Plain digits such as "1200" go through FormatCost. Input such as "12.5", "" or
            // "3000000000" (which overflows an int) throws and is returned unchanged.
            return commonFunction.FormatCost(Integer.parseInt(balance));
        } catch (NumberFormatException e) {
            return balance;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar arrow goes through onBackPressed, the same path as the back key.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
