/*
 * Loads typefaces from assets once per path and keeps them in a static table. A load that throws
 * returns null without being cached, so the next call tries again.
 */
package com.pelmezo.android.fullcloud.util;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Hashtable;

public final class FontLoader {
    private static Hashtable<String, Typeface> typefaceCache = new Hashtable<>();

    public static Typeface loadTypeface(String filePathInAssetsDir, Context context) {
        Typeface typeface = typefaceCache.get(filePathInAssetsDir);
        if (typeface == null) {
            try {
                typeface = Typeface.createFromAsset(context.getAssets(), filePathInAssetsDir);
            } catch (Exception e) {
                return null;
            }
            typefaceCache.put(filePathInAssetsDir, typeface);
        }

        return typeface;
    }
}
