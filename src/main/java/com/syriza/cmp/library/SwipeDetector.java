/*
 * Classifies a touch gesture on a view as a click or a swipe in one of four directions, and
 * reports the result to a callback on every touch event. The down point is stored on ACTION_DOWN
 * and compared with the point of each ACTION_UP. Any other action repeats the current result.
 * Because the callback is invoked on every event, setCallBack has to be called before touches
 * arrive.
 */
package com.syriza.cmp.library;

import android.view.MotionEvent;
import android.view.View;

public class SwipeDetector implements View.OnTouchListener {
    public static final String TAG = "SwipeDetector";

    public enum SwipeAction {
        LR, // Left to Right
        RL, // Right to Left
        TB, // Top to bottom
        BT, // Bottom to Top
        None,
        Click
    }

    public interface SwipeDetectorCallBack {
        void handleResponse(SwipeAction action);
    }

    private SwipeDetectorCallBack mCallBack;
    /**
     * Distance in pixels along one axis that must be exceeded to count as a swipe.
     */
    private static final int MIN_DISTANCE = 100;
    private float downX, downY, upX, upY;
    private boolean mConsumedTouchEvent = false;
    private boolean mDisallowIntercept = false;

    private SwipeAction mSwipeDetected = SwipeAction.None;

    public void consumedTouchEvent(boolean consumedTouchEvent) {
        mConsumedTouchEvent = consumedTouchEvent;
    }

    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        mDisallowIntercept = disallowIntercept;
    }

    public void setCallBack(SwipeDetectorCallBack callBack) {
        mCallBack = callBack;
    }

    public boolean swipeDetected() {
        return mSwipeDetected != SwipeAction.None;
    }

    public SwipeAction getAction() {
        return mSwipeDetected;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                downX = event.getX();
                downY = event.getY();
                // Each gesture starts as Click; on this same event the up point equals the down
                // point, so the callback sees Click.
                mSwipeDetected = SwipeAction.Click;
            }
            // falls through: the down position is evaluated and reported as well

            case MotionEvent.ACTION_UP: {
                upX = event.getX();
                upY = event.getY();

                // Deltas are down minus up: a down at x=300 and an up at x=150 give deltaX=150,
                // which is over 100 and positive, so RL.
                float deltaX = downX - upX;
                float deltaY = downY - upY;

                // swipe horizontal?
                if (Math.abs(deltaX) > MIN_DISTANCE) {
                    // left or right
                    if (deltaX < 0) {
                        mSwipeDetected = SwipeAction.LR;
                    }
                    if (deltaX > 0) {
                        mSwipeDetected = SwipeAction.RL;
                    }
                }
                // swipe vertical?
                if (Math.abs(deltaY) > MIN_DISTANCE) {
                    // top or down
                    if (deltaY < 0) {
                        // The vertical test runs after the horizontal one, so a gesture past the
                        // threshold on both axes ends up as TB or BT.
                        mSwipeDetected = SwipeAction.TB;
                    }
                    if (deltaY > 0) {
                        mSwipeDetected = SwipeAction.BT;
                    }
                }
            }
            default:
                mCallBack.handleResponse(mSwipeDetected);
                // Every action, including moves, reports the current result and returns the value
                // set through consumedTouchEvent.
                return mConsumedTouchEvent;
        }
    }
}
