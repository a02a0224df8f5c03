package com.pelmezo.android.fullcloud.widget;

import android.content.Context;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout whose height always follows its width spec, so it measures square.
 */
public final class SquareRelativeLayout extends RelativeLayout {
    public SquareRelativeLayout(Context context) {
        super(context);
    }

    // Measure the height with the width spec to keep the layout square
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
