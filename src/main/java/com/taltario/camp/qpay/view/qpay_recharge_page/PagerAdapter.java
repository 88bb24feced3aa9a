/*
 * Supplies the recharge page's tab fragments to a view pager, building a new fragment each time
 * the pager asks for position 0, 1 or 2. tab1 to tab3 keep only the latest instance of each.
 */
package com.taltario.camp.qpay.view.qpay_recharge_page;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

public class PagerAdapter extends FragmentStatePagerAdapter {
    int mNumOfTabs;
    TabFragment1 tab1;
    TabFragment2 tab2;
    TabFragment3 tab3;

    public PagerAdapter(FragmentManager fm, int NumOfTabs) {
        super(fm);

        this.mNumOfTabs = NumOfTabs;

    }

    @Override
    public Fragment getItem(int position) {
        // Returning the current tabs
        switch (position) {
            case 0:
                tab1 = new TabFragment1();
                return tab1;
            case 1:
                tab2 = new TabFragment2();
                return tab2;
            case 2:
                tab3 = new TabFragment3();
                return tab3;
            // Any position other than 0, 1 or 2 gets null.
            default:
                return null;
        }
    }

    @Override
    public int getCount() {
        // The tab count comes from the constructor, not from the cases above.
        return mNumOfTabs;
    }
}
