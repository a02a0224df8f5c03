/*
 * Checks that a contact's profile screen lists only the threads shared with that contact, and that
 * it starts a chat with them. The test signs in an account, stores two threads with different
 * contacts through the data store, and waits until both are in Realm. It then opens the profile
 * for one contact. The profile's threads field must reduce to the single shared thread, and the
 * start-chat button must open the conversation screen with subject and recipient list extras.
 */
package com.pelmezo.android.fullcloud;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.mojing.android.R;
import com.pelmezo.android.fullcloud.database.ThreadRecord;
import com.pelmezo.android.fullcloud.library.DataStore;
import com.pelmezo.android.fullcloud.model.Contact;
import com.pelmezo.android.fullcloud.model.Label;
import com.pelmezo.android.fullcloud.model.MailThread;
import com.pelmezo.android.fullcloud.model.Message;
import com.pelmezo.android.fullcloud.model.RecipientList;
import com.pelmezo.android.fullcloud.model.UserSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import io.realm.Realm;

@RunWith(RobolectricTestRunner.class)
public class SetContactProfileTest extends BackendFixture {

    @Test
    public void profileListsSharedThreadsAndStartsAChat() throws Exception {
        UserSession me = signIn("me@profile.example", "Me");
        Contact bob = Contact.ofContact("bob@profile.example", "Bob");
        Contact eve = Contact.ofContact("eve@profile.example", "Eve");
        // Whole seconds, so the millisecond clock is divided by 1000.
        long now = System.currentTimeMillis() / 1000;
        // Each thread's participants are the signed-in user plus one contact, so only the first
        // thread shares a contact with the profile.
        DataStore.getInstance().insertThreads(Arrays.asList(
                new MailThread("t-bob", me.mAccount.mAccountId, "Lunch", now, now, Arrays.asList(me.mUser, bob),
                        "See you", new ArrayList<Label>(), Collections.<Message>emptyList(), false, false, false, 1),
                new MailThread("t-eve", me.mAccount.mAccountId, "Other", now, now, Arrays.asList(me.mUser, eve),
                        "Hi", new ArrayList<Label>(), Collections.<Message>emptyList(), false, false, false, 1)));
        // Polls the Realm row count until both threads are stored; each poll closes its instance
        // because every getDefaultInstance call takes a reference that must be released.
        waitUntil("the threads to be stored", () -> {
            Realm realm = Realm.getDefaultInstance();
            long stored = realm.where(ThreadRecord.class).count();
            realm.close();
            return stored == 2;
        });

        Intent intent = ContactProfileActivity.createIntent(RuntimeEnvironment.getApplication(), bob);
        final ContactProfileActivity profile = Robolectric.buildActivity(ContactProfileActivity.class, intent).setup().get();
        // The two stored threads must filter down to one for this contact.
        waitUntil("the shared thread", () -> profile.threads.size() == 1);
        assertEquals("t-bob", profile.threads.get(0).mThreadId);

        profile.findViewById(R.id.start_chat).performClick();
        Intent chat = shadowOf(profile).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), chat.getComponent().getClassName());
        // The chat subject is built from the contact's display name.
        assertEquals("Chat with Bob", chat.getStringExtra("subject"));
        RecipientList to = chat.getParcelableExtra("contacts");
        assertEquals("bob@profile.example", to.mToList.get(0).mEmail);
    }
}
