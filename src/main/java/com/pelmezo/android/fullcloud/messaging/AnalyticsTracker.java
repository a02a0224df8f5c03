/*
 * Sends app events to three analytics services. Firebase receives names normalized by
 * normalizeEventName, AppsFlyer receives the four fixed login result names, and Answers receives
 * custom events tagged with the current and initial channel. All methods are static and keep no
 * state of their own.
 */
package com.pelmezo.android.fullcloud.messaging;

import android.content.Context;
import android.os.Bundle;

import com.appsflyer.AppsFlyerLib;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.pelmezo.android.fullcloud.library.SharedPreferencesManager;
import com.pelmezo.android.fullcloud.util.ChannelReader;

import java.util.HashMap;

public final class AnalyticsTracker {
    /* Login */
    private final static String SUCCESS_G_LOGIN = "success_g_login";// Success G Login
    private final static String FAIL_G_LOGIN = "fail_g_login"; // Failure G Login
    private final static String SUCCESS_NG_LOGIN = "success_ng_login";// Success NG Login
    private final static String FAIL_NG_LOGIN = "fail_ng_login"; // Failure NG Login

    /**
     * Trims, lower-cases and turns each space or hyphen into an underscore; for example " Open
     * Mail-Box" becomes "open_mail_box". A null name throws.
     */
    private static String normalizeEventName(String eventName) {
        return eventName.trim().toLowerCase().replaceAll(" |-", "_");
    }

    public static void logFirebaseEvent(Context context, String eventName) {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        mFirebaseAnalytics.logEvent(normalizeEventName(eventName), null);
    }

    /**
     * The two flags pick one of four names: isOldClient chooses the G or NG pair and isSuccess
     * chooses success or fail. For example, false and true give "success_ng_login".
     */
    public static void logLoginResult(Context context, boolean isOldClient, boolean isSuccess) {
        String eventName;
        if (isOldClient) {
            if (isSuccess) {
                eventName = SUCCESS_G_LOGIN;
            } else {
                eventName = FAIL_G_LOGIN;
            }
        } else {
            if (isSuccess) {
                eventName = SUCCESS_NG_LOGIN;
            } else {
                eventName = FAIL_NG_LOGIN;
            }
        }
        AppsFlyerLib instance = AppsFlyerLib.getInstance();
        // The event carries an empty value map, which is sent as "{}".
        instance.trackEvent(context, eventName, new HashMap<String, Object>());
    }


    /**
     * Firebase gets the normalized name with an empty Bundle, while Answers gets the name as
     * passed, so the same event can appear under different spellings in the two services.
     */
    public static void logCustomEvent(Context context, String eventName) {
        //firebase
        Bundle eventValue = new Bundle();
        String normalizedName = normalizeEventName(eventName);
        FirebaseAnalytics.getInstance(context).logEvent(normalizedName, eventValue);

        //fabric
        CustomEvent event = new CustomEvent(eventName);
        String newChannel = ChannelReader.getChannel(context);
        // When no initial channel is stored, the current channel is reported for both attributes.
        String oldChannel = SharedPreferencesManager.getString("initial_channel", newChannel);
        event.putCustomAttribute("Channel", newChannel);
        event.putCustomAttribute("InitChannel", oldChannel);
        event.putCustomAttribute("VersionName", "1.0.3");
        event.putCustomAttribute("VersionCode", Integer.valueOf(117));
        Answers.getInstance().logCustom(event);
    }
}
