/*
 * Applies an asset font to a text view through FontLoader's cache and keeps the current typeface
 * when loading fails.
 */
package com.pelmezo.android.fullcloud.util;

import android.graphics.Typeface;
import android.widget.TextView;

public final class FontUtils {

    public static void applyFont(TextView textView, String assetFilePath) {
        Typeface typeface = FontLoader.loadTypeface(assetFilePath, textView.getContext());
        if (typeface != null) {
            textView.setTypeface(typeface);
        }
    }
}
