/*
 * Hosts a tabbed payee picker for transfers: a TabLayout mirrors a ViewPager whose pages come from
 * PagerAdapter, and picking a payee in a list fragment opens the next screen. transferKind decides
 * whether two tabs (internal and QR code) or three (internal, external, QR code) are built. When
 * the user switches tabs, the interval spinner choice from the tab being left is copied into the
 * tab being shown, using a one-element array that onTabUnselected fills. Results from the launched
 * screens come back through onActivityResult, which can pass a return-to-main result further up.
 */
package com.taltario.camp.qpay.view.qpay_transfer_page;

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
import com.taltario.camp.qpay.data.PayeeAccountModel;
import com.taltario.camp.qpay.data.TransactionLogModel;
import com.taltario.camp.qpay.view.qpay_code_page.CodeScanWithAmountActivity;

import java.util.ArrayList;

public class TransferActivity extends AppCompatActivity implements TabFragment1.OnListFragmentInteractionListener, TabFragment1.OnReloadDataListener, TabFragment2.OnListFragmentInteractionListener, TabFragment3.OnListFragmentInteractionListener {

    /**
     * Selects the tab set: 2 builds internal plus QR code, 3 puts an external tab between them.
     * With the value 2 set here, two tabs are created and page 1 is handled as adapter.tab3 in the
     * spinner sync below.
     */
    int transferKind =2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view must be set before any findViewById below, or each lookup returns null.
        setContentView(R.layout.activity_recharge_history);
        QueryUserData();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Registering the toolbar first is what makes getSupportActionBar return it instead of
        // null.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true); //在左上角的桌面圖示後方產生向左鍵頭
        final TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        tabLayout.addTab(tabLayout.newTab().setText("Tab 1"));
        tabLayout.addTab(tabLayout.newTab().setText("Tab 2"));
        // A third tab exists only in kind 3; getTabAt(2) below is guarded the same way, since in
        // kind 2 it would return null.
        if ( transferKind == 3) {
            tabLayout.addTab(tabLayout.newTab().setText("Tab 3"));
        }
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        ((TabLayout) findViewById(R.id.tab_layout)).setBackgroundColor( Color.WHITE );

        ((TabLayout) findViewById(R.id.tab_layout)).setSelectedTabIndicatorColor( Color.parseColor("#05803C") );
        // setTabTextColors(未被選擇的顏色, 選擇的顏色)
        ((TabLayout) findViewById(R.id.tab_layout)).setTabTextColors(Color.BLACK, Color.parseColor("#05803C"));
        tabLayout.getTabAt(0).setText(R.string.txt_tab_item_internal);
        // Page 1 is the QR code tab in kind 2 and the external tab in kind 3.
        tabLayout.getTabAt(1).setText( transferKind == 2 ? R.string.txt_tab_item_qrcode : R.string.txt_tab_item_external);

        if ( transferKind == 3) {
            tabLayout.getTabAt(2).setText(R.string.txt_tab_item_qrcode);
        }



        final ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
        // The page count is read from the tab layout, so all tabs must be added before this line;
        // pages and tabs then stay one to one.
        final PagerAdapter adapter = new PagerAdapter
                (getSupportFragmentManager(), tabLayout.getTabCount());

        viewPager.setAdapter(adapter);

        // position of the tab that was selected before the current one
        final int[] orginalTabSelected = { 0 };

        // Swipes move the tab indicator through this listener, while taps move the pager through
        // onTabSelected, so the two stay in step in both directions.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        // The previous position lives in a one-element array because the anonymous listener can
        // change an array slot but not a captured local variable.
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());


                // carry the interval spinner selection over from the previously selected tab
                if (tab.getPosition() == 0) {
                    // Arriving at page 0, the previous page's spinner index is copied. Example in
                    // kind 2: leaving page 1 sets orginalTabSelected to 1, so the else-if branch
                    // reads adapter.tab3's selection, because page 1 is the QR code page.
                    if (orginalTabSelected[0] == 1 && transferKind == 3) {
                        ((Spinner) adapter.tab1.view.findViewById(R.id.interval_spinner))
                                .setSelection(Integer.valueOf(adapter.tab2.getSpinner_ItemSelected()));
                    }
                    else if (orginalTabSelected[0] == 2 || (orginalTabSelected[0] == 1 && transferKind == 2)) {
                        ((Spinner) adapter.tab1.view.findViewById(R.id.interval_spinner))
                                .setSelection(Integer.valueOf(adapter.tab3.getSpinner_ItemSelected()));

                    }

                }
                else if (tab.getPosition() == 1 && transferKind == 3) {
                    // Only in kind 3 is page 1 the external tab backed by adapter.tab2; it takes
                    // the index from tab1 or tab3, depending on which page the user came from.
                    if (orginalTabSelected[0] == 0) {
                        ((Spinner) adapter.tab2.view.findViewById(R.id.interval_spinner))
                                .setSelection(Integer.valueOf(adapter.tab1.getSpinner_ItemSelected()));
                    } else if (orginalTabSelected[0] == 2) {
                        ((Spinner) adapter.tab2.view.findViewById(R.id.interval_spinner))
                                .setSelection(Integer.valueOf(adapter.tab3.getSpinner_ItemSelected()));
                    }
                }
                else if (tab.getPosition() == 2 ||(tab.getPosition() == 1 && transferKind == 2)) {
                    // This branch covers the page served by adapter.tab3: position 2 in kind 3, or
                    // position 1 in kind 2.
                    if (orginalTabSelected[0] == 0) {

                        ((Spinner) adapter.tab3.view.findViewById(R.id.interval_spinner))
                                .setSelection(Integer.valueOf(adapter.tab1.getSpinner_ItemSelected()));

                    } else if (orginalTabSelected[0] == 1) {

                        ((Spinner) adapter.tab3.view.findViewById(R.id.interval_spinner))
                                .setSelection(Integer.valueOf(adapter.tab2.getSpinner_ItemSelected()));

                    }
                }


            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // TabLayout reports the old tab as unselected before it reports the new one as
                // selected, so onTabSelected sees the position being left here.
                orginalTabSelected[0] = tab.getPosition();
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                tab.getPosition();
            }
        });




        new CommonFunction().setActionBarAndStatusBarAndArrow(this, this, R.string.title_choose_transfer_user, getResources());

    }

    public void setUI() {

    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_car_form, menu);
        // Both form actions from the shared menu are hidden, leaving only the Up arrow in the bar.
        MenuItem actionItem = menu.findItem(R.id.action_car_confirm);
        actionItem.setVisible(false);
        actionItem = menu.findItem(R.id.action_car_close);
        actionItem.setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // The keyboard is forced hidden before leaving, both on Up navigation here and on
            // close below.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); //強制隱藏鍵盤
            onBackPressed();
            return true;
        } else if (id == R.id.action_car_close) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); //強制隱藏鍵盤
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onListFragmentInteraction(final TransferAdapter item, ArrayList<PayeeAccountModel> data, final PayeeAccountModel transferListModelItem, String proc) {
        // CLICK1 comes from a payee row. The payee's name, plant name and department are sent as
        // store fields with zero balances and empty transaction ids, the whole payee is added as
        // Gson JSON, and isTransfer marks the scan screen as a transfer.
        if (proc.equals("CLICK1")) {
            // call next page
            Intent amountIntent = new Intent(TransferActivity.this, CodeScanWithAmountActivity.class);
            amountIntent.putExtra("balance", 0);
            amountIntent.putExtra("activityBalance", 0);
            amountIntent.putExtra("store", transferListModelItem.getName());
            amountIntent.putExtra("store_desc", transferListModelItem.getCompanyPlantName());
            amountIntent.putExtra("store_validity_period", "");
            amountIntent.putExtra("counterID", transferListModelItem.getDepName());
            amountIntent.putExtra("transactionID", "");
            amountIntent.putExtra("referenceID", "");
            amountIntent.putExtra("orderNO", "");
            amountIntent.putExtra("sourceType", "");
            amountIntent.putExtra("isTransfer", true);

            Gson gson = new Gson();
            String json = gson.toJson(transferListModelItem);
            amountIntent.putExtra("transferListModel", json);

            // Both launches use request code 0, so onActivityResult tells them apart only by
            // result code.
            startActivityForResult(amountIntent, 0);
        }
        if (proc.equals("CLICK2")) {
            // CLICK2 opens the external transfer form with no extras.
            final Intent intentGo = new Intent(this, TransferExternalActivity.class);
            startActivityForResult(intentGo, 0);

        }
        if (proc.equals("LONGCLICK")) {

        }
    }

    @Override
    public void onListFragmentInteraction(TransferAdapter item, ArrayList<TransactionLogModel> data, TransactionLogModel transactionLogModelItem, String proc) {
        if (proc.equals("CLICK")) {
        }
        if (proc.equals("LONGCLICK")) {

        }
    }

    @Override
    public void onReloadData(String orderNo, String recipient, boolean reset) {
        // The arguments are not used; the reload is always requested with an empty order number.
        getRechargeHistoryList("");
    }

    private void QueryUserData() {

    }

    private void getRechargeHistoryList(String orderNo) {
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // BACK_MAIN_PAGE is forwarded to this screen's caller before finishing, so a chain of
        // screens unwinds back to the main page; a cancel result leaves this screen open.
        if (resultCode == CommonFunction.BACK_TRANSACTIONLOG_CANCEL) {
        } else if (resultCode == CommonFunction.BACK_MAIN_PAGE) {
            setResult(CommonFunction.BACK_MAIN_PAGE);
            finish();
        }
    }

}
