/*
 * Tests the OAuth sign-in web view by building it from its factory intents and feeding page-start
 * events directly to its WebViewClient. A redirect with a valid code is exchanged with the
 * backend; the account is registered, the tutorial opens, and the result is OK. A stale code shows
 * a retry view, and an error parameter cancels. The re-authorization intent returns OK without
 * registering any account.
 */
package com.pelmezo.android.fullcloud;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.mojing.android.R;
import com.pelmezo.android.fullcloud.library.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 4: the OAuth web view, as the email step opens it. */
@RunWith(RobolectricTestRunner.class)
public class OnbSignInWebViewTest extends BackendFixture {
    /**
     * Used both in the intents and as the prefix of the simulated page urls, so the two stay in
     * step.
     */
    private static final String REDIRECT = "http://localhost/oauth/callback";
    private SignInWebViewActivity open(Intent intent) {
        return Robolectric.buildActivity(SignInWebViewActivity.class, intent).setup().get();
    }

    private static Intent intent() {
        return SignInWebViewActivity.newIntent(RuntimeEnvironment.getApplication(), "https://login.example/authorize",
                "yahoo", "yoko@yahoo.com", "client-1", REDIRECT);
    }

    /** The page the WebView reports as started, as a device's WebView would. */
    private static void pageStarted(Activity activity, String url) {
        WebView webView = activity.findViewById(R.id.web_view);
        // Calls the client's onPageStarted directly with a null favicon, because Robolectric's
        // WebView loads no page by itself.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
    }

    @Test
    public void redirectCodeSignsInRegistersAndOpensInitialSync() throws Exception {
        String id = backend.addAccount("yoko@yahoo.com", "code-1");
        SignInWebViewActivity signIn = open(intent());
        pageStarted(signIn, REDIRECT + "?code=code-1");
        // The account progress view is asserted right after the page-start call, before the code
        // exchange is awaited.
        assertEquals(View.VISIBLE, signIn.findViewById(R.id.initial_account_view).getVisibility());

        nextIntent(signIn, TutorialActivity.class);
        assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
        assertEquals(id, Session.getInstance().getCurrentUser().mAccount.mAccountId);
        // The register call is awaited separately; the tutorial intent alone does not show that it
        // was made.
        waitUntil("the Register call", () -> !backend.records("register").isEmpty());
        assertEquals("yoko@yahoo.com", backend.records("register").get(0).get("email").getAsString());
    }

    @Test
    public void badCodeShowsRetryDeniedCancelsReauthorizationReturnsOk() throws Exception {
        backend.addAccount("yoko@yahoo.com", "code-1");
        SignInWebViewActivity signIn = open(intent());
        pageStarted(signIn, REDIRECT + "?code=stale");
        View error = signIn.findViewById(R.id.error_view);
        waitUntil("the error view", () -> error.getVisibility() == View.VISIBLE);
        // Retry hides the error view at once; retrying the same stale code brings it back.
        signIn.findViewById(R.id.retry_button).performClick();
        assertEquals(View.GONE, error.getVisibility());
        waitUntil("the error view again", () -> error.getVisibility() == View.VISIBLE);

        SignInWebViewActivity denied = open(intent());
        pageStarted(denied, REDIRECT + "?error=access_denied");
        // An access_denied error finishes the activity within the page-start call, with
        // RESULT_CANCELED.
        assertTrue(denied.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(denied).getResultCode());

        SignInWebViewActivity reAuth = open(SignInWebViewActivity.newReAuthorizationIntent(RuntimeEnvironment.getApplication(),
                "https://login.example/authorize", "yahoo", "yoko@yahoo.com", "client-1", REDIRECT, true));
        pageStarted(reAuth, REDIRECT + "?code=code-1");
        waitUntil("the re-authorization result", reAuth::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(reAuth).getResultCode());
        // Re-authorization with a valid code returns OK but adds no account to the Session.
        assertFalse(Session.getInstance().hasRegisteredUser());
    }
}
