// Stand-in for the APK channel library's helper (not served here): the cached channel and the path
// of the installed APK.
package com.apkchannel.library.helper;

import android.content.Context;

public final class ChannelHelper {
    public static String channelCache;

    public static String getApkPath(Context context) {
        return context.getApplicationInfo().sourceDir;
    }
}
