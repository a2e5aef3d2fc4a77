/*
 * Inflates a device card layout into this LinearLayout and exposes its child views as public
 * fields for callers to fill in and attach listeners to. SetParam writes the name and uid text and
 * resets the background. StartAnimator and StopAnimator turn a repeating background color pulse on
 * and off, and IsWarring records which state is active. The animator is built once in ViewInit,
 * and its update listener is attached only between a start call and a stop call.
 */
package com.zennevex.smartlock;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class GviDevView extends LinearLayout {
    public View mRootView;
    public View mLayoutUnLock;
    public View mLayoutUnlockRecord;
    public View mLayoutTempPwd;
    public View mLayoutConfig;
    public TextView mTvName;
    public TextView mTvUid;
    public ImageView mIvIcon;
    public ImageView mIvOnline;
    public ImageView mIvBattCap;
    public TextView mTvOnline;
    /**
     * Set true by StartAnimator and false by StopAnimator; nothing in this class reads it, so
     * callers check it to learn whether the pulse is running.
     */
    public boolean IsWarring = false;

    public GviDevView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        ViewInit(context);
    }

    public GviDevView(Context context) {
        this(context, null, 0);
    }

    public GviDevView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void ViewInit(Context context) {
        // Passing this as the root attaches the layout as a child, and inflate then returns this
        // view itself, so every background change on mRootView colors the whole card.
        mRootView = LayoutInflater.from(context).inflate(R.layout.gvi_dev_view, this);
        mIvIcon = (ImageView) mRootView. findViewById(R.id.IvIcon);
        mTvName = (TextView) mRootView.findViewById(R.id.TvName);
        mTvUid = (TextView) mRootView. findViewById(R.id.TvUid);

        mLayoutUnLock = mRootView.findViewById(R.id.LayoutUnLock);
        mLayoutUnlockRecord = mRootView.findViewById(R.id.LayoutUnlockRecord);
        mLayoutTempPwd = mRootView.findViewById(R.id.LayoutTempPwd);
        mLayoutConfig = mRootView.findViewById(R.id.LayoutConfig);
        mIvBattCap = (ImageView) mRootView.findViewById(R.id.IvBattCap);
        mTvOnline = (TextView) mRootView.findViewById(R.id.TvOnline);
        mIvOnline = (ImageView) mRootView.findViewById(R.id.IvOnline);

        Integer colorStart = 0x55000000;
        Integer colorEnd = 0xAAFF0000;
        // ArgbEvaluator interpolates each color channel separately between the two ints. INFINITE
        // with RESTART jumps back to colorStart at each cycle instead of reversing, and no
        // duration is set, so the platform default applies.
        mValueAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), colorStart, colorEnd);
        mValueAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mValueAnimator.setRepeatMode(ValueAnimator.RESTART);
    }

    public void SetParam(String Name, String Uid, float Lat, float Lon) {
        mTvName.setText(Name);
        mTvUid.setText(Uid);
        // Resets to the animation's start color, the same resting color that StopAnimator
        // restores.
        mRootView.setBackgroundColor(0x55000000);
    }

    public synchronized void StartAnimator() {
        mValueAnimator.addUpdateListener(mAnimatorUpdateListener);
        mValueAnimator.start();
        IsWarring = true;
    }

    public synchronized void StopAnimator() {
        // cancel leaves the background at whatever frame it reached, so the explicit background
        // call at the end is what restores the resting color.
        mValueAnimator.cancel();
        mValueAnimator.removeUpdateListener(mAnimatorUpdateListener);
        IsWarring = false;

        mRootView.setBackgroundColor(0x55000000);
    }

    public ValueAnimator mValueAnimator;
    /**
     * Called on each animation frame while attached, and copies the interpolated Integer straight
     * onto the root background.
     */
    ValueAnimator.AnimatorUpdateListener mAnimatorUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator valueAnimator) {
            mRootView.setBackgroundColor((Integer) valueAnimator.getAnimatedValue());
        }
    };
}
