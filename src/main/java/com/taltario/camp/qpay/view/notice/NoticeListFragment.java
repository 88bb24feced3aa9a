/*
 * Shows the current user's notices in a swipe-to-refresh list and keeps them in step with a
 * server. GetMessageList reads the locally stored notices and asks the server for notices after
 * the last saved create date. The reply is stored in the local Notices table, sorted newest first,
 * and the last-30-days set goes to NoticeRecyclerViewAdapter. onCreateView must run first, because
 * GetMessageList looks up the list through mView. The host activity must implement
 * OnListFragmentInteractionListener, and row taps and notice-count requests reach the host through
 * the two listener interfaces.
 */
package com.taltario.camp.qpay.view.notice;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.taltario.camp.qpay.CommonFunction;
import com.taltario.camp.qpay.NotificationHelper;
import com.taltario.camp.qpay.R;
import com.taltario.camp.qpay.data.NoticeModel;
import com.taltario.camp.qpay.library.AppSharedRouteData;
import com.taltario.camp.qpay.library.AppSharedSystemPreference;
import com.taltario.camp.qpay.library.QRecyclerViewAdapter;
import com.taltario.camp.qpay.myDB.Notices;
import com.taltario.camp.qpay.restapi.mycar.API_Notification_GetMessageList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class NoticeListFragment extends Fragment {

    private static final int PARA_LOAD_COUNT = 20;
    private OnListFragmentInteractionListener mListener;
    private View mView;
    private NoticeRecyclerViewAdapter mNoticeRecyclerViewAdapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private TextView mTextViewEmpty;
    /**
     * Last list given to setData. When the local table returns nothing, the reply handler reads
     * its size to decide whether the empty label shows.
     */
    private ArrayList<NoticeModel> mNoticeList;
    private String mCurrentUser;
    private String mCurrentUserName;
    /**
     * Set through setNeedRefresh and consumed once by onCreateView, when a new view is built
     * around an existing adapter.
     */
    private boolean mNeedRefresh;
    private String mUrl;
    private long lastArticleId = -1L;
    private boolean webviewDoneWork;
    private WebView webPage = null;
    private ProgressDialog mProgressDialog = null;
    private OnFragmentInteractionListener mOnFragmentInteractionListener;
    /**
     * Screen size in pixels, used to size the error dialog. It stays 0 until the first server
     * reply fills it from the cache or from the display.
     */
    int ScreenWidth =0 ;
    int ScreenHeight = 0;
    Display display;
    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public NoticeListFragment() {
    }


    public static NoticeListFragment newInstance() {
        NoticeListFragment fragment = new NoticeListFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppSharedSystemPreference appSharedSystemPreference = new AppSharedSystemPreference( getContext());
        mCurrentUser = appSharedSystemPreference.getCurrentUser();
        mCurrentUserName = appSharedSystemPreference.getChineseName();
        // Only an exactly empty string triggers the fallback to the English name.
        if( mCurrentUserName.length()==0)
            mCurrentUserName = appSharedSystemPreference.getEnglishName();
    }

    /**
     * Fetches new notices from the server and rebuilds the rows from the local table once the
     * reply arrives in the callback below. It requires mView from onCreateView, and SyncAll is
     * handed to the API call unchanged.
     */
    public void GetMessageList( boolean SyncAll) {
        RecyclerView recyclerView = mView.findViewById(R.id.list);
        Context context = getContext();
        Notices notices=new Notices( context);
        // The count of these local notices decides which start date is sent to the server.
        final ArrayList<NoticeModel> AllNotices=notices.get30Days();

        // When onCreateView has already created the adapter, only its listener is refreshed and
        // AllNotices is not displayed. The rows change only when the reply calls setData.
        if( mNoticeRecyclerViewAdapter==null)
            mNoticeRecyclerViewAdapter = new NoticeRecyclerViewAdapter( AllNotices, mListener, recyclerView);
        else
            mNoticeRecyclerViewAdapter.setListener( mListener);

        recyclerView.setAdapter(mNoticeRecyclerViewAdapter);

        AppSharedSystemPreference appSharedSystemPreference = new AppSharedSystemPreference(getContext());
 
        String CompanyID=appSharedSystemPreference.getCompanyID();
        AppSharedRouteData appSharedRouteData=new AppSharedRouteData( getContext(), CompanyID);
        // With no local notices, the start date is built from an empty string. Otherwise it comes
        // from the create date saved for the newest notice of the previous reply.
        final API_Notification_GetMessageList mCallAPI=new API_Notification_GetMessageList(
            getContext(),
            new CommonFunction().DateAddOneSecondString2( AllNotices.size()==0 ? "" : appSharedRouteData.getLastNoticeCreateDate()),
            SyncAll
        );
 
        mCallAPI.setCallBack(new API_Notification_GetMessageList.API_Notification_GetMessageListCallBack() {

            @Override
            public void handleResponse(Context context, ArrayList<NoticeModel> notices2, String errorMsg) {
 
                AppSharedSystemPreference appSharedSystemPreference=new AppSharedSystemPreference( context);
                String CompanyID=appSharedSystemPreference.getCompanyID();
                AppSharedRouteData appSharedRouteData=new AppSharedRouteData( context.getApplicationContext(), CompanyID);
                // Screen size is cached per company in AppSharedRouteData. Only when no positive
                // size is cached is it read from the default display and saved, which requires
                // context to be an Activity.
                if(appSharedRouteData.getDisplayWidth()>0 && appSharedRouteData.getDisplayHeight()>0){
                    ScreenWidth = appSharedRouteData.getDisplayWidth();
                    ScreenHeight = appSharedRouteData.getDisplayHeight();
                }else{
                    display = ((Activity) context).getWindowManager().getDefaultDisplay();
                    ScreenWidth = display.getWidth();
                    ScreenHeight = display.getHeight();
                    appSharedRouteData.setDisplayWidth(display.getWidth());
                    appSharedRouteData.setDisplayHeight(display.getHeight());
                }

                // Every reply, with or without notices, ends the pull-to-refresh.
                mSwipeRefreshLayout.setRefreshing(false);
                // A null list takes the error branch. An empty list still updates the count and
                // rebuilds the rows from the table.
                if( notices2!=null) {
                    if (notices2.size() > 0){
                        // Stored before sorting, so the table receives the reply in the order the
                        // server sent it.
                        notices.bulkAction(notices2);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            // Newest first, by negating compareTo. For an earlier p and a later p2
                            // the comparison is negative, negation makes it positive, so p2 sorts
                            // ahead of p.
                            notices2.sort((p, p2) ->  (
                                    -new CommonFunction().ConvertNoticeDate(p.getCreateDate()).
                                            compareTo( new CommonFunction().ConvertNoticeDate( p2.getCreateDate()))

                            ));
                        }
                        else {
                            // Same newest-first order for API levels below N, where List.sort is
                            // not available.
                            Collections.sort( notices2,new Comparator<NoticeModel>() {
                                @Override
                                public int compare(NoticeModel p, NoticeModel p2) {

                                    return -new CommonFunction().ConvertNoticeDate(p.getCreateDate()).
                                            compareTo(new CommonFunction().ConvertNoticeDate(p2.getCreateDate()));


                                }
                            });
                        }
                        // After the sort, index 0 holds the newest notice, so its create date
                        // becomes the start point of the next request.
                        appSharedRouteData.setLastNoticeCreateDate( notices2.get(0).getCreateDate());
                    }
                    // Asks the host to update the notice count before the rows are rebuilt.
                    getNoticeCount();
                    // Re-reads the table so the list shows earlier stored notices together with
                    // the ones just merged, not only this reply.
                    ArrayList<NoticeModel> data2=notices.get30Days();
                    // With nothing stored, the adapter keeps its current rows.
                    if(data2.size() ==0){
                        if (mTextViewEmpty != null) {
                            if( mNoticeList.size()==0)
                                mTextViewEmpty.setVisibility(View.VISIBLE);
                            else
                                mTextViewEmpty.setVisibility(View.GONE);

                        }
                    }else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            data2.sort((p, p2) ->  (
                                    -new CommonFunction().ConvertNoticeDate(p.getCreateDate()).
                                            compareTo( new CommonFunction().ConvertNoticeDate( p2.getCreateDate()))

                            ));
                        }
                        else {
                            Collections.sort( data2,new Comparator<NoticeModel>() {
                                @Override
                                public int compare(NoticeModel p, NoticeModel p2) {

                                    return -new CommonFunction().ConvertNoticeDate(p.getCreateDate()).
                                            compareTo(new CommonFunction().ConvertNoticeDate(p2.getCreateDate()));


                                }
                            });
                        }
                        // The freshly sorted list replaces the adapter's data and every row is
                        // redrawn.
                        mNoticeRecyclerViewAdapter.setData(data2);
                    }
                }else {
                    // A null reply without a message shows nothing, since the refresh indicator
                    // was already stopped above.
                    if (errorMsg != null && !errorMsg.isEmpty()) {
                        Dialog MessageDialog = new CommonFunction().showProgressDialog(ScreenWidth, ScreenHeight, context, errorMsg);
                        MessageDialog.findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                MessageDialog.dismiss();
                            }
                        });
                        // A dialog cannot be shown on a finishing activity's window, so it is
                        // skipped then.
                        if (!((Activity) context).isFinishing()) {
                            MessageDialog.show();
                        }
                    }
                }
            }
        });
        // Called with false before post(); errors are shown by the callback's own dialog.
        mCallAPI.isShowErrorMessage( false);
        mCallAPI.post();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notice_list, container, false);

        // Set the adapter
        Context context = view.getContext();
        // The pull gesture runs onRefreshList, which also refreshes the notice count.
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swiperefresh);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary,R.color.colorPrimaryDark );

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                onRefreshList( false);
            }
        });
        mTextViewEmpty = (TextView) view.findViewById(android.R.id.empty);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.list);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(linearLayoutManager);

        // Stored before GetMessageList runs below, because it finds the RecyclerView through
        // mView.
        mView = view;
        // The adapter outlives the view. On the first view it starts empty and a fetch begins. On
        // later views it is reused and fetches again only after setNeedRefresh(true).
        if( mNoticeRecyclerViewAdapter==null){
            mNoticeRecyclerViewAdapter = new NoticeRecyclerViewAdapter( new ArrayList<NoticeModel>(), mListener, recyclerView);
            GetMessageList(false);
        }
        else {
            mNoticeRecyclerViewAdapter.setListener( mListener);

            if( mNeedRefresh) {
                mNeedRefresh = false;
                GetMessageList( false);
            }
        }

        // getNoticeMore has an empty body, so reaching the end of the list adds no rows.
        mNoticeRecyclerViewAdapter.setOnLoadMoreListener( new QRecyclerViewAdapter.OnLoadMoreListener(){
            @Override
            public void onLoadMore(){
               getNoticeMore();
            }
        });
        // Covers the reuse branch that skips GetMessageList, where the new RecyclerView would
        // otherwise get no adapter.
        recyclerView.setAdapter(mNoticeRecyclerViewAdapter);
        return view;
    }

    /**
     * Replaces the rows, shows the empty label when Messages has no items and stops a running
     * refresh. Views that are not yet created are skipped, and Messages must not be null.
     */
    public void setData( ArrayList<NoticeModel> Messages ){
        mNoticeList = Messages;
        if( mNoticeRecyclerViewAdapter!=null)
            mNoticeRecyclerViewAdapter.setData( mNoticeList);

        if (mTextViewEmpty != null) {
            if( mNoticeList.size()==0)
                mTextViewEmpty.setVisibility(View.VISIBLE);
            else
                mTextViewEmpty.setVisibility(View.GONE);

        }

        if( mSwipeRefreshLayout != null && mSwipeRefreshLayout.isRefreshing()){
            mSwipeRefreshLayout.setRefreshing( false);
        }

    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host without this interface throws at once.
        if (context instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
        // Optional. Without it, getNoticeCount sends nothing.
        if (context instanceof OnFragmentInteractionListener) {
            mOnFragmentInteractionListener = (OnFragmentInteractionListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Both host references are dropped. getNoticeCount checks for null, so it stays callable
        // after detach.
        mListener = null;
        mOnFragmentInteractionListener = null;
    }

    /**
     * Clears the rows to an empty list, asks the host to update the count and stops the refresh
     * indicator. isFirst is not read.
     */
    private void getNotice( boolean isFirst){
        getNoticeCount();

        ArrayList<NoticeModel> noticeList = new ArrayList<>();

        mNoticeRecyclerViewAdapter.setData( noticeList);

        mSwipeRefreshLayout.setRefreshing( false);
    }

    /**
     * Sends two action URIs to the host, the get action first and then the set action. It does
     * nothing when the host lacks OnFragmentInteractionListener or is detached.
     */
    private void getNoticeCount(){

        if( mOnFragmentInteractionListener!=null){
            mOnFragmentInteractionListener.onFragmentInteraction( Uri.parse("action:getNoticeCount"));
            mOnFragmentInteractionListener.onFragmentInteraction( Uri.parse("action:setNoticeCount"));
        }

    }
    private void getNoticeMore(){
    }

    private void clearAllNotification( Context context){
        NotificationHelper.clearAllNotification( context);
    }

    /**
     * Read by onCreateView the next time the view is created.
     */
    public void setNeedRefresh( boolean value){
        mNeedRefresh= value;
    }

    /**
     * Runs only while attached. SyncAll is not passed on, so GetMessageList always receives false
     * here, and getNoticeCount runs now and again when the reply arrives.
     */
    public void onRefreshList( boolean SyncAll){

        if( getContext()!=null ) {
            getNoticeCount();
            GetMessageList( false);
        }

    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnListFragmentInteractionListener {
        /**
         * Taps from NoticeRecyclerViewAdapter always pass false for isLongPress.
         */
        void onListFragmentInteraction(NoticeModel item, boolean isLongPress);
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
