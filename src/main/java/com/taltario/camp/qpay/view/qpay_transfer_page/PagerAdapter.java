/*
 * Supplies the fragments for a tab pager whose page count is fixed at construction; every getItem
 * call creates a new fragment, and tab1 to tab3 keep the latest instance of each kind.
 */
package com.taltario.camp.qpay.view.qpay_transfer_page;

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
                // With three tabs the middle page is TabFragment2; with two or any other count it
                // is TabFragment3, so pages 1 and 2 can both be TabFragment3.
                if(mNumOfTabs==3){
                    tab2 = new TabFragment2();
                    return tab2;
                }else if(mNumOfTabs==2){
                    tab3 = new TabFragment3();
                    return tab3;
                }else{
                    tab3 = new TabFragment3();
                    return tab3;
                }
            case 2:
                tab3 = new TabFragment3();
                return tab3;
            default:
                return null;
        }
    }

    @Override
    public int getCount() {
        return mNumOfTabs;
    }
}
