/*
 * Shows the user's deposit history as a list filtered by a chosen time span. On view creation it
 * fills the list from locally stored deposits and wires up a swipe-to-refresh gesture and a
 * five-option interval spinner. Pulling to refresh fetches new entries through a balance-log API
 * call, stores them in the local database and then re-filters. Filtering reads deposits from the
 * database, keeps non-negative amounts newer than a cutoff taken from the spinner position, sorts
 * them newest first and swaps in a new adapter. The spinner position, kept as a string, is the
 * state shared by the spinner listener, the fetch callback and the filter.
 */
package com.taltario.camp.qpay.view.qpay_transaction_log_page;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.taltario.camp.qpay.CommonFunction;
import com.taltario.camp.qpay.R;
import com.taltario.camp.qpay.data.TransactionLogModel;
import com.taltario.camp.qpay.library.AppSharedRouteData;
import com.taltario.camp.qpay.library.AppSharedSystemPreference;
import com.taltario.camp.qpay.myDB.TransactionLogs;
import com.taltario.camp.qpay.restapi.mycar.API_Statement_Balancelog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

/**
 * onCreateView must run before GetTransactionLog or the filter, because both use the recycler view
 * and root view that it sets.
 */
public class TabFragment2 extends Fragment {
    Display display;
    View view;
    /**
     * Spinner position as a decimal string, used as an index into arrSpinner by the filter; it
     * starts at "0", the one-week option.
     */
    private String spinner_ItemSelected = "0";
    private TransactionLogAdapter2 mAdapter;
    private OnListFragmentInteractionListener mOnListFragmentInteractionListener;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    //搜尋
    private EditText tvSearchName;
    private OnReloadDataListener mOnReloadDataListener;
    private RecyclerView recyclerView;
    private AppSharedRouteData routeData;
    private Spinner interval_spinner;//選擇區間
    /**
     * Lookback for each spinner position, in the same order as the spinner items. The -7 at index
     * 0 counts days and every other entry counts months, so position 3 (half year) moves the
     * cutoff back six months.
     */
    private int[] arrSpinner = {-7,-1,-3,-6,-12};
    /**
     * Falls back to "0" when the stored position is null, so callers always get a parseable index.
     */
    public String getSpinner_ItemSelected(){
        if(spinner_ItemSelected == null){
            spinner_ItemSelected = "0";
        }
        return spinner_ItemSelected;
    }


    public TabFragment2() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Re-read from preferences on every fetch; it keys the route data that holds the saved payment
     * date and the cached screen size.
     */
    private String mCompanyId = "";

    /**
     * Shows every locally stored log at once, then posts a balance-log request that carries the
     * saved payment date, with forcereload passed straight through. It uses recyclerView, so it
     * needs onCreateView to have run.
     */
    public void GetTransactionLog(final boolean forcereload) {

        mCompanyId = new AppSharedSystemPreference(getContext()).getCompanyID();
        routeData = new AppSharedRouteData(getContext(),mCompanyId);

        final TransactionLogs dbTransactionLogs = new TransactionLogs(getContext());
        ArrayList<TransactionLogModel> templs = dbTransactionLogs.getAll();
        // The adapter is built only once; later calls keep it and just refresh its listener.
        if(mAdapter == null){
            mAdapter = new TransactionLogAdapter2("NORMAL", templs, null,mOnListFragmentInteractionListener,getContext());
        }else{
            mAdapter.setListener(mOnListFragmentInteractionListener);
        }
        recyclerView.setAdapter(mAdapter);

        // The route data's saved payment date is sent with the request, and it is overwritten
        // after each non-empty response.
        API_Statement_Balancelog mApi_statement_balancelog = new API_Statement_Balancelog(getContext(), "", "", routeData.getPaymentDate(), "",forcereload);

        mApi_statement_balancelog.setCallBack(new API_Statement_Balancelog.API_Statement_BalancelogCallBack() {
            @Override
            public void handleResponse(Context context ,ArrayList<TransactionLogModel> transactionLogs , String str_err_msg) {
                try {
                    // Stops the refresh indicator whether the response carries data or an error.
                    mSwipeRefreshLayout.setRefreshing(false);
                    AppSharedSystemPreference appSharedSystemPreference = new AppSharedSystemPreference(context);
                    String companyid= appSharedSystemPreference.getCompanyID();
                    AppSharedRouteData routeData =  new AppSharedRouteData(context.getApplicationContext(),companyid);


                    // Screen size comes from route data when a cached width is positive. Otherwise
                    // it is read from the display and cached, which needs the callback context to
                    // be an Activity; any exception is caught below and skips the rest.
                    if(routeData.getDisplayWidth() > 0 && routeData.getDisplayWidth() > 0){
                        ScreenWidth = routeData.getDisplayWidth();
                        ScreenHeight = routeData.getDisplayHeight();
                    }else{
                        display = ((Activity) context).getWindowManager().getDefaultDisplay();
                        ScreenWidth = display.getWidth();
                        ScreenHeight = display.getHeight();

                        routeData.setDisplayWidth(display.getWidth());
                        routeData.setDisplayHeight(display.getHeight());
                    }
                // New entries are merged into the database before re-filtering, because the filter
                // reads only the database. The first entry's payment date then becomes the one
                // sent on the next request.
                if(transactionLogs != null && transactionLogs.size() > 0){
                    dbTransactionLogs.bulkAction(transactionLogs);
                    getRechargeHistoryList(String.valueOf(spinner_ItemSelected));
                    routeData.setPaymentDate(transactionLogs.get(0).getPaymentDate());
                }else if(!str_err_msg.isEmpty() && str_err_msg!=null && !str_err_msg.isEmpty()){
                    Dialog dlg = new CommonFunction().showProgressDialog(ScreenWidth ,ScreenHeight, context, str_err_msg);
                    dlg.findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            getActivity().finish();
                        }
                    });
                    // Skips showing the dialog when the activity is already finishing, so no
                    // window is opened for a closing activity.
                    if(!((Activity)context).isFinishing()) {
                        dlg.show();
                    }
                }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        mApi_statement_balancelog.isShowErrorMessage(false);
        mApi_statement_balancelog.post();

    }

    /**
     * Screen size used to size the error dialog; both values are filled in by the fetch callback
     * and stay 0 until a response arrives.
     */
    int ScreenWidth = 0;
    int ScreenHeight = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        // The tab_fragment_1 layout supplies the list, swipe layout, spinner and empty-text views
        // that this class looks up.
        view = inflater.inflate(R.layout.tab_fragment_1, container, false);
        mSwipeRefreshLayout = view.findViewById(R.id.swiperefresh);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.colorPrimaryDark);
        // Pull-to-refresh goes through reloadData, which refetches without forcing.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadData();
            }
        });

        recyclerView = (RecyclerView) view.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        final Gson gson = new Gson();
        java.util.ArrayList<TransactionLogModel> arrList = new ArrayList<TransactionLogModel>();
        java.util.ArrayList<TransactionLogModel> deposits = new ArrayList<TransactionLogModel>();

        String companyid = new AppSharedSystemPreference(getContext()).getCompanyID();
        AppSharedRouteData routeData = new AppSharedRouteData(getContext(),companyid);

        final TransactionLogs dbTransactionLogs = new TransactionLogs(getContext());
        // Until the filter runs, the list shows every stored deposit, including negative amounts.
        deposits = dbTransactionLogs.getAll_Deposit();
        for (TransactionLogModel log : deposits) {
            if(log.getAmount() >= 0){
                arrList.add(log);
            }
        }

        if(mAdapter == null){
            mAdapter = new TransactionLogAdapter2("NORMAL", deposits, null,mOnListFragmentInteractionListener,getContext());
        }else{
            mAdapter.setListener(mOnListFragmentInteractionListener);
        }
        recyclerView.setAdapter(mAdapter);

        interval_spinner = (Spinner) view.findViewById(R.id.interval_spinner);
        ViewGroup.LayoutParams layoutParams = interval_spinner.getLayoutParams();
        // Fixed 49 dp height converted to pixels; at density 2.0 that is 98 px.
        layoutParams.height = (int)pxFromDp(this.getContext(),49f);
        interval_spinner.setLayoutParams(layoutParams);
        interval_spinner.setBackgroundColor(Color.WHITE);
        //time_interval
        String[] items = new String[]{getContext().getString(R.string.spinner_item_week),
                getContext().getString(R.string.spinner_item_month),
                getContext().getString(R.string.spinner_item_season),
                getContext().getString(R.string.spinner_item_half_year),
                getContext().getString(R.string.spinner_item_year)};
        // The item order must match arrSpinner: week, month, season, half year, year.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(),
                R.layout.spinner_item, android.R.id.text1, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        interval_spinner.setAdapter(adapter);
        interval_spinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent,
                                               View view, int position, long id) {
                        // Stores the position so the fetch callback re-filters with the same span,
                        // then filters straight away.
                        spinner_ItemSelected = String.valueOf(position);
                        getRechargeHistoryList(spinner_ItemSelected);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                }
        );

        return view;
    }

    /**
     * Inverse of pxFromDp: 98 px at density 2.0 gives 49 dp.
     */
    static public float dpFromPx(final Context context, final float px) {
        return px / context.getResources().getDisplayMetrics().density;
    }

    static public float pxFromDp(final Context context, final float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host without OnListFragmentInteractionListener fails at attach; the reload listener is
        // optional.
        if (context instanceof OnListFragmentInteractionListener) {
            mOnListFragmentInteractionListener = (OnListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
        if (context instanceof OnReloadDataListener) {
            mOnReloadDataListener = (OnReloadDataListener) context;
        }
    }

    /**
     * Both branches refetch without forcing. A host that implements OnReloadDataListener is also
     * told to reload, with tag NORMAL and an empty filter.
     */
    private void reloadData() {

        if(mOnReloadDataListener != null){
            GetTransactionLog(false);
            mOnReloadDataListener.onReloadData("NORMAL","",false);
        }else
        {
            GetTransactionLog(false);
        }
    }

    /**
     * 依選擇區間篩選本機儲值紀錄並更新列表
     * */
    private void getRechargeHistoryList(String snipperItem) {
        // A non-numeric or out-of-range position throws here and is swallowed by the outer catch,
        // which leaves the list as it was.
        try {
            AppSharedSystemPreference sharedPreference = new AppSharedSystemPreference(view.getContext());
            final TransactionLogs dbTransactionLogs = new TransactionLogs(getContext());
            final Gson gson = new Gson();
            ArrayList<TransactionLogModel> deposits ;
            deposits = dbTransactionLogs.getAll_Deposit();

            ArrayList<TransactionLogModel> filteredDeposits = new ArrayList<TransactionLogModel>();

            /**日期**/
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss");
            Calendar calendar = Calendar.getInstance();

            // Position 0 moves the calendar back 7 days and the others move it back whole months.
            // For example, position 2 on 15 May gives a cutoff of 15 February at the current time
            // of day.
            if(arrSpinner[Integer.valueOf(snipperItem)] == -7){
                calendar.add(Calendar.DAY_OF_MONTH, arrSpinner[Integer.valueOf(snipperItem)]);
            }else{
                calendar.add(Calendar.MONTH, arrSpinner[Integer.valueOf(snipperItem)]);
            }

            Date minDate = calendar.getTime();


            // Keeps deposits with a non-negative amount dated strictly after the cutoff. An entry
            // whose date fails to convert is skipped by the inner catch without dropping the rest.
            for(TransactionLogModel log:deposits ){
                try {
                    if(log.getAmount() >= 0) {
                        Date myDate = new CommonFunction().ConvertToDate(log.getPaymentDate());
                        int number = myDate.compareTo(minDate);
                        if (number > 0) {
                            filteredDeposits.add(log);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Builds a new adapter on every filter run, using the application context; later
            // fetches reuse this instance.
            mAdapter = new TransactionLogAdapter2("NORMAL", filteredDeposits, null,mOnListFragmentInteractionListener,view.getContext().getApplicationContext());

            // The empty-state view is visible exactly when no entry passed the filter.
            TextView empty = (TextView)this.view.findViewById(R.id.empty);
            if(empty != null){
                if(filteredDeposits.size() == 0){empty.setVisibility(View.VISIBLE);}
                else{empty.setVisibility(View.GONE);}
            }

            // Negating the date comparison sorts newest first, so an entry from 3 June comes
            // before one from 1 June.
            java.util.Collections.sort(filteredDeposits, new Comparator<TransactionLogModel>() {
                @Override
                public int compare(TransactionLogModel lhs, TransactionLogModel rhs) {
                    return -new CommonFunction().ConvertToDate(lhs.getPaymentDate()).compareTo(new CommonFunction().ConvertToDate(rhs.getPaymentDate()));
                }
            });

            // Sets the sorted list on the new adapter and attaches it. The refresh indicator is
            // stopped afterwards because this method also runs after a pull.
            if(mAdapter != null){
                mAdapter.setData(filteredDeposits);
                recyclerView.setAdapter(mAdapter);
            }

            ((SwipeRefreshLayout)view.findViewById(R.id.swiperefresh)).setRefreshing(false);
        }  catch (Exception e){
            e.printStackTrace();
        }
    }


    public void onListFragmentInteraction(TransactionLogAdapter adapter , ArrayList<TransactionLogModel> transactionLogList , TransactionLogModel mUser , String tag){

        if(tag.equals("CLICK")){

        }else if(tag.equals("LONGCLICK")){

        }

    }

    /**
     * onAttach requires the host to implement this, and its instance is passed to every adapter
     * this fragment builds.
     */
    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(TransactionLogAdapter adapter,ArrayList<TransactionLogModel> transactionLogList , TransactionLogModel mUser , String tag);
    }

    /**
     * Optional on the host; reloadData calls it with tag NORMAL, an empty filter and forcereload
     * false.
     */
    public interface OnReloadDataListener {
        void onReloadData(String tag, String filter,boolean forcereload);
    }

}
