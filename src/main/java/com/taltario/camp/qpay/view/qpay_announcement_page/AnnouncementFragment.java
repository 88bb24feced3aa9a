/*
 * Hosts a ViewPager of announcement list pages under a tab strip that is kept hidden, and sets up
 * the activity's action bar when created. onCreate reads the current user from shared preferences
 * and asks for an options menu, which onCreateOptionsMenu then empties. onCreateView builds
 * SectionsPagerAdapter over the child fragment manager, so every page is an
 * AnnouncementListFragment owned by this fragment. The adapter creates each page once and caches
 * it by position. On every getItem call it rebuilds its per-tab lists and pushes them into the
 * cached pages.
 */
package com.taltario.camp.qpay.view.qpay_announcement_page;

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
import com.taltario.camp.qpay.data.AnnouncementModel;
import com.taltario.camp.qpay.data.NoticeTab;
import com.taltario.camp.qpay.library.AppSharedSystemPreference;

import java.util.ArrayList;

/**
 * A simple {@link Fragment} subclass hosting the announcement list pages.
 */
public class AnnouncementFragment extends Fragment {

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private Context mContext;
    private TextView mTextViewEmpty;
    private AnnouncementRecyclerViewAdapter mAnnouncementRecyclerViewAdapter;

    private static final int PARA_LOAD_COUNT = 20;

    private String mCurrentUser;            //用户名称
    private String mCurrentUserName;        //中文名称
    private boolean mNeedRefresh;           //是否需要重整
    private String mCompanyId;

    private long lastArticleId = -1;

    private QProgressDialog mQProgressDialog;
    private OnFragmentInteractionListener mOnFragmentInteractionListener;
    private SectionsPagerAdapter mSectionsPagerAdapter;
    private ViewPager mViewPager;

    public AnnouncementFragment() {
        // Required empty public constructor
    }

    /**
     * Supplies the pages for the ViewPager. announcementListFragments caches one
     * AnnouncementListFragment per position, and mNoticeLists holds the list each position
     * receives. With mTabCount fixed at 1, only position 0 exists and only the first NoticeTab
     * value is read.
     */
    public static class SectionsPagerAdapter extends FragmentPagerAdapter {
        private Context mContext;
        private int mTabCount;
        /**
         * Rebuilt by setDataForAllTab with one list per tab and then extended by getNoticeList, so
         * its first mTabCount entries are always the per-tab lists.
         */
        private ArrayList<ArrayList<AnnouncementModel>> mNoticeLists;
        /**
         * Nothing in this class adds to it, so each getItem call passes an empty list through
         * setData to the pages.
         */
        private ArrayList<AnnouncementModel> mNoticeList;
        /**
         * Sized to mTabCount in the constructor; a slot is filled the first time getItem is asked
         * for that position.
         */
        private AnnouncementListFragment[] announcementListFragments;

        public SectionsPagerAdapter(FragmentManager fm, Context context) {
            super(fm);
            mContext = context;
            // Must be set before the fragment array below is sized from it.
            mTabCount = 1;
            mNoticeLists = new ArrayList<ArrayList<AnnouncementModel>>();
            mNoticeList = new ArrayList<AnnouncementModel>();
            announcementListFragments = new AnnouncementListFragment[mTabCount];
        }

        /**
         * Returns the cached page for the position, creating it on first request, and then
         * refreshes its data. The pager asks only for positions below getCount, which here means
         * position 0.
         */
        @Override
        public Fragment getItem(int position) {
            AnnouncementListFragment announcementListFragment = announcementListFragments[position];
            if (announcementListFragment == null) {
                announcementListFragment = AnnouncementListFragment.newInstance();
                announcementListFragments[position] = announcementListFragment;
            }

            // getNoticeList first runs setData, which rebuilds one list per tab, and then appends
            // mNoticeList. Lookups by position read from the start of mNoticeLists.
            getNoticeList();

            // After getNoticeList, mNoticeLists holds mTabCount + 1 lists (2 here), so every
            // position below getCount takes this branch.
            if (position < mNoticeLists.size()) {
                ArrayList<AnnouncementModel> noticeList = mNoticeLists.get(position);
                announcementListFragment.setData(noticeList);
            } else {
                announcementListFragment.setData(null);
            }

            return announcementListFragment;
        }

        /**
         * Each call appends one more reference to mNoticeList after the per-tab lists. setData
         * clears mNoticeLists first, so the size settles at mTabCount + 1 and does not grow across
         * calls.
         */
        private void getNoticeList() {
            setData(mNoticeList);
            mNoticeLists.add(mNoticeList);
        }

        @Override
        public int getCount() {
            return mTabCount;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles follow NoticeTab declaration order, so NoticeTab needs at least mTabCount
            // values. Positions at or beyond mTabCount get null.
            if (position < mTabCount) {
                return mContext.getString(NoticeTab.values()[position].getStringResId());
            }

            return null;
        }

        /**
         * Rebuilds the per-tab lists from the given list, then pushes each tab's list to the page
         * already created for it. Slots that are still null are skipped and receive their list
         * when getItem creates them.
         */
        public void setData(ArrayList<AnnouncementModel> parkingSpaceHistoryModels) {
            setDataForAllTab(parkingSpaceHistoryModels);
            for (int i = 0; i < announcementListFragments.length; ++i) {
                AnnouncementListFragment announcementListFragment = announcementListFragments[i];
                if (announcementListFragment != null) {
                    ArrayList<AnnouncementModel> data = mNoticeLists.get(i);
                    announcementListFragment.setData(data);
                }
            }
        }

        /**
         * Each tab gets its own list holding the same model objects, so changing one tab's list
         * leaves the others and the caller's list alone. The input must not be null. mNoticeLists
         * is cleared and refilled in NoticeTab order.
         */
        private void setDataForAllTab(ArrayList<AnnouncementModel> parkingSpaceHistoryModels) {
            ArrayList<AnnouncementModel> arrivalModels;
            mNoticeLists.clear();
            NoticeTab[] noticeTabs = NoticeTab.values();
            // All three branches copy the input identically, so one tab's list differs from
            // another only by its position. With mTabCount at 1, only the first NoticeTab value is
            // reached.
            for (int index = 0; index < mTabCount; ++index) {
                NoticeTab noticeTab = noticeTabs[index];
                switch (noticeTab) {
                    case parkingspace:
                        arrivalModels = new ArrayList<AnnouncementModel>();
                        for (AnnouncementModel model : parkingSpaceHistoryModels) {
                            arrivalModels.add(model);
                        }
                        break;
                    case carpool:
                        arrivalModels = new ArrayList<AnnouncementModel>();
                        for (AnnouncementModel model : parkingSpaceHistoryModels) {
                            arrivalModels.add(model);
                        }
                        break;
                    default:
                        arrivalModels = new ArrayList<AnnouncementModel>();
                        for (AnnouncementModel model : parkingSpaceHistoryModels) {
                            arrivalModels.add(model);
                        }
                        break;
                }

                mNoticeLists.add(arrivalModels);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppSharedSystemPreference sharedPreference = new AppSharedSystemPreference(getContext());
        mCurrentUser = sharedPreference.getCurrentUser();
        mCurrentUserName = sharedPreference.getChineseName();
        // Falls back to the English name only when the Chinese name is empty, so a user with both
        // names set is shown by the Chinese one.
        if(mCurrentUserName.length() == 0) {
            mCurrentUserName = sharedPreference.getEnglishName();
        }

        // Needed for onCreateOptionsMenu to be called, and that method then clears the menu.
        setHasOptionsMenu(true);

        // The host activity must be an AppCompatActivity, because getActivity() is cast to it for
        // the action bar setup that follows.
        CommonFunction cf = new CommonFunction();

        //set ActionBar && status bar color
        cf.setActionBarAndStatusBar(getContext(), (AppCompatActivity)getActivity(), R.string.title_announcement);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.activity_notice, container, false);
        // mContext comes from the inflated view and is the context the pager adapter uses to load
        // page titles.
        mContext = view.getContext();

        mViewPager = (ViewPager) view.findViewById(R.id.container);
        // The child fragment manager nests the pages in this fragment, so they are attached and
        // destroyed along with it.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getChildFragmentManager(), mContext);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        mViewPager.setCurrentItem(0, true);

        TabLayout tabLayout = (TabLayout) view.findViewById(R.id.tabs);
        // The strip is linked to the pager and then hidden, so with a single page no tab row is
        // shown.
        tabLayout.setupWithViewPager(mViewPager);
        tabLayout.setVisibility(View.GONE);

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes every item already in the menu, so this screen shows no options.
        menu.clear();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A search selection is consumed without doing anything; every other item goes to the
        // default handling.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_search) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener is optional: a host that does not implement it leaves the field null.
        if (context instanceof OnFragmentInteractionListener) {

            mOnFragmentInteractionListener = (OnFragmentInteractionListener)context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Optional callback for activities hosting this fragment.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
