/*
 * Lists recharge history entries in a RecyclerView and narrows them to a time window chosen in a
 * five-item spinner. onCreateView creates nine fixed entries and puts all of them on screen. It
 * also passes the entries whose getExpenditure() is "Y" to AppSharedRouteData, opened with the
 * company ID from system preferences. A spinner pick or a pull-to-refresh calls
 * getRechargeHistoryList, which reads that stored list, keeps "Y" entries dated after the cutoff,
 * stores what it kept and installs a new adapter. The host activity must implement
 * OnListFragmentInteractionListener and may implement OnReloadDataListener to be told about
 * refreshes.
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
 * Most state here is created in onCreateView, so getRechargeHistoryList and
 * onListFragmentInteraction depend on the view field being set before they run.
 */
public class TabFragment3 extends Fragment {
    private EditText tvSearchName;
    /**
     * Assigned in onAttach, which runs before onCreateView, so the adapter built there already
     * holds the host listener.
     */
    private OnListFragmentInteractionListener mOnListFragmentInteractionListener;
    /**
     * Stays null unless the host implements OnReloadDataListener; reloadData tests for null before
     * use.
     */
    private OnReloadDataListener mOnReloadDataListener;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RechargeHistoryAdapter3 mAdapter;
    private RecyclerView recyclerView;
    View view;
    private Spinner interval_spinner;
    /**
     * Holds the spinner position as text, "0" to "4". It is parsed back to index the int[]
     * arrSpinner field, so any other value would throw there.
     */
    private String spinner_ItemSelected = "0";

    public String getSpinner_ItemSelected(){
        return spinner_ItemSelected;
    }

    // Week in days, the other intervals in months
    private int[] arrSpinner = new int[] {-7,-1,-3,-6,-12};
    public TabFragment3() {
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
        // Two detail rows turned into one JSON string that every sample entry below reuses.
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
        // The store is reached through AppSharedRouteData with the company ID from system
        // preferences; getRechargeHistoryList builds it the same way and so sees the same list.
        final AppSharedSystemPreference appSharedSystemPreference = new AppSharedSystemPreference( getContext() );
        final String companyId = appSharedSystemPreference.getCompanyID();
        AppSharedRouteData appSharedRouteData = new AppSharedRouteData( getContext(), companyId );
        ArrayList<RechargeHistoryInfo> list = new ArrayList<>();
        // The store receives only entries whose getExpenditure() is "Y", while the adapter gets
        // all nine; the first filter run then replaces the screen with results drawn from the
        // stored list.
        for(RechargeHistoryInfo item : data) {
            if (item.getExpenditure().equals("Y")){
                list.add(item);
            }
        }

        appSharedRouteData.setRechargeHistoryArray( list );
        // When the view is re-created the existing adapter is kept, with whatever list it last
        // had, and only its listener is updated.
        if( mAdapter == null ) {
            mAdapter = new RechargeHistoryAdapter3( "NORMAL", data, null, mOnListFragmentInteractionListener, getContext() );
        }
        else {
            mAdapter.setListener( mOnListFragmentInteractionListener );
        }
        recyclerView.setAdapter( mAdapter );

        interval_spinner = (Spinner) view.findViewById(R.id.interval_spinner);
        ViewGroup.LayoutParams lp = interval_spinner.getLayoutParams();
        // Converts 30dp to pixels for the spinner height; density 3.0 gives 90, and the int cast
        // truncates any fraction.
        lp.height = (int) pxFromDp(getContext(),30);
        interval_spinner.setLayoutParams(lp);

        // Kept in the same order as the int[] arrSpinner field so that one position maps to both a
        // label and an offset; this local array hides the field only within onCreateView.
        String[] arrSpinner = new String[] {
                getContext().getString(R.string.spinner_item_week),
                getContext().getString(R.string.spinner_item_month),
                getContext().getString(R.string.spinner_item_season),
                getContext().getString(R.string.spinner_item_half_year),
                getContext().getString(R.string.spinner_item_year) };
        ArrayAdapter<String> adapter = new ArrayAdapter<>( getContext(),android.R.layout.simple_spinner_item, arrSpinner );
        adapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
        interval_spinner.setAdapter( adapter );

        // Android normally reports the starting selection, position 0, too, so a seven-day filter
        // runs soon after the view is shown.
        interval_spinner.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position is stored before filtering so a pull-to-refresh reuses the same
                // window.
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
        // Inverse of pxFromDp: 90px at density 3.0 gives 30dp.
        return px / context.getResources().getDisplayMetrics().density;
    }
    public static float pxFromDp(final Context context, final float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }




    @Override
    public void onAttach( Context context ) {
        super.onAttach(context);

        // The click listener is mandatory and is checked before the cast; the reload listener is
        // optional and is left null if absent.
        if( !( context instanceof  OnListFragmentInteractionListener) )
            throw new RuntimeException( context.toString() + " must implement OnListFragmentInteractionListener" );

        mOnListFragmentInteractionListener = (OnListFragmentInteractionListener) context;

        if( context instanceof OnReloadDataListener )
            mOnReloadDataListener = (OnReloadDataListener) context;
    }



    /**
     * The list is refiltered first with the saved position; only then is a listening host told,
     * with mode "NORMAL", an empty message and reload false.
     */
    private void reloadData() {
        getRechargeHistoryList(String.valueOf(spinner_ItemSelected));
        if( mOnReloadDataListener != null ) {
            mOnReloadDataListener.onReloadData( "NORMAL", "", false );
        }
    }

    /**
     * Keeps "Y" entries dated after the cutoff and merges them back into the store. The merge
     * keeps stored entries that were left out, so the next call still finds them.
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

        // Reads the list stored by onCreateView or by the previous run. The two entries added
        // below go ahead of it, and since the loop checks only flag and date, both copies with id
        // "10" share one outcome.
        ArrayList<RechargeHistoryInfo> data = appSharedRouteData.getRechargeHistoryArray();
        // These two entries are flagged "Y" and pass this tab's filter when inside the window.
        // Kept ones are merged back by id.
        data.add(0,new RechargeHistoryInfo("10", "7-11儲值機", "2018/11/01 09:06:59", "800","Y","Y","","","2018/11/01 09:06:59","10103001",strTransactionLogDetailInfo,"Y"));
        data.add(0,new RechargeHistoryInfo("10", "7-11儲值機", "2018/11/01 09:06:59", "800","Y","Y","","","2018/11/01 09:06:59","10103001",strTransactionLogDetailInfo,"Y"));

        ArrayList<RechargeHistoryInfo> newData = new ArrayList<>();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        Calendar calendar = Calendar.getInstance();
        // Index into the int[] field: -7 counts days, the rest count months. Position 4 gives -12,
        // so the cutoff is one year before now.
        if(arrSpinner[Integer.valueOf(item)] == -7)
            calendar.add(Calendar.DAY_OF_MONTH, arrSpinner[Integer.valueOf(item)]);
        else
            calendar.add(Calendar.MONTH, arrSpinner[Integer.valueOf(item)]);

        // The cutoff and the parsed entry dates both use the default time zone, so they compare on
        // one clock.
        Date time = calendar.getTime();
        for(RechargeHistoryInfo str : data){
            try {
                if(str.getExpenditure().equals("Y")) {
                    Date date1 = sdf.parse(str.getConsumptionDate());

                    // compareTo must be above 0, so an entry stamped exactly at the cutoff falls
                    // outside the window.
                    if (date1.compareTo(time) > 0) {
                        newData.add(str);
                    }
                }
            } catch (ParseException e) {
                // A date that does not match the pattern skips only that entry; the others are
                // still checked.
                e.printStackTrace();
            }
        }
        // Each run makes a new adapter on the application context; setData then passes it the same
        // list it was built with.
        mAdapter = new RechargeHistoryAdapter3( "NORMAL", newData, null, mOnListFragmentInteractionListener, view.getContext().getApplicationContext() );
        // What this run kept is handed to the store that the next run reads from.
        appSharedRouteData.setRechargeHistoryArray(newData);
        mAdapter.setData(newData);
        recyclerView.setAdapter(mAdapter);

        SwipeRefreshLayout mSwipeRefreshLayout = view.findViewById( R.id.swiperefresh );
        // Stops the refresh indicator for both spinner-driven and swipe-driven runs.
        mSwipeRefreshLayout.setRefreshing( false );
    }


    /**
     * Only "CLICK" acts, opening CashRechargeHistoryActivity with extra amount 1 under request
     * code 0. "LONGCLICK" and any other mode are ignored, and the other arguments are not read.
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
     * Required of the host; onAttach throws a RuntimeException when it is missing.
     */
    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction( RechargeHistoryAdapter holder, ArrayList<RechargeHistoryInfo> arrData, RechargeHistoryInfo carData, String mode );
    }
}
