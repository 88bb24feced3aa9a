/*
 * Shows a transaction log list for a chosen time range. When the view is created, the fragment
 * fills a RecyclerView from the local TransactionLogs store, filtered by the spinner's period. It
 * then posts API_Statement_Balancelog starting from the stored payment date. When records arrive,
 * they are bulk-stored, the list is rebuilt from the store, and the first record's payment date is
 * saved for the next request. Spinner changes re-run only the local filter, while swipe-to-refresh
 * also fetches again. The host activity must implement OnListFragmentInteractionListener to
 * receive item events through the adapter, and may implement OnReloadDataListener to hear about
 * refreshes.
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

public class TabFragment1 extends Fragment {
    private OnListFragmentInteractionListener mOnListFragmentInteractionListener;
    private OnReloadDataListener mOnReloadDataListener;
    private RecyclerView recyclerView;
    private TransactionLogAdapter mAdapter;
    Display display;

    /**
     * A null selection falls back to "0", which indexes the first entry of arrSpinner: the
     * one-week range.
     */
    public String getSpinner_ItemSelected() {
        if (spinner_ItemSelected == null){
            spinner_ItemSelected = "0";
        }
        return spinner_ItemSelected;
    }

    private String spinner_ItemSelected = "0";
    private Spinner interval_spinner;

    /**
     * Offsets indexed by spinner position, in the same order as the items array built in
     * onCreateView. Index 0 means 7 days back; indexes 1 to 4 mean 1, 3, 6 and 12 months back.
     */
    private int[] arrSpinner = new int[]{
            -7,-1,-3,-6,-12
    };
    View view;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private EditText tvSearchName;
    private String mCompanyId = "";
    private AppSharedRouteData routeData;

    /**
     * Screen size used to size the message dialog; filled inside the network callback, from stored
     * route data or from the activity's display.
     */
    int ScreenWidth = 0;
    int ScreenHeight = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * Needs recyclerView, so it can only run once onCreateView has assigned it. isFetchAll is
     * passed straight to the API request, and the date it starts from is the payment date stored
     * by the last successful response.
     */
    public void GetTransactionLog(boolean isFetchAll){

        mCompanyId = new AppSharedSystemPreference(getContext()).getCompanyID();
        routeData = new AppSharedRouteData(getContext(),mCompanyId);

        TransactionLogs transactionLogs = new TransactionLogs(getContext());

        ArrayList<TransactionLogModel> transactionLogModelArrayList = new ArrayList<>();
        if(mAdapter==null) {
            mAdapter = new TransactionLogAdapter("NORMAL", transactionLogModelArrayList, null, this.mOnListFragmentInteractionListener, getContext());
        }else{
            mAdapter.setListener(this.mOnListFragmentInteractionListener);
        }
        recyclerView.setAdapter(mAdapter);
        // Draws the locally stored rows at once, so the list shows cached data while the request
        // is still pending.
        getRechargeHistoryList(String.valueOf(spinner_ItemSelected));
        API_Statement_Balancelog postNetwork = new API_Statement_Balancelog(getContext(), "", "", routeData.getPaymentDate(), "", isFetchAll);
        postNetwork.setCallBack(new API_Statement_Balancelog.API_Statement_BalancelogCallBack() {
            @Override
            public void handleResponse(Context context, ArrayList<TransactionLogModel> TransactionLogMode_list, String message) {
                try {
                    String CompanyID = new AppSharedSystemPreference(context).getCompanyID();
                    AppSharedRouteData routeData = new AppSharedRouteData(context.getApplicationContext(), CompanyID);
                    // Stored display size is used when present; otherwise it is read from the
                    // activity's display and saved, so later responses skip that lookup. The cast
                    // needs the callback context to be an Activity.
                    if(routeData.getDisplayWidth()>0 && routeData.getDisplayWidth()>0){
                        ScreenWidth = routeData.getDisplayWidth();
                        ScreenHeight = routeData.getDisplayHeight();
                    }else{
                        display = ((Activity)context).getWindowManager().getDefaultDisplay();
                        ScreenWidth = display.getWidth();
                        ScreenHeight = display.getHeight();
                        routeData.setDisplayWidth(display.getWidth());
                        routeData.setDisplayHeight(display.getHeight());
                    }
                    // Only a non-empty response is stored and redrawn; the payment date of its
                    // element at index 0 becomes the starting date for the next request.
                    if (TransactionLogMode_list != null && TransactionLogMode_list.size() > 0) {
                        transactionLogs.bulkAction(TransactionLogMode_list);
                        getRechargeHistoryList(String.valueOf(spinner_ItemSelected));
                        routeData.setPaymentDate(TransactionLogMode_list.get(0).getPaymentDate());
                    } else if (message != null && !message.isEmpty()) {
                        CommonFunction commonFunction =new CommonFunction();
                        Dialog dialog = commonFunction.showProgressDialog(ScreenWidth,ScreenHeight,context, message);
                        dialog.findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    getActivity().finish();
                                } catch (Exception exception) {
                                    exception.printStackTrace();
                                }
                            }
                        });
                        // The dialog is not shown while the activity is finishing.
                        if (!((Activity)context).isFinishing())
                        {
                            dialog.show();
                        }
                    }

                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        });
        // Set before post() so the flag applies to this request.
        postNetwork.isShowErrorMessage(false);
        postNetwork.post();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.tab_fragment_1, container, false);
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swiperefresh);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.colorPrimaryDark);
        // A pull gesture refetches and notifies the host through reloadData.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadData();
            }
        });
        recyclerView = (RecyclerView) view.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        Gson gson =new Gson();

        ArrayList<TransactionLogModel> transactionLogModelArrayList = new ArrayList<>();
        // Called only after recyclerView is set above. It replaces mAdapter through
        // getRechargeHistoryList, so the check below normally takes the else branch and only sets
        // the listener again.
        GetTransactionLog(false);
        if(mAdapter==null) {
            mAdapter = new TransactionLogAdapter("NORMAL", transactionLogModelArrayList, null, this.mOnListFragmentInteractionListener, getContext());
        }else{
            mAdapter.setListener(this.mOnListFragmentInteractionListener);
        }
        recyclerView.setAdapter(mAdapter);

        interval_spinner =(Spinner)view.findViewById(R.id.interval_spinner);
        ViewGroup.LayoutParams params = interval_spinner.getLayoutParams();
        // Fixes the spinner height at 49 dp converted to pixels; at density 2.0 that is 98 px.
        params.height = (int) pxFromDp(getContext(), 49);
        interval_spinner.setLayoutParams(params);
        interval_spinner.setBackgroundColor(Color.WHITE);

        // Entry order must match arrSpinner, because the selected position is used directly as its
        // index.
        String[] items = new String[]{
                getContext().getString(R.string.spinner_item_week),
                getContext().getString(R.string.spinner_item_month),
                getContext().getString(R.string.spinner_item_season),
                getContext().getString(R.string.spinner_item_half_year),
                getContext().getString(R.string.spinner_item_year)};
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(),
                R.layout.spinner_item, android.R.id.text1, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        interval_spinner.setAdapter(adapter);

        interval_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Keeps the position as a string so getSpinner_ItemSelected and later reloads
                // reuse the same range; changing it only refilters local data and makes no network
                // call.
                spinner_ItemSelected =String.valueOf(position);
                getRechargeHistoryList(spinner_ItemSelected);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        return view;
    }

    /**
     * Inverse of pxFromDp: 98 px at density 2.0 gives 49 dp.
     */
    public static float dpFromPx(final Context context, final float px) {
        return px / context.getResources().getDisplayMetrics().density;
    }

    public static float pxFromDp(final Context context, final float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /**
     * A host without OnListFragmentInteractionListener fails at attach time; OnReloadDataListener
     * is optional and stays null if not implemented.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnListFragmentInteractionListener) {
            mOnListFragmentInteractionListener = (OnListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }

        if (context instanceof OnReloadDataListener){
            mOnReloadDataListener = (OnReloadDataListener) context;
        }
    }

    /**
     * Refetches and then tells the host, passing "NORMAL", an empty message and false.
     */
    private void reloadData(){
        GetTransactionLog(false);
        if(mOnReloadDataListener!=null) {
            mOnReloadDataListener.onReloadData("NORMAL", "", false);
        }
    }

    /**
     * Builds the list shown for a range position. It moves now back by the chosen offset, asks the
     * store for rows by the resulting date, keeps rows strictly later than the cutoff, sorts them
     * newest first and installs a fresh adapter. For example, position 0 on the tenth of a month
     * moves back 7 days to the third.
     */
    private void getRechargeHistoryList(String spinnerItem){
        try {
            TransactionLogs transactionLogs = new TransactionLogs(getContext());
            Gson gson =new Gson();
            ArrayList<TransactionLogModel> newTransactionLogModelArrayList  = new ArrayList<>();
            ArrayList<TransactionLogModel> transactionLogModelArrayList;
            SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss");
            Calendar now = Calendar.getInstance();

            // Only the week entry counts in days; every other entry is a number of months.
            if( arrSpinner[Integer.valueOf(spinnerItem)]  == -7 )
            {
                now.add(Calendar.DAY_OF_MONTH, arrSpinner[Integer.valueOf(spinnerItem)]);
            }
            else
            {
                now.add(Calendar.MONTH,  arrSpinner[Integer.valueOf(spinnerItem)]);
            }
            Date before = now.getTime();
            // The store query gets the date without time of day; the comparison below applies the
            // exact cutoff, including the time.
            String sBefore = (new SimpleDateFormat("yyyy/MM/dd")).format(before);

            transactionLogModelArrayList = transactionLogs.getAll_ByDate(sBefore);
            for (TransactionLogModel transactionLogModel : transactionLogModelArrayList) {
                try {
                    // A row whose payment date fails to parse is logged and left out; a row
                    // exactly at the cutoff is also left out.
                    Date dBalanceDate  =  new CommonFunction().ConvertToDate(transactionLogModel.getPaymentDate());
                    if( dBalanceDate.compareTo(before) > 0)
                        newTransactionLogModelArrayList.add(transactionLogModel);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // A new adapter is created on every call, built with the application context, and
            // replaces any earlier one.
            mAdapter = new TransactionLogAdapter("NORMAL", newTransactionLogModelArrayList, null, this.mOnListFragmentInteractionListener, view.getContext().getApplicationContext());
            TextView emptyText = (TextView) view.findViewById(R.id.empty);
            if(emptyText !=null){
                // The empty-state text is shown only when no row passed the filter.
                if(newTransactionLogModelArrayList.size() ==0) {
                    emptyText.setVisibility(View.VISIBLE);
                } else {
                    emptyText.setVisibility(View.GONE);
                }
            }
            if(newTransactionLogModelArrayList!=null&&newTransactionLogModelArrayList.size()>0) {
                // Negating the date comparison sorts in descending order, so the latest payment
                // comes first.
                Collections.sort(newTransactionLogModelArrayList, new Comparator<TransactionLogModel>() {
                    @Override
                    public int compare(TransactionLogModel o1, TransactionLogModel o2) {
                        return -(new CommonFunction().ConvertToDate(o1.getPaymentDate()).compareTo(new CommonFunction().ConvertToDate(o2.getPaymentDate())));
                    }
                });                }
            if(mAdapter!=null){
                mAdapter.setData(newTransactionLogModelArrayList);
                recyclerView.setAdapter(mAdapter);
            }
            // Stops the refresh indicator on every path that reaches here, whether it was started
            // by a swipe, the spinner or a network response.
            SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swiperefresh);
            swipeRefreshLayout.setRefreshing(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both cases do nothing. The adapter is given the host's listener, not this method.
     */
    public void onListFragmentInteraction(TransactionLogAdapter adapter, ArrayList<TransactionLogModel> carModelArrayList, TransactionLogModel carModel, String fromWhere) {
        switch (fromWhere){
            case "LONGCLICK":
                break;
            case "CLICK":
                break;
        }
    }

    /**
     * The host receives the adapter, its list, the touched item and a source string such as
     * "CLICK" or "LONGCLICK".
     */
    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(TransactionLogAdapter adapter, ArrayList<TransactionLogModel> carModelArrayList, TransactionLogModel carModel, String fromWhere);
    }

    /**
     * Invoked by reloadData after a swipe refresh has started a new fetch.
     */
    public interface OnReloadDataListener {
        void onReloadData(String fromWhere, String msg, boolean isReSync);
    }
}
