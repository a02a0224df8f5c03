package com.pelmezo.android.fullcloud.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.text.style.ImageSpan;

import java.lang.ref.WeakReference;

/**
 * The span is replacement of {@link ImageSpan}. It caches the drawable, and avoids create a new one
 * every draw-event.
 */
public final class WeakDrawableSpan extends ImageSpan {

    /**
     * Held weakly so the drawable can be collected. getCachedDrawable() makes a new one from
     * getDrawable() once it is cleared.
     */
    private WeakReference<Drawable> drawableRef;

    public WeakDrawableSpan(Context context, int resourceId) {
        super(context, resourceId);
    }

    // Computes the necessary size of the span
    @Override
    public final int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        Drawable drawable = getCachedDrawable();
        Rect rect = drawable.getBounds();

        if (fm != null) {
            Paint.FontMetricsInt fmPaint = paint.getFontMetricsInt();
            fm.ascent = fmPaint.ascent;
            fm.descent = fmPaint.descent;
            fm.top = fmPaint.top;
            fm.bottom = fmPaint.bottom;
        }

        return rect.right;
    }

    // Draws the drawable such that the text height fills the middle of the drawable
    @Override
    public final void draw(@NonNull Canvas canvas, CharSequence text, int start, int end, float x,
                           int top, int y, int bottom, @NonNull Paint paint) {
        Drawable drawable = getCachedDrawable();
        // save/restore keeps the translate from affecting later drawing on the same canvas.
        canvas.save();

        // Starts with the drawable's bottom on the line bottom, then shifts by half of (height -
        // text height). For example, height 48, descent 10 and ascent -30 shift it down by 4 px.
        int transY = bottom - drawable.getBounds().bottom;
        int descent = paint.getFontMetricsInt().descent;
        int ascent = paint.getFontMetricsInt().ascent;
        int drawableHeight = drawable.getIntrinsicHeight();
        transY += ((drawableHeight - descent + ascent) / 2);

        // Draw the drawable
        canvas.translate(x, transY);
        drawable.draw(canvas);
        canvas.restore();
    }

    /**
     * Reuses the drawable while it is still reachable and creates and caches a new one otherwise.
     * The result is never null unless getDrawable() returns null.
     */
    private Drawable getCachedDrawable() {
        Drawable d = null;

        if (drawableRef != null) {
            d = drawableRef.get();
        }

        if (d == null) {
            d = getDrawable();
            drawableRef = new WeakReference<>(d);
        }

        return d;
    }
}
