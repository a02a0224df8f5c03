/*
 * Round-trips threads and messages through ThreadRecord and MessageRecord in the default Realm,
 * which is emptied before each test. The helpers build model objects with a fixed account, label
 * and participants. save writes them with fromThread and fromMessage inside one transaction, and
 * the tests read them back with toThread, toThreadWithMessages and toMessage. The checks cover
 * repeated saves reusing rows, which write wins when SaveThreadTask meets an existing thread, and
 * message updates keyed on local id.
 */
package com.pelmezo.android.fullcloud.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelmezo.android.fullcloud.model.Attachment;
import com.pelmezo.android.fullcloud.model.Contact;
import com.pelmezo.android.fullcloud.model.Label;
import com.pelmezo.android.fullcloud.model.MailThread;
import com.pelmezo.android.fullcloud.model.Message;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Threads and messages stored through the database records and read back. */
@RunWith(RobolectricTestRunner.class)
public class DataRecordTest {
    private Realm realm;

    @Before
    public void openEmptyStore() {
        // Opened once per test and closed in close(); every later query and transaction in the
        // test uses this instance.
        realm = Realm.getDefaultInstance();
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm r) {
                // Empties every table, so the counts asserted in a test see only what that test
                // saved.
                r.deleteAll();
            }
        });
    }

    @After
    public void close() {
        // A Realm instance from getDefaultInstance must be closed, or it stays open.
        realm.close();
    }

    private static Label inbox() {
        // Every thread and message gets this same label, so one TagRecord row is expected however
        // many rows carry it.
        return new Label("inbox", "l-inbox", "Inbox", "label", "acc1");
    }

    private static Message message(long localId, String id, long date, List<Contact> from, String body) {
        // Every message is in thread t1, sent to the same single receiver, with the body used for
        // both body fields and the snippet derived from the id.
        return new Message(localId, id, "acc1", "Lunch", new ArrayList<>(Collections.singletonList(inbox())),
                from, Collections.singletonList(Contact.ofContact("ann@x.example", "Ann")),
                new ArrayList<Contact>(), new ArrayList<Contact>(), date, "t1", new ArrayList<Attachment>(),
                "snippet " + id, body, body, true, false);
    }

    private static MailThread thread(String id, String subject, long last, int version, boolean important, Message... messages) {
        // The participants are always the same two contacts, and the first timestamp is fixed at
        // 100.
        List<Contact> participants = Arrays.asList(Contact.ofContact("bob@x.example", "Bob"), Contact.ofContact("ann@x.example", "Ann"));
        return new MailThread(id, "acc1", subject, last, 100, new ArrayList<>(participants), "snippet",
                new ArrayList<>(Collections.singletonList(inbox())), new ArrayList<>(Arrays.asList(messages)),
                true, false, important, version);
    }

    private void save(final MailThread thread, final Message... messages) {
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm r) {
                // The record builders take the Realm of the open transaction, because Realm writes
                // need a transaction.
                ThreadRecord.fromThread(thread, r);
                for (Message message : messages) {
                    MessageRecord.fromMessage(message, r);
                }
            }
        });
    }

    private ThreadRecord stored(String threadId) {
        return realm.where(ThreadRecord.class).equalTo("threadId", threadId).findFirst();
    }

    @Test
    public void threadWithMessagesIsReadBack() {
        List<Contact> bob = Collections.singletonList(Contact.ofContact("bob@x.example", "Bob"));
        Message first = message(1, "m1", 150, bob, "one");
        Message second = message(2, "m2", 120, bob, "two");
        // second is listed before first, which is why mMessages.get(0) on read-back is m2:
        // toThread keeps the thread's own message order.
        MailThread thread = thread("t1", "Lunch", 150, 4, true, second, first);
        thread.mIsInInitialSync = true;
        save(thread, first, second);
        // Saving again updates the same rows.
        save(thread, first, second);
        // After two saves there is one thread, one shared label and two messages. Contacts count
        // two because the thread participants and the message senders and receivers are the same
        // two addresses, each stored once.
        assertEquals(1, realm.where(ThreadRecord.class).count());
        assertEquals(1, realm.where(TagRecord.class).count());
        assertEquals(2, realm.where(ContactItemRecord.class).count());
        assertEquals(2, realm.where(MessageRecord.class).count());

        MailThread back = ThreadRecord.toThread(stored("t1"));
        assertEquals("Lunch", back.mSubject);
        assertEquals(150, back.mLastMessageTimestamp);
        assertEquals(100, back.mFirstMessageTimestamp);
        assertEquals(4, back.mVersion);
        // The tenth constructor argument, true in the helper, comes back as unread.
        assertTrue(back.isUnread());
        assertTrue(back.mUnRead);
        assertTrue(back.mIsInInitialSync);
        assertEquals("Bob", back.mParticipants.get(0).mName);
        assertEquals("l-inbox", back.mTags.get(0).mId);
        assertEquals("m2", back.mMessages.get(0).mMessageId);

        // Sorted by date ascending, m2 (120) comes first and m1 (150) second, which is why index 1
        // is checked for local id 1.
        RealmResults<MessageRecord> records = realm.where(MessageRecord.class).equalTo("threadId", "t1")
                .findAllSorted("date", Sort.ASCENDING);
        MailThread withMessages = ThreadRecord.toThreadWithMessages(stored("t1"), records);
        assertEquals(2, withMessages.mMessages.size());
        Message read = withMessages.mMessages.get(1);
        assertEquals(1, read.mLocalMessageId);
        assertEquals("one", read.mBody);
        assertEquals("bob@x.example", read.getSender().mEmail);
        assertEquals("inbox", read.mTags.get(0).mName);
    }

    @Test
    public void onlyANewerTimestampOrVersionOverwritesAThread() throws Exception {
        // Each saveAsync blocks on get(), so the saves apply in this order. B ties A on timestamp
        // 200 and version 2 and is dropped; C is older on both counts and is dropped too.
        saveAsync(thread("t1", "A", 200, 2, false));
        saveAsync(thread("t1", "B", 200, 2, false));
        saveAsync(thread("t1", "C", 150, 1, false));
        assertEquals("A", stored("t1").getSubject());

        // D wins with timestamp 300 at the same version, and E wins with version 3 despite
        // timestamp 100, so being newer on either count is enough.
        saveAsync(thread("t1", "D", 300, 2, false));
        assertEquals("D", stored("t1").getSubject());
        saveAsync(thread("t1", "E", 100, 3, false));
        assertEquals("E", stored("t1").getSubject());
        assertEquals(3, stored("t1").getVersion());
        assertEquals(1, realm.where(ThreadRecord.class).count());
    }

    private static void saveAsync(MailThread thread) throws Exception {
        // get() waits for the task to finish, so the stored row can be checked right after.
        new SaveThreadTask(thread).execute().get();
    }

    @Test
    public void messageIsUpdatedByItsLocalIdAndMayHaveNoSender() {
        // The first save has a null server id; the second gives the same local id 7 the id m7 and
        // a new body.
        save(thread("t1", "Draft", 100, 0, false), message(7, null, 100, new ArrayList<Contact>(), "v1"));
        save(thread("t1", "Draft", 100, 0, false), message(7, "m7", 100, new ArrayList<Contact>(), "v2"));

        // Queried with a long literal to match the long local id.
        RealmResults<MessageRecord> records = realm.where(MessageRecord.class).equalTo("localMessageId", 7L).findAll();
        assertEquals(1, records.size());
        Message back = MessageRecord.toMessage(records.first());
        assertEquals("m7", back.mMessageId);
        assertEquals("v2", back.mBody);
        // An empty from list comes back empty, while the to list is still read back in full.
        assertTrue(back.mContactList.mFromList.isEmpty());
        assertEquals("Ann", back.mContactList.mToList.get(0).mName);
    }
}
