/*
 * Shows the recharge history in a ViewPager with a tab bar; only one tab is created, and the tab
 * bar is hidden. When a tab is selected, its fragment's interval spinner takes the selection of
 * the tab that was shown before, which is recorded when a tab is unselected. A tapped history
 * entry is sent as JSON, with its amount and a history flag, to
 * CashRechargeVirtualAccountActivity. The close item returns RESULT_FIRST_USER, which
 * CashRechargeActivity treats as a request to close as well.
 */
package com.taltario.camp.qpay.view.qpay_recharge_page;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.taltario.camp.qpay.CommonFunction;
import com.taltario.camp.qpay.R;
import com.taltario.camp.qpay.data.DepositCollectionModel;

import java.util.ArrayList;

/**
 * Receives list taps and reload requests from the history fragments through TabFragment1's
 * listener interfaces.
 */
public class CashRechargeHistoryActivity extends AppCompatActivity implements TabFragment1.OnListFragmentInteractionListener,TabFragment1.OnReloadDataListener {


    Context context;

    public void setUI() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recharge_history);

        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        final TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        TabLayout.Tab tab_one = tabLayout.newTab();
        tab_one.setText("Tab 1");
        tabLayout.addTab(tab_one);


        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);


        ((TabLayout) findViewById(R.id.tab_layout)).setBackgroundColor(Color.WHITE);
        ((TabLayout) findViewById(R.id.tab_layout)).setSelectedTabIndicatorColor(Color.RED);
        ((TabLayout) findViewById(R.id.tab_layout)).setTabTextColors(Color.BLACK, Color.RED);
        tabLayout.getTabAt(0).setText(R.string.txt_tab_item_all);


        tabLayout.setVisibility(View.GONE);


        final ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
        // The adapter gets the tab count, which is 1 here because only one tab is added.
        final PagerAdapter adapter = new PagerAdapter
                (getSupportFragmentManager(), tabLayout.getTabCount());
        viewPager.setAdapter(adapter);
        // Single-element array so the anonymous listener can update it; it holds the position of
        // the tab shown last.
        final int[] orginalTabSelected = {0};
        // Swiping the pager updates the selected tab.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The tab fragments are read through fields on the adapter: tab1, tab2 and tab3
                // for positions 0, 1 and 2.
                viewPager.setCurrentItem(tab.getPosition());


                if (tab.getPosition()==0)
                {
                    if (orginalTabSelected[0] ==1)
                    {
                        // Example: leaving position 1 for position 0 parses tab2's selected
                        // spinner index from its string and applies it to tab1's spinner.
                        Spinner sp1 = adapter.tab1.view.findViewById(R.id.interval_spinner);

                        int selected = Integer.valueOf(adapter.tab2.getSpinner_ItemSelected());

                        sp1.setSelection(selected );
                    }
                    else if (orginalTabSelected[0] ==2)
                    {   Spinner sp1 = adapter.tab1.view.findViewById(R.id.interval_spinner);
                        int selected = Integer.valueOf(adapter.tab3.getSpinner_ItemSelected());

                        sp1.setSelection(selected );
                    }
                }
                else if (tab.getPosition()==1)
                {
                    if (orginalTabSelected[0] ==0)
                    {    Spinner sp2 = adapter.tab2.view.findViewById(R.id.interval_spinner);

                        int selected = Integer.valueOf(adapter.tab1.getSpinner_ItemSelected());

                        sp2.setSelection(selected );
                    }
                    else if (orginalTabSelected[0] ==2)
                    {   Spinner sp2 = adapter.tab2.view.findViewById(R.id.interval_spinner);
                        int selected = Integer.valueOf(adapter.tab3.getSpinner_ItemSelected());
                        sp2.setSelection(selected );
                    }
                }
                else if (tab.getPosition()==2)
                {
                    if (orginalTabSelected[0] ==0)
                    {   Spinner sp3 = adapter.tab3.view.findViewById(R.id.interval_spinner);
                        int selected = Integer.valueOf(adapter.tab1.getSpinner_ItemSelected());
                        sp3.setSelection(selected );
                    }
                    else if (orginalTabSelected[0] ==1)
                    {
                        Spinner sp3 = adapter.tab3.view.findViewById(R.id.interval_spinner);
                        int selected = Integer.valueOf(adapter.tab2.getSpinner_ItemSelected());
                        sp3.setSelection(selected );
                    }
                }
            }


            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // TabLayout calls this for the old tab before onTabSelected for the new one, so
                // the position is ready when the spinner copy runs.
                orginalTabSelected[0] = tab.getPosition();
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                tab.getPosition();
            }
        });

        context = this;

        setTitle("");
        // The title is cleared first, then the action bar is set up with the history title.
        new CommonFunction().setActionBarAndStatusBar(this, this, R.string.btn_title_recharge_history);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Use getMenuInflater() to get a MenuInflater instance, then call inflate on it
        // to render your menu resource file into the menu that Android passes into the onCreateOptionsMenu method.
        getMenuInflater().inflate(R.menu.menu_car_form, menu);

        final MenuItem itemconfirm = menu.findItem(R.id.action_car_confirm);
        itemconfirm.setVisible(false);

        final MenuItem itemclose = menu.findItem(R.id.action_car_close);
        itemclose.setVisible(true);



        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                // No result is set, so CashRechargeActivity receives the cancelled result and
                // clears its amount field.
                onBackPressed();
                return true;
            case R.id.action_car_close:
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                // RESULT_FIRST_USER (1) makes CashRechargeActivity set result 1 and finish as
                // well.
                setResult(Activity.RESULT_FIRST_USER, null);
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onListFragmentInteraction(RechargeHistoryAdapter mItemAdapter, ArrayList<DepositCollectionModel> datasource, DepositCollectionModel item, String isLongClick)
    {
        // The click type arrives as a string: "CLICK" opens the entry, and "LONGCLICK" does
        // nothing.
        if (isLongClick.equals("CLICK"))
        {

            Gson gson = new Gson();

            Intent intent = new Intent(context, CashRechargeVirtualAccountActivity.class);
            // The amount goes through a string with commas removed before it is parsed back to an
            // int.
            intent.putExtra("amount", Integer.valueOf(String.valueOf(item.getAmount()).replace(",","")));
            intent.putExtra("isFromRechargeHistory", true);
            // The whole entry is serialized with Gson under "rechargeHistory";
            // CashRechargeQRCodeActivity reads an extra of the same name and type.
            intent.putExtra("rechargeHistory",gson.toJson(item) );
            startActivityForResult(intent,0);
        }
        else
        {
            if (isLongClick.equals("LONGCLICK"))
            {

            }
        }
    }

    @Override
    public void onReloadData(String accepted_order_list_json, String all_order_list_json, boolean isRefreshCredit) {
        // Every reload request, whatever its arguments, calls getRechargeHistoryList with an empty
        // string.
        getRechargeHistoryList("");
    }

    private void QueryUserData() {}

    private void getRechargeHistoryList(String isShow) {}

}
