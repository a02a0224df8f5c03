package com.pelmezo.android.fullcloud;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.mojing.android.R;
import com.pelmezo.android.fullcloud.library.Session;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.time.Duration;

import backend.BackendServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start, run by {@link AppStart} under Robolectric: the stand-in backend, the setting that
 * points the app at it, then the launcher screen as the app opens it. Each screen it reaches is
 * printed (the visible texts) and saved as target/screens/NN-name.png. With the system properties
 * mailtime.email and mailtime.password it goes on like a user: the intro, "other email", the
 * terms, the email and password, the initial sync and the main screen. The stand-in backend is
 * given that account (and a first mail from an important contact) before the app asks for it.
 */
final class StartApp {
    private final File dir = new File("target/screens");
    private int shots = 0;

    void run(BackendServer backend) throws Exception {
        String email = System.getProperty("mailtime.email");
        String password = System.getProperty("mailtime.password");
        if (email != null && password != null) {
            String id = backend.addAccount(email, password);
            backend.addContact(id, "team@service.example", "Team", true);
            backend.addMessage(id, null, "team@service.example", "Welcome", "Your mail, as a conversation.");
        }

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        show(splash, "splash");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        IntroActivity intro = BackendFixture.next(splash, IntroActivity.class);
        show(intro, "intro");
        if (email == null || password == null) {
            return;
        }

        intro.findViewById(R.id.btn_start).performClick();
        TutorialActivity tutorial = BackendFixture.next(intro, TutorialActivity.class);
        show(tutorial, "login");
        tutorial.findViewById(R.id.btn_other_sign_in).performClick();
        Intent termsIntent = BackendFixture.nextForResult(tutorial, 9004);
        Activity terms = Robolectric.buildActivity(SettingsWebViewActivity.class, termsIntent).setup().get();
        show(terms, "terms");
        terms.findViewById(R.id.btn_bottom_positive).performClick();
        ShadowActivity termsShadow = shadowOf(terms);
        shadowOf(tutorial).receiveResult(termsIntent, termsShadow.getResultCode(), termsShadow.getResultIntent());

        LandingActivity landing = BackendFixture.next(tutorial, LandingActivity.class);
        landing.emailWrapper.getEditText().setText(email);
        show(landing, "email");
        landing.signInBtn.findViewById(R.id.button).performClick();
        BackendFixture.waitUntil("the password page", () -> landing.currentPage == 1
                || landing.getSupportFragmentManager().findFragmentByTag("CustomDialog") != null);
        landing.passwordWrapper.getEditText().setText(password);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        show(landing, "password");
        landing.addAccountBtn.findViewById(R.id.button).performClick();

        TutorialActivity sync = BackendFixture.next(landing, TutorialActivity.class);
        show(sync, "initial-sync");
        BackendFixture.await("the initial sync", () -> sync.findViewById(R.id.btn_start).getVisibility() == android.view.View.VISIBLE);
        show(sync, "synced");
        sync.findViewById(R.id.btn_start).performClick();
        Activity main = BackendFixture.next(sync, MainActivity.class);
        for (int i = 0; i < 20; i++) {
            // the main screen loads its lists from the store and the backend
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        show(main, "main");
        System.out.println("Signed in as " + Session.getInstance().getCurrentUser().mAccount.mEmailAddress);
    }

    private void show(Activity activity, String name) throws Exception {
        BackendFixture.idle();
        File file = BackendFixture.screenshot(activity, new File(dir, String.format("%02d-%s.png", ++shots, name)));
        System.out.println("== " + activity.getClass().getSimpleName() + " (" + file.getPath() + ")");
        for (String text : BackendFixture.visibleTexts(activity)) {
            System.out.println("   " + text.replace('\n', ' '));
        }
    }
}
