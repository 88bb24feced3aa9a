/*
 * Shows a searchable list of invoice donation codes and lets the user pick one for the transaction
 * log passed in through the intent. Typing in the search field and pressing the search button
 * posts the text to the invoice-rule API. A non-null response is saved into the company's shared
 * route data, and its donate-code list replaces the adapter's rows. Tapping a row copies that code
 * and name into the transaction log model and opens EditInvoiceActivity with the model as JSON.
 * The result codes it returns are passed back to this screen's caller, and this screen then
 * finishes.
 */
package com.taltario.camp.qpay.view.qpay_transaction_log_page;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.taltario.camp.qpay.CommonFunction;
import com.taltario.camp.qpay.R;
import com.taltario.camp.qpay.data.AccountSourceModel;
import com.taltario.camp.qpay.data.InvoiceDoateCodeModel;
import com.taltario.camp.qpay.data.InvoiceRuleModel;
import com.taltario.camp.qpay.data.PointSummaryTotalModel;
import com.taltario.camp.qpay.data.TransactionLogModel;
import com.taltario.camp.qpay.library.AppSharedRouteData;
import com.taltario.camp.qpay.library.AppSharedSystemPreference;
import com.taltario.camp.qpay.restapi.mycar.API_INVOICE_GetInvoiceRule;

import java.util.ArrayList;

public class InvoiceDonatorActivity extends AppCompatActivity {

    private Context context;

    /**
     * Assigned in setUI from the company ID stored in preferences.
     */
    private AppSharedRouteData routeData;
    /**
     * Replaced with a new list, not cleared, in readData and GetInvoiceRuleData. The adapter keeps
     * the list object it was given until setData hands it the new one.
     */
    private ArrayList<InvoiceDoateCodeModel> dataList = new ArrayList<>();
    private TransactionLogModel transactionLogModel;

    private Spinner interval_spinner;
    TextView txt_mypoint_title_has_activity;
    ConstraintLayout constraintLayout_point;

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView recyclerView;
    private InvoiceDonatorAdapter mAdapter;
    private InvoiceDonatorAdapter.OnListFragmentInteractionListener mOnListFragmentInteractionListener;
    private InvoiceDonatorAdapter.OnReloadDataListener mOnReloadDataListener;
    TextView empty;


    boolean isFirst  = true;

    int lastId = 0;

    private int count = 0;
    ArrayList<RadioButton> arrRadio = new ArrayList<>();



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_select_invoice_donator);

        context = this;

        CommonFunction commonFunction = new CommonFunction();
        commonFunction.setActionBarAndStatusBarAndArrow(this, this, R.string.title_invoice_donator_select, getResources());

        Gson gson = new Gson();
        // getExtras() is dereferenced directly, so this activity must be started with extras
        // present.
        String strTransactionLogModel  = getIntent().getExtras().getString("transactionLogModel", ""); //如果沒有這個值就回傳空字串
        transactionLogModel = gson.fromJson(strTransactionLogModel , TransactionLogModel.class);

        mSwipeRefreshLayout = findViewById(R.id.swiperefresh);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.colorPrimaryDark);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The search is started here and the refresh indicator is switched off right
                // afterwards, not when a response comes back.
                reloadData();
                mSwipeRefreshLayout.setRefreshing(false);
            }
        });

        recyclerView = (RecyclerView) findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));

        Gson gson2 = new Gson();
        // This is the listener handed to the adapter. A tap writes the donate code into the buyer
        // ID and the name into the buyer name. It then reopens the model under the same
        // "transactionLogModel" key it was read from, using request code 0, which onActivityResult
        // handles.
        mOnListFragmentInteractionListener = new InvoiceDonatorAdapter.OnListFragmentInteractionListener() {

            @Override
            public void onListFragmentInteraction(InvoiceDonatorAdapter templeteAdapter,
                                                  ArrayList<InvoiceDoateCodeModel> invoiceModelValues,
                                                  InvoiceDoateCodeModel InvoiceDoateCodeModel,
                                                  String clickType
            ) {
                Log.d("InvoiceDonatorActivity", "--onListFragmentInteraction--");
                transactionLogModel.setInvoiceBuyerID(InvoiceDoateCodeModel.getDonateCode());

                transactionLogModel.setInvoiceBuyerName(InvoiceDoateCodeModel.getName());

                Gson gson = new Gson();

                Intent intent = new Intent(context, EditInvoiceActivity.class);
                //用put的方式將update要用的資訊放到intent
                intent.putExtra("transactionLogModel",gson.toJson(transactionLogModel));
                startActivityForResult(intent, 0);
            }

        };


        empty = (TextView) findViewById(R.id.empty);
        // The empty-state label starts visible because dataList holds nothing until a search
        // returns.
        empty.setVisibility(View.VISIBLE);




        // On a new instance mAdapter is still null here, so the adapter is built in NORMAL mode
        // and receives that null as its adapter argument.
        if (mAdapter == null) {
                mAdapter = new InvoiceDonatorAdapter("NORMAL",
                        dataList, mAdapter, mOnListFragmentInteractionListener, context);
            } else {
                mAdapter.setListener(mOnListFragmentInteractionListener);
            }

            recyclerView.setAdapter(mAdapter);


        interval_spinner = findViewById(R.id.interval_spinner);


        // The search row is shown and the period spinner is hidden, since this screen filters only
        // by text.
        findViewById(R.id.search_transfer).setVisibility(View.VISIBLE);
        interval_spinner.setVisibility(View.GONE);

        setUI(dataList);
    }

    /**
     * Filters the donate codes already cached in route data without calling the API. A code
     * matches if its name or code contains the trimmed query. The loop stops once more than 10
     * rows are collected, so at most 11 are kept.
     */
    private void readData()
    {
        EditText search_edit_text = (EditText)findViewById(R.id.search_edit_text);
        Log.d("InvoiceDonatorActivity", "--reloadData--");
        AppSharedSystemPreference pref = new AppSharedSystemPreference(context);
        String companyId = pref.getCompanyID();
        AppSharedRouteData data = new AppSharedRouteData(context.getApplicationContext(), companyId);
        dataList = new ArrayList<>();
        ArrayList<InvoiceDoateCodeModel> arrAll = data.getInvoiceRuleModel().getDonateCodeList();
        int iCount = 0;
        for (int i = 0 ; i <arrAll.size() ; i++)
        {
            if (iCount > 10)
            {
                break;
            }
            // An empty query matches everything, so the first 11 cached codes are taken in order.
            // For example, with 30 cached codes and no query, rows 0 to 10 are added.
            if (search_edit_text.getText().toString() == null|| search_edit_text.getText().toString().equals(""))
            {
                dataList.add(arrAll.get(i));
                iCount++;
            }
            else
            {
                if (arrAll.get(i).getName().contains(search_edit_text.getText().toString().trim())||
                        arrAll.get(i).getDonateCode().contains(search_edit_text.getText().toString().trim()))
                {
                    dataList.add(arrAll.get(i));
                    iCount++;
                }
            }
        }
        // The empty label is shown or hidden from the filtered result count.
        empty = (TextView) findViewById(R.id.empty);
        if(dataList.size()>0)
            empty.setVisibility(View.GONE);
        else
            empty.setVisibility(View.VISIBLE);

    }

    /**
     * Performs the remote search. The route data is built from the company ID in preferences so
     * that the auth token belongs to the current company.
     */
    public void GetInvoiceRuleData()
    {
        AppSharedSystemPreference pref = new AppSharedSystemPreference(getApplicationContext());
        String companyId = pref.getCompanyID();
        AppSharedRouteData data = new AppSharedRouteData(getApplicationContext(), companyId);

        EditText search_edit_text = (EditText)findViewById(R.id.search_edit_text);
        Log.d("InvoiceDonatorActivity", "--GetInvoiceRuleData--");
        // An empty search field returns before any request, so the list and the adapter keep
        // whatever they showed before.
        if (search_edit_text.getText().toString() == null|| search_edit_text.getText().toString().equals(""))
            return;
        else
        {
            dataList = new ArrayList<>();
            // The untrimmed search text is sent together with the stored auth token.
            API_INVOICE_GetInvoiceRule api_invoice_getInvoiceRule = new API_INVOICE_GetInvoiceRule(getApplicationContext(),
                    search_edit_text.getText().toString(),data.getAuthToken() ,true);
            api_invoice_getInvoiceRule.setCallBack(new API_INVOICE_GetInvoiceRule.API_Deposit_GetInvoiceRuleCallBack() {
                @Override
                public void handleResponse( Context context, InvoiceRuleModel invoiceRuleModel, String message) {
                    AppSharedSystemPreference pref = new AppSharedSystemPreference(context);
                    String companyId = pref.getCompanyID();
                    AppSharedRouteData data = new AppSharedRouteData(context.getApplicationContext(), companyId);
                    // A null model changes nothing, so the previous rows and label stay as they
                    // were.
                    if (invoiceRuleModel != null) {
                        // The response is stored in route data before the rows are copied out of
                        // it. This way readData and PointSummary later work from this latest
                        // result.
                        data.setInvoiceRuleModel(invoiceRuleModel);
                        dataList = new ArrayList<>();

                        for (int i = 0 ; i <data.getInvoiceRuleModel().getDonateCodeList().size() ; i ++)
                            dataList.add(data.getInvoiceRuleModel().getDonateCodeList().get(i));

                        empty = (TextView) findViewById(R.id.empty);
                        if(dataList.size()>0)
                            empty.setVisibility(View.GONE);
                        else
                            empty.setVisibility(View.VISIBLE);

                        // The adapter only sees the new rows after setData, because dataList was
                        // reassigned rather than filled in place.
                        mAdapter.setData(dataList);
                    }
                }
            });
            // Error messages from this request are turned off.
            api_invoice_getInvoiceRule.isShowErrorMessage(false);
            api_invoice_getInvoiceRule.post();
        }
    }





    /**
     * Both pull-to-refresh and the search button go through here to the remote search.
     */
    private void reloadData() {
        Log.d("reloadData", "--reloadData--");

        GetInvoiceRuleData();
    }




    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_car_form, menu);
        // Both menu items are hidden, so the only action bar navigation left is the home arrow.
        menu.findItem(R.id.action_car_confirm).setVisible(false);
        menu.findItem(R.id.action_car_close).setVisible(false);

        return true;
    }


    /*Method to convert Pixel to DP*/
    public static float dpFromPx(final Context context, final float px) {
        // The pixel value is divided by the screen density. For example, 100 px at density 2.0
        // gives 50 dp.
        return px / context.getResources().getDisplayMetrics().density;
    }

    /*Method to convert DP to Pixel*/
    public static float pxFromDp(final Context context, final float dp) {
        // The inverse of dpFromPx. For example, 50 dp at density 2.0 gives 100 px.
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /**
     * Builds a point-summary model with a blank account and zero balances. Each cached donate code
     * becomes one account source, with the code as the source type and the name as the
     * description. The loop breaks once the index passes 200, so at most 201 sources are added.
     */
    private void PointSummary(boolean isGetFirstPricePlan)
    {

        PointSummaryTotalModel model = new PointSummaryTotalModel();

        model.setAccountID("");
        model.setAccountName("");

        model.setBalance(0);

        model.setActivityBalance(0);

        ArrayList<AccountSourceModel> list = new ArrayList<>();
        AppSharedSystemPreference preference = new AppSharedSystemPreference(context);
        String companyID = preference.getCompanyID();

        AppSharedRouteData data = new AppSharedRouteData(context.getApplicationContext(), companyID);

        for(int i = 0 ; i < data.getInvoiceRuleModel().getDonateCodeList().size() ; i++)
        {
            if(i > 200)
                break;
            AccountSourceModel accountSourceModel = new AccountSourceModel();
            accountSourceModel.setSourceType(data.getInvoiceRuleModel().getDonateCodeList().get(i).getDonateCode());
            accountSourceModel.setDescription(data.getInvoiceRuleModel().getDonateCodeList().get(i).getName());
            list.add(accountSourceModel);
        }
        model.setAccountSourceCollection(list);

    }

    /**
     * Connects the search button and the search field's text watcher.
     */
    public void setUI(ArrayList<InvoiceDoateCodeModel> list)
    {

        AppSharedSystemPreference preference = new AppSharedSystemPreference(context);
        String companyID = preference.getCompanyID();
        routeData = new AppSharedRouteData(context.getApplicationContext(), companyID);

        View btnSearch = findViewById(R.id.btnSearch);
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The empty label's text is set to the no-data string before searching, so a
                // search that returns nothing shows that message.
                empty.setText(R.string.no_data);
                reloadData();
                // After the search starts, the soft keyboard is closed using the search field's
                // window token. The null check covers the case where no input service is
                // available.
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hide the keyboard using the search field's window token
                View view = findViewById(R.id.search_edit_text);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        });

        TextView txt = (TextView)findViewById(R.id.search_edit_text);
        txt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clearing the field triggers the search button. GetInvoiceRuleData then returns
                // early on the empty text, so the last results stay in place and the keyboard is
                // hidden.
                if(s.length() == 0)
                    findViewById(R.id.btnSearch).callOnClick();
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });


    }




    /**
     * On "CLICK", this also marks the invoice type as DONATE before setting the buyer code and
     * name. The model is sent under the key "transactionLog". On "LONGCLICK" nothing happens.
     */
    public void onListFragmentInteraction(InvoiceDonatorAdapter templeteAdapter,
                                          ArrayList<InvoiceDoateCodeModel> invoiceModelValues,
                                          InvoiceDoateCodeModel InvoiceDoateCodeModel,
                                          String clickType
    ) {
        Log.d("InvoiceDonatorActivity", "--onListFragmentInteraction--");
        if (clickType.equals("CLICK")) {
            transactionLogModel.setInvoiceType("DONATE");
            transactionLogModel.setInvoiceBuyerID(InvoiceDoateCodeModel.getDonateCode());
            transactionLogModel.setInvoiceBuyerName(InvoiceDoateCodeModel.getName());



            Gson gson = new Gson();

            Intent intent = new Intent(this, EditInvoiceActivity.class);
            //用put的方式將update要用的資訊放到intent
            intent.putExtra("transactionLog",gson.toJson(transactionLogModel));
            startActivityForResult(intent, 0);
        } else if (clickType.equals("LONGCLICK")) {
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The soft keyboard is forced hidden before leaving, both for the home arrow and
                // for the close item.
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                onBackPressed();
                return true;
            case R.id.action_car_close:
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                this.finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The cancel code, 1, and the main-page code are each copied to this screen's own result
        // before it finishes, so the chain of screens closes back to the caller. Any other result
        // code leaves this screen open.
        if(resultCode == CommonFunction.BACK_TRANSACTIONLOG_CANCEL) {
            setResult(CommonFunction.BACK_TRANSACTIONLOG_CANCEL);
            finish();
        }
        else if(resultCode == 1) {
            setResult(1);
            finish();
        }
        else if(resultCode == CommonFunction.BACK_MAIN_PAGE) {
            setResult(CommonFunction.BACK_MAIN_PAGE);
            finish();
        }
    }


    @Override
    public void onBackPressed(){
        super.onBackPressed();
    }

}
