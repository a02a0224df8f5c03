/*
 * Caps the width a LinearLayout may take at the screen width times boundedWidthWeight, by
 * rewriting the width measure spec before the normal measure runs.
 */
package com.pelmezo.android.fullcloud.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A LinearLayout whose width never exceeds a share of the screen width (the chat bubbles).
 */
public class BoundedLinearLayout extends LinearLayout {
    private float boundedWidthWeight = 1f;

    public BoundedLinearLayout(Context context) {
        super(context);
    }

    public BoundedLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** weight 0.5 caps the width at half the screen width. */
    public void setBoundedWidthWeight(float weight) {
        if (boundedWidthWeight != weight) {
            boundedWidthWeight = weight;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With a 1080 px wide screen and weight 0.75 the bound is 810 px. A parent offering 1000
        // px is cut to 810, and one offering 600 px is left as it is.
        int bound = (int) (getResources().getDisplayMetrics().widthPixels * boundedWidthWeight);
        int size = MeasureSpec.getSize(widthMeasureSpec);
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED || size > bound) {
            // An exact width stays exact, at the bound. An unspecified or at-most width becomes at
            // most the bound, so the layout may still wrap smaller.
            int mode = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST;
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(bound, mode);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
