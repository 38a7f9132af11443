/*
 * Lays out a horizontal row of clickable dots that act as a score picker, where the score is the
 * number of leading dots drawn with the focused image. setInfo must be called first: it loads both
 * drawables, creates one ScoreDot per position and registers this layout as each dot's click
 * listener. onLayout sizes and spaces the dots evenly across the width. setCurrIndex and taps on a
 * dot both repaint the row from the stored count, and setClickEnabled can turn tapping off.
 */
package com.dorbelor.pm.views.component.score;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class ScoreLayout extends ViewGroup implements View.OnClickListener {
    private int mWidth;
    private int mHeight;
    
    private int mDotCount;
    private Drawable mFocus;
    private Drawable mUnfocus;
    private int mDotSize;
    private int mCurrIndex; // 0~mDotCount, number of focused dots
    
    private boolean enable = true; // 是否支持点击
    
    public ScoreLayout(Context context) {
        super(context);
    }
    
    public ScoreLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    /**
     * The dot size comes from the focused drawable's intrinsic width, until setDotSize overrides
     * it. Each new dot starts unfocused and is tagged with its loop index, so a click can report
     * its position.
     */
    public void setInfo(int unFocusRes, int focusRes, int total) {
        mDotCount = total;
        mFocus = getResources().getDrawable(focusRes);
        mUnfocus = getResources().getDrawable(unFocusRes);
        mDotSize = mFocus.getIntrinsicWidth();
        
        for (int i = 0; i < total; i++) {
            ScoreDot dot = new ScoreDot(getContext());
            dot.setImageDrawable(mUnfocus);
            dot.mIndex = i;
            dot.setOnClickListener(this);
            addView(dot);
        }
        requestLayout();
    }
    
    public void setDotSize(int size) {
        mDotSize = size;
        requestLayout();
    }
    
    int offsetY;
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        mWidth = getWidth();
        mHeight = getHeight();
        
        // Layout is skipped until setInfo has supplied both drawables and a positive count.
        if (mUnfocus == null || mFocus == null || mDotCount <= 0) {
            return;
        }
        
        // The subtraction binds before the shift, so this is half the spare height. For example, a
        // height of 100 and a dot size of 40 give (100 - 40) >> 1 = 30.
        if (mDotSize < mHeight) {
            offsetY = mHeight - mDotSize >> 1;
        } else {
            // A dot taller than the view is shrunk to the view height, and this change to mDotSize
            // stays for later layouts.
            mDotSize = mHeight;
            offsetY = 0;
        }
        
        // The leftover width is split into count + 1 equal gaps, one before each dot and one after
        // the last. For example, a width of 500 with 5 dots of 40 gives (500 - 200) / 6 = 50, so
        // the dots start at x = 50, 140, 230, 320 and 410.
        int dis = (mWidth - mDotSize * mDotCount) / (mDotCount + 1);
        
        int offset = dis;
        int childcount = getChildCount();
        for (int i = 0; i < childcount; i++) {
            View view = getChildAt(i);
            view.layout(offset, offsetY, offset + mDotSize, offsetY + mDotSize);
            offset += mDotSize + dis;
        }
    }
    
    public void setCurrIndex(int index) {
        // Valid values run from 0, meaning no dot is focused, to the child count, meaning every
        // dot is focused. Any other value is ignored and leaves the current state unchanged.
        if (index < 0 || index > getChildCount()) return;
        
        mCurrIndex = index;
        ScoreDot view;
        for (int i = 0; i < getChildCount(); i++) {
            view = (ScoreDot) getChildAt(i);
            // The first index dots get the focused image, and the rest get the unfocused one. For
            // example, an index of 3 lights dots 0, 1 and 2.
            if (i < index) {
                view.setImageDrawable(mFocus);
            } else {
                view.setImageDrawable(mUnfocus);
            }
        }
    }
    
    public int getCurrIndex() {
        return mCurrIndex;
    }

    @Override
    public void onClick(View v) {
        if (this.enable && v instanceof ScoreDot) {
            // Tapping dot i sets the count to i + 1, so the tapped dot and every dot before it
            // become focused.
            mCurrIndex = ((ScoreDot) v).mIndex + 1;
            setCurrIndex(mCurrIndex);
        }
    }
    
    /**
     * 设置是否支持点击
     * @param enable
     */
    public void setClickEnabled(boolean enable) {
        this.enable = enable;
    }
    
}
