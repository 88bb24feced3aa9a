/*
 * Shows the user's point total, an optional activity-point line, one row per point source and an
 * optional notes text. onCreate first works out the screen size, reusing the size cached per
 * company in AppSharedRouteData and reading it from the display only when no usable size is
 * cached. It then chooses a data source from the isTransfer extra: it either decodes the transfer
 * summary from the intent or posts a summary request. Both paths end in setUI, which redraws
 * everything. Each row finds its icon by looking up the source list with its PointId, so that id
 * must stay equal to the row's index in the source list.
 */
package com.taltario.camp.qpay.view.qpay_home_page;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;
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
import com.taltario.camp.qpay.data.PointDetail;
import com.taltario.camp.qpay.data.PointSummaryForTransferModel;
import com.taltario.camp.qpay.data.PointSummaryTotalModel;
import com.taltario.camp.qpay.library.AppSharedRouteData;
import com.taltario.camp.qpay.library.AppSharedSystemPreference;
import com.taltario.camp.qpay.restapi.mycar.API_Account_GetPointSummary;

import java.util.ArrayList;

/**
 * The user's points, one row per point source with its balance and validity. From the home page
 * the summary is fetched with its point details (API_Account_GetPointSummary); on the transfer
 * screens (isTransfer) the caller hands over the transfer summary it already has as
 * pointSummaryForTransferModel. Nothing is returned: back gives RESULT_CANCELED.
 */
public class PointDetailActivity extends AppCompatActivity {
    /**
     * Holds this activity; the API callback, the dialog and the row inflater all use it.
     */
    private Context context;
    Display display;
    /**
     * These values are used only to size the error dialog in GetPointSummary, and they stay 0
     * until onCreate fills them.
     */
    int ScreenWidth = 0, ScreenHeight = 0;
    /**
     * Set once in onCreate. The default of false means the home-page path, which fetches its own
     * data.
     */
    private boolean isTransfer = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view has to be set first, because setUI looks up its views in this layout,
        // and on the transfer path setUI runs before onCreate returns.
        setContentView(R.layout.activity_point_detail);
        context = this;
        new CommonFunction().setActionBarAndStatusBarAndArrow(this, this, R.string.txt_point_detail_title, getResources());

        String companyId = new AppSharedSystemPreference(context).getCompanyID();
        AppSharedRouteData routeData = new AppSharedRouteData(context.getApplicationContext(), companyId);
        // The cached size is reused only when both sides are positive. If either is 0 or negative,
        // both are read again from the default display.
        if (routeData.getDisplayWidth() > 0 && routeData.getDisplayHeight() > 0) {
            ScreenWidth = routeData.getDisplayWidth();
            ScreenHeight = routeData.getDisplayHeight();
        } else {
            display = getWindowManager().getDefaultDisplay();
            ScreenWidth = display.getWidth();
            ScreenHeight = display.getHeight();
            // The size is stored under this company's route data so later screens can skip the
            // display lookup.
            routeData.setDisplayWidth(display.getWidth());
            routeData.setDisplayHeight(display.getHeight());
        }

        isTransfer = getIntent().getBooleanExtra("isTransfer", false);
        if (isTransfer) {
            // The amount screen sends the Gson text of a summary that has not arrived yet as
            // "null", which shows no rows.
            String pointSummaryForTransferModel = getIntent().getStringExtra("pointSummaryForTransferModel");
            // A missing extra becomes empty text, and Gson returns null for empty input instead of
            // throwing, so this case also reaches the zero branch below.
            PointSummaryForTransferModel pointSummaryForTransfer = new Gson().fromJson(pointSummaryForTransferModel == null ? "" : pointSummaryForTransferModel, PointSummaryForTransferModel.class);
            if (pointSummaryForTransfer != null) {
                // The transfer summary has no notes, so the empty text keeps the notes view
                // hidden.
                setUI(pointSummaryForTransfer.getBalance(), pointSummaryForTransfer.getActivityBalance(), pointSummaryForTransfer.getAccountSourceCollection(), "");
            } else {
                // The total shows 0, the activity line is hidden, every old row is removed and the
                // notes stay hidden.
                setUI(0, 0, null, "");
            }
        } else {
            GetPointSummary();
        }
    }

    /**
     * The summary with its point details ("Y") for no particular counter.
     */
    private void GetPointSummary() {
        API_Account_GetPointSummary api_account_getPointSummary = new API_Account_GetPointSummary(context, "", "Y", true);
        api_account_getPointSummary.setCallBack(new API_Account_GetPointSummary.API_Account_GetPointSummaryCallBack() {
            @Override
            public void handleResponse(Context context, PointSummaryTotalModel pointSummaryTotalModel, String message) {
                // If the model is null and the message is null or empty, nothing is drawn and the
                // layout keeps its defaults.
                if (pointSummaryTotalModel != null) {
                    setUI(pointSummaryTotalModel.getBalance(), pointSummaryTotalModel.getActivityBalance(), pointSummaryTotalModel.getAccountSourceCollection(), pointSummaryTotalModel.getPointDescription());
                } else if (message != null && !message.isEmpty()) {
                    // The dialog's confirm button closes both the dialog and this screen, because
                    // there is no data to show.
                    final Dialog dialog = new CommonFunction().showProgressDialog(ScreenWidth, ScreenHeight, context, message);
                    dialog.findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            finish();
                        }
                    });
                    // The dialog is not shown when the response arrives after the activity has
                    // started finishing.
                    if (!((Activity) context).isFinishing()) {
                        dialog.show();
                    }
                }
            }
        });
        // This is set before post so it applies to this request.
        api_account_getPointSummary.isShowErrorMessage(false);
        api_account_getPointSummary.post();
    }

    /**
     * accountSourceCollection may be null, but pointDescription must not be null, and neither may
     * any source's date strings, because isEmpty is called on them.
     */
    public void setUI(int balance, int activityBalance, ArrayList<AccountSourceModel> accountSourceCollection, String pointDescription) {
        CommonFunction commonFunction = new CommonFunction();
        ((TextView) findViewById(R.id.txt_point_detail_total_title)).setText(R.string.txt_title_my_point);
        ((TextView) findViewById(R.id.txt_point_detail_total)).setText(commonFunction.FormatCost(balance) + " " + getString(R.string.title_point_type));
        TextView txt_point_detail_activity_total = findViewById(R.id.txt_point_detail_activity_total);
        txt_point_detail_activity_total.setText(getString(R.string.txt_point_detail_activity, commonFunction.FormatCost(activityBalance)));
        // The activity line is shown only when activityBalance is not 0.
        txt_point_detail_activity_total.setVisibility(activityBalance == 0 ? View.GONE : View.VISIBLE);

        // Each source becomes a PointDetail whose PointId is its place in the list.
        ArrayList<PointDetail> pointDetails = new ArrayList<>();
        if (accountSourceCollection != null) {
            for (int i = 0; i < accountSourceCollection.size(); i++) {
                AccountSourceModel source = accountSourceCollection.get(i);
                // The ready-made date text is preferred, and the raw date is used only when that
                // text is empty.
                String startDate = source.getStartDateString().isEmpty() ? source.getStartDate() : source.getStartDateString();
                String endDate = source.getEndDateString().isEmpty() ? source.getEndDate() : source.getEndDateString();
                // If both dates are empty, the result is empty text and the row's validity line is
                // hidden. If only one date is empty, the template is still filled, with that side
                // left blank.
                String validityPeriod = startDate.isEmpty() && endDate.isEmpty() ? "" : getString(R.string.txt_point_detail_validity, startDate, endDate);
                // Using i as the PointId lets the row loop below get back to this source for its
                // group type.
                pointDetails.add(new PointDetail(i, source.getDescription(), source.getBalance(), validityPeriod));
            }
        }

        LinearLayout linearLayout = findViewById(R.id.linearlayout_point_detail_list);
        // Clearing the container first means a repeated call to setUI replaces the rows instead of
        // adding to them.
        linearLayout.removeAllViews();
        for (PointDetail pointDetail : pointDetails) {
            // Passing false with the parent gives the row its layout params, and the row is then
            // added explicitly at the end of the loop.
            View row = LayoutInflater.from(context).inflate(R.layout.list_item_point_source, linearLayout, false);
            // Group type "A" is the activity icon, any other the QPoint icon.
            ((ImageView) row.findViewById(R.id.img_point_source_type)).setImageResource(accountSourceCollection.get(pointDetail.getPointId()).getAccountGroupType().equalsIgnoreCase("A") ? R.mipmap.img_activity : R.mipmap.img_qpoint_small);
            ((TextView) row.findViewById(R.id.txt_point_source_name)).setText(pointDetail.getPointName());
            ((TextView) row.findViewById(R.id.txt_point_source_value)).setText(formatPoint(pointDetail.getPoint()));
            TextView txt_point_source_validity = row.findViewById(R.id.txt_point_source_validity);
            txt_point_source_validity.setText(pointDetail.getPointValidityPeriod());
            // The validity line is hidden for sources with neither date, so the row shows only its
            // name and value.
            txt_point_source_validity.setVisibility(pointDetail.getPointValidityPeriod().isEmpty() ? View.GONE : View.VISIBLE);
            linearLayout.addView(row);
        }

        TextView txt_point_detail_description = findViewById(R.id.txt_point_detail_description);
        // The notes use <br> for line breaks.
        txt_point_detail_description.setText(pointDescription.replace("<br>", "\n"));
        // Empty notes hide the view so that no blank gap is left under the list.
        txt_point_detail_description.setVisibility(pointDescription.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * A source balance is sent as text: plain digits are shown with separators, anything else as
     * it came.
     */
    private String formatPoint(String point) {
        // For example, "1500" is parsed and formatted. "1,500", empty text, or digits beyond the
        // int range all throw here and are shown unchanged.
        try {
            return new CommonFunction().FormatCost(Integer.parseInt(point));
        } catch (NumberFormatException e) {
            return point;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action-bar arrow acts like back, and returning true marks the item as handled.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
