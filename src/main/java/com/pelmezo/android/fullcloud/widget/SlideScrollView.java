/*
 * Lets animators slide a scroll view horizontally by a fraction of its own width through the
 * xFraction property. Before layout the width is unknown, so the fraction is stored and applied
 * later from a one-shot pre-draw listener.
 */
package com.pelmezo.android.fullcloud.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;

public class SlideScrollView extends ScrollView {
    private float xFraction = 0.0F;
    private ViewTreeObserver.OnPreDrawListener preDrawListener = null;

    public SlideScrollView(Context context) {
        super(context);
    }

    public SlideScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SlideScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * With width 720 and fraction -0.5, the view shifts 360 px left. Calls made while height is 0
     * only update xFraction; the listener is created at most once, applies the latest value, and
     * removes itself on the first pre-draw.
     */
    public void setXFraction(float fraction) {
        xFraction = fraction;
        if (getHeight() == 0) {
            // Not laid out yet: apply the fraction right before the first draw
            if (preDrawListener == null) {
                preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public final boolean onPreDraw() {
                        getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
                        setXFraction(xFraction);
                        return true;
                    }
                };
                getViewTreeObserver().addOnPreDrawListener(preDrawListener);
            }
        } else {
            setTranslationX(getWidth() * fraction);
        }
    }

    public float getXFraction() {
        return xFraction;
    }
}
