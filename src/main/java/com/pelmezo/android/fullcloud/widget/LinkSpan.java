/*
 * Styles a clickable text range as underlined text in one fixed color and typeface, and passes
 * taps on to an optional public listener that callers assign after construction; with no listener
 * set, a tap does nothing.
 */
package com.pelmezo.android.fullcloud.widget;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

public final class LinkSpan extends ClickableSpan {
    private int color;
    private Typeface typeface;

    public LinkSpan(int color, Typeface typeface) {
        this.color = color;
        this.typeface = typeface;
    }

    @Override
    public final void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        ds.setUnderlineText(true);
        ds.setColor(color);
        ds.setTypeface(typeface);
    }

    public View.OnClickListener clickListener;

    @Override
    public final void onClick(View widget) {
        if (clickListener != null) {
            clickListener.onClick(widget);
        }

    }
}
