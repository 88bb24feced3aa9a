/*
 * A Spinner whose click listener, when one is set, replaces the default dropdown.
 */
package com.syriza.cmp.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

public class QSpinner extends Spinner {
    private OnClickListener mOnClickListener;

    public QSpinner(Context context) {
        super(context);
    }

    public QSpinner(Context context, AttributeSet attributes) {
        super(context, attributes);
    }

    public QSpinner(Context context, AttributeSet attributes, int defStyleAttr) {
        super(context, attributes, defStyleAttr);
    }

    /**
     * With a listener set, the tap goes to it and the popup does not open; with none, the normal
     * Spinner behaviour runs.
     */
    @Override
    public boolean performClick() {
        if (mOnClickListener != null) {
            mOnClickListener.onClick(this);
            return true;
        }
        return super.performClick();
    }

    /**
     * The listener is stored here instead of being passed to the base class, whose AdapterView
     * version throws when called.
     */
    @Override
    public void setOnClickListener(OnClickListener listener) {
        mOnClickListener = listener;
    }
}
