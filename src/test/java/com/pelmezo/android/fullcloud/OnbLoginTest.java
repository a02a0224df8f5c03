/*
 * Runs the tutorial screen in login mode, which is built with the flag false, through its two
 * sign-in buttons. On the other-mail path, the user must accept the terms on a privacy page
 * started for result before the landing screen opens. On the Google path under a German locale,
 * the screen first asks for GDPR consent, then starts Google sign-in; that result adds the account
 * and swaps the login buttons for a progress bar. System properties supply the Google email and
 * server auth code and are cleared after each test so they cannot leak into others. Acceptance and
 * decline flags are read back from shared preferences.
 */
package com.pelmezo.android.fullcloud;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.mojing.android.R;
import com.pelmezo.android.fullcloud.library.Session;
import com.pelmezo.android.fullcloud.library.SharedPreferencesManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 2: the tutorial in login mode, as the intro opens it. */
@RunWith(RobolectricTestRunner.class)
public class OnbLoginTest extends BackendFixture {

    @Before
    public void setUp() throws Exception {
        // Both tests build the tutorial only after this, so Google services are present when the
        // screen is created.
        installGoogleServices();
    }

    @After
    public void tearDown() {
        System.clearProperty("mailtime.google.email");
        System.clearProperty("mailtime.google.serverAuthCode");
    }

    private static TutorialActivity openLoginMode() {
        return Robolectric.buildActivity(TutorialActivity.class, TutorialActivity.createIntentWithFlag(
                org.robolectric.RuntimeEnvironment.getApplication(), false)).setup().get();
    }

    @Test
    public void otherMailAcceptsTermsThenOpensLanding() throws Exception {
        TutorialActivity tutorial = openLoginMode();
        // The terms text is visible while the terms preference is still unset; the Google test
        // sets it first and sees the text gone.
        assertEquals(View.VISIBLE, tutorial.findViewById(R.id.tv_terms).getVisibility());
        tutorial.findViewById(R.id.btn_other_sign_in).performClick();

        Intent privacy = nextForResult(tutorial, 9004);
        assertEquals(tutorial.getString(R.string.link_privacy), privacy.getStringExtra("url"));
        // Answering the privacy page with result_positive true stores the acceptance in
        // preferences and lets the flow continue to the landing screen.
        shadowOf(tutorial).receiveResult(privacy, Activity.RESULT_OK, new Intent().putExtra("result_positive", true));

        assertTrue(SharedPreferencesManager.getBoolean("com.pelmezo.android.preference.tnc_accepted", false));
        Intent landing = nextForResult(tutorial, 9002);
        assertEquals(LandingActivity.class.getName(), landing.getComponent().getClassName());
    }

    /**
     * The de-rDE qualifier gives this test a German locale, under which the Google button first
     * opens the GDPR page.
     */
    @Test
    @Config(qualifiers = "de-rDE")
    public void googleInEuAsksGdprThenSignsInAndStartsSync() throws Exception {
        String id = backend.addAccount("gina@gmail.com", "auth-code-1");
        System.setProperty("mailtime.google.email", "gina@gmail.com");
        System.setProperty("mailtime.google.serverAuthCode", "auth-code-1");
        // Terms are pre-accepted so the Google button goes through GDPR to sign-in without the
        // privacy page.
        SharedPreferencesManager.putBoolean("com.pelmezo.android.preference.tnc_accepted", true);
        TutorialActivity tutorial = openLoginMode();
        assertEquals(View.GONE, tutorial.findViewById(R.id.tv_terms).getVisibility());
        tutorial.findViewById(R.id.btn_google_sign_in).performClick();

        Intent gdpr = nextForResult(tutorial, 9005);
        assertEquals(tutorial.getString(R.string.link_gdpr), gdpr.getStringExtra("url"));
        // Declining GDPR still continues to sign-in; the only effect checked is the declined flag
        // in preferences.
        shadowOf(tutorial).receiveResult(gdpr, Activity.RESULT_OK, new Intent().putExtra("result_positive", false));
        assertTrue(SharedPreferencesManager.getBoolean("com.pelmezo.android.preference.gdpr_declined", false));

        Intent signIn = nextForResult(tutorial, 9001);
        // The sign-in intent is fed back as its own result data; the email and auth code come from
        // the system properties set above.
        shadowOf(tutorial).receiveResult(signIn, Activity.RESULT_OK, signIn);
        waitUntil("the account to be added", () -> Session.getInstance().hasRegisteredUser());
        assertEquals(id, Session.getInstance().getCurrentUser().mAccount.mAccountId);
        // The account's requests carry its id as the token.
        assertEquals(id, Session.getInstance().getCurrentUser().mAccessToken);
        assertEquals(View.GONE, tutorial.findViewById(R.id.login_group).getVisibility());
        assertEquals(View.VISIBLE, tutorial.findViewById(R.id.progress_bar).getVisibility());
        // The tutorial stays open, showing progress in place of the login buttons.
        assertFalse(tutorial.isFinishing());
    }
}
