/*
 * Shows a pull-to-refresh list of transaction records read from the local TransactionLogs store
 * through getAll_Credit, narrowed to negative amounts inside a period picked from a spinner and
 * sorted newest first. onCreateView builds the views and binds a first adapter. A pull gesture
 * calls reloadData, which runs GetTransactionLog to post an API_Statement_Balancelog request and
 * then notifies the host through OnReloadDataListener. When the response carries records, they are
 * merged into the local store and getRechargeHistoryList re-reads, filters, sorts and rebinds
 * them. The first record's payment date is saved and sent with the next request.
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
import android.view.WindowManager;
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

public class TabFragment3 extends Fragment {
    /**
     * Set in onAttach from the host activity and passed to each adapter this fragment creates.
     */
    private OnListFragmentInteractionListener mOnListFragmentInteractionListener;
    /**
     * Optional host callback; stays null when the activity does not implement
     * OnReloadDataListener, and reloadData checks for that.
     */
    private OnReloadDataListener mOnReloadDataListener;
    /**
     * Created on first use in onCreateView or GetTransactionLog; getRechargeHistoryList replaces
     * it with a new instance on every rebuild.
     */
    private TransactionLogAdapter3 mAdapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView recyclerView;

    private Spinner interval_spinner;

    /**
     * Index of the chosen spinner row, kept as a string and parsed back into an arrSpinner index
     * by getRechargeHistoryList.
     */
    private String spinner_ItemSelected = "0";
    /**
     * Look-back amount per spinner row, in the same order as the labels built in onCreateView: -7
     * is counted in days (one week) and every other value in months, so row 3 means six months
     * back.
     */
    private int[] arrSpinner ={-7,-1,-3,-6,-12};

    /**
     * Route preferences for the current company, rebuilt on each GetTransactionLog call and read
     * there for the payment date sent with the request.
     */
    private AppSharedRouteData routeData;
    private String mCompanyId = "";


    private EditText tvSearchName;

    /**
     * Returns the selected spinner index, falling back to "0" (one week back) if the field was
     * cleared.
     */
    public String getSpinner_ItemSelected()
    {
        if(spinner_ItemSelected == null)
            spinner_ItemSelected = "0";

        return spinner_ItemSelected;
    }
    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public TabFragment3() {
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Binds the locally stored records and then asks the server for newer entries; pShowDialog is
     * passed unchanged to the request, and reloadData passes false. It needs onCreateView to have
     * run first, because it uses recyclerView.
     */
    public void GetTransactionLog(boolean pShowDialog)
    {
        // The company id is read on every call, so the route preferences below belong to the
        // company that is current now.
        mCompanyId = (new AppSharedSystemPreference(getContext())).getCompanyID();

        routeData = new AppSharedRouteData(getContext(), mCompanyId);




        TransactionLogs myTransactionLog = new TransactionLogs(getContext());

        ArrayList<TransactionLogModel> tmp;

        tmp = myTransactionLog.getAll_Credit();

        // An existing adapter is kept and only gets its listener refreshed, so a reload does not
        // replace the list already on screen.
        if(mAdapter == null)
            mAdapter = new TransactionLogAdapter3("NORMAL", tmp, null, mOnListFragmentInteractionListener, getContext() );
        else
            mAdapter.setListener(mOnListFragmentInteractionListener);

        recyclerView.setAdapter(mAdapter);

        // Sends the payment date that the previous successful response stored through
        // setPaymentDate.
        API_Statement_Balancelog api = new API_Statement_Balancelog(getContext(), "", "", routeData.getPaymentDate(), "", pShowDialog);

        api.setCallBack(new API_Statement_Balancelog.API_Statement_BalancelogCallBack() {
            @Override
            public void handleResponse(final Context context, ArrayList<TransactionLogModel> data, String restMsg) {

                try
                {
                    AppSharedSystemPreference routeData = new AppSharedSystemPreference(context);
                    String tmpCompanyId = routeData.getCompanyID();

                    AppSharedRouteData pref = new AppSharedRouteData(context.getApplicationContext(), tmpCompanyId);

                    // Screen size comes from the preference cache when it is stored; otherwise it
                    // is read from the activity's default display and cached for later calls. The
                    // size is used only to lay out the message dialog below.
                    if( pref.getDisplayWidth() > 0 && pref.getDisplayWidth() > 0)
                    {
                        ScreenWidth= pref.getDisplayWidth();
                        ScreenHeight = pref.getDisplayHeight();
                    }else
                    {
                        // The callback's context is cast to an Activity here; any exception in
                        // this block is printed by the catch below, and the finally block still
                        // stops the refresh indicator.
                        WindowManager wm = ((Activity) context).getWindowManager();
                        display = wm.getDefaultDisplay();
                        ScreenWidth = display.getWidth();
                        ScreenHeight = display.getHeight();

                        pref.setDisplayWidth(display.getWidth());
                        pref.setDisplayHeight(display.getHeight());
                    }

                    // New records are merged into the local store first, so
                    // getRechargeHistoryList, which re-reads that store, includes them when it
                    // rebuilds the list for the current spinner row.
                    if (data != null && data.size()>0) {
                        //db action
                        myTransactionLog.bulkAction(data);
                        //update to ui
                        getRechargeHistoryList(String.valueOf(spinner_ItemSelected));

                        // The first returned record's payment date becomes the value sent on the
                        // next request.
                        pref.setPaymentDate(data.get(0).getPaymentDate());
                    } else {
                        // With no records, only a non-empty server message is shown, and the
                        // dialog's confirm button closes the whole host activity rather than just
                        // the dialog.
                        if(restMsg != null && !restMsg.isEmpty()) {
                            if (restMsg.isEmpty())
                                return;

                            CommonFunction cf = new CommonFunction();
                            Dialog dialog = cf.showProgressDialog(ScreenWidth, ScreenHeight, context, restMsg);
                            View confirm = dialog.findViewById(R.id.btn_confirm);
                            confirm.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    getActivity().finish();
                                }
                            });

                            // Skips showing the dialog when the activity is already finishing.
                            if (!((Activity) context).isFinishing()) {
                                dialog.show();
                            }
                        }
                    }
                }catch (Exception ex){
                    ex.printStackTrace();
                }finally {
                    // Runs on every path, including the early return and caught exceptions, so the
                    // pull-to-refresh indicator is stopped after each response.
                    if (mSwipeRefreshLayout != null)
                        mSwipeRefreshLayout.setRefreshing(false);
                }
            }
        });
        api.isShowErrorMessage(false);
        api.post();
    }
    View view;
    Display display;
    int ScreenWidth = 0;
    int ScreenHeight = 0;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
         // The inflated root is kept in view, which getRechargeHistoryList later uses to find the
         // empty label and the refresh layout.
         view = inflater.inflate(R.layout.tab_fragment_1, container, false);
        //------------------------------------------------------------------------------------------------
        mSwipeRefreshLayout =  view.findViewById(R.id.swiperefresh);
        mSwipeRefreshLayout.setColorSchemeResources(
                R.color.colorPrimary,
                R.color.colorPrimaryDark
        );
        // A pull gesture goes through reloadData, which fetches from the server and also tells the
        // host to reload.
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        reloadData();
                    }
                }
        );
        //------------------------------------------------------------------------------------------------
        // Set the adapter
            Context context = getContext();
            recyclerView = view.findViewById(R.id.list);
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            Gson gson = new Gson();

            ArrayList<TransactionLogModel> data = new ArrayList<TransactionLogModel>();

            ArrayList<TransactionLogModel> data2 = new ArrayList<>();

            TransactionLogs myTransactionLog = new TransactionLogs(context);
            data2 = myTransactionLog.getAll_Credit();
            for (TransactionLogModel transactionLogModel : data2) {
                if ( transactionLogModel.getAmount() < 0 ){
                    data.add(transactionLogModel);
                }
            }


            // The first adapter is built from the full getAll_Credit list; the amount and date
            // filters are applied only when getRechargeHistoryList runs.
            if(mAdapter == null)
                mAdapter = new TransactionLogAdapter3("NORMAL", data2, null, mOnListFragmentInteractionListener, getContext() );
            else
                mAdapter.setListener(mOnListFragmentInteractionListener);

            recyclerView.setAdapter(mAdapter);

        //下拉框
        interval_spinner = (Spinner) view.findViewById(R.id.interval_spinner);

        // Fixes the spinner height at 49 dp converted to pixels, for example 98 px at density 2.0.
        ViewGroup.LayoutParams myParams = interval_spinner.getLayoutParams();
        myParams.height = (int) pxFromDp(getContext(), 49);
        interval_spinner.setLayoutParams(myParams);
        interval_spinner.setBackgroundColor(Color.WHITE);

        // Labels follow the order of arrSpinner: week, month, season, half year, year.
        String[] arrDateInterval = new String[]{getContext().getString(R.string.spinner_item_week),getContext().getString(R.string.spinner_item_month),getContext().getString(R.string.spinner_item_season),getContext().getString(R.string.spinner_item_half_year),getContext().getString(R.string.spinner_item_year)};
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getContext(),R.layout.spinner_item,android.R.id.text1,arrDateInterval);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        interval_spinner.setAdapter(arrayAdapter);

        interval_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // Stores the row index and rebuilds the list straight away for the new period.
                spinner_ItemSelected = String.valueOf(arg2);

                getRechargeHistoryList(String.valueOf(spinner_ItemSelected));
            }


            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        return view;
    }

    /**
     * Divides by the display density, so 98 px at density 2.0 gives 49 dp.
     */
    public static float dpFromPx(final Context context, final float px) {
        return px / context.getResources().getDisplayMetrics().density;
    }

    /**
     * Multiplies by the display density, so 49 dp at density 3.0 gives 147 px.
     */
    public static float pxFromDp(final Context context, final float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }


    public void onListFragmentInteraction(TransactionLogAdapter adapter, ArrayList<TransactionLogModel> dataList, TransactionLogModel item, String actionType) {

        switch(actionType)
        {
            case "LONGCLICK":
            {
            }
            break;

            case "CLICK":
            {
            }
            break;

            default:
                break;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement OnListFragmentInteractionListener; attaching to any
        // other context throws a RuntimeException.
        if (context instanceof OnListFragmentInteractionListener) {
            mOnListFragmentInteractionListener = (OnListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }


        // The reload listener is optional and stays null when the host does not implement it.
        if (context instanceof OnReloadDataListener) {
            mOnReloadDataListener = (OnReloadDataListener) context;

        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(TransactionLogAdapter adapter, ArrayList<TransactionLogModel> dataList, TransactionLogModel item, String actionType);
    }

    public interface OnReloadDataListener{
        void onReloadData(String pAction, String pMsg, boolean pShowDialog);
    }
    /**
     * Pull-to-refresh handler: fetches with pShowDialog set to false, then lets the host reload as
     * well with action "NORMAL".
     */
    private void reloadData() {
        GetTransactionLog(false);
        if (mOnReloadDataListener != null) {
            mOnReloadDataListener.onReloadData("NORMAL", "", false);
        }
    }

    /**
     * Rebuilds the list from the local store. It keeps only records with a negative amount whose
     * payment date falls after the cutoff for the given spinner row, sorts them newest first and
     * binds them. position must parse to a value from 0 to 4; anything else throws, the outer
     * catch prints it, and the list stays as it was.
     */
    private void getRechargeHistoryList(String position) {

        try {
            String tmpCompanyId = (new AppSharedSystemPreference(this.view.getContext())).getCompanyID();

            AppSharedRouteData routeData = new AppSharedRouteData(getContext(), tmpCompanyId);

            TransactionLogs myTransactionLog = new TransactionLogs(getContext());
            Gson gson = new Gson();

            ArrayList<TransactionLogModel> tmp = new ArrayList<TransactionLogModel>();
            tmp = myTransactionLog.getAll_Credit();

            ArrayList<TransactionLogModel> data = new ArrayList<TransactionLogModel>();
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss");
            Calendar c = Calendar.getInstance();
            // Row 0 (-7) moves the calendar back seven days, and the other rows move it back by
            // months; for example row 2 (-3) gives a cutoff three months before now.
            if(arrSpinner[Integer.valueOf(position)]==-7){
                c.add(Calendar.DATE, arrSpinner[Integer.valueOf(position)]);  // number of days to add
            }
            else
                c.add(Calendar.MONTH, arrSpinner[Integer.valueOf(position)]);  // number of months to add

            Date lastTime = c.getTime();

            for (TransactionLogModel transactionLogModel : tmp) {
                // Each record has its own try, so a record whose date conversion throws is skipped
                // and the loop continues.
                try {
                    if ( transactionLogModel.getAmount() < 0 ) {
                        CommonFunction cf = new CommonFunction();
                        // Only records strictly after the cutoff are kept; one dated exactly at
                        // the cutoff is dropped.
                        if (cf.ConvertToDate(transactionLogModel.getPaymentDate()).compareTo(lastTime) > 0)
                            data.add(transactionLogModel);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }



            // A new adapter replaces the previous one on every rebuild.
            this.mAdapter = new TransactionLogAdapter3("NORMAL", data, null, mOnListFragmentInteractionListener, this.view.getContext().getApplicationContext());

            // The empty label is shown only when the filter leaves no records.
            TextView tv = (TextView) this.view.findViewById(R.id.empty);
            if (tv != null) {
                if (data.size() == 0) {
                    tv.setVisibility(View.VISIBLE);
                } else {
                    tv.setVisibility(View.GONE);
                }
            }

            // Negating the date comparison sorts in descending order, so a later payment comes
            // before an earlier one.
            Collections.sort(data, new Comparator<TransactionLogModel>() {
                @Override
                public int compare(TransactionLogModel option1, TransactionLogModel option2) {
                    CommonFunction cf = new CommonFunction();

                    Date date1 = cf.ConvertToDate(option1.getPaymentDate());

                    Date date2= cf.ConvertToDate(option2.getPaymentDate());

                    return -date1.compareTo(date2);

                }
            });

            // The list is sorted after the adapter was built, and setData hands it over again
            // before binding, so the view shows the sorted order.
            if (mAdapter != null) {
                mAdapter.setData(data);
                recyclerView.setAdapter(this.mAdapter);
            }

            // Stops the refresh indicator here too, because this method runs both from the spinner
            // and from a server response.
            SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) this.view.findViewById(R.id.swiperefresh);
            swipeRefreshLayout.setRefreshing(false);

        }catch(Exception ex){
            ex.printStackTrace();
        }
    }
}
