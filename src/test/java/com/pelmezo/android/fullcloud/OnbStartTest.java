/*
 * Covers the launcher splash screen's three outcomes. With no registered account, it shows the app
 * name and opens the intro after a delay. With a denied permission, it finishes without opening
 * anything else. With an account in the Session, it opens the main screen at once. The main looper
 * is advanced by hand with idleFor, so delays run in simulated time.
 */
package com.pelmezo.android.fullcloud;

import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import com.pelmezo.android.fullcloud.library.Session;
import com.pelmezo.android.fullcloud.model.AccountInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import com.mojing.android.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 1: the app's start from its launcher screen. */
@RunWith(RobolectricTestRunner.class)
public class OnbStartTest extends BackendFixture {

    @Test
    public void withoutAccountSplashWaitsThenOpensIntro() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertTrue(visibleTexts(splash).contains(splash.getString(R.string.app_name)));
        // Nothing starts after 1900 ms of idle time, but 100 ms more (2000 ms in all) opens the
        // intro, which pins the splash delay to that window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        IntroActivity intro = next(splash, IntroActivity.class);
        assertTrue(splash.isFinishing());
        intro.findViewById(R.id.btn_start).performClick();
        TutorialActivity tutorial = next(intro, TutorialActivity.class);
        // Opened from the intro, the tutorial shows its login group.
        assertEquals(android.view.View.VISIBLE, tutorial.findViewById(R.id.login_group).getVisibility());
    }

    @Test
    public void deniedPermissionClosesTheApp() {
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).denyPermissions(
                android.Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Both denied permissions are asked for together in a single request.
        assertTrue(shadowOf(splash).getLastRequestedPermission().requestedPermissions.length == 2);
        // One grant and one denial in the answer are enough to finish the splash screen.
        splash.onRequestPermissionsResult(1, shadowOf(splash).getLastRequestedPermission().requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertTrue(splash.isFinishing());
        // Three seconds is past the splash delay, so the intro would have started by now if the
        // denial had not stopped it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The system's permission screen was the only screen started.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(splash).getNextStartedActivity().getAction());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void withAccountOpensMainAtOnce() throws Exception {
        String id = backend.addAccount("amy@example.org", "secret");
        Session.getInstance().addRegisteredUser(new AccountInfo(id, "amy@example.org", "imap", "folder", "Amy", "running", "poll"), id);

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // No looper idling is needed here, because the main screen starts during setup.
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }
}
