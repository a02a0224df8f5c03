/*
 * Drives the tutorial screen, opened with the sign-in intent, against the fixture's backend. One
 * account is already registered in the Session singleton in its initial state. The test first
 * waits for contacts to reach the Session, then for the screen's retry counter to show that an
 * empty first page of mail was fetched and retried; meanwhile the progress bar stays up and the
 * start button stays hidden. Adding a message to the backend lets a later retry succeed, and only
 * then does the start button appear and open the main screen with the task cleared.
 */
package com.pelmezo.android.fullcloud;

import android.content.Intent;
import android.view.View;

import com.mojing.android.R;
import com.pelmezo.android.fullcloud.library.Session;
import com.pelmezo.android.fullcloud.model.AccountInfo;
import com.pelmezo.android.fullcloud.model.Contact;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 5: the tutorial in initial-sync mode, as a sign-in opens it. */
@RunWith(RobolectricTestRunner.class)
public class OnbInitialSyncTest extends BackendFixture {

    /**
     * Scans the singleton Session's contact list, so it sees whatever the tutorial has fetched so
     * far; calling equals on the argument keeps a null contact address from throwing.
     */
    private boolean hasContact(String email) {
        for (Contact contact : Session.getInstance().getContacts()) {
            if (email.equals(contact.mEmail)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void emptyFirstPageIsRetriedUntilMailArrivesThenStartOpensMain() throws Exception {
        String id = backend.addAccount("amy@example.org", "secret");
        backend.addContact(id, "bob@example.org", "Bob", true);
        Session.getInstance().addRegisteredUser(new AccountInfo(id, "amy@example.org", "imap", "folder", "Amy", "running", "initial"), id);

        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class,
                TutorialActivity.createIntent(RuntimeEnvironment.getApplication())).setup().get();
        View start = tutorial.findViewById(R.id.btn_start);
        waitUntil("the contacts", () -> hasContact("bob@example.org"));
        // Besides the backend's contact, the Session also holds a contact whose address comes from
        // the app's own string resource.
        assertTrue(hasContact(tutorial.getString(R.string.android_mailtime_email)));
        waitUntil("the first, empty page", () -> tutorial.retryCount >= 1);
        assertEquals(View.VISIBLE, tutorial.findViewById(R.id.progress_bar).getVisibility());
        assertEquals(View.GONE, start.getVisibility());

        backend.addMessage(id, null, "bob@example.org", "Hello", "Hi Amy");
        await("the start button", () -> start.getVisibility() == View.VISIBLE);
        start.performClick();
        Intent main = nextIntent(tutorial, MainActivity.class);
        // The main screen must start with CLEAR_TASK set, so the tutorial does not remain beneath
        // it.
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }
}
