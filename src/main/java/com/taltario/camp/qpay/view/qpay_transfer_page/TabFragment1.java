/*
 * Shows a searchable list of payee accounts, fetched with API_Account_PayeeAccountList, in a
 * RecyclerView with pull-to-refresh. onCreateView inflates the layout, installs an empty
 * TransferAdapter and calls GetTransactionLog, which refreshes the company ID and route data and
 * passes the search box text to getTransferList. The request callback builds a new adapter from
 * the returned list, toggles the empty-state text and stops the refresh spinner. A null result
 * that comes with a message opens a dialog whose confirm button finishes the activity. The host
 * must implement OnListFragmentInteractionListener and may implement OnReloadDataListener.
 */
package com.taltario.camp.qpay.view.qpay_transfer_page;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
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
import com.taltario.camp.qpay.data.PayeeAccountListModel;
import com.taltario.camp.qpay.data.PayeeAccountModel;
import com.taltario.camp.qpay.data.TransactionLogModel;
import com.taltario.camp.qpay.library.AppSharedRouteData;
import com.taltario.camp.qpay.library.AppSharedSystemPreference;
import com.taltario.camp.qpay.myDB.TransactionLogs;
import com.taltario.camp.qpay.restapi.mycar.API_Account_PayeeAccountList;
import com.taltario.camp.qpay.view.qpay_transaction_log_page.TransactionLogAdapter;

import java.util.ArrayList;

public class TabFragment1 extends Fragment{
    /**
     * Root view from onCreateView; GetTransactionLog and the request callback look up children
     * through it, so both need the view to be inflated first.
     */
    View view;
    private RecyclerView recyclerView;

    private TransferAdapter mAdapter;

    private OnListFragmentInteractionListener mOnListFragmentInteractionListener;


    private OnReloadDataListener mOnReloadDataListener;


    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Empty-state text: it starts as the search hint and switches to the no-data text once a
     * search is run.
     */
    TextView empty;

    private Spinner interval_spinner;

    private String spinner_ItemSelected = "0";
    private int[] arrSpinner = {-7,-1,-3,-6,-12};

    private EditText tvSearchName;

    private String mCompanyId="";

    /**
     * Set by GetTransactionLog and read by getTransferList for the company plant, so it stays null
     * until GetTransactionLog runs.
     */
    private AppSharedRouteData routeData;

    /**
     * Filled in the request callback, either from route data or from the activity's display, and
     * used to size the error dialog.
     */
    Display display;
    //default 螢幕解析度
    int ScreenWidth    = 0;
    int ScreenHeight   = 0;

    public String getSpinner_ItemSelected() {
        return spinner_ItemSelected;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Reloads the company ID and route data on every call so getTransferList uses the current
     * company, then searches with whatever text is in the search box at that moment.
     */
    public void GetTransactionLog(boolean isLoadNewRecord) {
        AppSharedSystemPreference systemPreference = new AppSharedSystemPreference(getContext());
        mCompanyId = systemPreference.getCompanyID();
        routeData = new AppSharedRouteData(getContext(), mCompanyId);


        TextView tvSearchName = view.findViewById(R.id.search_edit_text);
        getTransferList(tvSearchName.getText().toString());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.tab_fragment_1, container, false);

        // Pull-to-refresh calls reloadData; the spinner is stopped in the request callback, and
        // only when a result model arrives.
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swiperefresh);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.colorPrimaryDark);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadData();
            }
        });


        empty = (TextView) view.findViewById(R.id.empty);
        empty.setText(R.string.txt_transfer_search_hint);

        recyclerView = (RecyclerView) view.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        Gson gson = new Gson();
        ArrayList<PayeeAccountModel> mArrayList = new ArrayList<>();


        GetTransactionLog(false);

        AppSharedSystemPreference systemPreference = new AppSharedSystemPreference(getContext());
        String companyId = systemPreference.getCompanyID();
        AppSharedRouteData routeData = new AppSharedRouteData(getContext(), companyId);


        // When mAdapter already exists, from an earlier view or from a response that has already
        // arrived, only its listener is refreshed; otherwise an empty adapter shows until results
        // come back.
        if (mAdapter==null) {
            mAdapter = new TransferAdapter("NORMAL", mArrayList, null, mOnListFragmentInteractionListener, getContext());
        } else {
            mAdapter.setListener(mOnListFragmentInteractionListener);
        }

        recyclerView.setAdapter(mAdapter);

        // search ui
        interval_spinner = view.findViewById(R.id.interval_spinner);
        view.findViewById(R.id.search_transfer).setVisibility(View.VISIBLE);
        interval_spinner.setVisibility(View.GONE);

        // Searching switches the empty text to the no-data string so an empty result reads
        // differently from the first hint, then reloads the list with the current search text and
        // hides the keyboard.
        view.findViewById(R.id.btnSearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                empty.setText(R.string.no_data);
                GetTransactionLog(false);


                // Hides the keyboard both for later focus changes, through the window's soft input
                // mode, and right away through InputMethodManager; getSystemService can return
                // null, hence the check.
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

                InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                if (inputMethodManager != null) {
                    inputMethodManager.hideSoftInputFromWindow(view.findViewById(R.id.search_edit_text).getWindowToken(), 0);
                }
            }
        });


        ((TextView)view.findViewById(R.id.search_edit_text)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clearing the search box replays the search button click, which reloads the list
                // with an empty search string.
                if (s.length() == 0) {
                    view.findViewById(R.id.btnSearch).callOnClick();
                }
            }
            @Override
            public void afterTextChanged(Editable s) { }
        });

        return view;
    }


    /**
     * Converts pixels to density-independent pixels by dividing by the display density; at density
     * 2.0, 48 px gives 24 dp.
     */
    public static float dpFromPx(final Context context, final float px) {
        return px / context.getResources().getDisplayMetrics().density;
    }

    /**
     * Inverse of dpFromPx; at density 1.5, 16 dp gives 24 px.
     */
    public static float pxFromDp(final Context context, final float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The interaction listener is required, so the fragment fails fast with a RuntimeException
        // if the host lacks it; the reload listener is optional and stays null when not
        // implemented.
        if (context instanceof OnListFragmentInteractionListener) {
            mOnListFragmentInteractionListener = (OnListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnListFragmentInteractionListener");
        }

        if (context instanceof OnReloadDataListener) {
            mOnReloadDataListener = (OnReloadDataListener) context;
        }

    }


    /**
     * Refetches the list first, then notifies the host only if it implements OnReloadDataListener.
     */
    private void reloadData() {
        GetTransactionLog(false);

        if (mOnReloadDataListener != null) {
            mOnReloadDataListener.onReloadData("NORMAL", "", false);
        }

    }

    private void  getTransferList(final String search){
        TransactionLogs mTransactionLogs = null;
        mTransactionLogs = new TransactionLogs(getContext());

        Gson gson = new Gson();
        // A new list is made for each call, so results from separate requests never build up in
        // one list.
        final ArrayList<PayeeAccountModel> arrTransferList = new ArrayList<>();


        // Needs routeData already set by GetTransactionLog; the search string is sent along with
        // the company plant from the stored user data.
        API_Account_PayeeAccountList payeeAccount = new API_Account_PayeeAccountList(getContext(),routeData.getUserDataModel().getCompanyPlant(), search,false);
        payeeAccount.setCallBack(new API_Account_PayeeAccountList.API_Account_PayeeAccountListCallBack() {
            @Override
            public void handleResponse(Context context, PayeeAccountListModel resultModel, String message) {
                AppSharedSystemPreference systemPreference = new AppSharedSystemPreference(context);
                String companyId = systemPreference.getCompanyID();

                Context tabContext = context.getApplicationContext();
                AppSharedRouteData routeData = new AppSharedRouteData(tabContext, companyId);

                // Reuses the display size stored in route data when the stored width is positive.
                // Otherwise it reads the size from the activity's default display and stores both
                // values, which requires the callback context to be an Activity.
                if(routeData.getDisplayWidth()>0 && routeData.getDisplayWidth()>0){
                    ScreenWidth = routeData.getDisplayWidth();
                    ScreenHeight = routeData.getDisplayHeight();
                }else {
                    display = ((Activity)context).getWindowManager().getDefaultDisplay();
                    ScreenWidth = display.getWidth();
                    ScreenHeight = display.getHeight();
                    routeData.setDisplayWidth(display.getWidth());
                    routeData.setDisplayHeight(display.getHeight());
                }

                if (resultModel != null) {
                    ArrayList<PayeeAccountModel> items = new ArrayList<>();
                    // items and arrTransferList end up as the same list, so the size check below
                    // and setData both see the returned accounts.
                    arrTransferList.addAll(resultModel.getPayeeAccountList());
                    items = arrTransferList;
                    // A new adapter is built for every response, with the application context and
                    // the listener set in onAttach.
                    mAdapter = new TransferAdapter("NORMAL", arrTransferList, null, mOnListFragmentInteractionListener, view.getContext().getApplicationContext());
                    TextView empties = (TextView) view.findViewById(R.id.empty);
                    if(empties !=null ){
                        if( items.size()==0){
                            empties.setVisibility(View.VISIBLE);
                        }else{
                            empties.setVisibility(View.GONE);
                        }

                    }
                    mAdapter.setData(items);
                    recyclerView.setAdapter(mAdapter);

                    SwipeRefreshLayout mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swiperefresh);
                    mSwipeRefreshLayout.setRefreshing(false);
                }else{
                    if(message!=null && !message.isEmpty()){
                        // Only a non-empty message produces a dialog; a null result with no
                        // message leaves the list and the refresh spinner unchanged.
                        Dialog progressDialog = new CommonFunction().showProgressDialog(ScreenWidth,ScreenHeight, context,message);
                        progressDialog.findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Confirming the error closes the whole host activity, not just
                                // the dialog.
                                getActivity().finish();
                            }
                        });
                        progressDialog.show();
                    }
                }

            }
        });
        payeeAccount.isShowErrorMessage(false);
        payeeAccount.post();
    }


    public void onListFragmentInteraction(TransactionLogAdapter mTransactionListAdapter, ArrayList<TransactionLogModel> mTransactionLogValues, TransactionLogModel item, String action) {
        if (action.equals("CLICK")) {
        } else if (action.equals("LONGCLICK")) {

        }
    }


    /**
     * Host callback for row actions, given the adapter, its full list, the chosen account and an
     * action string; onAttach casts the host to this type.
     */
    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(TransferAdapter mTransactionListAdapter, ArrayList<PayeeAccountModel> mTransactionLogValues, PayeeAccountModel item, String action);
    }


    /**
     * Optional host callback; reloadData passes the tab mode "NORMAL", an empty token and false
     * for the progress dialog.
     */
    public interface OnReloadDataListener {
        void onReloadData(String tabMode, String tokenID, boolean showProgressDialog);
    }

}
