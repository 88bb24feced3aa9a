/*
 * Lets the user pick an invoice type for a transaction log that arrives as JSON in the launching
 * intent. Three selectable rows (B2C, B2B, DONATE) are built at runtime and chained one under
 * another inside a ConstraintLayout, and their radio buttons are kept mutually exclusive by hand
 * through a shared list. The next button writes the chosen type into the model and opens
 * EditInvoiceActivity (B2B, B2C) or InvoiceDonatorActivity (DONATE). Results from those screens
 * are passed up and this page closes. Back returns the model as JSON with BACK_TRANSFER.
 */
package com.taltario.camp.qpay.view.qpay_transaction_log_page;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.google.gson.Gson;
import com.taltario.camp.qpay.CommonFunction;
import com.taltario.camp.qpay.R;
import com.taltario.camp.qpay.data.AccountSourceModel;
import com.taltario.camp.qpay.data.PointSummaryTotalModel;
import com.taltario.camp.qpay.data.TransactionLogModel;
import com.taltario.camp.qpay.library.AppSharedRouteData;
import com.taltario.camp.qpay.library.AppSharedSystemPreference;

import java.util.ArrayList;

public class InvoiceTypeActivity extends AppCompatActivity {
    //参数
    private Context context;
    /**
     * Deserialized in onCreate. Each child screen and the back result receive it re-serialized;
     * only the next button writes to it here.
     */
    private TransactionLogModel transactionLogModel;

    /**
     * Built in setUI from the stored company ID; nothing else in this class reads it.
     */
    private AppSharedRouteData routeData;

    //UI
    private int count = 0;
    /**
     * Container that setUI adds the generated rows and the description text to.
     */
    ConstraintLayout constraintLayout_point;
    int ScreenWidth = 0, ScreenHeight = 0;
    TextView txt_mypoint_title_has_activity;
    View separator_title_transaction_log_payment_attributes_below;
    Button button_transaction_log;

    /**
     * One radio per row, in row order. Index i matches the tag_four value stored on the i-th row's
     * title, so titles can find their radio by position.
     */
    ArrayList<RadioButton> arrRadio = new ArrayList<>();
    //过程
    String strInvoiceType = "";
    /**
     * Id of the view the next generated row hangs below. setUI seeds it with
     * linearlayout_mypoint_total, and each row updates it to its own id.
     */
    int lastId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_invoice_type);
        context = this;
        CommonFunction commonFunction = new CommonFunction();
        commonFunction.setActionBarAndStatusBarAndArrow(this, this, R.string.txt_title_transaction_log_detail_invoice_edit, this.getResources());

        Gson gson = new Gson();
        // getString with a default of "" means a missing extra gives Gson an empty string instead
        // of null.
        transactionLogModel = gson.fromJson(getIntent().getExtras().getString("transactionLogModel", ""), TransactionLogModel.class);

        // The boolean argument is not read by PointSummary.
        PointSummary(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_car_form, menu);

        // Both inflated items are hidden. Returning true still shows the menu.
        menu.findItem(R.id.action_car_confirm).setVisible(false);
        menu.findItem(R.id.action_car_close).setVisible(false);
        return true;
    }

    /**
     * Divides by display density; with density 2, 40 px gives 20 dp.
     */
    public static float dpFromPx(Context context, float px) {
        return px / context.getResources().getDisplayMetrics().density;
    }

    /**
     * Multiplies by density. Callers cast to int, which truncates: at density 1.5, 57 dp gives
     * 85.5, stored as 85 px.
     */
    public static float pxFromDp(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /**
     * Builds a fixed, local summary model (no lookup) whose source list holds the three invoice
     * types in display order: B2C, B2B, DONATE. Each label comes from a string resource, and the
     * model is handed to setUI.
     */
    private void PointSummary(boolean forceGetData) {
        PointSummaryTotalModel pointSummaryTotalModel = new PointSummaryTotalModel();
        pointSummaryTotalModel.setAccountID("");
        pointSummaryTotalModel.setAccountName("");
        pointSummaryTotalModel.setBalance(0);
        pointSummaryTotalModel.setActivityBalance(0);
        ArrayList<AccountSourceModel> arrayList = new ArrayList<>();
        AccountSourceModel accountSourceModel = new AccountSourceModel();
        accountSourceModel.setSourceType("B2C");
        accountSourceModel.setDescription(getString(R.string.txt_invoice_type_B2C));
        arrayList.add(accountSourceModel);
        AccountSourceModel accountSourceModel_B2B = new AccountSourceModel();
        accountSourceModel_B2B.setSourceType("B2B");
        accountSourceModel_B2B.setDescription(getString(R.string.txt_invoice_type_companyid));
        arrayList.add(accountSourceModel_B2B);
        AccountSourceModel accountSourceModel_DONATE = new AccountSourceModel();
        accountSourceModel_DONATE.setSourceType("DONATE");
        accountSourceModel_DONATE.setDescription(getString(R.string.txt_invoice_type_donator));
        arrayList.add(accountSourceModel_DONATE);
        // List order decides row order and each row's radio index (B2C 0, B2B 1, DONATE 2).
        pointSummaryTotalModel.setAccountSourceCollection(arrayList);
        setUI(pointSummaryTotalModel);
    }

    /**
     * Builds one row per source entry, then a description text under the last row, then wires the
     * next button. Rows must be created in order because each one reads lastId, which the previous
     * row has just set.
     */
    public void setUI(PointSummaryTotalModel pointSummaryTotalModel) {
        AppSharedSystemPreference appSharedSystemPreference = new AppSharedSystemPreference(context);
        String transportationName = appSharedSystemPreference.getCompanyID();
        routeData = new AppSharedRouteData(context.getApplicationContext(), transportationName);
        constraintLayout_point = (ConstraintLayout) findViewById(R.id.constraintLayout_point);

        // Rows are chained from the bottom of this existing layout view.
        lastId = this.findViewById(R.id.linearlayout_mypoint_total).getId();

        if (pointSummaryTotalModel.getAccountSourceCollection() != null && pointSummaryTotalModel.getAccountSourceCollection().size() > 0) {
            // Cleared so radio indices restart at 0 for the rows built below. The count field that
            // supplies tag_four is not reset here.
            arrRadio.clear();
            for (int j = 0; j < pointSummaryTotalModel.getAccountSourceCollection().size(); j++) {
                int linear_layout_row_id = View.generateViewId();
                // The field lastId is passed and then overwritten inside the call, so row 2
                // attaches under row 1, row 3 under row 2, and so on.
                setTitleBlockLinearLayout(constraintLayout_point, lastId, pointSummaryTotalModel.getAccountSourceCollection().get(j).getDescription(), pointSummaryTotalModel.getAccountSourceCollection().get(j).getSourceType(), linear_layout_row_id);

            }

            LinearLayout.LayoutParams paramText = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            int textDescription_row_id = View.generateViewId();
            TextView textDescription = new TextView(this);
            // Any "<br>" markers in the description become line breaks.
            textDescription.setText(pointSummaryTotalModel.getPointDescription().replace("<br>", "\n"));
            //给textDescription 一个id
            textDescription.setId(textDescription_row_id);
            //设置layout
            constraintLayout_point.addView(textDescription);
            ConstraintSet constraintSetDescription = new ConstraintSet();
            constraintSetDescription.clone(constraintLayout_point);
            constraintSetDescription.constrainHeight(textDescription.getId(), ViewGroup.LayoutParams.WRAP_CONTENT);
            constraintSetDescription.constrainWidth(textDescription.getId(), ViewGroup.LayoutParams.WRAP_CONTENT);
            // lastId now holds the last row's id, so the description sits 20 dp below the final
            // row and is inset 20 dp from both sides.
            constraintSetDescription.connect(textDescription.getId(), ConstraintSet.TOP, lastId, ConstraintSet.BOTTOM, (int) pxFromDp(this, 20));
            constraintSetDescription.connect(textDescription.getId(), ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT, (int) pxFromDp(this, 20));
            constraintSetDescription.connect(textDescription.getId(), ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT, (int) pxFromDp(this, 20));
            constraintSetDescription.applyTo(constraintLayout_point);
        }

        button_transaction_log = (Button) findViewById(R.id.button_next);
        button_transaction_log.setText(R.string.btn_forget_passcode_auth_step1);
        button_transaction_log.setTextColor(Color.WHITE);
        button_transaction_log.setBackgroundColor(Color.parseColor("#05803C"));
        // Uses the ScreenWidth field as the width value.
        button_transaction_log.setWidth(ScreenWidth);
        button_transaction_log.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // strInvoiceType is the field holding the current selection, set while rows are
                // built and on each tap. Buyer ID and name are cleared whenever the type changes.
                // The comparison is case-sensitive, so a stored "b2b" against a selected "B2B"
                // also clears them.
                if (!strInvoiceType.equals(transactionLogModel.getInvoiceType())) {
                    transactionLogModel.setInvoiceBuyerID("");
                    transactionLogModel.setInvoiceBuyerName("");
                }
                // The model is updated only here. Backing out without pressing next leaves the
                // stored type as it was.
                transactionLogModel.setInvoiceType(strInvoiceType);
                // If the selection is still "" (the stored type matched none of the rows), the
                // type is written as "" and no screen opens.
                if (strInvoiceType.equals("B2B") || strInvoiceType.equals("B2C")) {
                    Intent intent = new Intent(context, EditInvoiceActivity.class);
                    Gson gson = new Gson();
                    intent.putExtra("transactionLogModel", gson.toJson(transactionLogModel));
                    startActivityForResult(intent, 0);
                } else if (strInvoiceType.equals("DONATE")) {
                    Intent intent = new Intent(context, InvoiceDonatorActivity.class);
                    Gson gson = new Gson();
                    intent.putExtra("transactionLogModel", gson.toJson(transactionLogModel));
                    startActivityForResult(intent, 0);
                }
            }
        });

    }


    /**
     * Adds one selectable row below the view with id lastId and returns its outer LinearLayout.
     * The row holds a title, a radio, an empty right-hand text and a 1 dp divider. The
     * strInvoiceType parameter shadows the field of the same name, so writes to the selection use
     * this.strInvoiceType. As side effects it increments count, appends the radio to arrRadio and
     * sets the field lastId to linear_layout_row_id.
     */
    public LinearLayout setTitleBlockLinearLayout(ConstraintLayout constraintLayout, int lastId, String title, final String strInvoiceType, int linear_layout_row_id) {
        int TextView_row_id = 0;
        CommonFunction commonFunction = new CommonFunction();
        //最外一层 Linearlayout，linear_layout_row_id为其id
        //设置高宽
        LinearLayout.LayoutParams paramsLinearlayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // context is this activity (set in onCreate), so the cast holds.
        LinearLayout linearLayout = new LinearLayout((InvoiceTypeActivity) context);
        //设定设置宽高属性
        linearLayout.setLayoutParams(paramsLinearlayout);
        //给予 linear_layout_row_id
        linearLayout.setId(linear_layout_row_id);
        //背景色设定
        linearLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);

        //设定至UI
        constraintLayout.addView(linearLayout);

        // The ConstraintSet is cloned from the whole container after addView, so existing children
        // keep their constraints when it is applied again.
        ConstraintSet constraintSetLinearLayout = new ConstraintSet();
        constraintSetLinearLayout.clone(constraintLayout);
        //设定高宽
        constraintSetLinearLayout.constrainHeight(linearLayout.getId(), ViewGroup.LayoutParams.WRAP_CONTENT);
        constraintSetLinearLayout.constrainWidth(linearLayout.getId(), ViewGroup.LayoutParams.MATCH_PARENT);
        //接在上一个view下方
        constraintSetLinearLayout.connect(linearLayout.getId(), ConstraintSet.TOP, lastId, ConstraintSet.BOTTOM, 0);
        constraintSetLinearLayout.applyTo(constraintLayout);

        //里面放另一个layout
        ConstraintLayout.LayoutParams params1_5 = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Inner ConstraintLayout that positions the row's views relative to each other.
        ConstraintLayout constraintLayout1_5 = new ConstraintLayout((InvoiceTypeActivity) context);
        int id_for_second_last = View.generateViewId();
        constraintLayout1_5.setLayoutParams(params1_5);
        constraintLayout1_5.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        constraintLayout1_5.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        constraintLayout1_5.setId(id_for_second_last);
        linearLayout.addView(constraintLayout1_5);


        //第一行主标题

        LinearLayout.LayoutParams paramText = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Fresh id so the radio and divider can constrain to this title.
        TextView_row_id = View.generateViewId();
        TextView textViewTitle = new TextView(this);
        textViewTitle.setText(title);
        textViewTitle.setLayoutParams(paramText);
        //给textViewTitle 一个id
        textViewTitle.setId(TextView_row_id);
        textViewTitle.setTextSize(16);
        textViewTitle.setTextColor(Color.parseColor("#4A4A4A"));
        // Tags carry the row's data to the click listener, which reads only tag_four and tag_five.
        textViewTitle.setTag(R.id.tag_first, title);
        textViewTitle.setTag(R.id.tag_second, "");
        // count is this row's position. B2C gets 0, B2B 1 and DONATE 2, matching where its radio
        // lands in arrRadio below.
        textViewTitle.setTag(R.id.tag_four, count);
        textViewTitle.setTag(R.id.tag_five, strInvoiceType);
        count++;
        //设置layout
        constraintLayout1_5.addView(textViewTitle);
        ConstraintSet constraintSetTitle = new ConstraintSet();
        constraintSetTitle.clone(constraintLayout1_5);
        constraintSetTitle.constrainHeight(textViewTitle.getId(), ViewGroup.LayoutParams.WRAP_CONTENT);
        constraintSetTitle.constrainWidth(textViewTitle.getId(), ViewGroup.LayoutParams.WRAP_CONTENT);
        // A target id of 0 equals ConstraintSet.PARENT_ID, so the title is 20 dp below the inner
        // layout's top and 57 dp from its left, leaving room for the radio.
        constraintSetTitle.connect(textViewTitle.getId(), ConstraintSet.TOP, 0, ConstraintSet.TOP, (int) pxFromDp(this, 20));
        constraintSetTitle.connect(textViewTitle.getId(), ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT, (int) pxFromDp(this, 57));
        constraintSetTitle.applyTo(constraintLayout1_5);
        //主标题点击事件，对图示的改变
        textViewTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The radios are not in a RadioGroup, so Android does not uncheck the others.
                // Every radio is reset to grey, unchecked and unselected before one is set.
                for (int i = 0; i < arrRadio.size(); i++) {
                    arrRadio.get(i).setButtonTintList(ColorStateList.valueOf(Color.parseColor("#979797")));
                    arrRadio.get(i).setChecked(false);
                    arrRadio.get(i).setSelected(false);
                }
                // Tapping the title selects this row's radio through its stored index, so tapping
                // text or radio behaves the same.
                arrRadio.get((int) v.getTag(R.id.tag_four)).setButtonTintList(ColorStateList.valueOf(Color.parseColor("#05803C")));
                arrRadio.get((int) v.getTag(R.id.tag_four)).setChecked(true);
                arrRadio.get((int) v.getTag(R.id.tag_four)).setSelected(true);
                InvoiceTypeActivity.this.strInvoiceType = v.getTag(R.id.tag_five).toString();
            }
        });


        //该大标题的图示
        LinearLayout.LayoutParams paraRadio = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final int radio_row_id = View.generateViewId();
        RadioButton radioButton = new RadioButton(this);
        radioButton.setLayoutParams(paraRadio);
        radioButton.setId(radio_row_id);
        radioButton.setTag(R.id.tag_first, title);
        radioButton.setTag(R.id.tag_second, "");
        radioButton.setTag(R.id.tag_five, strInvoiceType);
        // When the stored type is null or "", B2C is pre-selected and becomes the current
        // selection even if the user taps nothing. Otherwise a row is pre-selected only when its
        // type matches the stored type, ignoring case.
        if ((transactionLogModel.getInvoiceType() == null || transactionLogModel.getInvoiceType().equals("")) && strInvoiceType.equals("B2C")) {
            radioButton.setChecked(true);
            radioButton.setSelected(true);
            radioButton.setButtonTintList(ColorStateList.valueOf(Color.parseColor("#05803C")));
            this.strInvoiceType = strInvoiceType;
        } else {
            // Checked and selected follow the same case-insensitive match as the tint below.
            radioButton.setChecked(strInvoiceType.equalsIgnoreCase(transactionLogModel.getInvoiceType()));
            radioButton.setSelected(strInvoiceType.equalsIgnoreCase(transactionLogModel.getInvoiceType()));
            if (strInvoiceType.equalsIgnoreCase(transactionLogModel.getInvoiceType())) {
                radioButton.setButtonTintList(ColorStateList.valueOf(Color.parseColor("#05803C")));
                this.strInvoiceType = strInvoiceType;
            } else {
                radioButton.setButtonTintList(ColorStateList.valueOf(Color.parseColor("#979797")));
            }
        }
        //加入constraintLayout1_5中
        constraintLayout1_5.addView(radioButton);
        //确定位置
        ConstraintSet newset = new ConstraintSet();
        newset.clone(constraintLayout1_5);
        // The radio is 24 dp tall and 32 dp wide.
        newset.constrainHeight(radioButton.getId(), commonFunction.pxFromDp(context, 24));
        newset.constrainWidth(radioButton.getId(), commonFunction.pxFromDp(context, 32));
        // Tying both top and bottom to the title centres the radio vertically on the title text.
        newset.connect(radioButton.getId(), ConstraintSet.TOP, textViewTitle.getId(), ConstraintSet.TOP);
        newset.connect(radioButton.getId(), ConstraintSet.BOTTOM, textViewTitle.getId(), ConstraintSet.BOTTOM);
        newset.connect(radioButton.getId(), ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT, (int) pxFromDp(this, 20));
        newset.applyTo(constraintLayout1_5);
        // Appended after the title's tag_four was set, keeping list position and tag equal as long
        // as arrRadio and count start in step.
        arrRadio.add(radioButton);
        radioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same manual exclusion as the title listener, then this radio is marked green and
                // checked.
                for (int i = 0; i < arrRadio.size(); i++) {
                    arrRadio.get(i).setButtonTintList(ColorStateList.valueOf(Color.parseColor("#979797")));
                    arrRadio.get(i).setChecked(false);
                    arrRadio.get(i).setSelected(false);
                }
                ((RadioButton) v).setButtonTintList(ColorStateList.valueOf(Color.parseColor("#05803C")));
                ((RadioButton) v).setChecked(true);
                v.setSelected(true);
                // The selection comes from the radio's own tag, not from its position.
                InvoiceTypeActivity.this.strInvoiceType = ((RadioButton) v).getTag(R.id.tag_five).toString();
            }
        });

        //底下分隔线
        View.generateViewId();
        // Reserved before the divider exists, so the empty text can be constrained to the
        // divider's bottom before the divider is created.
        int View_row_id_middle = View.generateViewId();
        //设置高宽
        LinearLayout.LayoutParams paramsLinearlayout2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Placeholder text with empty content, pinned 20 dp from the row's right edge.
        int TextView_row_id_second = View.generateViewId();
        TextView textViewTitle_second = new TextView(this);
        textViewTitle_second.setText("");
        textViewTitle_second.setTextSize(16);
        textViewTitle_second.setLayoutParams(paramsLinearlayout2);
        textViewTitle_second.setId(TextView_row_id_second);
        textViewTitle_second.setTextColor(Color.parseColor("#4A4A4A"));
        constraintLayout1_5.addView(textViewTitle_second);
        ConstraintSet set_2 = new ConstraintSet();
        set_2.clone(constraintLayout1_5);
        //各属性设定
        set_2.constrainHeight(textViewTitle_second.getId(), ViewGroup.LayoutParams.WRAP_CONTENT);
        set_2.constrainWidth(textViewTitle_second.getId(), ViewGroup.LayoutParams.WRAP_CONTENT);
        // Top to parent and bottom to the divider's bottom stretch its vertical span over the row.
        set_2.connect(textViewTitle_second.getId(), ConstraintSet.TOP, 0, ConstraintSet.TOP, 0);
        //设置固定的位置
        set_2.connect(textViewTitle_second.getId(), ConstraintSet.RIGHT, 0, ConstraintSet.RIGHT, (int) pxFromDp(this, 20));
        // View_row_id_middle is the divider created next; its id is assigned there.
        set_2.connect(textViewTitle_second.getId(), ConstraintSet.BOTTOM, View_row_id_middle, ConstraintSet.BOTTOM, 0);
        set_2.applyTo(constraintLayout1_5);


        //底下分隔线
        //第一根横线
        //设置高宽
        LinearLayout.LayoutParams paramsLinearlayoutSub = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        View view = new View(this);
        view.setLayoutParams(paramsLinearlayoutSub);
        view.setId(View_row_id_middle);
        //背景色设定
        view.setBackgroundColor(Color.parseColor("#C9C9C9"));
        constraintLayout1_5.addView(view);

        ConstraintSet constraintSetLinearLayoutSub = new ConstraintSet();
        constraintSetLinearLayoutSub.clone(constraintLayout1_5);
        //设定高宽
        constraintSetLinearLayoutSub.constrainHeight(view.getId(), commonFunction.pxFromDp(context, 1));
        // The divider is 1 dp tall and spans the row's width.
        constraintSetLinearLayoutSub.constrainWidth(view.getId(), ViewGroup.LayoutParams.MATCH_PARENT);
        //接在主标题下方
        constraintSetLinearLayoutSub.connect(view.getId(), ConstraintSet.TOP, TextView_row_id, ConstraintSet.BOTTOM, (int) pxFromDp(this, 20));
        // Placed 20 dp under the title, so each row is roughly 20 dp margin, title, 20 dp margin,
        // then the line.
        constraintSetLinearLayoutSub.connect(view.getId(), ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT);
        constraintSetLinearLayoutSub.applyTo(constraintLayout1_5);


        // Next row (or the description text in setUI) attaches below this one.
        this.lastId = linear_layout_row_id;
        return linearLayout;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // Up arrow: stores the model in this activity's own launch intent and sets
            // BACK_TRANSFER. onBackPressed then sets the same result again and finishes.
            case android.R.id.home:
                Intent intent = this.getIntent();
                Gson gson = new Gson();
                intent.putExtra("transactionLogModel", gson.toJson(transactionLogModel));
                this.setResult(CommonFunction.BACK_TRANSFER, intent);
                onBackPressed();
                return true;
            // Finishes with no result set, unlike the home branch.
            case R.id.action_car_close:
                //关闭本activity
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Reusing the launch intent returns its original extras too, with transactionLogModel
        // overwritten by the current model.
        Intent intent = this.getIntent();
        Gson gson = new Gson();
        intent.putExtra("transactionLogModel", gson.toJson(transactionLogModel));
        this.setResult(CommonFunction.BACK_TRANSFER, intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result codes are passed up unchanged and this page closes. The returned data intent is
        // not read, so edits made in the child do not reach this activity's model.
        if (resultCode == CommonFunction.BACK_TRANSACTIONLOG_CANCEL) {
            //如果是取消回上一页
            this.setResult(CommonFunction.BACK_TRANSACTIONLOG_CANCEL);
            finish();
        } else if (resultCode == 1) {
            //回传结果并关闭本页
            this.setResult(1);
            // A result code of 1 is forwarded as 1.
            finish();
        } else if (resultCode == CommonFunction.BACK_MAIN_PAGE) {
            //关闭本页回主页
            this.setResult(CommonFunction.BACK_MAIN_PAGE);
            // Any other result code leaves this page open on the selection screen.
            finish();
        }

    }


}
