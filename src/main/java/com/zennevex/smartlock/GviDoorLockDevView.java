/*
 * Inflates the door lock card layout into this LinearLayout and hands its child views to callers
 * as public fields. SetParam fills the name and uid and resets the background. StartAnimator and
 * StopAnimator run or halt a looping background color pulse, with IsWarring reflecting the current
 * state. ViewInit creates the animator once, and the update listener is added on each start and
 * removed on each stop.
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

public class GviDoorLockDevView extends LinearLayout {
    public View mRootView;
    public View mLayoutUnLock;
    public View mLayoutUnlockRecord;
    public View mLayoutTempPwd;
    public View mLayoutConfig;
    public TextView mTvName;
    public TextView mTvUid;
    public ImageView mIvIcon;
    public ImageView mIvBattCap;
    /**
     * Only StartAnimator and StopAnimator write this flag, and nothing here reads it; it tells
     * callers whether the pulse is active.
     */
    public boolean IsWarring = false;

    public GviDoorLockDevView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        ViewInit(context);
    }

    public GviDoorLockDevView(Context context) {
        this(context, null, 0);
    }

    public GviDoorLockDevView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void ViewInit(Context context) {
        // With this as the root, the layout is added as a child and the returned root is this
        // view, so mRootView's background is the card's background.
        mRootView = LayoutInflater.from(context).inflate(R.layout.gvi_doorlockdev, this);
        mIvIcon = (ImageView) mRootView. findViewById(R.id.IvIcon);
        mTvName = (TextView) mRootView.findViewById(R.id.TvName);
        mTvUid = (TextView) mRootView. findViewById(R.id.TvUid);

        mLayoutUnLock = mRootView.findViewById(R.id.LayoutUnLock);
        mLayoutUnlockRecord = mRootView.findViewById(R.id.LayoutUnlockRecord);
        mLayoutTempPwd = mRootView.findViewById(R.id.LayoutTempPwd);
        mLayoutConfig = mRootView.findViewById(R.id.LayoutConfig);
        mIvBattCap = (ImageView) mRootView.findViewById(R.id.IvBattCap);

        Integer colorStart = 0x55000000;
        Integer colorEnd = 0xAAFF0000;
        // Channels are interpolated separately from colorStart to colorEnd. The animation loops
        // forever, restarting from colorStart each cycle, at the platform default duration.
        mValueAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), colorStart, colorEnd);
        mValueAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mValueAnimator.setRepeatMode(ValueAnimator.RESTART);
    }

    public void SetParam(String Name, String Uid, float Lat, float Lon) {
        mTvName.setText(Name);
        mTvUid.setText(Uid);
        // Same resting color that StopAnimator sets and the pulse starts from.
        mRootView.setBackgroundColor(0x55000000);
    }

    public synchronized void StartAnimator() {
        // Adding here and removing in StopAnimator keeps frame updates off the background whenever
        // the pulse is stopped.
        mValueAnimator.addUpdateListener(mAnimatorUpdateListener);
        mValueAnimator.start();
        IsWarring = true;
    }

    public synchronized void StopAnimator() {
        mValueAnimator.cancel();
        mValueAnimator.removeUpdateListener(mAnimatorUpdateListener);
        IsWarring = false;

        mRootView.setBackgroundColor(0x55000000);
    }

    public ValueAnimator mValueAnimator;
    /**
     * Each frame, writes the animator's current Integer color to the root background.
     */
    ValueAnimator.AnimatorUpdateListener mAnimatorUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator valueAnimator) {
            mRootView.setBackgroundColor((Integer) valueAnimator.getAnimatedValue());
        }
    };
}
