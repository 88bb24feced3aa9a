/*
 * Shows a tappable banner over an activity's content and animates it in and out. A constructor
 * inflates or accepts the panel view and makes a tap hide it. addToActivityContentView then
 * attaches the view and records gravity and margins, which the lazily built animations use for
 * their travel distance. showAlertPanel acts only when the view is GONE, and hideAlertPanel only
 * when it is VISIBLE. Each applies its change after a 500 ms post, and showHideAlertPanel chains
 * the two with a delayed hide.
 */
package com.syriza.cmp.library;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.syriza.cmp.R;

public class AlertPanel {


    /**
     * TranslateAnimation slides from the edge chosen by gravity, or fades for CENTER.
     * AlphaAnimation always fades, and None switches visibility without animating.
     */
    public enum AnimationType{
        TranslateAnimation
        ,AlphaAnimation
        ,None
    }


    private View mAlertPanel;
    private TextView mTextView;

    private AnimationType mAnimationType;

    /**
     * Both are built on first use and then reused. Their distances therefore reflect the measured
     * height and margins at that first show or hide; later size or margin changes do not update
     * them.
     */
    private Animation mAnimationForShow;
    private Animation mAnimationForHide;

    /**
     * Stays 0 unless the four-argument attach is used. Zero matches none of BOTTOM or CENTER, so
     * the panel slides from above, the same as for TOP.
     */
    private int mGravity;
    private int mMarginTop;
    private int mMarginBottom;


    public AlertPanel(Context context){
        this(context, AnimationType.TranslateAnimation);
    }

    public AlertPanel(Context context, AnimationType animationType){
        mAnimationType = animationType;
        mAlertPanel = LayoutInflater.from(context).inflate(R.layout.activity_networkalertpanel, null);
        mTextView = (TextView)mAlertPanel.findViewById(R.id.text);
        mAlertPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideAlertPanel();
            }
        });
    }

    /**
     * The supplied view must contain a TextView with id R.id.text; otherwise mTextView is null and
     * the text methods throw.
     */
    public AlertPanel(Context context, View customAlertPanel, AnimationType animationType){
        mAnimationType = animationType;
        mAlertPanel = customAlertPanel;
        mTextView = (TextView)mAlertPanel.findViewById(R.id.text);
        mAlertPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideAlertPanel();
            }
        });
    }

    /**
     * Plain LayoutParams carry no margin, and resetting mMarginTop to 0 makes the slide distance
     * equal just the panel height.
     */
    public void addToActivityContentView( Activity activity) {
        mMarginTop = 0;
        final ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        activity.addContentView(mAlertPanel, params);
    }

    /**
     * The top margin both offsets the panel and lengthens the slide, so the panel starts fully
     * above its resting place.
     */
    public void addToActivityContentView( Activity activity, int marginTop) {
        mMarginTop = marginTop;
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, marginTop, 0, 0);
        activity.addContentView(mAlertPanel, params);
    }

    /**
     * Only TOP applies marginTop to the layout, and only BOTTOM applies marginBottom; both values
     * are still stored for the animations. Gravity is compared with ==, so combined flags such as
     * TOP|CENTER_HORIZONTAL match neither branch and get no margin.
     */
    public void addToActivityContentView(Activity activity, int gravity, int marginTop, int marginBottom) {

        mGravity = gravity;
        mMarginTop = marginTop;
        mMarginBottom = marginBottom;

        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        if(Gravity.TOP == gravity)
            params.setMargins(0, marginTop, 0, 0);
        else if(Gravity.BOTTOM == gravity)
            params.setMargins(0, 0, 0, marginBottom);

        params.gravity = gravity;

        activity.addContentView(mAlertPanel, params);
    }


    public float getTextSize(){
        return mTextView.getTextSize();
    }

    public void setText(CharSequence text){
        mTextView.setText(text);
    }

    public void setText(int id) {
        mTextView.setText(id);
    }

    public void showHideAlertPanel(long duration,CharSequence text){

        mTextView.setText(text);
        showHideAlertPanel(duration);
    }

    /**
     * The hide is requested max(duration, 500) ms after this call, and both show and hide take
     * effect 500 ms after they are requested. For example, duration 3000 makes the panel appear at
     * 0.5 s and disappear at 3.5 s, and duration 200 is raised to 500.
     */
    public void showHideAlertPanel(long duration){

        showAlertPanel();
        mAlertPanel.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideAlertPanel();
            }
        }, Math.max(duration, 500));
    }

    /**
     * Visibility changes only inside the posted runnable, so for 500 ms the view still reads GONE,
     * and another call in that window posts a second show. The show animation runs for 2500 ms.
     */
    public void showAlertPanel(){
        // only a panel that is currently gone gets shown
        if (mAlertPanel == null || mAlertPanel.getVisibility() != View.GONE) {
            return;
        }

        mAlertPanel.postDelayed(new Runnable() {
            @Override
            public void run() {
                Animation animation = getAnimationForShow();
                if ( animation != null ) {
                    animation.setDuration(2500);
                    mAlertPanel.startAnimation(animation);
                }
                mAlertPanel.setVisibility(View.VISIBLE);
            }
        },500);

    }

    /**
     * The VISIBLE check uses the state at call time. GONE is applied 500 ms later, with a 1500 ms
     * animation when one applies.
     */
    public void hideAlertPanel(){
        // only a panel that is currently visible gets hidden
        if (mAlertPanel == null || mAlertPanel.getVisibility() != View.VISIBLE) {
            return;
        }

        mAlertPanel.postDelayed(new Runnable() {
            @Override
            public void run() {
                Animation animation = getAnimationForHide();
                if ( animation != null ) {
                    animation.setDuration(1500);
                    mAlertPanel.startAnimation(animation);
                }
                mAlertPanel.setVisibility(View.GONE);
            }
        },500);

    }


    /**
     * Offsets are in pixels. For TOP or no gravity, the panel starts its height plus the top
     * margin above its place; for example, height 120 and margin 40 start it at -160 and move it
     * to 0. BOTTOM mirrors this below, using the bottom margin.
     */
    private Animation getAnimationForShow(){
        if(AnimationType.None == mAnimationType)
            return null;

        if(mAnimationForShow == null){
            if(AnimationType.TranslateAnimation == mAnimationType) {


                if(Gravity.CENTER ==  mGravity){
                    mAnimationForShow = new AlphaAnimation(0, 1);
                }
                else if(Gravity.BOTTOM ==  mGravity){
                    mAnimationForShow = new TranslateAnimation(0, 0, mAlertPanel.getMeasuredHeight() + mMarginBottom, 0);
                }
                else {
                    mAnimationForShow = new TranslateAnimation(0, 0, -(mAlertPanel.getMeasuredHeight() + mMarginTop), 0);
                }

            }
            else if(AnimationType.AlphaAnimation == mAnimationType){

                mAnimationForShow = new AlphaAnimation(0, 1);

            }
        }

        return mAnimationForShow;
    }

    /**
     * Ends where the show animation begins; for example, height 120 and margin 40 under TOP slide
     * the panel up to -160.
     */
    private Animation getAnimationForHide(){
        if(AnimationType.None == mAnimationType)
            return null;

        if(mAnimationForHide == null){

            if(AnimationType.TranslateAnimation == mAnimationType) {


                if(Gravity.CENTER ==  mGravity){
                    mAnimationForHide = new AlphaAnimation(1, 0);
                }
                else if(Gravity.BOTTOM ==  mGravity){
                    mAnimationForHide = new TranslateAnimation(0, 0, 0, mAlertPanel.getMeasuredHeight() + mMarginBottom);
                }
                else {
                    mAnimationForHide = new TranslateAnimation(0, 0, 0, -(mAlertPanel.getMeasuredHeight() + mMarginTop));
                }

            }
            else if(AnimationType.AlphaAnimation == mAnimationType){

                mAnimationForHide = new AlphaAnimation(1, 0);

            }

        }

        return mAnimationForHide;
    }

}
