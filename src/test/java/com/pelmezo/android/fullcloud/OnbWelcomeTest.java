/*
 * Signs in through the login fragment on the last page of the welcome pager. setUp scrolls the
 * pager to index 3 and waits for the fragment and its view to exist, because the page is not there
 * as soon as the pager moves. logIn presses the same auth button twice: first to submit the
 * address and reveal the password field, then to submit the password. A correct password opens the
 * main screen with the account in the Session; a wrong one shows the network error text on screen
 * and registers nothing.
 */
package com.pelmezo.android.fullcloud;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;

import com.mojing.android.R;
import com.pelmezo.android.fullcloud.fragment.LoginFragment;
import com.pelmezo.android.fullcloud.library.Session;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** Job 6: the older welcome pager with its login page, as MainActivity opens it without an account. */
@RunWith(RobolectricTestRunner.class)
public class OnbWelcomeTest extends BackendFixture {
    private WelcomeActivity welcome;
    private View login;

    @Before
    public void setUp() throws Exception {
        welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.pager.setCurrentItem(3);
        waitUntil("the login page", () -> loginFragment() != null && loginFragment().getView() != null);
        login = loginFragment().getView();
    }

    /**
     * Searches the fragment manager's fragments for the login fragment and returns null until the
     * pager has added it.
     */
    private LoginFragment loginFragment() {
        for (Fragment fragment : welcome.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof LoginFragment) {
                return (LoginFragment) fragment;
            }
        }
        return null;
    }

    private void logIn(String email, String password) throws Exception {
        ((EditText) login.findViewById(R.id.email_input)).setText(email);
        login.findViewById(R.id.auth).performClick();
        EditText passwordInput = login.findViewById(R.id.password_input);
        // The password field becomes visible only after the address step, so the test waits for it
        // before typing.
        waitUntil("the password field", () -> passwordInput.getVisibility() == View.VISIBLE);
        passwordInput.setText(password);
        login.findViewById(R.id.auth).performClick();
    }

    @Test
    public void passwordLoginRegistersAccountAndOpensMain() throws Exception {
        String id = backend.addAccount("amy@example.org", "secret");
        logIn("amy@example.org", "secret");
        nextIntent(welcome, MainActivity.class);
        assertEquals(id, Session.getInstance().getCurrentUser().mAccount.mAccountId);
    }

    @Test
    public void wrongPasswordShowsTheErrorOnThePage() throws Exception {
        backend.addAccount("amy@example.org", "secret");
        logIn("amy@example.org", "wrong");
        // A refused password is reported with the generic network error text, not a credentials
        // message.
        String message = welcome.getString(R.string.network_error);
        waitUntil("the error snackbar", () -> visibleTexts(welcome).contains(message));
        assertFalse(Session.getInstance().hasRegisteredUser());
    }
}
