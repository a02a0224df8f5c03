/*
 * Draws and measures span text in a given Typeface, adding fake bold or skew for styles the paint
 * asks for that the typeface does not provide. Drawing and measuring share one helper, so measured
 * widths match the drawn text.
 */
package com.pelmezo.android.fullcloud.widget;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

/**
 * Applies a custom typeface, faking the bold or italic style the typeface lacks.
 */
public final class StyledTypefaceSpan extends TypefaceSpan {
    /**
     * Applied in place of the family name passed to the superclass.
     */
    private final Typeface newType;

    public StyledTypefaceSpan(String family, Typeface type) {
        super(family);
        newType = type;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        applyTypefaceStyle(ds, newType);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        applyTypefaceStyle(paint, newType);
    }

    private static void applyTypefaceStyle(Paint p, Typeface tf) {
        Typeface old = p.getTypeface();
        // A paint with no typeface counts as normal style, so nothing is faked.
        int oldStyle = old == null ? 0 : old.getStyle();
        // Keeps the requested styles the new typeface lacks, e.g. old BOLD_ITALIC (3) and a BOLD
        // typeface (1) give 3 & ~1 = 2, so only italic is faked, by skewing.
        int fake = oldStyle & ~tf.getStyle();
        if ((fake & Typeface.BOLD) != 0) {
            p.setFakeBoldText(true);
        }
        if ((fake & Typeface.ITALIC) != 0) {
            p.setTextSkewX(-0.25f);
        }
        p.setTypeface(tf);
    }
}
