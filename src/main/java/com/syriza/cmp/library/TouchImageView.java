/*
 * An image view that lets the user drag, pinch-zoom and double-tap-zoom its picture by rewriting
 * the image matrix, once a drawable is set and setCanHandleTouch(true) has been called. A
 * GestureDetector handles taps, double taps and long presses, and the switch in onTouchEvent
 * handles dragging and pinching. Each gesture snapshots the starting matrix in currentMaritx and
 * rebuilds matrix from it on every move. On release, the result is either clamped to the view
 * edges by checkBound or reset to the matrix captured on the first touch, which is also when the
 * view size and the original placement are recorded.
 */
package com.syriza.cmp.library;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

public class TouchImageView extends ImageView {
    private static final int DRAG = 1;      //拖动状态
    private static final int ZOOM = 2;      //缩放状态
    /**
     * Set by a long press; while this mode holds, onTouchEvent does not push the matrix to the
     * view.
     */
    private static final int LONGPRESS = 3;

    private PointF startPoint = new PointF();   //初始时需要平移的方向
    private PointF midPoint;              //初始时缩放的支点,此点相对控件为中心位不移动

    private Matrix matrix = new Matrix();     //矩阵,为缩放和拖动做准备
    private Matrix currentMaritx = new Matrix(); //用于在恢复初始化时保存当前的矩阵信息
    private GestureDetector mGestureDetector;

    /**
     * 0 means idle; otherwise the value is DRAG, ZOOM or LONGPRESS, and it returns to 0 when a
     * finger lifts.
     */
    private int mode = 0;       //用于标记模式
    private float startDis = 0; //两个触点, 移动两点到的距离
    private float mWidth;       //显示控件的宽
    private float mHeight;      //显示控件的高
    /**
     * Filled on the first touch by mapping the drawable bounds through the starting matrix, giving
     * the on-screen rectangle at rest; zooming out below it snaps back.
     */
    private RectF mRect = new RectF();     //保存的图片出事位置的大小
    private RectF mOriRect = new RectF();  //保存的图片初始位置的大小
    private boolean mCanHandleTouch = false; //是否可以处理触摸事件

    private Matrix mOriMaritx;  //保存的图片初始位置的矩阵信息

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TouchImageView(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);

        GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {
            public boolean onSingleTapUp(MotionEvent event) {
                return false;
            }

            public void onShowPress(MotionEvent event) {
            }

            public boolean onScroll(MotionEvent first, MotionEvent current, float distancex, float distancey) {
                return false;
            }

            public void onLongPress(MotionEvent event) {
                mode = LONGPRESS;
                performLongClick();
            }

            public boolean onFling(MotionEvent first, MotionEvent current, float velocityx, float velocityy) {
                return false;
            }

            public boolean onDown(MotionEvent event) {
                return false;
            }
        };

        GestureDetector.OnDoubleTapListener doubleTapListener = new GestureDetector.OnDoubleTapListener() {
            public boolean onSingleTapConfirmed(MotionEvent event) {
                performClick();
                return true;
            }

            public boolean onDoubleTapEvent(MotionEvent event) {
                return false;
            }

            public boolean onDoubleTap(MotionEvent event) {
                // Double tap toggles between two states: from the original placement it zooms in
                // around the tap point, and from any other placement it restores the original. The
                // scale is at least 2, and large enough to fill the view along an axis that falls
                // short: a 200x100 image rectangle in a 400x800 view gives ch=8 and cw=2, so the
                // scale is 8.
                if(currentMaritx.equals(mOriMaritx)) {
                    float scale = 2;
                    float h = mRect.height();
                    float w = mRect.width();
                    float sh = mHeight;
                    float sw = mWidth;
                    if (h < sh && w < sw) {
                        float ch = sh / h;
                        float cw = sw / w;
                        float c = Math.max(ch, cw);
                        scale = (c < 2 ? 2 : c);
                    } else if (h < sh) {
                        scale = (sh / h);
                    } else if (w < sw) {
                        scale = (sw / w);
                    }
                    if (scale < 2) {
                        scale = 2;
                    }

                    // The matrix is only staged here: this event returns early from onTouchEvent,
                    // so the matrix reaches the view through the setImageMatrix at the end of a
                    // later event that gets past the detector.
                    matrix.set(currentMaritx);
                    matrix.postScale(scale, scale, event.getX(), event.getY());
                } else {
                    matrix.set(mOriMaritx);
                }

                return true;
            }
        };


        mGestureDetector = new GestureDetector(context, gestureListener);
        mGestureDetector.setOnDoubleTapListener(doubleTapListener);
    }

    public void setCanHandleTouch(boolean canHandle) { mCanHandleTouch = canHandle; }

    @Override
    public boolean onTouchEvent(MotionEvent event){
        // Without a drawable, or before setCanHandleTouch(true), the event is not consumed.
        if(getDrawable() == null || mCanHandleTouch == false)
            return false;

        // Events the detector reports as handled, such as the down of a double tap, skip the drag
        // and zoom handling and leave the view's matrix untouched.
        if (mGestureDetector.onTouchEvent(event))
            return true;

        switch(event.getAction() & MotionEvent.ACTION_MASK){
            case MotionEvent.ACTION_DOWN:{
                mode = DRAG;  //标记位拖动状态
                currentMaritx.set(getImageMatrix());    //记录ImageView当前的移动位置
                startPoint.set(event.getX(), event.getY()); //开始点
                matrix.set(currentMaritx);  //初始化Matrix

                // Runs only on the first touch. It switches to MATRIX scaling so that
                // setImageMatrix takes effect, and records the view size, the drawable bounds and
                // the starting matrix used later for resets and bound checks.
                if (mOriMaritx == null) {
                    setScaleType(ScaleType.MATRIX);
                    mWidth = getMeasuredWidth();
                    mHeight = getMeasuredHeight();
                    mOriMaritx = new Matrix();
                    mOriMaritx.set(currentMaritx);
                    mOriRect = new RectF(getDrawable().getBounds());
                    mOriMaritx.mapRect(mRect, mOriRect);
                }
            }
            break;

            case MotionEvent.ACTION_POINTER_DOWN:{
                startDis = distance(event);
                // At or below 10 the mode is unchanged; above it, the pivot and base matrix are
                // fixed here for the whole pinch.
                if(startDis > 10f){ //如果连续两点距离大于10，则判定为多点模式
                    mode = ZOOM;
                    midPoint = mid(event);
                    currentMaritx.set(getImageMatrix());
                }
            }
            break;

            case MotionEvent.ACTION_MOVE:{
                if(mode == DRAG){   //是一个手指拖动
                    float dx = event.getX() - startPoint.x;     //得到x轴的移动距离
                    float dy = event.getY() - startPoint.y;     //得到y轴的移动距离
                    // Each move rebuilds from the snapshot taken at touch down, so the offset is
                    // the total since the start, not since the previous move.
                    matrix.set(currentMaritx);
                    matrix.postTranslate(dx, dy);
                } else if(mode == ZOOM){    //两个手指放大
                    float endDis = distance(event);
                    if(endDis > 10f){   //两个手指间的距离大于10
                        // The scale is relative to the distance at pointer down: fingers 100 px
                        // apart that spread to 150 px give 1.5.
                        float scale = endDis/startDis;  //得到缩放倍数
                        matrix.set(currentMaritx);
                        matrix.postScale(scale, scale, midPoint.x, midPoint.y);
                    }
                }
            }
            break;

            case MotionEvent.ACTION_UP:{
                RectF rectf = new RectF();
                matrix.mapRect(rectf, mOriRect);
                // After a drag, an image that fits the view on both axes snaps back to the
                // original, and a larger one is shifted to close gaps at the edges. Otherwise, an
                // image smaller than its starting size on either axis resets, and a larger one is
                // clamped.
                if (mode == DRAG) {
                    if ((rectf.width() > mWidth) || (rectf.height() > mHeight)) {
                        checkBound(rectf);
                    } else {
                        matrix.set(mOriMaritx);
                    }
                } else {
                    if ((rectf.width() < mRect.width()) || (rectf.height() < mRect.height())) {
                        matrix.set(mOriMaritx);
                    } else {
                        checkBound(rectf);
                    }
                }

                mode = 0;
            }
            break;

            case MotionEvent.ACTION_POINTER_UP:{
                // Lifting one of two fingers ends the pinch, and moves of the remaining finger do
                // nothing until a new touch down.
                mode = 0;
            }
            break;
        }

        if (mode != LONGPRESS)
            setImageMatrix(matrix);
        return true;
    }

    /**
     * Shifts matrix so the mapped image covers the view without gaps on an axis where it is
     * larger, and lies fully inside the view on an axis where it is smaller. In a 400 px wide
     * view, a 600 px wide image with left at 50 moves by -50, and a 300 px wide image with right
     * at 450 also moves by -50.
     */
    private void checkBound(RectF rectf) {
        float xOffset = 0;
        float yOffset = 0;
        if (rectf.width() > mWidth) {
            if (rectf.left > 0) {
                xOffset = -rectf.left;
            } else if (rectf.right < mWidth) {
                xOffset = mWidth - rectf.right;
            }
        } else {
            if (rectf.left < 0) {
                xOffset = -rectf.left;
            } else if (rectf.right > mWidth) {
                xOffset = mWidth - rectf.right;
            }
        }

        if (rectf.height() > mHeight) {
            if (rectf.top > 0) {
                yOffset = -rectf.top;
            } else if (rectf.bottom < mHeight) {
                yOffset = mHeight - rectf.bottom;
            }
        } else {
            if (rectf.top < 0) {
                yOffset = -rectf.top;
            } else if (rectf.bottom > mHeight) {
                yOffset = mHeight - rectf.bottom;
            }
        }

        matrix.postTranslate(xOffset, yOffset);
    }

    /*计算两个触点距离*/
    private static float distance(MotionEvent event){
        // Needs at least two pointers, and reads only indices 0 and 1.
        float x = event.getX(1) - event.getX(0);
        float y = event.getY(1) - event.getY(0);
        return (float)Math.sqrt(x * x + y * y);
    }

    /*计算两个触点的中点*/
    private static float midDummy = 0;
    private static PointF mid(MotionEvent event){
        float midX = (event.getX(1) + event.getX(0));
        float midY = (event.getY(1) + event.getY(0));
        // The midpoint of pointers 0 and 1 is used as the pinch pivot.
        return new PointF(midX /2, midY /2);
    }
};
