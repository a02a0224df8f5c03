/*
 * Routes Crashlytics setup, logging and user identification through a static enableCrashlytics
 * switch, turning each into a no-op when it is false. The flag is read on every call, so it must
 * be set before initCrashlytics to stop Fabric from starting.
 */
package com.pelmezo.android.fullcloud.library;

import android.app.Application;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

public class CrashlyticsFacade {

    public static boolean enableCrashlytics = true;

    public static void initCrashlytics(Application application){
        if(enableCrashlytics){
            Fabric.with(application, new Crashlytics());
        }
    }

    public static void log(int priority, String tag, String msg){
        if(enableCrashlytics){
            Crashlytics.log(priority, tag, msg);
        }
    }

    public static void identify(String id, String name, String email){
        if(enableCrashlytics) {
            // Null fields are skipped rather than passed to Crashlytics.
            if (id != null)
                Crashlytics.setUserIdentifier(id);
            if (name != null)
                Crashlytics.setUserName(name);
            if (email != null)
                Crashlytics.setUserEmail(email);
        }
    }

    public static void setEnableCrashlytics(boolean enableCrashlytics) {
        CrashlyticsFacade.enableCrashlytics = enableCrashlytics;
    }
}
