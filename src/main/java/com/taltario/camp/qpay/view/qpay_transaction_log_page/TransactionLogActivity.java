/*
 * Shows a transaction log screen as tabs over a ViewPager: three tabs always, and a fourth only
 * when the stored user data's AllowEditInvoice flag equals "Y". Choosing a tab moves the pager and
 * copies the interval spinner choice from the tab just left into the tab now shown.
 * onTabUnselected records the tab being left, and the tab library calls it before onTabSelected.
 * List clicks from the fragments open a detail screen, and reload requests are limited to one per
 * second. When invoice editing is allowed, the invoice rule is fetched and saved into the route
 * data.
 */
package com.taltario.camp.qpay.view.qpay_transaction_log_page;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.taltario.camp.qpay.CommonFunction;
import com.taltario.camp.qpay.R;
import com.taltario.camp.qpay.data.InvoiceRuleModel;
import com.taltario.camp.qpay.data.TransactionLogModel;
import com.taltario.camp.qpay.data.UserDataModel;
import com.taltario.camp.qpay.library.AppSharedRouteData;
import com.taltario.camp.qpay.library.AppSharedSystemPreference;
import com.taltario.camp.qpay.restapi.mycar.API_INVOICE_GetInvoiceRule;

import java.util.ArrayList;

public class TransactionLogActivity extends AppCompatActivity implements TabFragment1.OnListFragmentInteractionListener, TabFragment1.OnReloadDataListener,TabFragment2.OnListFragmentInteractionListener, TabFragment3.OnListFragmentInteractionListener,TabFragment4.OnListFragmentInteractionListener {


    TabLayout tabLayout;

    /**
     * Time of the last accepted list click, in milliseconds. Zero means no click has been accepted
     * yet, so the first one always passes.
     */
    long previousSelectTime = 0;
    /**
     * Time of the last accepted tab selection that was allowed to copy a spinner value; zero until
     * the first selection.
     */
    long previousSelectTime_Tab = 0;
    /**
     * Time of the last accepted reload request; zero until the first request.
     */
    long previousSelectTime_Reload = 0;




    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_recharge_history);

        QueryUserData();

        CommonFunction mCommonFunction = new CommonFunction();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setViewPage();
        mCommonFunction.setActionBarAndStatusBarAndArrow(this, this, R.string.icon_transactionlog, getResources());

    }//

    /**
     * Reads the user data for the company ID stored in system preferences, then builds the tabs,
     * the pager adapter and the listeners. The returned UserDataModel is used without a null
     * check, so route data must already hold one.
     */
    public void setViewPage() {

        String mCompid = new AppSharedSystemPreference(getApplicationContext()).getCompanyID();
        AppSharedRouteData data = new AppSharedRouteData(getApplicationContext(), mCompid);
        UserDataModel userDataModel = data.getUserDataModel();

        //使用TabLayout的TabMode有兩種模式：
            /*
                MODE_FIXED 和 MODE_SCROLLABLE
                模式FIXED 是充滿螢幕寬度的TabLayout並且平均分配tab layout顯示空間
                模式SCROLLABLE 是tab item保持原始寬度並設定水平滾動
            */
        tabLayout = findViewById(R.id.tab_layout);

        // Clears the tab layout so the count passed to PagerAdapter includes only the tabs added
        // here.
        tabLayout.removeAllTabs();

        // These labels are overwritten below with localized strings once every tab exists.
        tabLayout.addTab(tabLayout.newTab().setText("Tab 1"));
        tabLayout.addTab(tabLayout.newTab().setText("Tab 2"));
        tabLayout.addTab(tabLayout.newTab().setText("Tab 3"));

        // A null flag or any value other than exactly "Y" leaves three tabs.
        if(userDataModel.getAllowEditInvoice()!=null && userDataModel.getAllowEditInvoice().equals("Y")) {
            tabLayout.addTab(tabLayout.newTab().setText("Tab 4"));
        }

        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        final ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
        // PagerAdapter receives the tab count, which is 3 or 4. Its tab1 to tab4 fields are the
        // fragments read by the tab listener below.
        final PagerAdapter adapter = new PagerAdapter
                (getSupportFragmentManager(), tabLayout.getTabCount());

        viewPager.setAdapter(adapter);

        ((TabLayout) findViewById(R.id.tab_layout)).setBackgroundColor(Color.WHITE);
        ((TabLayout) findViewById(R.id.tab_layout)).setSelectedTabIndicatorColor(Color.parseColor("#05803C"));

        ((TabLayout) findViewById(R.id.tab_layout)).setTabTextColors(Color.BLACK, Color.parseColor("#05803C"));

        tabLayout.getTabAt(0).setText(getResources().getString(R.string.txt_tab_item_all));
        tabLayout.getTabAt(1).setText(getResources().getString(R.string.txt_tab_item_income));
        tabLayout.getTabAt(2).setText(getResources().getString(R.string.txt_tab_item_expenditure));

        // Uses the same test as the fourth-tab insertion, so getTabAt(3) is only reached when that
        // tab exists.
        if (userDataModel.getAllowEditInvoice() != null && userDataModel.getAllowEditInvoice().equals("Y")) {

            tabLayout.getTabAt(3).setText(getResources().getString(R.string.txt_tab_item_prize));

        }

        //防止重複出發
        final int[] orginalTabSelected = {0};
        // When the user swipes, this listener selects the matching tab, which runs onTabSelected
        // below with the swiped-to position.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {

                long selectTime = System.currentTimeMillis();
                // Selections less than 500 ms after the last accepted one move the pager but skip
                // the spinner copy. For example, accepted at 1000, then 1300 gives 300 and only moves
                // the pager, while 1600 gives 600 and is accepted.
                long diffTime = selectTime - (previousSelectTime_Tab == 0 ? System.currentTimeMillis() : previousSelectTime_Tab);
                if (diffTime >= 500 || previousSelectTime_Tab == 0) {
                    diffTime = 0;
                    previousSelectTime_Tab = selectTime;
                } else {
                    viewPager.setCurrentItem(tab.getPosition());
                    return;
                }

                try {

                    viewPager.setCurrentItem(tab.getPosition());

                    // Copies the spinner choice from the tab just left into the new tab's spinner.
                    // For example, going from position 1 to position 0 sets tab1's
                    // interval_spinner to Integer.valueOf(tab2.getSpinner_ItemSelected()). The
                    // value must be a numeric string, or parsing throws into the catch below.
                    if(tab.getPosition() == 0 && adapter.tab1.view !=null){//到第一頁 選單值代換
                       if(orginalTabSelected[0] ==1){
                            ((Spinner) adapter.tab1.view.findViewById(R.id.interval_spinner)).setSelection(Integer.valueOf(adapter.tab2.getSpinner_ItemSelected()));
                       } else if(orginalTabSelected[0] ==2){
                           ((Spinner) adapter.tab1.view.findViewById(R.id.interval_spinner)).setSelection(Integer.valueOf(adapter.tab3.getSpinner_ItemSelected()));
                       }
                    } else if(tab.getPosition() == 1 && adapter.tab2.view !=null) {//到第2頁 選單值代換
                        if(orginalTabSelected[0] ==0){
                            ((Spinner) adapter.tab2.view.findViewById(R.id.interval_spinner)).setSelection(Integer.valueOf(adapter.tab1.getSpinner_ItemSelected()));
                        } else if(orginalTabSelected[0] ==2){
                            ((Spinner) adapter.tab2.view.findViewById(R.id.interval_spinner)).setSelection(Integer.valueOf(adapter.tab3.getSpinner_ItemSelected()));
                        }
                    } else if(tab.getPosition() == 2 && adapter.tab3.view !=null) {//到第3頁 選單值代換
                        if(orginalTabSelected[0] ==0){
                            ((Spinner) adapter.tab3.view.findViewById(R.id.interval_spinner)).setSelection(Integer.valueOf(adapter.tab1.getSpinner_ItemSelected()));
                        } else if(orginalTabSelected[0] ==1){
                            ((Spinner) adapter.tab3.view.findViewById(R.id.interval_spinner)).setSelection(Integer.valueOf(adapter.tab2.getSpinner_ItemSelected()));
                        }
                    } else if(tab.getPosition() == 3 && adapter.tab4.view != null){//到第4頁
                        // Repeats the invoice flag test, because the fourth page is only shown
                        // when that flag is "Y".
                        if(userDataModel.getAllowEditInvoice() != null && userDataModel.getAllowEditInvoice().equals("Y")) {

                            if(orginalTabSelected[0] ==0){
                                ((Spinner) adapter.tab4.view.findViewById(R.id.interval_spinner)).setSelection(Integer.valueOf(adapter.tab1.getSpinner_ItemSelected()));
                            } else if(orginalTabSelected[0] ==1){
                                ((Spinner) adapter.tab4.view.findViewById(R.id.interval_spinner)).setSelection(Integer.valueOf(adapter.tab2.getSpinner_ItemSelected()));
                            } else if(orginalTabSelected[0] ==2){
                                ((Spinner) adapter.tab4.view.findViewById(R.id.interval_spinner)).setSelection(Integer.valueOf(adapter.tab3.getSpinner_ItemSelected()));
                            }

                        }
                    }

                } catch (Exception ex) {
                    // Any failure here, such as a parse error or a fragment without a view, is
                    // printed and swallowed. The pager has already moved by then, so only the
                    // spinner copy is lost.
                    ex.printStackTrace();
                }

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

                // Holds the position being left so the next onTabSelected knows which fragment's
                // spinner to copy. A one-element array is used because the anonymous listener can
                // only capture effectively final locals.
                orginalTabSelected[0] = tab.getPosition();

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {


            }
        });

        // Fetches the invoice rule without a loading indicator, and only for users who may edit
        // invoices.
        if (userDataModel.getAllowEditInvoice() != null && userDataModel.getAllowEditInvoice().equals("Y")) {

            GetInvoiceRuleData(false);

        }

    }


    @Override
    public void onResume() {

        super.onResume();

    }

    public void setUI() {



    }

    /**
     * Reuses the car form menu and hides both its confirm and close items, so this screen shows
     * only the Up arrow.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_car_form, menu);

        MenuItem item = menu.findItem(R.id.action_car_confirm);
        item.setVisible(false);
        item=menu.findItem(R.id.action_car_close);
        item.setVisible(false);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here, including the Home/Up button.
        int id = item.getItemId();

        switch (id) {

            case android.R.id.home:

                // Keeps the soft keyboard hidden before leaving, so it does not show on the screen
                // returned to.
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

                onBackPressed();

                return true;

            case R.id.action_car_close:

                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

                finish();

                return true;

            default:
            // If we got here, the user's action was not recognized.
            // Invoke the superclass to handle it.
            return super.onOptionsItemSelected(item);

        }

    }

    /**
     * Only "CLICK" events open the detail screen, and they are throttled to one per 300 ms. For
     * example, if a click is accepted at 2000, a click at 2200 gives 200 and is ignored, and one
     * at 2400 is accepted. The item goes to the detail screen as Gson JSON under "transactionLog"
     * with request code 0, and onActivityResult handles the reply. "LONGCLICK" does nothing.
     */
    @Override
    public void onListFragmentInteraction(TransactionLogAdapter stopListAdapter, ArrayList<TransactionLogModel> transactionLogValues, TransactionLogModel item, String actionType) {

        long selectTime = System.currentTimeMillis();
        long diffTime = selectTime - (previousSelectTime == 0 ? System.currentTimeMillis() : previousSelectTime);
        if (actionType.equals("CLICK") && (diffTime >= 300 || previousSelectTime == 0)) {

            Gson gson = new Gson();
            String gsonString = "";
            Intent intent = new Intent(TransactionLogActivity.this, TransactionLogDetailActivity.class);
            gsonString = gson.toJson(item);
            intent.putExtra("transactionLog", gsonString);

            startActivityForResult(intent, 0);

            // The timestamp moves only on accepted clicks, so ignored clicks do not extend the 300
            // ms window.
            previousSelectTime = selectTime;

        } else if (actionType.equals("LONGCLICK")) {

        }

    }

    /**
     * Drops requests that arrive within 1000 ms of the last accepted one. For example, with a
     * request accepted at 5000, one at 5800 returns early and one at 6100 is accepted and reloads
     * the list.
     */
    @Override
    public void onReloadData(String refreshType, String keywords, boolean loading) {

        try {
            long selectTime_Reload = System.currentTimeMillis();
            long diffTime_Reload = selectTime_Reload - (previousSelectTime_Reload == 0 ? System.currentTimeMillis() : previousSelectTime_Reload);
            if (diffTime_Reload >= 1000 || previousSelectTime_Reload == 0) {
                diffTime_Reload = 0;
                previousSelectTime_Reload = selectTime_Reload;
            } else {
                return;
            }

            getRechargeHistoryList("");

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    private void QueryUserData() {

    }

    private void getRechargeHistoryList(String balance) {



    }

    /**
     * Builds the invoice rule API call with the auth token from the current company's route data.
     * The callback stores any non-null InvoiceRuleModel back into that route data. A null model
     * leaves the previously stored rule in place.
     */
    public void GetInvoiceRuleData(boolean isShowLoading) {

        String mCompid = new AppSharedSystemPreference(getApplicationContext()).getCompanyID();
        AppSharedRouteData data = new AppSharedRouteData(getApplicationContext(), mCompid);

        API_INVOICE_GetInvoiceRule mAPI_INVOICE_GetInvoiceRule = new API_INVOICE_GetInvoiceRule(getApplicationContext(), "", data.getAuthToken(), isShowLoading);
        mAPI_INVOICE_GetInvoiceRule.setCallBack(new API_INVOICE_GetInvoiceRule.API_Deposit_GetInvoiceRuleCallBack() {
            @Override
            public void handleResponse(Context context, InvoiceRuleModel invoiceRuleModel, String errorString) {

                // Rebuilds the route data from the callback's context and re-reads the company ID,
                // rather than reusing the objects from the enclosing method.
                String mCompid = new AppSharedSystemPreference(context).getCompanyID();
                AppSharedRouteData data = new AppSharedRouteData(context.getApplicationContext(), mCompid);

                //儲存
                if (invoiceRuleModel != null) {
                    data.setInvoiceRuleModel(invoiceRuleModel);
                }

            }

        });
        // Turns off the API's error messages for this background fetch. The callback and this flag
        // are set before post() sends the request.
        mAPI_INVOICE_GetInvoiceRule.isShowErrorMessage(false);
        mAPI_INVOICE_GetInvoiceRule.post();

    }

    @Override
    protected  void onActivityResult (int requestCode,  int resultCode, Intent data)
    {
        // A cancel result from the detail screen gives the pager a new adapter, shows page 0 and
        // requests a reload. That reload is still subject to the 1000 ms throttle.
        if (resultCode == CommonFunction.BACK_TRANSACTIONLOG_CANCEL)
        {

            final ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
            final PagerAdapter adapter = new PagerAdapter
                    (getSupportFragmentManager(), tabLayout.getTabCount());
            viewPager.setAdapter(adapter);
            viewPager.setCurrentItem(0);

            ((Spinner) adapter.tab1.view.findViewById(R.id.interval_spinner)).setSelected(true);

            onReloadData("NORMAL","", true);

            return;

        }
        else if (resultCode == CommonFunction.BACK_MAIN_PAGE)
        {
            // Passes the same result code to this screen's caller before finishing, so a request
            // to return to the main page carries on up the chain. Any other result code is
            // ignored.
            setResult(CommonFunction.BACK_MAIN_PAGE);
            finish();
            return;

        }

    }

    @Override
    public void onBackPressed()
    {
        finish();
        super.onBackPressed();
    }

}
