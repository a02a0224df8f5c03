/*
 * Reads vendor system properties by reflection on android.os.SystemProperties, which is not public
 * API, and takes a non-empty value as a sign of that ROM.
 */
package com.pelmezo.android.fullcloud.util;

import android.text.TextUtils;

import java.lang.reflect.Method;

/**
 * Tells vendor ROMs apart by the system property each one sets.
 */
public final class RomUtils {

    /** rom is "MIUI" (Xiaomi) or "EMUI" (Huawei). */
    public static boolean isRom(String rom) {
        if ("MIUI".equals(rom)) {
            return !TextUtils.isEmpty(getSystemProperty("ro.miui.ui.version.name"));
        } else if ("EMUI".equals(rom)) {
            return !TextUtils.isEmpty(getSystemProperty("ro.build.version.emui"));
        }
        // Any other name, null included, gives false.
        return false;
    }

    private static String getSystemProperty(String key) {
        try {
            Method get = Class.forName("android.os.SystemProperties").getMethod("get", String.class);
            return (String) get.invoke(null, key);
        } catch (Exception e) {
            Logger.logWarning("cannot read " + key + ": " + e);
            return null;
        }
    }
}
