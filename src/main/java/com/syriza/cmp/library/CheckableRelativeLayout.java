/*
 * A RelativeLayout that forwards setChecked, isChecked and toggle to the first Checkable
 * descendant found after XML inflation. It keeps no checked flag of its own, so its state is
 * exactly the delegate's state.
 */
package com.syriza.cmp.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.RelativeLayout;

/**
 * <p>CheckableRelativeLayout class.</p>
 *
 */
public class CheckableRelativeLayout extends RelativeLayout implements Checkable {

    /**
     * Null until onFinishInflate finds a Checkable descendant, and it stays null if none exists,
     * which is why every accessor checks it first.
     */
    private Checkable checkableView;

    /**
     * <p>Constructor for CheckableRelativeLayout.</p>
     *
     * @param context a {@link android.content.Context} object.
     * @param attrs a {@link android.util.AttributeSet} object.
     * @param defStyle a int.
     */
    public CheckableRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * <p>Constructor for CheckableRelativeLayout.</p>
     *
     * @param context a {@link android.content.Context} object.
     * @param attrs a {@link android.util.AttributeSet} object.
     */
    public CheckableRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setChecked(boolean checked) {
        // With no delegate the call is dropped, so isChecked still reports false afterwards.
        if (checkableView != null)
            checkableView.setChecked(checked);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isChecked() {
        // Reports false whenever no Checkable descendant was found.
        if (checkableView == null)
            return false;
        else
            return checkableView.isChecked();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void toggle() {
        // Flips the delegate's own state, since this layout stores none.
        if (checkableView != null)
            checkableView.toggle();
    }

    /** {@inheritDoc} */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        final int childCount = getChildCount();
        for (int i = 0; i < childCount; ++i) {
            // Stops at the first top-level child whose subtree contains a Checkable, so earlier
            // children in layout order win.
            if (findCheckableChildren(getChildAt(i))) break;
        }
    }

    /**
     * Depth-first preorder search. It records v and returns true when v is Checkable, otherwise
     * recurses into a ViewGroup's children, and returns false for any other view.
     */
    private boolean findCheckableChildren(View v) {
        if (v instanceof Checkable) {
            checkableView = (Checkable) v;
            return true;
        }
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            final int childCount = vg.getChildCount();
            for (int i = 0; i < childCount; ++i) {
                if (findCheckableChildren(vg.getChildAt(i))) return true;
            }
        }
        return false;
    }
}
