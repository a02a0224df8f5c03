/*
 * Draws solid bars of one color along any of the view's four edges, with each bar's thickness read
 * from XML attributes. Every constructor leads to the three-argument one, which reads the
 * attributes once and sets the shared Paint. onDraw then paints one rectangle for each edge whose
 * thickness is positive.
 */
package com.pelmezo.android.fullcloud.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.pelmezo.android.fullcloud.StyleResources;

public class SpaceDividerView extends View {
    private int leftWidth = 0;
    private int topHeight = 0;
    private int rightWidth = 0;
    private int bottomHeight = 0;
    private int color = 0;

    private Paint paint = new Paint();

    public SpaceDividerView(Context context) {
        this(context, null);
    }

    public SpaceDividerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SpaceDividerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Load attributes
        final TypedArray a = context.obtainStyledAttributes(
                attrs, StyleResources.StyleableAttrs.SpaceDividerView, defStyleAttr, 0);

        // Attribute indices follow the order of StyleResources.StyleableAttrs.SpaceDividerView: 2
        // is left, 4 top, 3 right, 0 bottom and 1 color. Each default converts 0 dp, which is 0
        // px, so an unset edge is not drawn.
        leftWidth = a.getDimensionPixelSize(2,
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0f, getResources().getDisplayMetrics()));

        topHeight = a.getDimensionPixelSize(4,
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0f, getResources().getDisplayMetrics()));

        rightWidth = a.getDimensionPixelSize(3,
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0f, getResources().getDisplayMetrics()));

        bottomHeight = a.getDimensionPixelSize(0,
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0f, getResources().getDisplayMetrics()));

        // The default color 0 is fully transparent, so bars are invisible unless a color attribute
        // is given.
        color = a.getColor(1, 0);

        a.recycle();

        paint.setColor(color);
    }

    /**
     * Bars use the measured size and may overlap at the corners. For example, on a 100x50 view
     * with rightWidth 4, the right bar spans x 96 to 100 over the full height.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (leftWidth > 0) {
            canvas.drawRect(0, 0, leftWidth, getMeasuredHeight(), paint);
        }
        if (topHeight > 0) {
            canvas.drawRect(0, 0, getMeasuredWidth(), topHeight, paint);
        }
        if (rightWidth > 0) {
            canvas.drawRect(getMeasuredWidth() - rightWidth, 0, getMeasuredWidth(), getMeasuredHeight(), paint);
        }
        if (bottomHeight > 0) {
            canvas.drawRect(0, getMeasuredHeight() - bottomHeight, getMeasuredWidth(), getMeasuredHeight(), paint);
        }
    }
}
