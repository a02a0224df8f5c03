/*
 * Stateless static helpers: a liveness check before UI work, darkening a colour through HSV, and
 * converting dp to pixels.
 */
package com.pelmezo.android.fullcloud.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Helpers for activities: whether one can still take UI work, and status bar colours.
 */
public final class ActivityUtil {

    /** True while the activity is neither finishing nor destroyed, so fragments and dialogs may be shown. */
    public static boolean isActivityActive(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    /** The colour a little darker (brightness times 0.8), as a status bar over a toolbar of that colour. */
    public static int darkenColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Only the value channel is scaled, so hue and saturation stay the same; alpha is passed
        // back separately because colorToHSV drops it. For example, value 1.0 becomes 0.8.
        hsv[2] *= 0.8f;
        return Color.HSVToColor(Color.alpha(color), hsv);
    }

    public static float dpToPx(Context context, float dp) {
        // Scales by the display density; at density 2.0, 8dp gives 16px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
