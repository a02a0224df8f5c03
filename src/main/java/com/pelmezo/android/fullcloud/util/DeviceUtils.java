/*
 * Static lookups of device facts: the Android id read through the application instance's content
 * resolver, the default locale as a language tag, and whether the Play services package is
 * installed and enabled.
 */
package com.pelmezo.android.fullcloud.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.pelmezo.android.fullcloud.Mailtime;

import java.util.Locale;

/**
 * Facts about the device: its id, its language, and whether Google Play services are there.
 */
public final class DeviceUtils {

    private static final String GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms";

    /** The device's Android id, which stays the same for this app on this device. */
    public static String getDeviceId() {
        // Takes its content resolver from Mailtime.getInstance() instead of a Context argument.
        return Settings.Secure.getString(Mailtime.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** The user's language as a tag such as "en-US" or "zh-CN". */
    public static String getLanguage() {
        return Locale.getDefault().toLanguageTag();
    }

    /** True when Google Play services (needed by Google sign-in and FCM) are installed and enabled. */
    public static boolean isGoogleServicesAvailable(Context context) {
        try {
            // Flag 0 asks for no extra package data. A missing package throws
            // NameNotFoundException, which becomes false, and an installed but disabled one gives
            // false through enabled.
            return context.getPackageManager().getApplicationInfo(GOOGLE_PLAY_SERVICES_PACKAGE, 0).enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
