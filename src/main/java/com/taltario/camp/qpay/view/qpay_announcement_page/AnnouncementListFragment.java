/*
 * Lists announcements from the local Announcements database in a RecyclerView and keeps that cache
 * in step with the server. onCreateView wires pull-to-refresh and the screen size, builds the
 * adapter and triggers GetAnnouncementList; swipe refresh and load-more call the same method. That
 * method reads the cached rows, then posts a newer-articles or older-articles request. The
 * request's callback writes the reply to the database, moves the date markers in
 * AppSharedRouteData, reloads the adapter from the database and stops the spinner. The host
 * activity must implement OnListFragmentInteractionListener and may implement
 * OnFragmentInteractionListener to hear count updates after each reply.
 */
package com.taltario.camp.qpay.view.qpay_announcement_page;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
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

import com.syriza.cmp.restapi.notice.API_NoticeList;
import com.taltario.camp.qpay.CommonFunction;
import com.taltario.camp.qpay.NotificationHelper;
import com.taltario.camp.qpay.R;
import com.taltario.camp.qpay.data.Announcement;
import com.taltario.camp.qpay.data.AnnouncementModel;
import com.taltario.camp.qpay.library.AppSharedRouteData;
import com.taltario.camp.qpay.library.AppSharedSystemPreference;
import com.taltario.camp.qpay.library.QRecyclerViewAdapter;
import com.taltario.camp.qpay.myDB.Announcements;
import com.taltario.camp.qpay.restapi.mycar.API_Announcement_GetAfterArticles;
import com.taltario.camp.qpay.restapi.mycar.API_Announcement_GetPreviousArticles;

import java.util.ArrayList;

public class AnnouncementListFragment extends Fragment {

    private View mView;
    private OnListFragmentInteractionListener mListener;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private TextView mTextViewEmpty;
    private AnnouncementRecyclerViewAdapter mAnnouncementRecyclerViewAdapter;

    private static final int PARA_LOAD_COUNT = 20;

    /**
     * Holds the list last passed to setData; getNoticeMore appends it to the adapter.
     */
    private ArrayList<AnnouncementModel> mAnnouncementList;
    private String mCurrentUser;            //用户名称
    private String mCurrentUserName;        //中文名称
    /**
     * Set through setNeedRefresh and read by onCreateView only when the adapter survived from an
     * earlier view. onCreateView resets it before reloading.
     */
    private boolean mNeedRefresh;           //是否需要重整
    private String mCompanyId;

    /**
     * Starts at -1, which makes getNoticeMore only end the loading state; getNotice sets it to 0.
     */
    private long lastArticleId = -1;
    private OnFragmentInteractionListener mOnFragmentInteractionListener;

    public AnnouncementListFragment() {
    }

    /**
     * Creates the page with no arguments; AnnouncementFragment's pager adapter calls this the
     * first time a position is requested.
     */
    public static AnnouncementListFragment newInstance() {

        return new AnnouncementListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppSharedSystemPreference sharedPreference = new AppSharedSystemPreference(getContext());
        mCurrentUser = sharedPreference.getCurrentUser();
        // Uses the same fallback as the pager host: the English name is used only when the Chinese
        // name is empty.
        mCurrentUserName = sharedPreference.getChineseName();
        if(mCurrentUserName.length() == 0) {
            mCurrentUserName = sharedPreference.getEnglishName();
        }
    }
    /**
     * Needs onCreateView to have run, because the list is found through mView. isRefresh is passed
     * on to whichever request is made, and isLoadMore selects the older-articles request and keeps
     * the current adapter attached.
     */
    public void GetAnnouncementList(boolean isRefresh, boolean isLoadMore) {
        RecyclerView recyclerView = mView.findViewById(R.id.list);

        Announcements announcementDB = new Announcements(getContext());
        // Cached rows are read with page * pageSize as the condition string, for example "20" on
        // page 1 and "40" after one successful load-more. Every reload below uses the same
        // expression, so the rows shown follow page.
        ArrayList<AnnouncementModel> announcementList = announcementDB.getWithCondition(String.valueOf(page * pageSize));
        // When called from onCreateView the adapter already exists, so only its listener is
        // refreshed; a new adapter is built around the cached rows only if none exists yet.
        if(mAnnouncementRecyclerViewAdapter == null) {
            mAnnouncementRecyclerViewAdapter = new AnnouncementRecyclerViewAdapter(announcementList, mListener, recyclerView, getContext());
        }
        else {
            mAnnouncementRecyclerViewAdapter.setListener(mListener);
        }
        // A load-more leaves the attached adapter in place, so the list being scrolled is not
        // replaced.
        if(!isLoadMore) recyclerView.setAdapter(mAnnouncementRecyclerViewAdapter);

        String companyID =  new AppSharedSystemPreference(getContext()).getCompanyID();
        AppSharedRouteData appSharedRouteData = new AppSharedRouteData(getContext(), companyID);
        // Example: with 12 cached rows, a refresh asks for articles newer than the stored
        // after-date, while a load-more asks for ones older than the 12th row's reply time.
        if(announcementList.size() != 0 && !isLoadMore){
            // Cached articles exist: fetch the ones newer than the last known date
            API_Announcement_GetAfterArticles getAfterArticles = new API_Announcement_GetAfterArticles(getContext(), appSharedRouteData.getAfterCreateDate(), isRefresh) ;
            getAfterArticles.setCallBack(new API_Announcement_GetAfterArticles.API_Announcement_GetAfterArticlesCallBack() {
                @Override
                public void handleResponse(Context context, ArrayList<AnnouncementModel> announcementModels, String errorMessage) {
                    String companyID =  new AppSharedSystemPreference(context).getCompanyID();
                    AppSharedRouteData appSharedRouteData  = new AppSharedRouteData(context.getApplicationContext(),companyID);

                    // Screen size is stored in route data once; a non-positive stored width
                    // triggers a read from the display. The callback's context must be an Activity.
                    if(appSharedRouteData.getDisplayWidth() <= 0  || appSharedRouteData.getDisplayWidth() <= 0 ){
                        display = ((Activity)context).getWindowManager().getDefaultDisplay();
                        ScreenWidth = display.getWidth();
                        ScreenHeight = display.getHeight();
                        appSharedRouteData.setDisplayWidth(display.getWidth());
                        appSharedRouteData.setDisplayHeight(display.getHeight());
                    }
                    else {
                        ScreenWidth = appSharedRouteData.getDisplayWidth();
                        ScreenHeight = appSharedRouteData.getDisplayHeight();
                    }
                    // A null list marks a failed request; a non-null list, even an empty one, is
                    // stored and the view is reloaded.
                    if(announcementModels!=null) {
                        announcementDB.bulkAction(announcementModels);

                        // The first returned item's reply time becomes the after-date for the next
                        // refresh; an empty reply or an empty reply time keeps the old marker.
                        if (announcementModels.size()>0 && !announcementModels.get(0).getReplyDateTime().isEmpty()) {
                            appSharedRouteData.setAfterCreateDate(announcementModels.get(0).getReplyDateTime());
                        }

                        // The adapter is reloaded from the database instead of being given the
                        // reply, so it shows the merged cache selected by page * pageSize.
                        mAnnouncementRecyclerViewAdapter.setData(announcementDB.getWithCondition(String.valueOf(page * pageSize)));
                        mSwipeRefreshLayout.setRefreshing(false);
                    } else {
                        // Only a non-empty message raises a dialog; a null list with no message
                        // just ends the refresh below.
                        if(errorMessage!=null && !errorMessage.isEmpty() ) {
                            // The dialog is sized from ScreenWidth and ScreenHeight. Its layout
                            // must contain btn_confirm, whose click only dismisses it.
                            final Dialog errorDialog = new CommonFunction().showProgressDialog(ScreenWidth,ScreenHeight,context,errorMessage);
                            errorDialog.findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    errorDialog.dismiss();
                                }
                            });
                            // A finishing activity gets no dialog, because adding a window to it
                            // can fail.
                            if(!  ((Activity)context).isFinishing())
                            {
                                errorDialog.show();
                            }
                        }
                    }
                    // Runs after every reply, success or failure, so the host can update its
                    // counts.
                    getNoticeCount();
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            });
            getAfterArticles.isShowErrorMessage(false);
            getAfterArticles.post();
        }
        else{
            // Empty cache or loading more: fetch articles older than the last cached one
            API_Announcement_GetPreviousArticles getPreviousArticles = new API_Announcement_GetPreviousArticles(getContext(), ((announcementList.size()) == 0? "":announcementList.get(announcementList.size()-1).getReplyDateTime()), isRefresh);
            getPreviousArticles.setCallBack(new API_Announcement_GetPreviousArticles.API_Announcement_GetPreviousArticlesCallBack() {
                @Override
                public void handleResponse(Context context, ArrayList<AnnouncementModel> announcementModels, String errorMessage) {
                    String companyID =  new AppSharedSystemPreference(context).getCompanyID();
                    AppSharedRouteData appSharedRouteData  = new AppSharedRouteData(context.getApplicationContext(),companyID);
                    if(appSharedRouteData.getDisplayWidth() <= 0  || appSharedRouteData.getDisplayWidth() <= 0 ){
                        display = ((Activity)context).getWindowManager().getDefaultDisplay();
                        ScreenWidth = display.getWidth();
                        ScreenHeight = display.getHeight();
                        appSharedRouteData.setDisplayWidth(display.getWidth());
                        appSharedRouteData.setDisplayHeight(display.getHeight());
                    }
                    else {
                        ScreenWidth = appSharedRouteData.getDisplayWidth();
                        ScreenHeight = appSharedRouteData.getDisplayHeight();
                    }

                    // Only a non-empty reply is stored. The database gets a copy, so anything
                    // bulkAction does to its list leaves announcementModels as received.
                    if(announcementModels!=null && announcementModels.size()>0) {
                        announcementDB.bulkAction(new ArrayList<AnnouncementModel>(announcementModels));
                        if (mTextViewEmpty != null) {
                            mTextViewEmpty.setVisibility(View.GONE);
                        }

                        // announcementList is the cache read before the request; if it was empty,
                        // the first returned item seeds the after-date used by later
                        // newer-articles requests.
                        if (announcementList.size()==0) {
                            appSharedRouteData.setAfterCreateDate(announcementModels.get(0).getReplyDateTime());
                        }
                        // The before-date marker is the 20th item's reply time, or the last item's
                        // if fewer came back; for example, 35 items give index 19 and 7 items give
                        // index 6.
                        if(announcementModels.size()>=20) {
                            appSharedRouteData.setBeforeReplyDate(announcementModels.get(19).getReplyDateTime());
                        }
                        else{
                            appSharedRouteData.setBeforeReplyDate(announcementModels.get(announcementModels.size()-1).getReplyDateTime());
                        }

                        // A load-more raises page by one before reloading, so the condition string
                        // goes from "20" to "40". The loading row is added and removed around it,
                        // and setLoaded closes this load-more.
                        if (isLoadMore) {
                            mAnnouncementRecyclerViewAdapter.addLoadingItem();
                            mAnnouncementRecyclerViewAdapter.removeLoadingItem();
                            page = page + 1;
                            mAnnouncementRecyclerViewAdapter.setData(announcementDB.getWithCondition(String.valueOf(page * pageSize)));
                            mAnnouncementRecyclerViewAdapter.setLoaded();
                        }
                        else {
                            mAnnouncementRecyclerViewAdapter.setData(announcementDB.getWithCondition(String.valueOf(page * pageSize)));
                            mSwipeRefreshLayout.setRefreshing(false);
                        }
                    }
                    else {
                        // On a null or empty reply, a pending load-more is still closed with
                        // setLoaded.
                        if (isLoadMore) {
                            mAnnouncementRecyclerViewAdapter.setLoaded();
                        }
                        if (errorMessage != null && !errorMessage.isEmpty()) {
                            final Dialog errorDialog = new CommonFunction().showProgressDialog(ScreenWidth, ScreenHeight, context, errorMessage);
                            errorDialog.findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    errorDialog.dismiss();
                                }
                            });
                            if (!((Activity) context).isFinishing()) {
                                errorDialog.show();
                            }
                        }
                        else if(announcementModels!=null && announcementModels.size()==0 && announcementList.size()==0){
                            if (mTextViewEmpty != null) {
                                if (announcementList.size() == 0) {
                                    mTextViewEmpty.setVisibility(View.VISIBLE);
                                } else {
                                    mTextViewEmpty.setVisibility(View.GONE);
                                }
                            }
                        }
                    }
                    // Reached on every reply, so the host's counts are refreshed and the spinner
                    // stops whatever the outcome.
                    getNoticeCount();
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            });
            // Both requests are configured with isShowErrorMessage(false) before post, and errors
            // reach the user through the callback's dialog.
            getPreviousArticles.isShowErrorMessage(false);
            getPreviousArticles.post();
        }
    }
    /**
     * The adapter field survives view recreation, so a later call reuses it and reloads only when
     * mNeedRefresh is set.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_notice_list, container, false);
        final Context context = view.getContext();

        mSwipeRefreshLayout = view.findViewById(R.id.swiperefresh);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.colorPrimaryDark);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull-to-refresh passes false, so the request gets isRefresh false.
                onRefreshList(false);
            }
        });

        // Must be assigned before GetAnnouncementList runs below, because that method finds the
        // list through mView.
        mView = view;
        mTextViewEmpty = view.findViewById(android.R.id.empty);

        final RecyclerView recyclerView = view.findViewById(R.id.list);
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(linearLayoutManager);

        String companyID =  new AppSharedSystemPreference(context).getCompanyID();
        AppSharedRouteData appSharedRouteData  = new AppSharedRouteData(context.getApplicationContext(),companyID);
        // The screen size is read from the display once and cached in route data, and later views
        // reuse the stored values. getContext() must be an Activity here.
        if(appSharedRouteData.getDisplayWidth() <= 0  || appSharedRouteData.getDisplayWidth() <= 0 ){
            display = ((Activity)getContext()).getWindowManager().getDefaultDisplay();
            ScreenWidth = display.getWidth();
            ScreenHeight = display.getHeight();
            appSharedRouteData.setDisplayWidth(display.getWidth());
            appSharedRouteData.setDisplayHeight(display.getHeight());
        }
        else {
            ScreenWidth = appSharedRouteData.getDisplayWidth();
            ScreenHeight = appSharedRouteData.getDisplayHeight();
        }
        // Size and density go to setSide on both paths, so the adapter is sized for the current
        // screen.
        float density = context.getResources().getDisplayMetrics().density;

        if(mAnnouncementRecyclerViewAdapter == null) {
            // The adapter is built with an empty list. GetAnnouncementList then finds the adapter
            // present, refreshes its listener and attaches it, and database rows arrive through
            // setData in the request callback.
            mAnnouncementRecyclerViewAdapter = new AnnouncementRecyclerViewAdapter(new ArrayList<AnnouncementModel>(), mListener, recyclerView, getContext());
            mAnnouncementRecyclerViewAdapter.setSide(ScreenWidth, ScreenHeight, density);
            GetAnnouncementList(false, false);
        }
        else {
            mAnnouncementRecyclerViewAdapter.setListener(mListener);
            mAnnouncementRecyclerViewAdapter.setSide(ScreenWidth, ScreenHeight, density);
            if(mNeedRefresh) {
                mNeedRefresh = false;
                GetAnnouncementList(false, false);
            }

        }

        // Registered on every view creation, so load-more always fetches older articles through
        // this fragment.
        mAnnouncementRecyclerViewAdapter.setOnLoadMoreListener(new QRecyclerViewAdapter.OnLoadMoreListener() {
            @Override public void onLoadMore() {
                GetAnnouncementList(false, true);
            }
        });
        // Attached again after the load-more listener is set; GetAnnouncementList may already have
        // attached it.
        recyclerView.setAdapter(mAnnouncementRecyclerViewAdapter);

        return view;
    }

    /**
     * Lets the pager host replace the shown list directly. Once the view exists the list must be
     * non-null, because its size decides between the empty text and the list.
     */
    public void setData(ArrayList<AnnouncementModel> noticeList) {
        mAnnouncementList = noticeList;

        if (mAnnouncementRecyclerViewAdapter != null) {
            mAnnouncementRecyclerViewAdapter.setData(noticeList);
        }

        if (mTextViewEmpty != null) {
            if (mAnnouncementList.size() == 0) {
                mTextViewEmpty.setVisibility(View.VISIBLE);
            } else {
                mTextViewEmpty.setVisibility(View.GONE);
            }
        }

        // Stops a running refresh spinner now that new data has been set.
        if (mSwipeRefreshLayout != null && mSwipeRefreshLayout.isRefreshing()) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the list listener, or attaching fails with a RuntimeException.
        // As a page of AnnouncementFragment, this context is the activity, so the activity must
        // implement it.
        if (context instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener)context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }

        // The second listener is optional and stays null if not implemented.
        if (context instanceof OnFragmentInteractionListener) {

            mOnFragmentInteractionListener = (OnFragmentInteractionListener)context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach; getNoticeCount checks its listener for null before use.
        mListener = null;
        mOnFragmentInteractionListener = null;
    }

    /**
     * Optional callback for activities hosting this fragment.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Must be implemented by activities hosting this fragment to receive list item events.
     */
    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(Announcement item);
    }

    /**
     * Empties the shown list, sets lastArticleId to 0 so getNoticeMore takes its loading path, and
     * stops the spinner.
     */
    private void getNotice(boolean isRefresh) {
        String companyID =  new AppSharedSystemPreference(getContext()).getCompanyID();
        AppSharedRouteData appSharedRouteData  = new AppSharedRouteData(this.getContext().getApplicationContext(),companyID);

        ArrayList<AnnouncementModel> noticeList = new ArrayList<AnnouncementModel>();
        lastArticleId = 0;
        mAnnouncementRecyclerViewAdapter.setData(noticeList);
        mSwipeRefreshLayout.setRefreshing(false);
    }
    private void getNoticeMore() {
        // Only when lastArticleId is above -1: the loading row is shown, an API_NoticeList is
        // built with PARA_LOAD_COUNT and lastArticleId, the loading row is removed and
        // mAnnouncementList is appended. Otherwise loading is just marked finished.
        if (lastArticleId > -1) {
            mAnnouncementRecyclerViewAdapter.addLoadingItem();
            API_NoticeList API_NoticeList = new API_NoticeList(getContext(), mCurrentUser, mCurrentUserName, true, PARA_LOAD_COUNT, lastArticleId, null,null, new NotificationHelper().getRegisterServiceId(),false);
            mAnnouncementRecyclerViewAdapter.removeLoadingItem();
            mAnnouncementRecyclerViewAdapter.addData(mAnnouncementList);
            mAnnouncementRecyclerViewAdapter.setLoaded();
        } else {
            mAnnouncementRecyclerViewAdapter.setLoaded();
        }
    }

    /**
     * Sends action:getNoticeCount and then action:setArticleCount to the host; does nothing when
     * the host lacks the listener or after detach.
     */
    private void getNoticeCount() {
        if (mOnFragmentInteractionListener != null) {
            mOnFragmentInteractionListener.onFragmentInteraction(Uri.parse("action:getNoticeCount"));
            mOnFragmentInteractionListener.onFragmentInteraction(Uri.parse("action:setArticleCount"));
        }
    }

    private void clearAllNotification(Context context) {
        NotificationHelper.clearAllNotification(context);
    }

    /**
     * Takes effect on the next onCreateView that finds the adapter already built.
     */
    public void setNeedRefresh(boolean needRefresh) {
        mNeedRefresh = needRefresh;
    }
    /**
     * page starts at 1, and only a successful load-more raises it. A refresh keeps it, so after
     * two load-mores every reload uses "60".
     */
    int page = 1;
    int pageSize = 20;
    public void onRefreshList(boolean isOrderNew) {

        // Skipped while the fragment has no context; isOrderNew becomes the request's isRefresh
        // flag.
        if (getContext() != null) {
            getNoticeCount();

            GetAnnouncementList(isOrderNew, false);
        }
    }
    /**
     * display is fetched only when the stored size is not positive. ScreenWidth and ScreenHeight
     * stay 0 until onCreateView or a reply sets them, and they size the adapter and the error
     * dialogs.
     */
    Display display ;
    int ScreenWidth = 0;
    int ScreenHeight = 0;
    private WebView webPage=null;
    private ProgressDialog mProgressDialog = null;
    private boolean webviewDoneWork = false;
    private String mUrl;
}
