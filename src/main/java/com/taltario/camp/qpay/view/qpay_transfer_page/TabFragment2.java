/*
 * Shows a searchable list of payee accounts in a RecyclerView, with pull-to-refresh and a text
 * search bar. onCreateView inflates the layout and wires the refresh gesture, the search button
 * and a text watcher. All three reach GetTransactionLog, which reloads the company ID and route
 * data and then hands the search field's text to getTransferList. getTransferList puts a new
 * TransferAdapter2 in place, toggles the empty label and stops the refresh indicator. onAttach
 * requires the host to implement OnListFragmentInteractionListener, and it runs before
 * onCreateView, so the adapter always gets a listener.
 */
package com.taltario.camp.qpay.view.qpay_transfer_page;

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
import com.taltario.camp.qpay.R;
import com.taltario.camp.qpay.data.PayeeAccountModel;
import com.taltario.camp.qpay.library.AppSharedRouteData;
import com.taltario.camp.qpay.library.AppSharedSystemPreference;
import com.taltario.camp.qpay.myDB.TransactionLogs;

import java.util.ArrayList;

public class TabFragment2 extends Fragment {

    /**
     * Root view inflated in onCreateView, where it is set. GetTransactionLog and getTransferList
     * look up widgets through it, so neither can run before onCreateView.
     */
    View view;
    Display display;
    private RecyclerView recyclerView;
    private TransferAdapter2 mAdapter;

    private OnListFragmentInteractionListener mOnListFragmentInteractionListener;

    private OnReloadDataListener mOnReloadDataListener;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private EditText tvSearchName;

    private AppSharedRouteData routeData;

    private String spinner_ItemSelected = "0";
    private int[] arrSpinner = new int[]{-7, -1, -3, -6, -12};

    /**
     * Returns the stored selection string, which starts as "0".
     */
    public String getSpinner_ItemSelected() {
        return spinner_ItemSelected;
    }

    private String mCompanyId = "";
    int ScreenWidth = 0;
    int ScreenHeight = 0;

    public TabFragment2() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    TextView empty;

    /**
     * Rebuilds the list from the current search text. The company ID and route data are re-read
     * from preferences on each call, so they follow any change made elsewhere in the app.
     */
    public void GetTransactionLog(boolean pullFromRemote) {
        AppSharedSystemPreference ref = new AppSharedSystemPreference(getContext());
        mCompanyId = ref.getCompanyID();

        routeData = new AppSharedRouteData(getContext(), mCompanyId);
        getTransferList(((TextView) view.findViewById(R.id.search_edit_text)).getText().toString());
    }

    private Spinner interval_spinner;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.tab_fragment_1, container, false);
        mSwipeRefreshLayout = view.findViewById(R.id.swiperefresh);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.colorPrimaryDark);
        // A pull calls reloadData, which refreshes this list and also notifies the host.
        // getTransferList later turns the indicator off.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadData();
            }
        });

        empty = (TextView) view.findViewById(R.id.empty);
        // The label first shows the search hint. After the first button press it is switched to
        // the no-data text.
        empty.setText(R.string.txt_transfer_search_hint);

        recyclerView = (RecyclerView) view.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        Gson gson = new Gson();
        new ArrayList<>();
        new ArrayList<>();
        AppSharedSystemPreference ref = new AppSharedSystemPreference(getContext());
        String companyId = ref.getCompanyID();
        new AppSharedRouteData(getContext(), companyId);
        ArrayList<PayeeAccountModel> payeeAccountModels = new ArrayList<>();

        // getTransferList assigns mAdapter, so it is non-null by the next check. The else branch
        // then reattaches the listener, and the same adapter is set again at 112.
        GetTransactionLog(false);

        if (mAdapter == null) {
            mAdapter = new TransferAdapter2("NORMAL", payeeAccountModels, null, mOnListFragmentInteractionListener, getContext());
        } else {
            mAdapter.setListener(mOnListFragmentInteractionListener);
        }
        recyclerView.setAdapter(mAdapter);
        // This tab hides the interval spinner and shows the text search row instead.
        interval_spinner = (Spinner) view.findViewById(R.id.interval_spinner);
        interval_spinner.setVisibility(View.GONE);
        view.findViewById(R.id.search_transfer).setVisibility(View.VISIBLE);

        view.findViewById(R.id.btnSearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                empty.setText(R.string.no_data);
                GetTransactionLog(false);
                // The keyboard is hidden in two ways: by the window input mode and directly
                // through the search field's window token. The second step is skipped if no
                // InputMethodManager is returned.
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null)
                    imm.hideSoftInputFromWindow(TabFragment2.this.view.findViewById(R.id.search_edit_text).getWindowToken(), 0);
            }
        });

        ((TextView) view.findViewById(R.id.search_edit_text)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clearing the field, so its length drops to 0, clicks the search button. The list
                // is then rebuilt with an empty search, and the keyboard and empty-label handling
                // also run.
                if (s.length() == 0)
                    view.findViewById(R.id.btnSearch).callOnClick();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        return view;
    }

    /**
     * Divides by screen density. At density 2.0, 100 px gives 50 dp.
     */
    public static float dpFromPx(final Context context, final float px) {
        return px / context.getResources().getDisplayMetrics().density;
    }

    /**
     * Inverse of dpFromPx. At density 2.0, 50 dp gives 100 px.
     */
    public static float pxFromDp(final Context context, final float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host without the interaction listener fails at attach time with a RuntimeException.
        // The reload listener is optional and stays null if the host lacks it.
        if (context instanceof OnListFragmentInteractionListener) {
            mOnListFragmentInteractionListener = ((OnListFragmentInteractionListener) context);
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
        if (context instanceof OnReloadDataListener) {
            mOnReloadDataListener = (OnReloadDataListener) context;
        }
    }

    /**
     * Refreshes locally first, then tells the host with caller "NORMAL", an empty search string
     * and false.
     */
    private void reloadData() {
        GetTransactionLog(false);
        if (mOnReloadDataListener != null) {
            mOnReloadDataListener.onReloadData("NORMAL", "", false);
        }
    }

    /**
     * An empty searchName takes the first branch. Any other text takes the loop branch over the
     * collected models.
     */
    private void getTransferList(String searchName) {
        TransactionLogs getdatafromlocal = new TransactionLogs(getContext());

        Gson gson = new Gson();

        ArrayList<PayeeAccountModel> filteredTransferModels = new ArrayList<>();

        ArrayList<PayeeAccountModel> transactionFrequentlyUsedModels = new ArrayList<>();
        if (searchName.isEmpty()) {
        } else {
            for (PayeeAccountModel transactionFrequentlyUsedModel : transactionFrequentlyUsedModels) {
            }
        }

        // A new adapter replaces the previous one on each call. It is built with the application
        // context taken from the root view.
        mAdapter = new TransferAdapter2("NORMAL", filteredTransferModels, null, mOnListFragmentInteractionListener, view.getContext().getApplicationContext());
        TextView empty = (TextView) view.findViewById(R.id.empty);
        // The empty label is shown only when the filtered list has no items. The null check covers
        // layouts without that view.
        if (empty != null)
            if (filteredTransferModels.size() == 0) {
                empty.setVisibility(View.VISIBLE);
            } else {
                empty.setVisibility(View.GONE);
            }

        mAdapter.setData(filteredTransferModels);
        recyclerView.setAdapter(mAdapter);
        SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swiperefresh);
        // Ends the pull-to-refresh animation. Without this the spinner would keep running after a
        // swipe.
        swipeRefreshLayout.setRefreshing(false);
    }

    public void onListFragmentInteraction(final TransferAdapter mAdapter, ArrayList<PayeeAccountModel> payeeAccountModels, PayeeAccountModel payeeAccountModel, String viewClickState) {
        // Compares with equals on viewClickState, so a null state would throw a
        // NullPointerException.
        if (viewClickState.equals("CLICK")) {

        } else if (viewClickState.equals("LONGCLICK")) {

        }
    }

    /**
     * Contract the host activity must meet. Through it, list clicks are reported with a state
     * string such as "CLICK" or "LONGCLICK".
     */
    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(TransferAdapter mAdapter, ArrayList<PayeeAccountModel> payeeAccountModels, PayeeAccountModel payeeAccountModel, String viewClickState);
    }

    /**
     * Optional host callback, called from reloadData with the caller tag, the search text and an
     * add-on verify flag.
     */
    public interface OnReloadDataListener {
        void onReloadData(String mCallerData, String mSearchData, boolean mAddonVerifyState);
    }
}
