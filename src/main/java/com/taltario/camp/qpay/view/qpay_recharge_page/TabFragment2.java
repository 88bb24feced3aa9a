/*
 * Lists recharge history entries in a RecyclerView and refilters them by a time window picked from
 * a five-item spinner. onCreateView builds nine fixed entries and shows all of them. It also
 * passes the entries whose getExpenditure() is "N" to AppSharedRouteData, opened with the current
 * company ID. Each spinner selection or pull-to-refresh runs getRechargeHistoryList, which reads
 * that stored list back, keeps "N" entries dated after the cutoff, stores the result and swaps in
 * a new adapter. The host activity must implement OnListFragmentInteractionListener and may
 * implement OnReloadDataListener, which hears about each refresh.
 */
package com.taltario.camp.qpay.view.qpay_recharge_page;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.taltario.camp.qpay.R;
import com.taltario.camp.qpay.data.RechargeHistoryInfo;
import com.taltario.camp.qpay.data.TransactionLogDetailInfo;
import com.taltario.camp.qpay.library.AppSharedRouteData;
import com.taltario.camp.qpay.library.AppSharedSystemPreference;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Views, adapter and spinner state are set up in onCreateView, so getRechargeHistoryList and
 * onListFragmentInteraction must only run after the view has been inflated.
 */
public class TabFragment2 extends Fragment {
    private EditText tvSearchName;
    private OnListFragmentInteractionListener mOnListFragmentInteractionListener;
    /**
     * Null when the host does not implement OnReloadDataListener; reloadData checks for that
     * before calling it.
     */
    private OnReloadDataListener mOnReloadDataListener;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RechargeHistoryAdapter2 mAdapter;
    private RecyclerView recyclerView;
    View view;
    private Spinner interval_spinner;
    /**
     * Spinner position as a decimal string, "0" to "4". getRechargeHistoryList parses it to index
     * the int[] arrSpinner field, so a value outside that range would throw.
     */
    private String spinner_ItemSelected = "0";

    public String getSpinner_ItemSelected(){
        return spinner_ItemSelected;
    }

    // Week in days, the other intervals in months
    private int[] arrSpinner = new int[] {-7,-1,-3,-6,-12};
    public TabFragment2() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        view = inflater.inflate(R.layout.tab_fragment_1, container, false );

        mSwipeRefreshLayout	= (SwipeRefreshLayout) view.findViewById( R.id.swiperefresh );
        mSwipeRefreshLayout.setColorSchemeResources( R.color.colorPrimary, R.color.colorPrimaryDark );
        mSwipeRefreshLayout.setOnRefreshListener( new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadData();
            }
        } );

        // Set the adapter
        recyclerView = (RecyclerView) view.findViewById( R.id.list );
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Two detail rows serialized once to JSON and shared by every sample entry.
        ArrayList<TransactionLogDetailInfo> transactionLogDetailInfo = new ArrayList<>();
        transactionLogDetailInfo.add(new TransactionLogDetailInfo("遞延點數",100));
        transactionLogDetailInfo.add(new TransactionLogDetailInfo("點數餘額",700));
        Gson gson = new Gson();
        String strTransactionLogDetailInfo = gson.toJson(transactionLogDetailInfo);

        ArrayList<RechargeHistoryInfo> data = new ArrayList<>();
        data.add(new RechargeHistoryInfo("1", "7-11儲值機", "2018/11/01 09:06:36", "800","Y","Y","","","2018/11/01 09:06:36","10103001",strTransactionLogDetailInfo,"Y"));
        data.add(new RechargeHistoryInfo("2", "南北館（欣聖)", "2018/10/01 09:06:36", "800","Y","Y","","","2018/11/01 09:06:36","10103001",strTransactionLogDetailInfo,"Y"));
        data.add(new RechargeHistoryInfo("3", "銀座町采豐", "2018/09/01 09:06:36", "800","Y","Y","","","2018/11/01 09:06:36","10103001",strTransactionLogDetailInfo,"N"));
        data.add(new RechargeHistoryInfo("4", "台灣銘物", "2018/08/01 09:06:36", "800","Y","Y","","","2018/11/01 09:06:36","10103001",strTransactionLogDetailInfo,"Y"));
        data.add(new RechargeHistoryInfo("5", "7-11儲值機", "2018/07/01 09:06:36", "800","Y","Y","","","2018/11/01 09:06:36","10103001",strTransactionLogDetailInfo,"N"));
        data.add(new RechargeHistoryInfo("6", "台灣銘物", "2018/06/01 09:06:36", "800","Y","Y","","","2018/11/01 09:06:36","10103001",strTransactionLogDetailInfo,"N"));
        data.add(new RechargeHistoryInfo("7", "7-11儲值機", "2018/05/01 09:06:36", "800","Y","Y","","","2018/11/01 09:06:36","10103001",strTransactionLogDetailInfo,"N"));
        data.add(new RechargeHistoryInfo("8", "台灣銘物", "2018/04/01 09:06:36", "800","Y","Y","","","2018/11/01 09:06:36","10103001",strTransactionLogDetailInfo,"Y"));
        data.add(new RechargeHistoryInfo("9", "7-11儲值機", "2018/03/01 09:06:36", "800","Y","Y","","","2018/11/01 09:06:36","10103001",strTransactionLogDetailInfo,"Y"));

        ArrayList<RechargeHistoryInfo> getData = new ArrayList<>();
        // The store is opened through AppSharedRouteData with the company ID from system
        // preferences; getRechargeHistoryList opens it the same way, so both work on the same
        // list.
        final AppSharedSystemPreference appSharedSystemPreference = new AppSharedSystemPreference( getContext() );
        final String companyId = appSharedSystemPreference.getCompanyID();
        AppSharedRouteData appSharedRouteData = new AppSharedRouteData( getContext(), companyId );
        ArrayList<RechargeHistoryInfo> list = new ArrayList<>();
        // Only entries whose getExpenditure() is "N" are stored, while the adapter below still
        // gets all nine; the first filter run then rebuilds the screen from the stored list rather
        // than from all nine.
        for(RechargeHistoryInfo item : data) {
            if (item.getExpenditure().equals("N")){
                list.add(item);
            }
        }

        appSharedRouteData.setRechargeHistoryArray( list );
        // On a re-created view the earlier adapter, possibly already filtered, is kept and only
        // its listener is refreshed, so the nine samples are not shown again.
        if( mAdapter == null ) {
            mAdapter = new RechargeHistoryAdapter2( "NORMAL", data, null, mOnListFragmentInteractionListener, getContext() );
        }
        else {
            mAdapter.setListener( mOnListFragmentInteractionListener );
        }
        recyclerView.setAdapter( mAdapter );

        interval_spinner = (Spinner) view.findViewById(R.id.interval_spinner);
        ViewGroup.LayoutParams lp = interval_spinner.getLayoutParams();
        // 30dp converted to pixels: at density 2.0 that is 60, and the cast drops any fraction.
        lp.height = (int) pxFromDp(getContext(),30);
        interval_spinner.setLayoutParams(lp);

        // Labels in the same order as the int[] arrSpinner field, so one position picks both a
        // label and its offset; this local array hides that field only inside onCreateView.
        String[] arrSpinner = new String[] {
                getContext().getString(R.string.spinner_item_week),
                getContext().getString(R.string.spinner_item_month),
                getContext().getString(R.string.spinner_item_season),
                getContext().getString(R.string.spinner_item_half_year),
                getContext().getString(R.string.spinner_item_year) };
        ArrayAdapter<String> adapter = new ArrayAdapter<>( getContext(),android.R.layout.simple_spinner_item, arrSpinner );
        adapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
        interval_spinner.setAdapter( adapter );

        // Android normally also reports the initial selection, position 0, so the list is filtered
        // to the last seven days soon after the view appears.
        interval_spinner.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Saved before filtering so that a later pull-to-refresh reuses the same window.
                spinner_ItemSelected = String.valueOf(position);
                getRechargeHistoryList(spinner_ItemSelected);

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        } );

        return view;
    }

    public static float dpFromPx(final Context context, final float px) {
        return px / context.getResources().getDisplayMetrics().density;
    }
    public static float pxFromDp(final Context context, final float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }




    @Override
    public void onAttach( Context context ) {
        super.onAttach(context);

        // The click listener is required and checked before the cast; the reload listener is
        // optional and left null when missing.
        if( !( context instanceof  OnListFragmentInteractionListener) )
            throw new RuntimeException( context.toString() + " must implement OnListFragmentInteractionListener" );

        mOnListFragmentInteractionListener = (OnListFragmentInteractionListener) context;

        if( context instanceof OnReloadDataListener )
            mOnReloadDataListener = (OnReloadDataListener) context;
    }



    /**
     * Refilters with the current spinner position first, then tells the host, if it listens, with
     * mode "NORMAL", an empty message and reload false.
     */
    private void reloadData() {
        getRechargeHistoryList(String.valueOf(spinner_ItemSelected));
        if( mOnReloadDataListener != null ) {
            mOnReloadDataListener.onReloadData( "NORMAL", "", false );
        }
    }

    /**
     * Reads the stored list, keeps "N" entries dated after the cutoff, and merges them back. The
     * merge keeps stored entries that were left out, so a wider window still finds them.
     */
    private void getRechargeHistoryList(String item){
        final AppSharedSystemPreference appSharedSystemPreference = new AppSharedSystemPreference( view.getContext() );
        final String companyId = appSharedSystemPreference.getCompanyID();
        AppSharedRouteData appSharedRouteData = new AppSharedRouteData( getContext(), companyId );

        ArrayList<TransactionLogDetailInfo> transactionLogDetailInfo = new ArrayList<>();
        transactionLogDetailInfo.add(new TransactionLogDetailInfo("遞延點數",100));
        transactionLogDetailInfo.add(new TransactionLogDetailInfo("點數餘額",700));
        Gson gson = new Gson();
        String strTransactionLogDetailInfo = gson.toJson(transactionLogDetailInfo);

        // Reads the stored list and puts two entries with id "10" in front of it, so any of them
        // that pass appear first. The loop checks only flag and date, so both copies share one
        // outcome.
        ArrayList<RechargeHistoryInfo> data = appSharedRouteData.getRechargeHistoryArray();
        data.add(0,new RechargeHistoryInfo("10", "7-11儲值機", "2018/11/01 09:06:59", "800","Y","Y","","","2018/11/01 09:06:59","10103001",strTransactionLogDetailInfo,"Y"));
        data.add(0,new RechargeHistoryInfo("10", "7-11儲值機", "2018/11/01 09:06:59", "800","Y","Y","","","2018/11/01 09:06:59","10103001",strTransactionLogDetailInfo,"Y"));

        ArrayList<RechargeHistoryInfo> newData = new ArrayList<>();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        Calendar calendar = Calendar.getInstance();
        // Index into the int[] field: -7 is applied to days, every other value to months. Position
        // 2 gives -3, so the cutoff is three months before now.
        if(arrSpinner[Integer.valueOf(item)] == -7)
            calendar.add(Calendar.DAY_OF_MONTH, arrSpinner[Integer.valueOf(item)]);
        else
            calendar.add(Calendar.MONTH, arrSpinner[Integer.valueOf(item)]);

        Date time = calendar.getTime();
        for(RechargeHistoryInfo str : data){
            try {
                if(str.getExpenditure().equals("N")) {
                    Date date1 = sdf.parse(str.getConsumptionDate());

                    // Strictly after: an entry stamped exactly at the cutoff is dropped.
                    if (date1.compareTo(time) > 0) {
                        newData.add(str);
                    }
                }
            } catch (ParseException e) {
                // An unparseable date skips only that entry, and the loop goes on with the rest.
                e.printStackTrace();
            }
        }
        // A fresh adapter is built on each run, using the application context; setData then hands
        // it the same list it was built with.
        mAdapter = new RechargeHistoryAdapter2( "NORMAL", newData, null, mOnListFragmentInteractionListener, view.getContext().getApplicationContext() );
        // The filtered list is handed to the store that the next run reads from.
        appSharedRouteData.setRechargeHistoryArray(newData);
        mAdapter.setData(newData);
        recyclerView.setAdapter(mAdapter);

        SwipeRefreshLayout mSwipeRefreshLayout = view.findViewById( R.id.swiperefresh );
        // Ends the refresh indicator, whether the run was triggered by the spinner or by a swipe.
        mSwipeRefreshLayout.setRefreshing( false );
    }


    /**
     * Only "CLICK" acts: it opens CashRechargeHistoryActivity with extra amount 1 and request code
     * 0. "LONGCLICK" and any other mode do nothing, and the holder, list and entry arguments are
     * not read.
     */
    public void onListFragmentInteraction(RechargeHistoryAdapter holder, ArrayList<RechargeHistoryInfo> arrData, RechargeHistoryInfo carData, String mode) {
        if( mode.equals( "CLICK" ) ) {
            Intent intent = new Intent( view.getContext(), CashRechargeHistoryActivity.class );
            intent.putExtra("amount",1);
            startActivityForResult( intent, 0 );
        }
        else
        if( mode.equals( "LONGCLICK" ) ) {

        }
    }




    public interface OnReloadDataListener {
        void onReloadData( String mode, String message, boolean reload );
    }

    /**
     * Required of the host; onAttach throws a RuntimeException otherwise.
     */
    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction( RechargeHistoryAdapter holder, ArrayList<RechargeHistoryInfo> arrData, RechargeHistoryInfo carData, String mode );
    }
}
