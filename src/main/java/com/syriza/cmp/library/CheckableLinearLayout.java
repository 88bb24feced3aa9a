/*
 * A LinearLayout that delegates its checked state to the first Checkable descendant found once
 * inflation finishes. If none is found, isChecked returns false and setChecked and toggle do
 * nothing.
 */
package com.syriza.cmp.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.LinearLayout;

public class CheckableLinearLayout extends LinearLayout implements Checkable {

    /**
     * Assigned only in onFinishInflate. Views added after inflation are never searched, so the
     * delegate stays whatever inflation found.
     */
    private Checkable checkableView;

    public CheckableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean isChecked() {
        if (checkableView == null)
            return false;
        else
            return checkableView.isChecked();
    }

    @Override
    public void setChecked(boolean checked) {
        if (checkableView != null)
            checkableView.setChecked(checked);
    }

    @Override
    public void toggle() {
        if (checkableView != null)
            checkableView.toggle();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        final int childCount = getChildCount();
        // Children are searched in order and the loop stops at the first match, so any later
        // Checkable child is ignored.
        for (int i = 0; i < childCount; ++i) {
            if (findCheckableChildren(getChildAt(i))) break;
        }
    }

    private boolean findCheckableChildren(View v) {
        // A Checkable ViewGroup is taken itself and its children are not searched. Otherwise the
        // search continues depth-first into ViewGroup children.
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
