/*
 * Shrinks the text so all of it fits the view. After each layout pass, onLayout lays the text out
 * with trial StaticLayouts, starting at maxTextSize and stepping down one pixel at a time, and
 * applies the first size whose height and line count fit. Text changes and setMaxTextSize request
 * a new layout, which reruns the search. setLineSpacing stores the spacing that the trial layouts
 * must use.
 */
package com.pelmezo.android.fullcloud.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;

/**
 * TextView that picks the largest text size, up to setMaxTextSize (default: the size it was given),
 * at which its whole text fits its width and height.
 */
public class AutoResizeTextView extends AppCompatTextView {
    private static final float MIN_TEXT_SIZE = 8f;
    /**
     * Starting size of the search, in pixels; the constructor sets it to the size the view was
     * created with.
     */
    private float maxTextSize;
    private float spacingMult = 1f;
    private float spacingAdd = 0f;

    public AutoResizeTextView(Context context) {
        this(context, null);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        maxTextSize = getTextSize();
    }

    /** Largest size in pixels the text may take. */
    public void setMaxTextSize(float maxTextSize) {
        this.maxTextSize = maxTextSize;
        requestLayout();
    }

    @Override
    public void setLineSpacing(float add, float mult) {
        super.setLineSpacing(add, mult);
        // Stored so the trial StaticLayouts use the same spacing the view draws with; otherwise
        // their heights would differ from the drawn text.
        spacingAdd = add;
        spacingMult = mult;
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int width = right - left - getCompoundPaddingLeft() - getCompoundPaddingRight();
        int height = bottom - top - getCompoundPaddingTop() - getCompoundPaddingBottom();
        // A view that has no room or no text has nothing to measure, so its current size stays.
        if (width <= 0 || height <= 0 || getText().length() == 0) {
            return;
        }
        float size = maxTextSize;
        TextPaint paint = new TextPaint(getPaint());
        // Step down 1 px at a time until the laid-out text fits the available height.
        while (size > MIN_TEXT_SIZE) {
            paint.setTextSize(size);
            StaticLayout layout = new StaticLayout(getText(), paint, width, Layout.Alignment.ALIGN_NORMAL, spacingMult, spacingAdd, false);
            if (layout.getHeight() <= height && (getMaxLines() == Integer.MAX_VALUE || layout.getLineCount() <= getMaxLines())) {
                break;
            }
            // If nothing fits, the loop ends at MIN_TEXT_SIZE without testing it. From 20 px it
            // tries 20 down to 9, then leaves size at 8.
            size -= 1f;
        }
        // setTextSize makes the view lay out again, and that pass finds the same size; this check
        // is what stops the relayout from repeating.
        if (size != getTextSize()) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }
}
