/*
 * Shows a pull-to-refresh list of the records returned by getAll_Prize from the local
 * TransactionLogs store, limited to those whose allow-invoice status is "R" and sorted newest
 * first. onCreateView inflates tab_fragment_4 and binds the filtered records. A pull gesture calls
 * reloadData, which runs GetTransactionLog to post an API_Statement_Balancelog request and then
 * notifies the host. Returned records are merged into the local store and getRechargeHistoryList
 * rebuilds the list from it, while the first record's payment date is saved for the next request.
 * The host activity must implement OnListFragmentInteractionListener.
 */
package com.taltario.camp.qpay.view.qpay_transaction_log_page;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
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

public class TabFragment4 extends Fragment {
    /**
     * Set in onAttach from the host activity and passed to each adapter this fragment creates.
     */
    private OnListFragmentInteractionListener mOnListFragmentInteractionListener;
    /**
     * Optional; stays null when the host does not implement OnReloadDataListener.
     */
    private OnReloadDataListener mOnReloadDataListener;
    /**
     * Created on first use, then replaced by a new instance each time getRechargeHistoryList runs.
     */
    private TransactionLogAdapter4 mAdapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView recyclerView;

    private Spinner interval_spinner;

    /**
     * Never changed in this class, so getRechargeHistoryList always receives "0" here.
     */
    private String spinner_ItemSelected = "0";
    /**
     * Same week/month look-back table as the credit tab; -7 is counted in days and the other
     * values in months.
     */
    private int[] arrSpinner ={-7,-1,-3,-6,-12};

    private AppSharedRouteData routeData;
    private String mCompanyId = "";

    private EditText tvSearchName;

    /**
     * Returns the stored index, falling back to "0" if the field was cleared.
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
    public TabFragment4() {
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Binds the local records, then asks the server for newer entries; pShowDialog is passed
     * unchanged to the request. onCreateView must have run first, since recyclerView is used here.
     */
    public void GetTransactionLog(boolean pShowDialog)
    {
        // Reads the company id on every call so the payment date below comes from the current
        // company's preferences.
        mCompanyId = (new AppSharedSystemPreference(getContext())).getCompanyID();

        routeData = new AppSharedRouteData(getContext(), mCompanyId);

        TransactionLogs myTransactionLog = new TransactionLogs(getContext());

        ArrayList<TransactionLogModel> tmp;

        // Takes its first list from getAll_Prize, without the status filter used in onCreateView.
        tmp = myTransactionLog.getAll_Prize();

        // An existing adapter is kept and only gets its listener refreshed.
        if(mAdapter == null)
            mAdapter = new TransactionLogAdapter4("NORMAL", tmp, null, mOnListFragmentInteractionListener, getContext() );
        else
            mAdapter.setListener(mOnListFragmentInteractionListener);

        recyclerView.setAdapter(mAdapter);

        // Sends the payment date stored by the previous successful response.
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
                    // is read from the activity's display and cached. It is used only to size the
                    // message dialog.
                    if( pref.getDisplayWidth() > 0 && pref.getDisplayWidth() > 0)
                    {
                        ScreenWidth= pref.getDisplayWidth();
                        ScreenHeight = pref.getDisplayHeight();
                    }else
                    {
                        WindowManager wm = ((Activity) context).getWindowManager();
                        display = wm.getDefaultDisplay();
                        ScreenWidth = display.getWidth();
                        ScreenHeight = display.getHeight();

                        pref.setDisplayWidth(display.getWidth());
                        pref.setDisplayHeight(display.getHeight());
                    }

                    // Records are merged into the local store before getRechargeHistoryList
                    // re-reads that store, so new entries appear in the rebuilt list.
                    if (data != null && data.size()>0) {
                        //db action
                        myTransactionLog.bulkAction(data);
                        //update to ui
                        getRechargeHistoryList(String.valueOf(spinner_ItemSelected));

                        // The first returned record's payment date is sent with the next request.
                        pref.setPaymentDate(data.get(0).getPaymentDate());
                    } else {
                        // Stops the refresh indicator before any message is shown; on the data
                        // path getRechargeHistoryList stops it instead.
                        mSwipeRefreshLayout.setRefreshing(false);
                        // Only a non-empty server message produces a dialog, and its confirm
                        // button closes the host activity.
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

                            // Does not show the dialog when the activity is already finishing.
                            if (!((Activity) context).isFinishing()) {
                                dialog.show();
                            }
                        }
                    }
                }catch (Exception ex){
                    ex.printStackTrace();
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
        // The root is kept in view for getRechargeHistoryList, which looks up the empty label and
        // the refresh layout through it.
        view = inflater.inflate(R.layout.tab_fragment_4, container, false);
        //------------------------------------------------------------------------------------------------
        mSwipeRefreshLayout =  view.findViewById(R.id.swiperefresh);
        mSwipeRefreshLayout.setColorSchemeResources(
                R.color.colorPrimary,
                R.color.colorPrimaryDark
        );
        // A pull gesture runs reloadData, which fetches from the server and notifies the host.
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
        data2 = myTransactionLog.getAll_Prize();
        for (TransactionLogModel transactionLogModel : data2) {
            // The constant is on the left, so a record with a null status is simply left out.
            if ( "R".equals(transactionLogModel.getAllowInvoiceStatus()) ){
                data.add(transactionLogModel);
            }
        }

        // The first adapter receives only the records with status "R".
        if(mAdapter == null)
            mAdapter = new TransactionLogAdapter4("NORMAL", data, null, mOnListFragmentInteractionListener, getContext() );
        else
            mAdapter.setListener(mOnListFragmentInteractionListener);

        recyclerView.setAdapter(mAdapter);

        return view;
    }

    /**
     * Divides by the display density, so 98 px at density 2.0 gives 49 dp.
     */
    public static float dpFromPx(final Context context, final float px) {
        return px / context.getResources().getDisplayMetrics().density;
    }

    /**
     * Multiplies by the display density, so 49 dp at density 2.0 gives 98 px.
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
        // Attaching to a context that does not implement OnListFragmentInteractionListener throws
        // a RuntimeException.
        if (context instanceof OnListFragmentInteractionListener) {
            mOnListFragmentInteractionListener = (OnListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }


        // The reload listener is optional and is stored only when the host implements it.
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
     * Pull-to-refresh handler: fetches with pShowDialog set to false, then tells the host to
     * reload with action "NORMAL".
     */
    private void reloadData() {
        GetTransactionLog(false);
        if (mOnReloadDataListener != null) {
            mOnReloadDataListener.onReloadData("NORMAL", "", false);
        }
    }

    /**
     * Rebuilds the list from getAll_Prize, keeping records whose allow-invoice status is "R",
     * sorts them newest first and binds them. position is still used as an arrSpinner index, so it
     * must parse to a value from 0 to 4, or the outer catch prints the error and the list stays as
     * it was.
     */
    private void getRechargeHistoryList(String position) {

        try {
            String tmpCompanyId = (new AppSharedSystemPreference(this.view.getContext())).getCompanyID();

            AppSharedRouteData routeData = new AppSharedRouteData(getContext(), tmpCompanyId);

            TransactionLogs myTransactionLog = new TransactionLogs(getContext());
            Gson gson = new Gson();

            ArrayList<TransactionLogModel> tmp = new ArrayList<TransactionLogModel>();
            tmp = myTransactionLog.getAll_Prize();

            ArrayList<TransactionLogModel> data = new ArrayList<TransactionLogModel>();
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss");
            Calendar c = Calendar.getInstance();
            if(arrSpinner[Integer.valueOf(position)]==-7){
                c.add(Calendar.DATE, arrSpinner[Integer.valueOf(position)]);  // number of days to add
            }
            else
                c.add(Calendar.MONTH, arrSpinner[Integer.valueOf(position)]);  // number of months to add

            c.getTime();

            for (TransactionLogModel transactionLogModel : tmp) {
                try {
                    // Unlike the check in onCreateView, a null status throws here, and the inner
                    // catch skips just that record.
                    if ( transactionLogModel.getAllowInvoiceStatus().equals("R") ) {
                        data.add(transactionLogModel);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }



            // A fresh adapter replaces the previous one on every rebuild.
            this.mAdapter = new TransactionLogAdapter4("NORMAL", data, null, mOnListFragmentInteractionListener, this.view.getContext().getApplicationContext());

            // The empty label is visible only when no record has status "R".
            TextView tv = (TextView) this.view.findViewById(R.id.empty);
            if (tv != null) {
                if (data.size() == 0) {
                    tv.setVisibility(View.VISIBLE);
                } else {
                    tv.setVisibility(View.GONE);
                }
            }

            // Negating the date comparison puts a later payment before an earlier one.
            Collections.sort(data, new Comparator<TransactionLogModel>() {
                @Override
                public int compare(TransactionLogModel option1, TransactionLogModel option2) {
                    CommonFunction cf = new CommonFunction();

                    Date date1 = cf.ConvertToDate(option1.getPaymentDate());

                    Date date2= cf.ConvertToDate(option2.getPaymentDate());

                    return -date1.compareTo(date2);

                }
            });

            // The sorted list is given to the new adapter again before binding, so the view shows
            // it newest first.
            if (mAdapter != null) {
                mAdapter.setData(data);
                recyclerView.setAdapter(this.mAdapter);
            }

            // Stops the refresh indicator once the server-triggered rebuild is done.
            SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) this.view.findViewById(R.id.swiperefresh);
            swipeRefreshLayout.setRefreshing(false);

        }catch(Exception ex){
            ex.printStackTrace();
        }
    }
}
