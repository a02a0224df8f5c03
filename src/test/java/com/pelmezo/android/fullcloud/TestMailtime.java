/*
 * Application subclass whose only change is switching SoLoader to test mode ahead of the inherited
 * onCreate, which must stay the second call.
 */
package com.pelmezo.android.fullcloud;

import com.facebook.soloader.SoLoader;

/**
 * Robolectric starts this in place of Mailtime (its "Test" + application name rule). The host has
 * no native library folder, so SoLoader is put in test mode before Mailtime starts Fresco.
 */
public class TestMailtime extends Mailtime {

    @Override
    public void onCreate() {
        SoLoader.setInTestMode();
        super.onCreate();
    }
}
