// Stand-in for Crashlytics (Fabric crash reporting), a service not rebuilt here: it writes what it
// is given to the Android log and reports nothing anywhere.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    private static final String TAG = "Crashlytics";

    public static void log(String msg) {
        Log.i(TAG, msg);
    }

    public static void log(int priority, String tag, String msg) {
        Log.println(priority, TAG, tag + ": " + msg);
    }

    public static void logException(Throwable throwable) {
        Log.w(TAG, "logException", throwable);
    }

    public static void setUserIdentifier(String identifier) {
        Log.d(TAG, "user id: " + identifier);
    }

    public static void setUserEmail(String email) {
        Log.d(TAG, "user email: " + email);
    }

    public static void setUserName(String name) {
        Log.d(TAG, "user name: " + name);
    }
}
