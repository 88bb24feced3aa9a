/*
 * A NestedScrollView that passes each raw scroll change to one optional listener and, once a
 * finger lifts, tells that listener whether the content is still moving or has come to rest. On
 * lift it records the vertical offset and schedules a check. Each check compares the current
 * offset with the recorded one and either reports a stop or records the new offset and checks
 * again. Helpers report whether a child is on screen and whether the view sits at its top or
 * bottom.
 */
package com.taltario.camp.qpay.view.qpay_home_page;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.widget.NestedScrollView;

public class RLScrollView extends NestedScrollView {
    /**
     * Gap in milliseconds between position checks after a lift.
     */
    private static final long DELAY = 100;

    public interface OnScrollListener {
        void onScrollChanged(int l, int t, int oldl, int oldt);
        void onScrollStopped();
        void onScrolling();
    }

    private OnScrollListener onScrollListener;
    private int currentScroll;
    private Runnable scrollCheckTask;

    public RLScrollView(Context context) {
        super(context);
        init();
    }

    public RLScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RLScrollView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        init();
    }

    private void init(){
        scrollCheckTask = new Runnable() {
            @Override
            public void run() {
                int newPosition = getScrollY();
                // The chain ends at the first unchanged reading. For example, with 300 recorded
                // and 420 read, it reports scrolling, stores 420 and re-posts; a later read of 420
                // reports a stop.
                if (currentScroll == newPosition) {
                    if (onScrollListener != null) {
                        onScrollListener.onScrollStopped();
                    }
                } else {
                    if (onScrollListener != null) {
                        onScrollListener.onScrolling();
                    }
                    currentScroll = getScrollY();
                    postDelayed(scrollCheckTask, DELAY);
                }
            }
        };
        // Stop detection depends on this touch listener, so a caller that sets its own touch
        // listener on this view replaces it and stops these callbacks.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    currentScroll = getScrollY();
                    postDelayed(scrollCheckTask, DELAY);
                }
                // Returning false leaves the event unconsumed, so the scroll view still scrolls
                // and flings normally.
                return false;
            }
        });
    }

    public void setOnScrollListener(OnScrollListener listener) {
        onScrollListener = listener;
    }

    public void removeScrollListener() {
        onScrollListener = null;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (onScrollListener != null) {
            onScrollListener.onScrollChanged(l, t, oldl, oldt);
        }
    }

    public boolean isChildVisible(View view) {
        if (view == null) return false;
        Rect scrollBounds = new Rect();
        getHitRect(scrollBounds);
        // The result comes from getLocalVisibleRect, which fills the rect with the view's visible
        // part and returns whether any part of it is visible.
        return view.getLocalVisibleRect(scrollBounds);
    }

    public boolean isAtTop() {
        // The check is true at zero and at any negative offset.
        return getScrollY() <= 0;
    }

    public boolean isAtBottom() {
        // The view needs at least one child. The check is true when the last child's bottom plus
        // the bottom padding equals the height plus the offset, for example 1900 + 100 == 800 +
        // 1200.
        return getChildAt(getChildCount() - 1).getBottom() + getPaddingBottom() == (getHeight() + getScrollY());
    }
}
