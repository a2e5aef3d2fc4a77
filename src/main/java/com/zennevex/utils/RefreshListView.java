/*
 * Adds pull-to-refresh to a ListView through a small state machine in onTouchEvent. Setting a
 * listener creates a header TextView hidden by negative top padding. Dragging down from the top
 * shows the header at half the finger's distance and arms a refresh once it is fully shown.
 * Releasing at that point calls onRefresh and holds the header open. Touches skip the state
 * machine while refreshing, so the caller must call onRefreshComplete to hide the header and allow
 * new pulls.
 */
package com.zennevex.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

/**
 * 下拉刷新的 ListView。未设置监听时与普通 ListView 相同；设置后加一个不可点击的头部。
 */
public class RefreshListView extends ListView {
    public interface OnRefreshListener {
        void onRefresh();
    }

    private static final int DONE = 0, PULL = 1, RELEASE = 2, REFRESHING = 3;

    private OnRefreshListener mListener;
    private TextView mHeader;
    private int mHeaderH, mPad;
    private int mState = DONE;
    private float mStartY = -1;

    public RefreshListView(Context context) {
        super(context);
    }

    public RefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setonRefreshListener(OnRefreshListener listener) {
        mListener = listener;
        if (mHeader == null) {
            mPad = (int) (15 * getResources().getDisplayMetrics().density);
            mHeader = new TextView(getContext());
            mHeader.setGravity(Gravity.CENTER);
            mHeader.setText("正在刷新...");
            mHeader.setPadding(0, mPad, 0, mPad);
            // measure(0, 0) passes UNSPECIFIED specs, which gives the header's natural height
            // before any layout.
            mHeader.measure(0, 0);
            mHeaderH = mHeader.getMeasuredHeight();
            setHeaderHeight(0);
            addHeaderView(mHeader, null, false);
        }
    }

    public void onRefreshComplete() {
        if (mHeader != null) {
            mState = DONE;
            setHeaderHeight(0);
        }
    }

    private void setHeaderHeight(int h) {
        // Top padding of h - mHeaderH + mPad shows h pixels of the header. With h = 0 the header
        // sits fully above the list, and with h = mHeaderH the padding is back to normal.
        mHeader.setPadding(0, h - mHeaderH + mPad, 0, mPad);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mListener == null || mState == REFRESHING) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A start point is recorded only while the first row is visible; -1 means no pull
                // is in progress.
                mStartY = getFirstVisiblePosition() == 0 ? ev.getY() : -1;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mStartY < 0 && getFirstVisiblePosition() == 0) {
                    mStartY = ev.getY();
                }
                // Halving the distance gives resistance, so a 200 px drag shows 100 px of header.
                int dy = mStartY < 0 ? 0 : (int) (ev.getY() - mStartY) / 2;
                if (dy > 0 && getFirstVisiblePosition() == 0) {
                    mState = dy > mHeaderH ? RELEASE : PULL;
                    mHeader.setText(mState == RELEASE ? "松开刷新" : "下拉刷新");
                    setHeaderHeight(dy);
                    break;
                }
                // Moving back up, or away from the top, cancels the pull and hides the header.
                if (mState != DONE) {
                    mState = DONE;
                    setHeaderHeight(0);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mStartY = -1;
                if (mState == RELEASE) {
                    mState = REFRESHING;
                    mHeader.setText("正在刷新...");
                    setHeaderHeight(mHeaderH);
                    mListener.onRefresh();
                } else if (mState == PULL) {
                    mState = DONE;
                    setHeaderHeight(0);
                }
                break;
        }
        // The event still reaches ListView, so normal scrolling keeps working during a pull.
        return super.onTouchEvent(ev);
    }
}
