/*
 * A ViewPager whose touch paging can be switched off at run time. While swipeEnabled is false,
 * both touch hooks return false, so drags neither change the page nor get intercepted, and touches
 * go to the child views. Paging from code through the ViewPager API is not affected.
 */
package com.pelmezo.android.fullcloud.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class UnswipeableViewPager extends ViewPager {
    private boolean swipeEnabled = true;

    public UnswipeableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (swipeEnabled) {
            return super.onTouchEvent(event);
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (swipeEnabled) {
            return super.onInterceptTouchEvent(event);
        }
        // When swiping is off, the pager never takes a drag from its children.
        return false;
    }

    public void setSwipeEnable(boolean swipeEnabled) {
        this.swipeEnabled = swipeEnabled;
    }
}
