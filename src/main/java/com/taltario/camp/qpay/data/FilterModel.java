/*
 * Holds one filter option's display text, optional value, color int and checked state. Only the
 * checked state can change after construction, through SetIsChecked.
 */
package com.taltario.camp.qpay.data;

public class FilterModel {

    private String mFilterText;

    public String FilterText() {
        return mFilterText;
    }

    private String mFilterValue;

    public String FilterValue() {
        return mFilterValue;
    }

    private int mFilterColor;

    public int FilterColor() {
        return mFilterColor;
    }

    private boolean mIsChecked;

    public boolean IsChecked() {
        return mIsChecked;
    }

    public void SetIsChecked(boolean isChecked) {
        mIsChecked = isChecked;
    }

    /**
     * Leaves the text and value null, the color 0 and the option unchecked.
     */
    public FilterModel() {
    }

    /**
     * With this constructor no filter value is set, so FilterValue() returns null.
     */
    public FilterModel(String filtertext, int filtercolor, boolean ischecked) {
        mFilterText = filtertext;
        mFilterColor = filtercolor;
        mIsChecked = ischecked;
    }

    public FilterModel(String filtertext, String filtervalue, int filtercolor, boolean ischecked) {
        mFilterText = filtertext;
        mFilterValue = filtervalue;
        mFilterColor = filtercolor;
        mIsChecked = ischecked;
    }


}
