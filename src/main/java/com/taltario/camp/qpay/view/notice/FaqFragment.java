/*
 * Shows a web page inside a fragment: newInstance stores the address under the "URL" argument,
 * onCreate reads it back along with the current user and display name from the app preferences,
 * and onCreateView configures a WebView and loads that address. A WebViewClient follows the page,
 * setting webviewDoneWork and dismissing the progress dialog when loading finishes, and showing an
 * alert on a certificate error. The list-oriented members push a notice list to whichever list
 * views exist, and ask the host activity for the notice count through the listener captured in
 * onAttach and dropped in onDetach.
 */
package com.taltario.camp.qpay.view.notice;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.syriza.cmp.data.Notice;
import com.taltario.camp.qpay.NotificationHelper;
import com.taltario.camp.qpay.R;
import com.taltario.camp.qpay.data.NoticeModel;
import com.taltario.camp.qpay.library.AppSharedSystemPreference;

import java.util.ArrayList;

public class FaqFragment extends Fragment {

    private static final int PARA_LOAD_COUNT = 20;
    private String mUrl;
    private String mCurrentUser;
    private String mCurrentUserName;
    /**
     * ~0x00 is the complement of zero, so the field starts at -1 (all 64 bits set).
     */
    private long lastArticleId = ~0x00;
    private boolean mNeedRefresh;
    private OnListFragmentInteractionListener mListener;
    private OnFragmentInteractionListener mOnFragmentInteractionListener;
    private ArrayList<NoticeModel> mNoticeList;

    private NoticeRecyclerViewAdapter mNoticeRecyclerViewAdapter;
    private TextView mTextViewEmpty;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    private WebView webPage = null;
    /**
     * False while the current view's page is loading; set true by onPageFinished and reset to
     * false each time onCreateView builds a new view.
     */
    private boolean webviewDoneWork = false;
    private ProgressDialog mProgressDialog = null;
    public FaqFragment() {
    }

    public static FaqFragment newInstance(String tag) {
        FaqFragment fragment = new FaqFragment();
        Bundle args = new Bundle();

        // The "URL" key must match the one read back in onCreate.
        args.putString("URL", tag);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, for example when built through the empty constructor, mUrl stays
        // null.
        if (getArguments() != null) {
            mUrl = getArguments().getString("URL");
        }

        AppSharedSystemPreference preference = new AppSharedSystemPreference(getContext());
        mCurrentUser = preference.getCurrentUser();
        mCurrentUserName = preference.getChineseName();
        // An empty Chinese name falls back to the English name; a non-empty one is kept even when
        // an English name exists.
        if (mCurrentUserName.length() == 0) mCurrentUserName = preference.getEnglishName();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_saas_webpage, container, false);
        view.getContext();

        webviewDoneWork = false;
        webPage = (WebView) view.findViewById(R.id.saas_webpage);
        WebSettings webSettings = webPage.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webPage.setWebChromeClient(new WebChromeClient());
        webSettings.setBuiltInZoomControls(true);    //是否用缩放
        webSettings.setDisplayZoomControls(false);   //隐藏缩放按钮
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);//支持双击缩放(double tap zoom) 画面大时缩小观看

        webPage.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                webviewDoneWork = true;
                dismissProgressDialog();
            }

            // Stop loading on an invalid certificate and tell the user about it
            @Override
            public void onReceivedSslError(final WebView view, final SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
                // The alert uses the WebView's own context so it appears over the current screen;
                // its OK button only closes the dialog and does not resume the load.
                AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                builder.setIconAttribute(android.R.attr.alertDialogIcon)
                        .setTitle(" ")
                        .setMessage(R.string.alert_notification_error_ssl_cert_invalid)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        });

        // Loads whatever onCreate read from the arguments, so the fragment must have been created
        // through newInstance.
        webPage.loadUrl(mUrl);

        return view;
    }

    /**
     * Does nothing when mProgressDialog is null, and ignores any exception from dismiss so the
     * page-finished callback never fails because of the dialog.
     */
    private void dismissProgressDialog() {
        if(mProgressDialog != null){
            try{
                mProgressDialog.dismiss();
            }catch (Exception e){

            }
        }
    }

    /**
     * Stores the list, then updates each list view only if it has been set: the adapter gets the
     * new data, the empty label is shown for a size of 0 and hidden for any other size (3 items
     * hide it), and a running pull-to-refresh spinner is stopped. The list must not be null
     * whenever mTextViewEmpty is set, since its size is read.
     */
    public void setData(ArrayList<NoticeModel> list) {
        mNoticeList = list;
        if (mNoticeRecyclerViewAdapter != null) {
            mNoticeRecyclerViewAdapter.setData(mNoticeList);
        }

        if (mTextViewEmpty != null) {
            if (mNoticeList.size() == 0) {
                mTextViewEmpty.setVisibility(View.VISIBLE);
            } else {
                mTextViewEmpty.setVisibility(View.GONE);
            }
        }

        if (mSwipeRefreshLayout != null && mSwipeRefreshLayout.isRefreshing()) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener is kept only when the host activity implements the interface; otherwise it
        // stays null and getNoticeCount sends nothing.
        if (context instanceof OnFragmentInteractionListener) {
            mOnFragmentInteractionListener = (OnFragmentInteractionListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Both listener references are cleared so the fragment keeps no reference to the activity
        // it has left.
        mListener = null;
        mOnFragmentInteractionListener = null;
    }

    private void getNotice(boolean autoRefresh) {
    }

    private void getNoticeCount() {
        // The request is encoded as the Uri "action:getNoticeCount", which the host must recognise
        // in onFragmentInteraction.
        if (mOnFragmentInteractionListener != null) {
            mOnFragmentInteractionListener.onFragmentInteraction(Uri.parse("action:getNoticeCount"));
        }
    }

    private void clearAllNotification(Context context) {
        NotificationHelper.clearAllNotification(context);
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(Notice item, boolean allItemCanceled);
    }

    private void getNoticeMore() {
    }

    public void setNeedRefresh(boolean needRefresh) {
        mNeedRefresh = needRefresh;
    }

    public void onRefreshList(boolean all) {
        // Returns early when the fragment is not attached, since there is then no context or host
        // to ask.
        if (getContext() == null) return;

        // The count is requested first, then the list fetch runs with all passed on as
        // autoRefresh.
        getNoticeCount();
        getNotice(all);
    }
}
