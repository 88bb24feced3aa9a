/*
 * Shows a tabbed set of pages. onCreateView wires a ViewPager to a TabLayout and a
 * SectionsPagerAdapter, which builds one FaqFragment per NoticeTab value and gives each a web
 * address chosen by its position. onCreate reads the current user and display name from shared
 * preferences and requests an options menu, which it then empties. The adapter also keeps per-tab
 * notice lists filtered by read status; until those lists exist, getItem hands each page null
 * data.
 */
package com.taltario.camp.qpay.view.about;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.syriza.cmp.data.Notice;
import com.syriza.cmp.library.QProgressDialog;
import com.google.android.material.tabs.TabLayout;
import com.taltario.camp.qpay.R;
import com.taltario.camp.qpay.data.NoticeTab;
import com.taltario.camp.qpay.library.AppSharedSystemPreference;
import com.taltario.camp.qpay.view.notice.FaqFragment;
import com.taltario.camp.qpay.view.notice.NoticeRecyclerViewAdapter;

import java.util.ArrayList;

public class AboutFragment extends Fragment {

	private static final int PARA_LOAD_COUNT = 20;

	private Context mContext;
	private String mCurrentUser;
	private String mCurrentUserName;
	private String mCompanyId;
	private QProgressDialog mQProgressDialog;

	private long lastArticleId = -1l;

	private NoticeRecyclerViewAdapter mNoticeRecyclerViewAdapter;

	private SectionsPagerAdapter mSectionsPagerAdapter;
	private ViewPager mViewPager;
	private SwipeRefreshLayout mSwipeRefreshLayout;
	private TextView mTextViewEmpty;

	private boolean mNeedRefresh;
	private WebView webPage = null;
	private boolean webviewDoneWork;

	private OnFragmentInteractionListener mOnFragmentInteractionListener;
	private ProgressDialog mProgressDialog = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AppSharedSystemPreference appSharedSystemPreference = new AppSharedSystemPreference(getContext());
		mCurrentUser = appSharedSystemPreference.getCurrentUser();
		mCurrentUserName = appSharedSystemPreference.getChineseName();
		// An empty Chinese name falls back to the English name; a null value here would throw on
		// length().
		if (mCurrentUserName.length() == 0){
			mCurrentUserName = appSharedSystemPreference.getEnglishName();
		}

		// Needed for onCreateOptionsMenu to be called at all, and that callback clears the menu so
		// this fragment shows no items.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.activity_notice, container, false);
		// The context comes from the inflated view and is handed to the adapter for its tab
		// titles.
		mContext = rootView.getContext();

		mViewPager = (ViewPager) rootView.findViewById(R.id.container);

		// The child fragment manager is used because the pages are fragments nested inside this
		// one.
		mSectionsPagerAdapter = new SectionsPagerAdapter(getChildFragmentManager(), mContext);
		mViewPager.setAdapter(mSectionsPagerAdapter);
		mViewPager.setCurrentItem(0, true);

		TabLayout tabLayout = rootView.findViewById(R.id.tabs);
		tabLayout.setupWithViewPager(mViewPager);

		return rootView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.clear();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The search action is consumed and does nothing; other items go to the default handling.
		if (R.id.action_search == item.getItemId()){
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Creates the dialog once and reuses it on later calls, resetting its message and dismiss
	 * listener each time.
	 */
	private void showProgressDialog() {
		if (mProgressDialog == null){
			mProgressDialog = new QProgressDialog(getContext());
			mProgressDialog.setIndeterminate(true);
		}
		mProgressDialog.setCancelable(true);
		mProgressDialog.setMessage(getResources().getString(R.string.loading_webpage));
		mProgressDialog.show();
		mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (!webviewDoneWork) {
					webPage.stopLoading();
				}
			}
		});
	}

	private void dismissProgressDialog() {
		if (mProgressDialog != null) {
			try {
				mProgressDialog.dismiss();
			} catch (Exception ex) {
			}
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The listener is kept only when the attaching context implements the interface; otherwise
		// it stays null.
		if (context instanceof OnFragmentInteractionListener) {
			mOnFragmentInteractionListener = (OnFragmentInteractionListener) context;
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	public interface OnFragmentInteractionListener {
		void onFragmentInteraction(Uri uri);
	}

	public static class SectionsPagerAdapter extends FragmentPagerAdapter {

		private Context mContext;
		/**
		 * Equals the number of NoticeTab values, which fixes both the page count and the size of
		 * the fragment cache.
		 */
		private int mTabCount;
		private ArrayList<ArrayList<Notice>> mNoticeLists;
		private ArrayList<Notice> mNoticeList;
		/**
		 * Holds one cached FaqFragment per position, filled lazily in getItem so each page is
		 * built once and reused.
		 */
		private FaqFragment[] faqFragments;

		public SectionsPagerAdapter(FragmentManager fm, Context context) {
			super(fm);
			mContext = context;
			mTabCount = NoticeTab.values().length;
			mNoticeLists = new ArrayList<ArrayList<Notice>>();
			mNoticeList = new ArrayList<Notice>();
			faqFragments = new FaqFragment[mTabCount];
		}

		private void getNoticeList() {
			// TEST
			mNoticeList.add(new Notice(1, "TEST", "TEST TEST TEST TEST", "TEST TEST", "", "", "", "", Long.valueOf(-1), "", "", "", "", ""));
			mNoticeList.add(new Notice(1, "TEST", "TEST TEST TEST TEST", "TEST TEST", "", "", "", "", Long.valueOf(-1), "", "", "", "", ""));
			setData(mNoticeList);
			mNoticeLists.add(mNoticeList);
		}

		@Override
		public Fragment getItem(int position) {
			FaqFragment faqFragment = faqFragments[position];
			if (faqFragment == null) {
				String url = "";
				// Position 0 gets the manual page and positions 1 and 2 get about:blank. Any
				// further position keeps the empty string.
				switch (position) {
					case 0:
						url = "https://manual.example/Manual/Android-MyCar.html";
						break;
					case 1:
					case 2:
						url = "about:blank";
						break;
				}
				faqFragment = FaqFragment.newInstance(url);
				faqFragments[position] = faqFragment;
			}
			// mNoticeLists starts empty, so until setDataForAllTab has run every page gets
			// setData(null); for example, position 0 against size 0. Positions the lists already
			// cover are left untouched.
			if (position >= mNoticeLists.size())
				faqFragment.setData(null);
			return faqFragment;
		}

		@Override
		public int getCount() {
			return mTabCount;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Out-of-range positions get a null title instead of an index error.
			return (position < mTabCount) ? mContext.getString(NoticeTab.values()[position].getStringResId()) : null;
		}

		public void setData(ArrayList<Notice> noticeList) {
			setDataForAllTab(noticeList);

			for (FaqFragment fragment : faqFragments) {
			}
		}

		/**
		 * Rebuilds mNoticeLists from scratch with one filtered list per tab, in NoticeTab order;
		 * noticeList must not be null.
		 */
		private void setDataForAllTab(ArrayList<Notice> noticeList) {
			mNoticeLists.clear();
			NoticeTab[] tabs = NoticeTab.values();

			for (int i = 0; i < mTabCount; i++) {
				ArrayList<Notice> tmp;
				// Each tab takes the notices whose read status equals that tab's enum name. With
				// statuses mycar, carpool and null, the mycar and carpool tabs get one notice
				// each, parkingspace gets none, and the null one lands nowhere. Any tab outside
				// the three named cases gets the mycar selection.
				switch (tabs[i]) {
					case mycar:
						tmp = new ArrayList<Notice>();
						for (Notice notice : noticeList) {
							String readStatus = notice.getReadStatus();
							if (NoticeTab.mycar.name().equals(readStatus)) {
								tmp.add(notice);
							}
						}
						break;
					case carpool:
						tmp = new ArrayList<Notice>();
						for (Notice notice : noticeList) {
							String readStatus = notice.getReadStatus();
							if (NoticeTab.carpool.name().equals(readStatus)) {
								tmp.add(notice);
							}
						}
						break;
					case parkingspace:
						tmp = new ArrayList<Notice>();
						for (Notice notice : noticeList) {
							String readStatus = notice.getReadStatus();
							if (NoticeTab.parkingspace.name().equals(readStatus)) {
								tmp.add(notice);
							}
						}
						break;
					default:
						tmp = new ArrayList<Notice>();
						for (Notice notice : noticeList) {
							String readStatus = notice.getReadStatus();
							if (NoticeTab.mycar.name().equals(readStatus)) {
								tmp.add(notice);
							}
						}
						break;
				}
				mNoticeLists.add(tmp);
			}
		}
	}
}
