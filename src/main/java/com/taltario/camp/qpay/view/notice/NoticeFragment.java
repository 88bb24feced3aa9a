/*
 * Hosts the notice screen as a ViewPager with one page, a NoticeListFragment supplied by the
 * nested SectionsPagerAdapter, plus a tab strip wired to the pager but hidden. onCreate reads the
 * current user and display name from preferences and opts into the options menu, which
 * onCreateOptionsMenu then empties. The adapter keeps one cached page fragment per position and a
 * list of per-tab notice lists; whenever the pager asks for a page, it rebuilds those lists from
 * its own mNoticeList and hands the matching entry to the page. The host's listener is captured on
 * attach when the activity implements it.
 */
package com.taltario.camp.qpay.view.notice;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.syriza.cmp.library.QProgressDialog;
import com.google.android.material.tabs.TabLayout;
import com.taltario.camp.qpay.CommonFunction;
import com.taltario.camp.qpay.R;
import com.taltario.camp.qpay.data.NoticeModel;
import com.taltario.camp.qpay.data.NoticeTab;
import com.taltario.camp.qpay.library.AppSharedSystemPreference;

import java.util.ArrayList;

public class NoticeFragment extends Fragment {

    private static final int PARA_LOAD_COUNT = 20;

    private String mCurrentUser;
    private String mCurrentUserName;
    private String mCompanyId;
    private long lastArticleId = ~0x00;
    private boolean mNeedRefresh;
    private NoticeRecyclerViewAdapter mNoticeRecyclerViewAdapter;
    private TextView mTextViewEmpty;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private SectionsPagerAdapter mSectionsPagerAdapter;
    private ViewPager mViewPager;
    private Context mContext;
    private QProgressDialog mQProgressDialog;
    private OnFragmentInteractionListener mOnFragmentInteractionListener;

    public NoticeFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppSharedSystemPreference preference = new AppSharedSystemPreference(getContext());
        mCurrentUser = preference.getCurrentUser();
        mCurrentUserName = preference.getChineseName();
        if (mCurrentUserName.length() == 0) mCurrentUserName = preference.getEnglishName();

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_notice, container, false);
        mContext = view.getContext();

        mViewPager = (ViewPager) view.findViewById(R.id.container);
        // The child fragment manager ties the page fragments to this fragment's lifecycle rather
        // than the activity's.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getChildFragmentManager(), mContext);
        // Set up the ViewPager with the sections adapter.
        mViewPager.setAdapter(mSectionsPagerAdapter);
        mViewPager.setCurrentItem(0, true);

        TabLayout tabLayout = (TabLayout) view.findViewById(R.id.tabs);
        // The tabs are linked to the pager for titles and selection and then hidden; with one page
        // the strip would show a single title.
        tabLayout.setupWithViewPager(mViewPager);
        tabLayout.setVisibility(View.GONE);

        new CommonFunction().setActionBarAndStatusBar(getContext(), (AppCompatActivity) getActivity(), R.string.Notification_month);

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Every item already in the menu is removed and none is inflated, so this fragment leaves
        // the options menu empty.
        menu.clear();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The search item is consumed without any action; other ids go to the default handling.
        if (R.id.action_search == id) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener is set only when the host activity implements the interface, otherwise it
        // stays null.
        if (context instanceof OnFragmentInteractionListener) {
            mOnFragmentInteractionListener = (OnFragmentInteractionListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public static class SectionsPagerAdapter extends FragmentPagerAdapter {

        /**
         * Fixed at 1; it sizes the fragment cache and getCount and indexes NoticeTab.values(), so
         * it must not exceed the number of NoticeTab constants.
         */
        private int mTabCount;
        private Context mContext;

        private ArrayList<NoticeModel> mNoticeList;
        private ArrayList<ArrayList<NoticeModel>> mNoticeLists;

        /**
         * Cache indexed by position so repeated getItem calls for a page return the same fragment.
         */
        private NoticeListFragment[] noticeListFragments;

        public SectionsPagerAdapter(FragmentManager fm, Context context) {
            super(fm);
            mContext = context;
            mTabCount = 1;
            mNoticeLists = new ArrayList<ArrayList<NoticeModel>>();
            mNoticeList = new ArrayList<NoticeModel>();

            noticeListFragments = new NoticeListFragment[mTabCount];
        }

        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            NoticeListFragment noticeListFragment;

            // position must be below mTabCount or this array access throws.
            noticeListFragment = noticeListFragments[position];
            if (noticeListFragment == null) {
                noticeListFragment = NoticeListFragment.newInstance();
                noticeListFragments[position] = noticeListFragment;
            }
            // Each call rebuilds mNoticeLists, so index 0 holds the list set by this call.
            getNoticeList();
            // After getNoticeList the lists hold two entries, both mNoticeList, so page 0 receives
            // mNoticeList.
            if (position < mNoticeLists.size()) {
                noticeListFragment.setData(mNoticeLists.get(position));
            } else {
                noticeListFragment.setData(null);
            }

            return noticeListFragment;
        }

        private void getNoticeList() {
            // setData rebuilds mNoticeLists with its list first, then mNoticeList is appended
            // again, so each call leaves two entries.
            setData(mNoticeList);
            mNoticeLists.add(mNoticeList);
        }

        @Override
        public int getCount() {
            return mTabCount;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Out-of-range positions get no title instead of an exception from the enum array.
            if (position < mTabCount) {
                // Position 0 maps to the first NoticeTab constant, whose string resource becomes
                // the title.
                return mContext.getString(NoticeTab.values()[position].getStringResId());
            } else {
                return null;
            }
        }

        /**
         * Replaces the tab data with list and pushes it to each page fragment already cached; a
         * page not created yet receives its entry later through getItem. The loop needs an entry
         * in mNoticeLists for every cached fragment index.
         */
        public void setData(ArrayList<NoticeModel> list) {
            setDataForAllTab(list);

            for (int index = 0; index < noticeListFragments.length; index++) {
                NoticeListFragment noticeListFragment = noticeListFragments[index];
                if (noticeListFragment != null) {
                    // Fragment index i receives mNoticeLists entry i, which for index 0 is the
                    // list just set.
                    noticeListFragment.setData(mNoticeLists.get(index));
                }
            }
        }

        /**
         * Clears the lists and adds exactly one entry: with mTabCount at 1 the loop sets tempList
         * to list, so mNoticeLists becomes [list], the same object rather than a copy; if the loop
         * never ran, the fresh empty list would be added instead.
         */
        private void setDataForAllTab(ArrayList<NoticeModel> list) {
            mNoticeLists.clear();
            ArrayList<NoticeModel> tempList = new ArrayList<>();
            NoticeTab[] values = NoticeTab.values();
            for(int index = 0; index < mTabCount; index++){
                NoticeTab tab = values[index];
                tempList = list;
            }
            mNoticeLists.add(tempList);
        }
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
