package com.pelmezo.android.fullcloud;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.mojing.android.R;
import com.pelmezo.android.fullcloud.library.Session;
import com.pelmezo.android.fullcloud.model.AccountInfo;
import com.pelmezo.android.fullcloud.model.Contact;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 5: the tutorial in initial-sync mode, as a sign-in opens it. */
@RunWith(RobolectricTestRunner.class)
public class OnbInitialSyncTest {
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = OnbScreens.startBackend();
    }

    @After
    public void tearDown() {
        OnbScreens.stopBackend(backend);
    }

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
        OnbScreens.waitUntil("the contacts", () -> hasContact("bob@example.org"));
        assertTrue(hasContact(tutorial.getString(R.string.android_mailtime_email)));
        OnbScreens.waitUntil("the first, empty page", () -> tutorial.retryCount >= 1);
        assertEquals(View.VISIBLE, tutorial.findViewById(R.id.progress_bar).getVisibility());
        assertEquals(View.GONE, start.getVisibility());

        backend.addMessage(id, null, "bob@example.org", "Hello", "Hi Amy");
        OnbScreens.waitUntil("the start button", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return start.getVisibility() == View.VISIBLE;
        });
        start.performClick();
        Intent main = OnbScreens.nextIntent(tutorial, MainActivity.class);
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }
}
