package com.syriza.cmp.library;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView whose rows can be dragged by a handle at their right edge (as in
 * list_item_handle_right). A copy of the row follows the finger; releasing it calls drop(from, to),
 * or remove(from) when the row was pulled more than half the width to the left. An adapter that
 * implements DragSortListener gets these calls.
 */
public class DragSortListView extends ListView {

    public interface DragSortListener {
        /**
         * The dragged item was released over position to.
         */
        void drop(int from, int to);

        /**
         * The dragged item moved over another position; the list itself is not changed yet.
         */
        void drag(int from, int to);

        void remove(int which);
    }

    /** Width of the handle strip at the right edge of each row */
    private static final int HANDLE_WIDTH_DP = 48;

    private DragSortListener mListener;
    private int mHandleWidth;
    private Paint mFloatPaint = new Paint();

    private int mDragFrom = INVALID_POSITION;
    private int mDragPos = INVALID_POSITION;
    private Bitmap mFloatBitmap;
    // Finger offset inside the grabbed row, so the copy keeps its place under the finger
    private int mTouchOffsetY;
    private int mDownX;
    private int mFloatX;
    private int mFloatY;

    public DragSortListView(Context context) {
        this(context, null);
    }

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mHandleWidth = (int) (HANDLE_WIDTH_DP * context.getResources().getDisplayMetrics().density);
        mFloatPaint.setAlpha(160);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        mListener = adapter instanceof DragSortListener ? (DragSortListener) adapter : null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN && startDrag((int) ev.getX(), (int) ev.getY())) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mFloatBitmap == null) {
            return super.onTouchEvent(ev);
        }

        int x = (int) ev.getX();
        int y = (int) ev.getY();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                mFloatX = x - mDownX;
                mFloatY = y - mTouchOffsetY;
                int position = pointToPosition(getWidth() / 2, y);
                if (position != INVALID_POSITION && position != mDragPos) {
                    if (mListener != null) {
                        mListener.drag(mDragPos, position);
                    }
                    mDragPos = position;
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                int from = mDragFrom;
                int to = mDragPos;
                boolean removed = mDownX - x > getWidth() / 2;
                stopDrag();
                if (mListener != null) {
                    if (removed) {
                        mListener.remove(from);
                    } else {
                        mListener.drop(from, to);
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                stopDrag();
                break;
        }
        return true;
    }

    /**
     * Starts a drag when the touch lands on a row's handle.
     */
    private boolean startDrag(int x, int y) {
        if (mListener == null || x < getWidth() - mHandleWidth) {
            return false;
        }
        int position = pointToPosition(x, y);
        if (position == INVALID_POSITION) {
            return false;
        }

        View row = getChildAt(position - getFirstVisiblePosition());
        mFloatBitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
        row.draw(new Canvas(mFloatBitmap));

        mDragFrom = mDragPos = position;
        mTouchOffsetY = y - row.getTop();
        mDownX = x;
        mFloatX = 0;
        mFloatY = row.getTop();
        invalidate();
        return true;
    }

    private void stopDrag() {
        if (mFloatBitmap != null) {
            mFloatBitmap.recycle();
            mFloatBitmap = null;
        }
        mDragFrom = mDragPos = INVALID_POSITION;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mFloatBitmap != null) {
            canvas.drawBitmap(mFloatBitmap, mFloatX, mFloatY, mFloatPaint);
        }
    }
}
