/*
 * Wraps ViewPager's touch handling so that an IllegalArgumentException thrown while handling one
 * event is swallowed instead of ending the app.
 */
package com.pelmezo.android.fullcloud.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager for zoomable PhotoDraweeView pages. A pinch can end with a pointer index the pager
 * no longer knows, which makes ViewPager throw; such events are dropped.
 */
public class PhotoDraweeViewPager extends ViewPager {

    public PhotoDraweeViewPager(Context context) {
        super(context);
    }

    public PhotoDraweeViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            // Returning false means the pager neither takes over this event nor consumes it; the
            // next event is handled normally.
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
