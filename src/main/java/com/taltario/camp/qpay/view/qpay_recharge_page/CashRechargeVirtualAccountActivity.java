/*
 * Shows the bank virtual-account details for a cash recharge: the bank, account number, amount and
 * payment deadline. onCreate reads the amount, two mode flags and an optional JSON model from the
 * launching Intent. onResume then calls GetDepositAccountInfo, which either renders the stored
 * history model directly or posts the amount to the deposit API and renders the reply. setUI fills
 * the text views, sizes several views from a screen width cached per company in
 * AppSharedRouteData, and wires a shortcut to the QR-code screen. Result codes from child screens
 * decide whether this screen closes, passes result 1 upward, or stops refetching on resume.
 */
package com.taltario.camp.qpay.view.qpay_recharge_page;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager.widget.ViewPager;

import com.syriza.cmp.library.QProgressDialog;
import com.google.gson.Gson;
import com.taltario.camp.qpay.CommonFunction;
import com.taltario.camp.qpay.R;
import com.taltario.camp.qpay.data.DepositCollectionModel;
import com.taltario.camp.qpay.data.UserData;
import com.taltario.camp.qpay.library.AppSharedRouteData;
import com.taltario.camp.qpay.library.AppSharedSystemPreference;
import com.taltario.camp.qpay.restapi.mycar.API_Deposit_GetDepositAccountInfo;

public class CashRechargeVirtualAccountActivity extends AppCompatActivity {


    /**
     * Set to this activity in onCreate so the anonymous listeners and the API callback can reach
     * an Activity context.
     */
    private Context context;

    //Data
    private UserData mUserData;
    private String mCompanyId;
    private String mCurrentUser;
    private QProgressDialog mQProgressDialog;
    private ViewPager mViewPager;
    private TextView mTextViewUserName;
    private TextView mTextViewUserDept;
    private TextView vCommuting;
    private TextView vIdentity;
    /**
     * Selects the data source: true renders the model passed in the Intent with no network call,
     * false asks the deposit API using amount.
     */
    private boolean isFromRechargeHistory;
    /**
     * Stays null unless the Intent carried a non-empty "rechargeHistory" JSON string.
     */
    private DepositCollectionModel rechargeHistory;

    /**
     * Recharge amount from the Intent, defaulting to 0; it is sent to the API as a decimal string.
     */
    private int amount = 0;
    /**
     * Once true, onResume no longer refetches. It is set from the Intent or by result code 777,
     * and nothing in this class resets it.
     */
    private boolean isFromQRCode = false;

    CardView cardview_virtual_account;
    View view_purple_block;

    TextView txt_title_bank,txt_bank_result;
    TextView txt_title_virtual_account,txt_virtual_account_result;
    TextView txt_title_po_account_info;
    View separator_title_po_account_info_below;
    TextView txt_title_recharge_amount, txt_recharge_amount_result;
    TextView txt_title_recharge_term;
    TextView txt_title_hint_term;
    TextView txt_hint_virtual_account;

    Display display;
    /**
     * Screen size in pixels, 0 until the API callback or setUI fills it from the cache or the
     * default display. All width calculations in setUI depend on it.
     */
    int ScreenWidth = 0;
    int ScreenHeight = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;

        setContentView(R.layout.activity_cash_recharge_virtual_account);
        // All three extras fall back to defaults, so a plain launch means a live API request for
        // amount 0.
        amount = getIntent().getIntExtra("amount", 0);
        isFromRechargeHistory = getIntent().getBooleanExtra("isFromRechargeHistory", false);
        isFromQRCode = getIntent().getBooleanExtra("isFromQRCode", false);

        // Only a non-empty JSON string is parsed. An empty or absent value leaves rechargeHistory
        // null.
        if (!getIntent().getExtras().getString("rechargeHistory", "").isEmpty()) {
            rechargeHistory = new Gson().fromJson(getIntent().getExtras().getString("rechargeHistory", ""), DepositCollectionModel.class);
        }

        CommonFunction commonFunction = new CommonFunction();

        commonFunction.setActionBarAndStatusBarAndArrow(this, this, R.string.icon_recharge, getResources());

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Reuses a form menu. The confirm item is retitled to recharge history, and the close item
        // is always hidden.
        getMenuInflater().inflate(R.menu.menu_car_form, menu);
        MenuItem menuItem = menu.findItem(R.id.action_car_confirm);
        // When this screen was opened from the history list, the history entry point is hidden so
        // the user is not sent back to where they came from.
        if (isFromRechargeHistory) {
            menuItem.setVisible(false);
        } else {
            menuItem.setVisible(true);
        }
        menuItem.setTitle(R.string.btn_title_recharge_history);
        menu.findItem(R.id.action_car_close).setVisible(false);
        return true;
    }

    /**
     * Divides by display density; with density 3.0, 90 px gives 30 dp.
     */
    public static float dpFromPx(final Context context, final float px) {
        return px / context.getResources().getDisplayMetrics().density;
    }

    /**
     * Multiplies by display density; with density 3.0, 30 dp gives 90 px. Callers truncate the
     * result with an int cast.
     */
    public static float pxFromDp(final Context context, final float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including a return from a child screen, so a live account is
        // fetched again each time unless isFromQRCode has been set.
        if (!isFromQRCode)
            GetDepositAccountInfo(false);
    }

    //轉帳相關
    public void GetDepositAccountInfo(boolean showProgressBar) {

        // The history path reads rechargeHistory, so it relies on onCreate having parsed that
        // extra.
        if(isFromRechargeHistory) {
            setUI(rechargeHistory);
        } else {
            // The amount is sent as a string, for example amount 500 becomes "500".
            // showProgressBar is passed straight to the API object.
            API_Deposit_GetDepositAccountInfo apiDepositGetDepositAccountInfo = new API_Deposit_GetDepositAccountInfo(context,String.valueOf(amount), showProgressBar);
            apiDepositGetDepositAccountInfo.setCallBack(new API_Deposit_GetDepositAccountInfo.API_Deposit_GetDepositAccountInfoCallBack() {
                                                            @Override
                                                            public void handleResponse(Context context, DepositCollectionModel depositCollectionModel, String errMsg) {
                                                                //get screen width
                                                                String companyID = new AppSharedSystemPreference(context).getCompanyID();
                                                                AppSharedRouteData mAppSharedRouteData = new AppSharedRouteData(context.getApplicationContext(), companyID);
                                                                // A positive stored width is reused. Otherwise the
                                                                // size is read from the default display and saved,
                                                                // so later calls skip that read. For example, a
                                                                // first run with nothing stored might read 1080 by
                                                                // 2160 and save both values.
                                                                if (mAppSharedRouteData.getDisplayWidth() > 0 && mAppSharedRouteData.getDisplayWidth() > 0) {
                                                                    ScreenWidth = mAppSharedRouteData.getDisplayWidth();
                                                                    ScreenHeight = mAppSharedRouteData.getDisplayHeight();
                                                                } else {
                                                                    //no stored size yet: read it from the default display and store it
                                                                    display = getWindowManager().getDefaultDisplay();

                                                                    ScreenWidth = display.getWidth();
                                                                    ScreenHeight = display.getHeight();
                                                                    mAppSharedRouteData.setDisplayWidth(display.getWidth());
                                                                    mAppSharedRouteData.setDisplayHeight(display.getHeight());
                                                                }

                                                                // A non-null model is rendered. A null model with a
                                                                // null or empty errMsg leaves the screen unchanged
                                                                // and shows no dialog.
                                                                if (depositCollectionModel != null) {
                                                                    setUI(depositCollectionModel);

                                                                } else {
                                                                    if (errMsg != null && !errMsg.isEmpty()) //Error occurs

                                                                    {
                                                                        //show error message here
                                                                        CommonFunction commonFunction = new CommonFunction();

                                                                        // The dialog gets the screen size that was resolved
                                                                        // just above, which is why the size lookup runs
                                                                        // before this branch.
                                                                        Dialog mDialog = commonFunction.showProgressDialog(ScreenWidth, ScreenHeight, context, errMsg);
                                                                        View btnConfirm = mDialog.findViewById(R.id.btn_confirm);

                                                                        btnConfirm.setOnClickListener(new View.OnClickListener() {
                                                                            @Override
                                                                            public void onClick(View v) {
                                                                                // Result 1 tells the caller that the account could
                                                                                // not be fetched. The same code is passed upward in
                                                                                // onActivityResult.
                                                                                setResult(1);
                                                                                finish();
                                                                            }
                                                                        });

                                                                        // The dialog is shown only while the activity is not
                                                                        // finishing, since showing a window on a closing
                                                                        // activity can throw. The cast assumes the
                                                                        // callback's context is an Activity.
                                                                        if (!((Activity) context).isFinishing()) {
                                                                            mDialog.show();
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
            );
            apiDepositGetDepositAccountInfo.isShowErrorMessage(false);
            apiDepositGetDepositAccountInfo.post();
        }
    }


    /**
     * Callers pass either the stored history model or a fresh API reply, so every text and size
     * below is rebuilt on each call.
     */
    public void setUI(final DepositCollectionModel depositCollectionModel) {
        //get screen width
        String companyID = new AppSharedSystemPreference(getApplicationContext()).getCompanyID();
        AppSharedRouteData mAppSharedRouteData = new AppSharedRouteData(getApplication().getApplicationContext(), companyID);

        ConstraintLayout btnShortcut = findViewById(R.id.btn_shortcut);
        // The listener captures the model shown on this call, so the QR screen always opens with
        // the most recently rendered account.
        btnShortcut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(context, CashRechargeQRCodeActivity.class);
                // Uses the same "rechargeHistory" JSON key that onCreate reads, so the QR screen
                // receives the model in the same form. Its result comes back through
                // onActivityResult with request code 0.
                intent.putExtra("rechargeHistory", new Gson().toJson(depositCollectionModel));
                startActivityForResult(intent, 0);
            }
        });

        // Same cached-size lookup as in the API callback. It is repeated here because the history
        // path calls setUI without going through the callback.
        if (mAppSharedRouteData.getDisplayWidth() > 0 && mAppSharedRouteData.getDisplayWidth() > 0) {
            ScreenWidth = mAppSharedRouteData.getDisplayWidth();
            ScreenHeight = mAppSharedRouteData.getDisplayHeight();
        } else {
            //no stored size yet: read it from the default display and store it
            display = getWindowManager().getDefaultDisplay();

            ScreenWidth = display.getWidth();
            ScreenHeight = display.getHeight();
            mAppSharedRouteData.setDisplayWidth(display.getWidth());
            mAppSharedRouteData.setDisplayHeight(display.getHeight());
        }

        txt_title_hint_term = findViewById(R.id.txt_title_hint_term);

        if(isFromRechargeHistory) {
            //RechargeStatus(New) N徴求界面圓弧有顯示，其餘不顯示
            if (depositCollectionModel.getDepositStatus().equalsIgnoreCase("N")) {
                txt_title_hint_term.setVisibility(View.VISIBLE);
                // The prompt text comes from the model and is shown in blue only for status "N",
                // compared case-insensitively.
                txt_title_hint_term.setText(depositCollectionModel.getPromptString());
                txt_title_hint_term.setTextColor(Color.parseColor("#2450AF"));
            } else {
                txt_title_hint_term.setVisibility(View.GONE);
            }
        } else {
            txt_title_hint_term.setVisibility(View.GONE);
        }

        View linearLayout = findViewById(R.id.linearlayout);

        if(isFromRechargeHistory) {
            // In history mode the container follows the hint, so it is visible only for status
            // "N". In live mode it is always visible.
            linearLayout.setVisibility(txt_title_hint_term.getVisibility());
        } else {
            linearLayout.setVisibility(View.VISIBLE);
        }


        //change width of hint term
        ViewGroup.LayoutParams txtHintTerm_params = (ViewGroup.LayoutParams) txt_title_hint_term.getLayoutParams();
        // The width leaves 30 dp of horizontal room. With a 1080 px screen at density 3.0 this
        // gives 1080 - 90 = 990 px.
        txtHintTerm_params.width = ScreenWidth - (int) pxFromDp(context, 30);
        txt_title_hint_term.setLayoutParams(txtHintTerm_params);

        //change margin of hint term
        TextView txtHintTerm = (TextView) findViewById(R.id.txt_title_hint_term);
        // The cast requires the hint's parent to be a LinearLayout. setMargins changes the params
        // object the view already holds, so the params are not set again.
        LinearLayout.LayoutParams virtualAccountTextViewParams = (LinearLayout.LayoutParams) txtHintTerm.getLayoutParams();
        virtualAccountTextViewParams.setMargins((int) pxFromDp(context, 15), (int) pxFromDp(context, 10), 0, 0);

        //change width of virtual_account_card
        cardview_virtual_account = findViewById(R.id.cardview_virtual_account);
        ViewGroup.LayoutParams cardview_params = (ViewGroup.LayoutParams) cardview_virtual_account.getLayoutParams();
        // The card is 20 dp narrower than the screen, and its 10 dp left margin below centres it;
        // at density 3.0 this gives 1080 - 60 = 1020 px.
        cardview_params.width = ScreenWidth - (int) pxFromDp(context, 20);
        cardview_virtual_account.setLayoutParams(cardview_params);

        //change margin of virtual_acocunt_card
        cardview_virtual_account = (CardView) findViewById(R.id.cardview_virtual_account);
        LinearLayout.LayoutParams cardview_layoutParams = (LinearLayout.LayoutParams) cardview_virtual_account.getLayoutParams();
        cardview_layoutParams.setMargins((int) pxFromDp(context, 10), (int) pxFromDp(context, 10), 0, 0);

        //set view purple_block width
        view_purple_block = findViewById(R.id.view_purple_block);
        // The purple block takes 20 percent of the width left after 16 dp. Only the width field is
        // changed on the view's own params object.
        view_purple_block.getLayoutParams().width = (int) ((ScreenWidth - new CommonFunction().pxFromDp(context, 16)) * 0.2);
        //set txt_title_po_account_info
        txt_title_po_account_info = findViewById(R.id.txt_title_po_account_info);
        txt_title_po_account_info.setText(R.string.txt_title_po_account_info);

        separator_title_po_account_info_below = findViewById(R.id.separator_title_po_account_info_below);

        //change width of VA Title Separator
        ViewGroup.LayoutParams separator_params = (ViewGroup.LayoutParams) separator_title_po_account_info_below.getLayoutParams();
        // The separator is 100 dp narrower than the screen; at density 3.0 this gives 1080 - 300 =
        // 780 px.
        separator_params.width = ScreenWidth - (int) pxFromDp(context, 100);
        separator_title_po_account_info_below.setLayoutParams(separator_params);

        //change margin of VA Title Separator
        ConstraintLayout.LayoutParams constraint_separator_layoutParams = (ConstraintLayout.LayoutParams) separator_title_po_account_info_below.getLayoutParams();
        constraint_separator_layoutParams.setMargins((int) pxFromDp(context, 12), (int) pxFromDp(context, 20), (int) pxFromDp(context, 50), 0);


        //set 銀行代號
        txt_title_bank = findViewById(R.id.txt_title_bank);
        txt_title_bank.setText(context.getString(R.string.txt_title_bank) + " ： " + depositCollectionModel.getBankName());
        //set 虛擬帳號
        txt_title_virtual_account = findViewById(R.id.txt_title_virtual_account);
        txt_title_virtual_account.setText(context.getString(R.string.txt_title_virtual_account) + " ： " + depositCollectionModel.getBankAccountID());
        //set 儲值金額
        txt_title_recharge_amount = findViewById(R.id.txt_title_recharge_amount);
        // The amount comes from the model, not from the amount field, so history entries show
        // their own stored amount.
        txt_title_recharge_amount.setText(context.getString(R.string.txt_title_recharge_amount) + " ： NT$ " + new CommonFunction().FormatCost(depositCollectionModel.getAmount()));
        //set 繳款期限

        txt_title_recharge_term = findViewById(R.id.txt_title_recharge_term);

        // The current text colour is ANDed bit by bit with 0x4a4a4a and printed as six hex digits.
        // The alpha byte drops out, so the result is always a plain #RRGGBB value.
        String colored_str_1 = String.format("#%06X", (txt_title_recharge_term.getCurrentTextColor() & 0x4a4a4a));
        String colored_str_2 = "#D0021B";

        String TextView_txt_title_recharge_term ="";
        String TextView_expireDateString = "";

        // getColoredSpanned returns HTML strings. The label and the red deadline are joined and
        // parsed once, so both colours appear in one TextView.
        TextView_txt_title_recharge_term = new CommonFunction().getColoredSpanned(context.getString(R.string.txt_title_recharge_term) + " ： ",colored_str_1);
        TextView_expireDateString = new CommonFunction().getColoredSpanned( depositCollectionModel.getExpireDateString(),colored_str_2);
        txt_title_recharge_term.setText(Html.fromHtml(TextView_txt_title_recharge_term+TextView_expireDateString));

        ViewGroup.LayoutParams rechargeTerm_params = (ViewGroup.LayoutParams) txt_title_recharge_term.getLayoutParams();
        // The deadline takes 80 percent of the width left after 16 dp, minus another 24 dp. The
        // result sits beside the 20 percent purple block. The value is written into the held
        // params without a setLayoutParams call.
        rechargeTerm_params.width = (int) ((ScreenWidth - new CommonFunction().pxFromDp(context, 16)) * 0.8) - new CommonFunction().pxFromDp(context, 24);


        //set hint virtual account
        txt_hint_virtual_account = findViewById(R.id.txt_hint_virtual_account);
        txt_hint_virtual_account.setText(context.getString(R.string.txt_hint_virtual_account2));

        ViewGroup.LayoutParams txt_hint_virtual_account_params = (ViewGroup.LayoutParams) txt_hint_virtual_account.getLayoutParams();
        // The width leaves 24 dp, which matches a 12 dp margin on each side. The left margin is
        // set just below.
        txt_hint_virtual_account_params.width = ScreenWidth - (int) pxFromDp(context, 24);
        txt_hint_virtual_account.setLayoutParams(txt_hint_virtual_account_params);

        //change margin of hint virtual account
        TextView txt_hint_virtual_account_view = (TextView) findViewById(R.id.txt_hint_virtual_account);
        LinearLayout.LayoutParams txt_hint_virtual_account_layoutparams = (LinearLayout.LayoutParams) txt_hint_virtual_account_view.getLayoutParams();
        txt_hint_virtual_account_layoutparams.setMargins((int) pxFromDp(context, 12), (int) pxFromDp(context, 12), 0, 0);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home://when user clicks up button
                // The soft keyboard is hidden before leaving by the up button or the history
                // action.
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                onBackPressed();
                return true;
            case R.id.action_car_confirm://when user clicks confirm button
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                //to recharge history
                Intent intent = new Intent(this, CashRechargeHistoryActivity.class);
                startActivityForResult(intent, 0);
                finish();
                return true;
            default:
                // If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result 0, RESULT_CANCELED, also arrives when a child screen is closed with back, so any
        // plain return from a child closes this screen too.
        if (resultCode == 0) {
            finish();
        } else if (resultCode == 1) {
            setResult(1);
            finish();
        } else if (resultCode == 777) {
            // When returning from the QR screen with 777, this runs before onResume, so that
            // resume and every later one skip the refetch and keep the current display.
            isFromQRCode = true;
        }
    }
}
