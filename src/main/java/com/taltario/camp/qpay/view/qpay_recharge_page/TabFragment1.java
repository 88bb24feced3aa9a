/*
 * Shows the user's deposit records for a chosen recent period in a list with pull-to-refresh.
 * GetDepositLog fetches records through API_Deposit_GetDepositLog and caches them, along with the
 * screen size, in AppSharedRouteData. getRechargeHistoryList then filters the cached records by
 * the spinner's period, sorts them with the latest expiry first and installs a fresh
 * RechargeHistoryAdapter. Both the spinner and the swipe gesture rerun that filter from the cache,
 * and the swipe also asks the host to reload through OnReloadDataListener. The host activity must
 * implement OnListFragmentInteractionListener.
 */
package com.taltario.camp.qpay.view.qpay_recharge_page;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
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

import com.taltario.camp.qpay.CommonFunction;
import com.taltario.camp.qpay.R;
import com.taltario.camp.qpay.data.DepositCollectionModel;
import com.taltario.camp.qpay.data.DepositModel;
import com.taltario.camp.qpay.data.RechargeHistoryInfo;
import com.taltario.camp.qpay.library.AppSharedRouteData;
import com.taltario.camp.qpay.library.AppSharedSystemPreference;
import com.taltario.camp.qpay.restapi.mycar.API_Deposit_GetDepositLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TabFragment1 extends Fragment {
    Display display;
    View view;

    /**
     * The spinner position, kept as a string and parsed back into an index into arrSpinner.
     */
    private String spinner_ItemSelected="0";
    /**
     * Period offsets in spinner order: -7 counts days (the week), and the rest count months (1, 3,
     * 6 and 12). They match the week, month, season, half-year and year labels.
     */
    private int[] arrSpinner = {-7,-1,-3,-6,-12};
    private Spinner interval_spinner;

    private RechargeHistoryAdapter mAdapter;

    private OnListFragmentInteractionListener mOnListFragmentInteractionListener;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private OnReloadDataListener mOnReloadDataListener;
    private EditText tvSearchName;
    private AppSharedRouteData routeData;
    private String mCompanyId="";
    int ScreenWidth=0;
    int ScreenHeight=0;


    public String getSpinner_ItemSelected() {
        return spinner_ItemSelected;
    }

    public TabFragment1() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * Must run before getRechargeHistoryList, which reads routeData. routeData is assigned
     * synchronously before the request is posted, and the response arrives later in the callback.
     */
    public void GetDepositLog(boolean isShowLoading) {
        mCompanyId=new AppSharedSystemPreference(getContext()).getCompanyID();
        routeData=new AppSharedRouteData(getContext(),mCompanyId);
        List<DepositCollectionModel> depositCollectionModel = new ArrayList<>();
        API_Deposit_GetDepositLog depositLogAPI = new API_Deposit_GetDepositLog(getContext(), "","","","",isShowLoading);
        depositLogAPI.setCallBack(new API_Deposit_GetDepositLog.API_Deposit_GetDepositLogCallBack() {
            @Override
            public void handleResponse(Context context,DepositModel depositModel,String errorMessage) {

                // Builds its own routeData from the callback's context, for the same company ID as
                // the field.
                String companyID = new AppSharedSystemPreference(context).getCompanyID();
                AppSharedRouteData routeData = new AppSharedRouteData(context.getApplicationContext(),companyID);

                // Screen size comes from the cache when one is stored; otherwise it is read from
                // the Activity's display and stored for later calls.
                if(routeData.getDisplayWidth()>0&&routeData.getDisplayWidth()>0){

                    ScreenWidth=routeData.getDisplayWidth();
                    ScreenHeight=routeData.getDisplayHeight();

                }else {

                    // Requires the callback's context to be an Activity.
                    display = ((Activity) context).getWindowManager().getDefaultDisplay();
                        ScreenWidth = display.getWidth();
                        ScreenHeight = display.getHeight();

                        routeData.setDisplayWidth(display.getWidth());
                        routeData.setDisplayHeight(display.getHeight());
                }

                // Only a non-empty collection replaces the cache; it then refilters the list and
                // stores the first record's expire date. A null or empty result leaves older
                // cached records in place.
                if (depositModel!=null && depositModel.getDepositCollection().size() > 0) {

                    routeData.setDepositCollectionModel(depositModel.getDepositCollection());

                    getRechargeHistoryList(String.valueOf(spinner_ItemSelected));
                    routeData.setDepositExpireDate(depositModel.getDepositCollection().get(0).getExpireDate());
                } else {
                    // With no message, a failed or empty result shows nothing, because
                    // isShowErrorMessage(false) is passed to the API object below.
                    if (errorMessage!= null && !errorMessage.isEmpty()) {
                        CommonFunction cf = new CommonFunction();
                        Dialog showErrorCallAPI = cf.showProgressDialog(ScreenWidth, ScreenHeight, context, errorMessage);
                        showErrorCallAPI.findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Confirming the error closes the host activity.
                                getActivity().finish();
                            }
                        });
                        // Showing a dialog on an activity that is finishing can fail, so the
                        // dialog is skipped in that case.
                        if(!((Activity)context).isFinishing()) {
                            showErrorCallAPI.show();
                        }
                    }
                }
            }
        });
        depositLogAPI.isShowErrorMessage(false);
        depositLogAPI.post();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.tab_fragment_1, container, false);

        mSwipeRefreshLayout=(SwipeRefreshLayout)view.findViewById(R.id.swiperefresh);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary,R.color.colorPrimaryDark);

        // A pull refilters the cached data and triggers the host reload; getRechargeHistoryList
        // turns the refresh indicator off again.
        mSwipeRefreshLayout.setOnRefreshListener (new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadData();

            }});

        recyclerView = (RecyclerView) view.findViewById(R.id.list);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(linearLayoutManager);

        // Runs before the spinner is built, so routeData is assigned before the spinner's first
        // selection callback filters the list.
        GetDepositLog(false);

        interval_spinner = (Spinner) view.findViewById(R.id.interval_spinner);
        ViewGroup.LayoutParams spinner = interval_spinner.getLayoutParams();
        // Converts 49 dp to pixels; for example, density 2.0 gives 98 px.
        spinner.height = (int) pxFromDp(getContext(), 49);
        interval_spinner.setLayoutParams(spinner);
        interval_spinner.setBackgroundColor(Color.WHITE);
        // The labels must stay in the same order as arrSpinner, because the selected position
        // indexes that array.
        String[] spinner_item = new String[]{getContext().getString(R.string.spinner_item_week),
                                             getContext().getString(R.string.spinner_item_month),
                                             getContext().getString(R.string.spinner_item_season),
                                             getContext().getString(R.string.spinner_item_half_year),
                                             getContext().getString(R.string.spinner_item_year)};
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), R.layout.spinner_item, android.R.id.text1, spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        interval_spinner.setAdapter(adapter);
        interval_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Each selection rebuilds the list for the new period from cached data, without
                // sending a new request.
                spinner_ItemSelected=String.valueOf(position);
                getRechargeHistoryList(spinner_ItemSelected);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        return view;
    }
    /**
     * Inverse of pxFromDp: divides by the display density, so 98 px at density 2.0 gives 49 dp.
     */
    public static float dpFromPx(final Context context, final float px) {
        return px / context.getResources().getDisplayMetrics().density;
    }

    public static float pxFromDp(final Context context, final float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A host without this listener fails when the fragment attaches. The reload listener is
        // optional and stays null if the host lacks it.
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
     * Refilters the cached records at once, then lets the host fetch new ones with type "NORMAL",
     * empty text and refreshAfterPost false.
     */
    private void reloadData(){

        getRechargeHistoryList(String.valueOf(spinner_ItemSelected));

        if(mOnReloadDataListener!=null){

            mOnReloadDataListener.onReloadData("NORMAL","",false);
        }

    }
    /**
     * Keeps records whose expire date is later than now shifted back by the selected period. For
     * example, position 2 gives -3, so the cutoff is three months ago, while position 0 gives 7
     * days ago. A record whose date fails to convert is logged and left out.
     */
    private void getRechargeHistoryList(String spinner_selet){

        List<DepositCollectionModel> rechargeHistoryList=
                routeData.getDepositCollectionModel()==null?new ArrayList<DepositCollectionModel>():routeData.getDepositCollectionModel();
        final ArrayList<DepositCollectionModel> period = new ArrayList<>();

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss");
        Calendar now = Calendar.getInstance();
        if(arrSpinner[Integer.valueOf(spinner_selet)]==-7) {
            now.add(Calendar.DATE, arrSpinner[Integer.valueOf(spinner_selet)]);
        }else{
            now.add(Calendar.MONTH, arrSpinner[Integer.valueOf(spinner_selet)]);
        }

        java.util.Date checkTime = now.getTime();
        for(DepositCollectionModel rechargeHistory:rechargeHistoryList){
            java.util.Date expireDate;
            try{
                expireDate = new CommonFunction().ConvertToDate(rechargeHistory.getExpireDate());
                if(expireDate.compareTo(checkTime)>0){
                    period.add(rechargeHistory);
                }
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
        // A new adapter is built on each call and gets the application context, so it holds no
        // reference to the activity.
        mAdapter=new RechargeHistoryAdapter("NORMAL",period, null,mOnListFragmentInteractionListener, view.getContext().getApplicationContext());
        TextView emptyText = (TextView)view.findViewById(R.id.empty);
        // The empty message shows when no records pass the filter.
        if(emptyText!=null){
            if(period.size()==0){
                emptyText.setVisibility(View.VISIBLE);
            }else{
                emptyText.setVisibility(View.GONE);
            }
        }

        // Negating compareTo puts the latest expire date first; a record expiring in June shows
        // above one expiring in March.
        Collections.sort(period, new Comparator<DepositCollectionModel>() {
            @Override
            public int compare(DepositCollectionModel o1, DepositCollectionModel o2) {
                return -new CommonFunction().ConvertToDate(o1.getExpireDate()).compareTo(new CommonFunction().ConvertToDate(o2.getExpireDate()));
            }
        });

        // Sorting happens before setData, so the adapter receives a list that is already ordered.
        mAdapter.setData(period);

        recyclerView.setAdapter(mAdapter);

        // Ends the pull-to-refresh indicator after every filter, whether it was started by a pull,
        // the spinner or the API response.
        SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swiperefresh);
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(RechargeHistoryAdapter rechargeHistoryAdapter, ArrayList<DepositCollectionModel> rechargeHistoryList, DepositCollectionModel rechargeHistoryInfo, String clickType);
    }

    public interface OnReloadDataListener {

        /**
         * reloadType, text and refreshAfterPost are passed through as given; reloadData sends
         * "NORMAL", "" and false.
         */
        void onReloadData(String reloadType,String text,boolean refreshAfterPost);
    }

    /**
     * "CLICK" opens CashRechargeHistoryActivity with the extra "amount" set to 1 and request code
     * 0; "LONGCLICK" and any other type do nothing. It uses the context of view, so onCreateView
     * must have run first.
     */
    public void onListFragmentInteraction(RechargeHistoryAdapter rechargeHistoryAdapter, ArrayList<RechargeHistoryInfo> rechargeHistoryList, RechargeHistoryInfo rechargeHistoryInfo, String clickType) {
        if (clickType.equals("CLICK")) {
            Intent intent = new Intent(view.getContext(), CashRechargeHistoryActivity.class);
            intent.putExtra("amount",1);
            startActivityForResult(intent, 0);
        } else if (clickType.equals("LONGCLICK")) {
        }
    }



}
