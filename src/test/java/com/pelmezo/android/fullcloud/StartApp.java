/*
 * run builds each activity in turn with Robolectric and fetches the next one through
 * BackendFixture.next, so every step starts from the intent the previous screen launched. show
 * idles the main looper, saves a numbered screenshot and prints the visible texts before the next
 * tap. The shots counter runs across the whole run, so file numbers follow the order in which
 * screens were shown. Results between activities are passed back by hand with receiveResult,
 * because each activity is built on its own.
 */
package com.pelmezo.android.fullcloud;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;
import android.widget.EditText;

import com.mojing.android.R;
import com.pelmezo.android.fullcloud.fragment.InboxFragment;
import com.pelmezo.android.fullcloud.fragment.thread.ThreadListFragment;
import com.pelmezo.android.fullcloud.library.Session;
import com.pelmezo.android.fullcloud.model.UserSession;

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
 * terms, the email and password, the initial sync and the main screen. With mailtime.oauthCode
 * instead of the password (an address of an OAuth provider) the email step opens the provider's
 * sign-in page, and the page's redirect brings the code. The stand-in backend is given that account
 * (or that OAuth grant) and a first mail from an important contact before the app asks for it. On
 * the main screen it opens the first thread; with mailtime.reply it sends that text in it.
 */
final class StartApp {
    /**
     * Relative to the working directory the run starts in.
     */
    private final File dir = new File("target/screens");
    /**
     * Incremented before each use, so the first screen is saved as 01.
     */
    private int shots = 0;

    void run(BackendFixture fixture) throws Exception {
        BackendServer backend = fixture.backend;
        String email = System.getProperty("mailtime.email");
        String code = System.getProperty("mailtime.oauthCode");
        // An OAuth code takes precedence: when both properties are set, the password is ignored.
        String password = code != null ? null : System.getProperty("mailtime.password");
        // Seeding happens only when the run will go on to sign in. addOAuthAccount or addAccount
        // returns the account id that the contact and the first message are attached to.
        if (email != null && (password != null || code != null)) {
            String id = code != null ? backend.addOAuthAccount(email, code) : backend.addAccount(email, password);
            backend.addContact(id, "team@service.example", "Team", true);
            backend.addMessage(id, null, "team@service.example", "Welcome", "Your mail, as a conversation.");
        }

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        show(splash, "splash");
        // The intro is only looked for after the splash has had two seconds of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        IntroActivity intro = BackendFixture.next(splash, IntroActivity.class);
        show(intro, "intro");
        // With no email, or with neither a password nor a code, the run stops at the intro.
        if (email == null || (password == null && code == null)) {
            return;
        }

        intro.findViewById(R.id.btn_start).performClick();
        TutorialActivity tutorial = BackendFixture.next(intro, TutorialActivity.class);
        show(tutorial, "login");
        tutorial.findViewById(R.id.btn_other_sign_in).performClick();
        // The other-sign-in tap must have started the terms page for a result with request code
        // 9004. The page is built from that exact intent so that its answer can be returned to the
        // same request.
        Intent termsIntent = BackendFixture.nextForResult(tutorial, 9004);
        Activity terms = Robolectric.buildActivity(SettingsWebViewActivity.class, termsIntent).setup().get();
        show(terms, "terms");
        terms.findViewById(R.id.btn_bottom_positive).performClick();
        ShadowActivity termsShadow = shadowOf(terms);
        shadowOf(tutorial).receiveResult(termsIntent, termsShadow.getResultCode(), termsShadow.getResultIntent());

        // The tutorial only goes on to the landing screen once that result is delivered.
        LandingActivity landing = BackendFixture.next(tutorial, LandingActivity.class);
        landing.emailWrapper.getEditText().setText(email);
        show(landing, "email");
        landing.signInBtn.findViewById(R.id.button).performClick();
        // The activity the sync screen is started from: the landing screen for a password, the
        // sign-in page for OAuth.
        Activity signedIn = landing;
        if (code != null) {
            signedIn = signInWithOAuth(landing, code);
        } else {
            // Either the pager reaching page 1 or a dialog tagged CustomDialog counts as the
            // password step being ready.
            BackendFixture.waitUntil("the password page", () -> landing.currentPage == 1
                    || landing.getSupportFragmentManager().findFragmentByTag("CustomDialog") != null);
            landing.passwordWrapper.getEditText().setText(password);
            // Half a second of looper time runs after the text is set and before the screenshot.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            show(landing, "password");
            landing.addAccountBtn.findViewById(R.id.button).performClick();
        }

        TutorialActivity sync = BackendFixture.next(signedIn, TutorialActivity.class);
        show(sync, "initial-sync");
        // The start button turning visible marks the end of the initial sync.
        BackendFixture.await("the initial sync", () -> sync.findViewById(R.id.btn_start).getVisibility() == android.view.View.VISIBLE);
        show(sync, "synced");
        sync.findViewById(R.id.btn_start).performClick();
        MainActivity main = BackendFixture.next(sync, MainActivity.class);
        // Real sleeps give background threads time to work, while looper idling runs the results
        // they post to the main thread. Twenty rounds give each about two seconds.
        for (int i = 0; i < 20; i++) {
            // the main screen loads its lists from the store and the backend
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        show(main, "main");
        System.out.println("Signed in as " + Session.getInstance().getCurrentUser().mAccount.mEmailAddress);
        // mailtime.reply may be unset, in which case the thread is only opened.
        openFirstThread(fixture, main, System.getProperty("mailtime.reply"));
    }

    /** The provider's sign-in page as the email step opens it, and its redirect to the app with the code. */
    private Activity signInWithOAuth(LandingActivity landing, String code) throws Exception {
        ShadowActivity shadow = shadowOf(landing);
        // A one-element array carries the matching request out of the lambda. Each poll consumes
        // one started request, so requests with other codes are dropped until the login one
        // appears.
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        BackendFixture.waitUntil("the sign-in page", () -> (started[0] = shadow.getNextStartedActivityForResult()) != null
                && started[0].requestCode == LandingActivity.REQUEST_CODE_LOGIN); // earlier screens' requests passed over
        Intent intent = started[0].intent;
        SignInWebViewActivity signIn = Robolectric.buildActivity(SignInWebViewActivity.class, intent).setup().get();
        show(signIn, "oauth");
        WebView page = signIn.findViewById(R.id.web_view);
        // Feeds the WebViewClient a page start at redirect_uri with ?code= and the code appended.
        // The next step then expects the sync screen to have been started from this sign-in page.
        shadowOf(page).getWebViewClient().onPageStarted(page, intent.getStringExtra("redirect_uri") + "?code=" + code, null);
        show(signIn, "oauth-redirect");
        return signIn;
    }

    /** A tap on the first thread of the list on show, then, given a reply, that text sent as the send button does. */
    private void openFirstThread(BackendFixture fixture, MainActivity main, String reply) throws Exception {
        InboxFragment inbox = BackendFixture.inbox(main);
        // Reads whichever pager page is current: position 0 holds the message list, any other
        // position the newsletter list.
        ThreadListFragment list = inbox.viewPager.getCurrentItem() == 0 ? inbox.getMessageFragment() : inbox.getNewsletterFragment();
        // An array, so the lambda can leave behind the position it found for the click below.
        int[] first = {0};
        BackendFixture.await("a thread in the list", () -> {
            // the first row that is a thread (day headers come before)
            for (first[0] = 0; first[0] < BackendFixture.rows(list).getItemCount(); first[0]++) {
                if (BackendFixture.rows(list).getThread(first[0]) != null) {
                    return true;
                }
            }
            return false;
        });
        RecyclerView rows = list.getView().findViewById(R.id.thread_list);
        // findViewHolderForAdapterPosition returns null for a position that is not laid out, so
        // the first thread must be among the visible rows.
        rows.findViewHolderForAdapterPosition(first[0]).itemView.performClick();
        ConversationActivity conversation = BackendFixture.next(main, ConversationActivity.class);
        // Waits for the fragment, its adapter and the loaded messages before the screenshot.
        BackendFixture.waitUntil("the thread", () -> conversation.conversationFragment != null
                && conversation.conversationFragment.messageAdapter != null && !conversation.messages.isEmpty());
        show(conversation, "conversation");
        if (reply == null) {
            return;
        }
        ((EditText) conversation.findViewById(R.id.send_message)).setText(reply);
        show(conversation, "reply");
        conversation.findViewById(R.id.send).performClick();
        UserSession me = Session.getInstance().getCurrentUser();
        // Read before waiting, so the lambda polls the backend copy of this same thread.
        String threadId = conversation.thread.mThreadId;
        // The reply counts as sent once its text appears anywhere in the backend's JSON for the
        // thread.
        BackendFixture.waitUntil("the reply on the backend", () -> fixture.backendThread(me, threadId).toString().contains(reply));
        show(conversation, "sent");
        System.out.println("Sent in \"" + conversation.thread.mSubject + "\": " + fixture.backendThread(me, threadId)
                .getAsJsonArray("message_ids").size() + " messages on the backend");
    }

    private void show(Activity activity, String name) throws Exception {
        BackendFixture.idle();
        // %02d pads to two digits, so the third screen becomes 03-name.png; from the hundredth
        // screen on, the numbers have three digits.
        File file = BackendFixture.screenshot(activity, new File(dir, String.format("%02d-%s.png", ++shots, name)));
        System.out.println("== " + activity.getClass().getSimpleName() + " (" + file.getPath() + ")");
        for (String text : BackendFixture.visibleTexts(activity)) {
            // Newlines are flattened so each text prints as one indented line.
            System.out.println("   " + text.replace('\n', ' '));
        }
    }
}
