/*
 * Draws a vertical wheel of strings and lets the user drag through it. mCurIndex is the centred
 * item and mOffset is the part of a row dragged so far, in pixels. onTouchEvent moves the index
 * one item for each row dragged and reports every change to the listener. onDraw paints up to five
 * items around the centre, shrinking and fading each by its distance from the middle. Lifting the
 * finger snaps the offset back to zero and reports the final index.
 */
package com.zennevex.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * 竖直滚轮选择器，初始选中第 0 项。
 */
public class EasyPickerView extends View {
    public interface OnScrollChangedListener {
        void onScrollChanged(int curIndex);

        void onScrollFinished(int curIndex);
    }

    private ArrayList<String> mDataList = new ArrayList<>();
    private OnScrollChangedListener mListener;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mTextSize;
    private final int mItemH;
    private int mCurIndex = 0;
    private float mOffset, mLastY;

    public EasyPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The text is 18 sp converted to pixels and each row is twice that, so at scaledDensity 2
        // the text is 36 px and a row is 72 px.
        mTextSize = 18 * getResources().getDisplayMetrics().scaledDensity;
        mItemH = (int) (mTextSize * 2);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setColor(Color.DKGRAY);
    }

    public void setDataList(ArrayList<String> list) {
        mDataList = list;
        mCurIndex = 0;
        mOffset = 0;
        invalidate();
    }

    public void setOnScrollChangedListener(OnScrollChangedListener listener) {
        mListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for four rows of width and three rows of height, so the centred item and one
        // neighbour on each side fit; resolveSize lets the parent's spec override this.
        setMeasuredDimension(resolveSize(mItemH * 4, widthMeasureSpec), resolveSize(mItemH * 3, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float half = getHeight() / 2f;
        for (int i = -2; i <= 2; i++) {
            int idx = mCurIndex + i;
            if (idx < 0 || idx >= mDataList.size()) {
                continue;
            }
            float y = half + i * mItemH + mOffset;
            // k is 1 at the centre and falls linearly to 0 two rows away. For example, with mItemH
            // 72 a row 36 px off centre gives k = 0.75, which means text at 92.5% size and alpha
            // 206.
            float k = Math.max(0, 1 - Math.abs(y - half) / (mItemH * 2));
            mPaint.setTextSize(mTextSize * (0.7f + 0.3f * k));
            mPaint.setAlpha((int) (60 + 195 * k));
            // Subtracting half of ascent plus descent centres the glyphs vertically on y; without
            // it the baseline would sit at y.
            canvas.drawText(mDataList.get(idx), getWidth() / 2f, y - (mPaint.ascent() + mPaint.descent()) / 2, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps a scrolling parent from taking over the vertical drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                mLastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                mOffset += event.getY() - mLastY;
                mLastY = event.getY();
                // Once the drag passes half a row, the index changes and the offset shifts by a
                // whole row so the text does not jump; with mItemH 72, an offset of 40 moves one
                // item up and leaves -32. The index stops at 0 and at size-1.
                while (mOffset > mItemH / 2f && mCurIndex > 0) {
                    mCurIndex--;
                    mOffset -= mItemH;
                    if (mListener != null) mListener.onScrollChanged(mCurIndex);
                }
                while (mOffset < -mItemH / 2f && mCurIndex < mDataList.size() - 1) {
                    mCurIndex++;
                    mOffset += mItemH;
                    if (mListener != null) mListener.onScrollChanged(mCurIndex);
                }
                // At either end of the list the offset is clamped to half a row, so the wheel
                // cannot be dragged further.
                mOffset = Math.max(-mItemH / 2f, Math.min(mItemH / 2f, mOffset));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // There is no animation; the wheel snaps straight onto the current item.
                mOffset = 0;
                if (mListener != null) mListener.onScrollFinished(mCurIndex);
                break;
        }
        invalidate();
        return true;
    }
}
