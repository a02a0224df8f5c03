/*
 * Checks under Robolectric what the Mailtime application writes into the "mailtime_preference"
 * preferences at start-up, and that a second onCreate leaves the first launch's time and channel
 * alone.
 */
package com.pelmezo.android.fullcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BaseMailtimeTest {

    @Test
    public void startUpKeepsFirstLaunchFactsAndVersion() {
        Mailtime app = (Mailtime) RuntimeEnvironment.getApplication();
        // The Robolectric application object is the app under test, so it must be the same object
        // the static getInstance returns.
        assertSame(app, Mailtime.getInstance());
        SharedPreferences prefs = app.getSharedPreferences("mailtime_preference", Context.MODE_PRIVATE);
        // No channel is written into the test APK, so the code's default stands.
        assertEquals("PlayStore", prefs.getString("initial_channel", null));
        assertEquals(117, prefs.getInt("version_code", -1));
        long debut = prefs.getLong("debut_launch_time", -1);
        // A positive value shows onCreate stored a real timestamp rather than leaving the -1
        // fallback used in the read.
        assertTrue(debut > 0);

        // A later start keeps the first launch's time and channel.
        prefs.edit().putString("initial_channel", "Xiaomi").commit();
        app.onCreate();
        assertEquals(debut, prefs.getLong("debut_launch_time", -1));
        assertEquals("Xiaomi", prefs.getString("initial_channel", null));
    }
}
