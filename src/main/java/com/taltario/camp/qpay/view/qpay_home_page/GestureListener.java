/*
 * Sorts a fling into a horizontal or vertical swipe when it moves more than 120 pixels on that
 * axis at over 200 pixels per second, and logs right-to-left swipes. Every path returns false, so
 * the fling is never reported as consumed.
 */
package com.taltario.camp.qpay.view.qpay_home_page;

import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;

class GestureListener extends GestureDetector.SimpleOnGestureListener {

    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

        Log.i("Hello my Log 2", "How dfgfd are you");

        // Horizontal checks run first, so a diagonal fling that passes both thresholds counts as
        // horizontal.
        if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
            Log.i("dfsd", "Right to left");
            return false;
        } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
            return false;
        } else if (e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
        } else if (e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
        }
        return false;
    }
}
