/*
 * A grid view that asks for enough height to lay out all its rows, instead of scrolling within a
 * fixed height.
 */
package com.taltario.camp.qpay.view.qpay_home_page;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class MyGridView extends GridView
{

    public MyGridView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public MyGridView(Context context)
    {
        super(context);
    }

    public MyGridView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {

        // measure with the largest possible height so all rows are shown
        int expandSpec = MeasureSpec.makeMeasureSpec(
                Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        // Width passes through unchanged. The shift keeps the size inside the bits a MeasureSpec
        // reserves for size, because its top two bits hold the mode.
        super.onMeasure(widthMeasureSpec, expandSpec);
    }

}
