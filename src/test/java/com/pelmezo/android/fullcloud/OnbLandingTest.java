/*
 * Exercises the landing screen's two-page sign-in. Submitting the email page leads to one of: an
 * inline error, the password page, a manual IMAP and SMTP settings dialog, a Google sign-in
 * prompt, or an OAuth web view. The password page then either adds the account and opens the
 * tutorial, or shows errors and help dialogs. Each test gets a fresh activity from setUp and types
 * into the wrapped text fields before clicking the buttons nested inside the custom button views.
 * Server answers come from the fixture's backend, and some tests seed the Session singleton with a
 * registered account to change the outcome.
 */
package com.pelmezo.android.fullcloud;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.mojing.android.R;
import com.pelmezo.android.fullcloud.library.Session;
import com.pelmezo.android.fullcloud.model.AccountInfo;
import com.pelmezo.android.fullcloud.widget.ImapSettingsDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/** Job 3: the email and password sign-in, with the server codes and inline errors it handles. */
@RunWith(RobolectricTestRunner.class)
public class OnbLandingTest extends BackendFixture {
    /**
     * Rebuilt before every test; two tests replace it mid-test so that a screen starts with
     * different setup.
     */
    private LandingActivity landing;

    @Before
    public void setUp() throws Exception {
        landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
    }

    /**
     * The click goes to the inner view with id button inside the custom sign-in control, not to
     * the control itself.
     */
    private void submitEmail(String email) {
        landing.emailWrapper.getEditText().setText(email);
        landing.signInBtn.findViewById(R.id.button).performClick();
    }

    /**
     * Waits for the page index to reach 1 because the email step can finish after the click
     * returns; typing earlier would fill a field that is not yet shown.
     */
    private void submitPassword(String password) throws Exception {
        waitUntil("the password page", () -> landing.currentPage == 1);
        landing.passwordWrapper.getEditText().setText(password);
        landing.addAccountBtn.findViewById(R.id.button).performClick();
    }

    /**
     * Maps a missing error to an empty string, so callers can test length() and compare toString()
     * without a null check.
     */
    private static CharSequence error(TextInputLayout wrapper) {
        return wrapper.getError() == null ? "" : wrapper.getError();
    }

    @Test
    public void passwordLoginAddsAccountAndOpensInitialSync() throws Exception {
        String id = backend.addAccount("amy@example.org", "secret");
        submitEmail("amy@example.org");
        submitPassword("secret");
        nextIntent(landing, TutorialActivity.class);
        // The stored access token is checked against the same id that addAccount returned.
        assertEquals(id, Session.getInstance().getCurrentUser().mAccount.mAccountId);
        assertEquals(id, Session.getInstance().getCurrentUser().mAccessToken);
    }

    @Test
    public void inlineErrorsAndWrongPasswordOfferManualSettingsThatSignIn() throws Exception {
        // The error is asserted without waiting, so this format check runs as part of the click.
        submitEmail("not-an-address");
        assertEquals(landing.getString(R.string.invalid_email_address), error(landing.emailWrapper).toString());

        String id = backend.addAccount("bea@example.org", "secret");
        // Registering this address in the Session first makes the email page report it as already
        // added instead of moving on.
        Session.getInstance().addRegisteredUser(new AccountInfo(id, "bea@example.org", "imap", "folder", "Bea", "running", "poll"), id);
        submitEmail("bea@example.org");
        assertEquals(landing.getString(R.string.account_added), error(landing.emailWrapper).toString());

        backend.addAccount("cat@example.org", "secret");
        submitEmail("cat@example.org");
        // A wrong password is refused only after a backend round trip, so the error is awaited
        // rather than checked at once.
        submitPassword("wrong");
        waitUntil("the credentials error", () -> error(landing.passwordWrapper).length() > 0);
        assertEquals(landing.getString(R.string.error_message_invalid_credentials), error(landing.passwordWrapper).toString());
        View advanced = landing.findViewById(R.id.advanced_settings);
        assertEquals(View.VISIBLE, advanced.getVisibility());
        advanced.performClick();
        // The dialog is looked up by the fragment tag CustomDialog, which the later steps also
        // use.
        waitUntil("the settings dialog", () -> landing.getSupportFragmentManager().findFragmentByTag("CustomDialog") != null);

        // the manual settings with the right password sign the account in
        ImapSettingsDialog dialog = (ImapSettingsDialog) landing.getSupportFragmentManager().findFragmentByTag("CustomDialog");
        // The password is filled in on both the IMAP and SMTP forms before the two presses,
        // because the second press submits both forms.
        for (int form : new int[] {R.id.form_imap, R.id.form_smtp}) {
            ((TextInputLayout) dialog.getView().findViewById(form).findViewById(R.id.wrapper_password)).getEditText().setText("secret");
        }
        dialog.getView().findViewById(android.R.id.button1).performClick(); // Next: the SMTP page
        dialog.getView().findViewById(android.R.id.button1).performClick(); // Done
        nextIntent(landing, TutorialActivity.class);
        assertEquals("cat@example.org", Session.getInstance().getCurrentUser().mAccount.mEmailAddress);
    }

    @Test
    public void unknownProviderOpensManualSettingsAndFailedAutoConfigReopensThem() throws Exception {
        // Submitting this address opens the manual settings dialog straight from the email page.
        submitEmail("dan@nowhere.test");
        waitUntil("the settings dialog", () -> landing.getSupportFragmentManager().findFragmentByTag("CustomDialog") != null);
        ImapSettingsDialog dialog = (ImapSettingsDialog) landing.getSupportFragmentManager().findFragmentByTag("CustomDialog");
        View imap = dialog.getView().findViewById(R.id.form_imap);
        ((TextInputLayout) imap.findViewById(R.id.wrapper_password)).getEditText().setText("pw");
        dialog.getView().findViewById(android.R.id.button1).performClick(); // Next: the SMTP page
        dialog.getView().findViewById(android.R.id.button1).performClick(); // Done

        // Waits for a different dialog instance with a created view, because the failed check
        // replaces the dialog rather than updating it.
        waitUntil("the settings dialog again", () -> {
            ImapSettingsDialog again = (ImapSettingsDialog) landing.getSupportFragmentManager().findFragmentByTag("CustomDialog");
            return again != null && again != dialog && again.getView() != null;
        });
        ImapSettingsDialog again = (ImapSettingsDialog) landing.getSupportFragmentManager().findFragmentByTag("CustomDialog");
        assertNotSame(dialog, again);
        TextInputLayout host = again.getView().findViewById(R.id.form_imap).findViewById(R.id.wrapper_host);
        // The reopened dialog keeps the host it derived from the address, imap. followed by the
        // domain, and marks that field with the incorrect-config error.
        assertEquals(landing.getString(R.string.error_message_incorrect_config), String.valueOf(host.getEditText().getError()));
        assertEquals("imap.nowhere.test", host.getEditText().getText().toString());
    }

    @Test
    public void gmailAddressAsksToSignInWithGoogle() throws Exception {
        // The activity is rebuilt after installGoogleServices so the new instance is created with
        // it in place; the one built in setUp predates the call.
        installGoogleServices();
        landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
        submitEmail("gus@gmail.com");
        waitUntil("the gmail dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Accepting the prompt must start an activity for result with the Google sign-in request
        // code.
        nextForResult(landing, LandingActivity.REQUEST_CODE_GOOGLE_SIGN_IN);
    }

    @Test
    public void oauthProviderOpensSignInWebViewClearingCookiesForASecondYahooUser() throws Exception {
        // This address skips the password page and starts the sign-in web view for result, with
        // provider, email, url and redirect_uri extras.
        submitEmail("olga@outlook.com");
        Intent web = nextForResult(landing, LandingActivity.REQUEST_CODE_LOGIN);
        assertEquals(SignInWebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("outlook", web.getStringExtra("provider"));
        assertEquals("olga@outlook.com", web.getStringExtra("email"));
        assertTrue(web.getStringExtra("url").startsWith(backend.url()));
        // The authorization url points at the fixture backend and carries the redirect URL-encoded
        // inside it.
        assertTrue(web.getStringExtra("url").contains(Uri.encode(web.getStringExtra("redirect_uri"))));
        // With no account of that provider registered yet, no clear_cookies extra is sent.
        assertFalse(web.hasExtra("clear_cookies"));

        String id = backend.addAccount("yoko@yahoo.com", "code-1");
        // Once an account of the same provider is registered, signing in a second address of that
        // provider sets clear_cookies to true.
        Session.getInstance().addRegisteredUser(new AccountInfo(id, "yoko@yahoo.com", "yahoo", "folder", "Yoko", "running", "poll"), id);
        submitEmail("yuri@yahoo.com");
        web = nextForResult(landing, LandingActivity.REQUEST_CODE_LOGIN);
        assertEquals("yahoo", web.getStringExtra("provider"));
        assertTrue(web.getBooleanExtra("clear_cookies", false));
    }

    @Test
    public void addressesTheServerFindsMalformedAreInvalid() throws Exception {
        // The error is awaited because it may arrive after the click; each address must end with
        // the same invalid-address error and a disabled sign-in button.
        for (String email : new String[] {"ann..lee@example.org", "ann@example-.org"}) {
            submitEmail(email);
            waitUntil("the invalid address error", () -> error(landing.emailWrapper).length() > 0);
            assertEquals(email, landing.getString(R.string.invalid_email_address), error(landing.emailWrapper).toString());
            assertFalse(landing.signInBtn.findViewById(R.id.button).isEnabled());
        }
    }

    @Test
    public void refusedMailboxPasswordAsksForAnAppPasswordWithItsGuide() throws Exception {
        // The backend accepts only the app password, so the mailbox password typed below is
        // refused.
        backend.addAccount("ivy@icloud.com", "app-password");
        submitEmail("ivy@icloud.com");
        submitPassword("mailbox-password");
        // A refusal for this provider shows both the inline credentials error and a dialog asking
        // for an app password.
        waitUntil("the app password dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(landing.getString(R.string.dialog_message_app_password_required),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(landing.getString(R.string.error_message_invalid_credentials), error(landing.passwordWrapper).toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent guide = nextIntent(landing, SettingsWebViewActivity.class);
        // The guide url is the backend url plus a provider-specific tutorial path.
        assertEquals(backend.url() + "/api.login-service.example/tutorial/icloud", guide.getStringExtra("url"));

        backend.addAccount("qin@qq.com", "auth-code");
        // A fresh activity is built for the second provider so that its dialog becomes the latest
        // one shown.
        landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
        submitEmail("qin@qq.com");
        submitPassword("mailbox-password");
        // Comparing against the first dialog's reference waits for a newer dialog; this provider
        // gets the follow-the-instruction message instead.
        waitUntil("the second dialog", () -> ShadowDialog.getLatestDialog() != dialog);
        assertEquals(landing.getString(R.string.dialog_message_follow_the_instruction),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }
}
