package com.pelmezo.android.fullcloud.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.pelmezo.android.fullcloud.BackendFixture;
import com.pelmezo.android.fullcloud.ConversationActivity;
import com.pelmezo.android.fullcloud.Mailtime;
import com.pelmezo.android.fullcloud.messaging.MessageHelper;
import com.pelmezo.android.fullcloud.model.Attachment;
import com.pelmezo.android.fullcloud.model.Contact;
import com.pelmezo.android.fullcloud.model.Label;
import com.pelmezo.android.fullcloud.model.MailThread;
import com.pelmezo.android.fullcloud.model.Message;
import com.pelmezo.android.fullcloud.model.UserSession;
import com.pelmezo.android.fullcloud.network.NetworkCallback;
import com.pelmezo.android.fullcloud.network.ThreadUnreadRequest;
import com.pelmezo.android.fullcloud.network.retrofit.MailtimeAPIManager;
import com.pelmezo.android.fullcloud.network.retrofit.response.AppConfig;
import com.pelmezo.android.fullcloud.parser.response.Reference;
import com.pelmezo.android.fullcloud.push.PushManager;
import com.pelmezo.android.fullcloud.push.RegistrationIntentService;
import com.pelmezo.android.fullcloud.push.gcm.MailTimeFcmListenerService;
import com.pelmezo.android.fullcloud.util.ContactSyncManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.realm.Realm;

/** One test per job of the library layer, through the app's own classes against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class LibJobsTest extends BackendFixture {

    static final String GDPR_UPLOADED = "com.pelmezo.android.preference.gdpr_option_uploaded";

    @SuppressWarnings("unchecked")
    private static List<MailThread> initialSync(String accountId) throws Exception {
        final Object[] result = new Object[1];
        MailTimeStore.getInstance().syncInitialMails(accountId, MailTimeStore.ALL_LIST_UI, null,
                new NetworkCallback<List<MailThread>>() {
                    @Override
                    public void onSuccess(List<MailThread> threads) {
                        result[0] = threads;
                    }

                    @Override
                    public void onError(Exception e) {
                        result[0] = e;
                    }
                });
        waitUntil("the sync result", () -> result[0] != null);
        return (List<MailThread>) result[0];
    }

    @Test
    public void sessionAddsSwitchesAndRemovesAccountsKeptInPrefs() throws Exception {
        signIn("ann@example.com");
        signIn("bob@example.com");

        Session.sSession = null; // a new process reads the list and position back
        Session session = Session.getInstance();
        assertEquals(2, session.getRegisteredUserList().size());
        assertEquals("bob@example.com", session.getCurrentUser().mAccount.mEmailAddress);
        assertEquals("inbox", session.getCurrentUser().getInboxTag().mName);

        session.switchUser(0);
        session.logOut(session.getRegisteredUserList().get(1));
        Session.sSession = null;
        assertEquals(1, Session.getInstance().getRegisteredUserList().size());
        assertEquals("ann@example.com", Session.getInstance().getCurrentUser().mAccount.mEmailAddress);
    }

    @Test
    public void initialSyncStoresInboxThreadsNewestFirst() throws Exception {
        String accountId = signIn("carl@example.com").mAccount.mAccountId;
        backend.addMessage(accountId, null, "dora@example.org", "Lunch", "<p>Lunch today?</p>");
        backend.addMessage(accountId, null, "eric@example.org", "Report", "The report is ready");

        List<MailThread> threads = initialSync(accountId);
        assertEquals(2, threads.size());
        assertEquals("Report", threads.get(0).mSubject);
        assertEquals("Lunch today?", threads.get(1).mSnippet);
        assertTrue(DataStore.getInstance().threadExists(threads.get(1).mThreadId));
    }

    @Test
    public void deltaSyncAppliesNewMailAndMovesTheCursor() throws Exception {
        final String accountId = signIn("fay@example.com").mAccount.mAccountId;
        final String[] cursor = new String[1];
        MailTimeStore.getInstance().updateCursor(accountId).subscribe(c -> cursor[0] = c);
        waitUntil("the cursor", () -> cursor[0] != null);
        String messageId = backend.addMessage(accountId, null, "gus@example.org", "New mail", "Hello Fay");

        List<MailThread> changed = MailTimeStore.getInstance().syncWithDeltas(accountId).toBlocking().single();
        assertEquals(1, changed.size());
        assertEquals(backend.threadIdOf(messageId), changed.get(0).mThreadId);
        waitUntil("the thread to be stored", () -> DataStore.getInstance().threadExists(backend.threadIdOf(messageId)));
        // the stored cursor moved past these deltas: the next sync finds nothing new
        waitUntil("the cursor to move", () -> !cursor[0].equals(DataStore.getInstance().getNylasCursorId(accountId).toBlocking().first()));
        assertTrue(MailTimeStore.getInstance().syncWithDeltas(accountId).toBlocking().single().isEmpty());
    }

    @Test
    public void messageBodyIsFetchedAndStored() throws Exception {
        String accountId = signIn("gil@example.com").mAccount.mAccountId;
        backend.addMessage(accountId, null, "hal@example.org", "Plans", "<b>Full</b> plans");
        String threadId = initialSync(accountId).get(0).mThreadId;
        // the conversation screen reads the thread's messages from the store
        Message message = MailTimeStore.getInstance().loadThread(threadId).toBlocking().first().mMessages.get(0);
        assertNull(message.mBody);

        Message stored = MailTimeStore.getInstance().fetchMessageBody(accountId, message).toBlocking().first();
        assertEquals("<b>Full</b> plans", stored.mBody);
        Realm realm = Realm.getDefaultInstance();
        assertEquals("<b>Full</b> plans", MailTimeStore.getInstance().getMessageSync(message.mMessageId, realm).mBody);
        realm.close();
    }

    @Test
    public void sendUploadsTheAttachmentThenTheMessage() throws Exception {
        UserSession user = signIn("ida@example.com");
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "notes.txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("meeting notes".getBytes("UTF-8"));
        }
        List<Contact> from = Collections.singletonList(Contact.ofContact("ida@example.com", "Ida"));
        List<Contact> to = Collections.singletonList(Contact.ofContact("jon@example.org", "Jon"));
        List<Attachment> files = new ArrayList<>(Collections.singletonList(new Attachment(Uri.fromFile(file))));
        Message message = new Message(MessageHelper.nextLocalMessageId(), null, user.mAccount.mAccountId, "Notes",
                Arrays.asList(user.getSentTag()), from, to, new ArrayList<Contact>(), new ArrayList<Contact>(),
                Util.getCurrentUnixTimeStamp(), "", files, "See notes", "See notes", "See notes", false, true);
        MailThread newThread = new MailThread("", user.mAccount.mAccountId, "Notes", 0, 0, to, "",
                new ArrayList<Label>(), new ArrayList<Message>(), false, false, false, 0);
        final Message[] sent = new Message[1];
        MessageHelper.sendMessage(message, newThread, new MessageHelper.MessageSendCallback() {
            @Override public void onSent(Message m) { sent[0] = m; }
            @Override public void onSendError(Throwable t) { throw new AssertionError(t); }
            @Override public void onBodyFetchFailed() { throw new AssertionError("body"); }
            @Override public void onUploadFailed() { throw new AssertionError("upload"); }
            @Override public void onQueued() { throw new AssertionError("queued"); }
        });
        waitUntil("the send", () -> sent[0] != null);

        assertEquals("See notes", sent[0].mBody);
        assertEquals("notes.txt", sent[0].mFiles.get(0).mFileName);
        assertTrue(sent[0].mFiles.get(0).mUploaded);
        assertEquals(message.mLocalMessageId, sent[0].mLocalMessageId);
        waitUntil("the sent thread to be stored", () -> DataStore.getInstance().threadExists(sent[0].mThreadId));
    }

    @Test
    public void searchFindsStoredThreadsCaseInsensitively() throws Exception {
        String accountId = signIn("kim@example.com").mAccount.mAccountId;
        backend.addMessage(accountId, null, "lee@example.org", "Garden party", "Bring flowers");
        backend.addMessage(accountId, null, "max@example.org", "Invoice", "Due Friday");
        initialSync(accountId);

        final Object[] found = new Object[1];
        MailTimeStore.getInstance().searchThreadsAsync("GARDEN", accountId).subscribe(list -> found[0] = list);
        waitUntil("the search result", () -> found[0] != null);
        List<?> threads = (List<?>) found[0];
        assertEquals(1, threads.size());
        assertEquals("Garden party", ((MailThread) threads.get(0)).mSubject);
    }

    @Test
    public void labelsAreStoredForTheAccount() throws Exception {
        UserSession user = signIn("ned@gmail.com");
        assertEquals("label", user.mAccount.mOrganizationUnit);
        assertNotNull(user.getTrashTag());
        assertEquals("Archive", DataStore.getInstance().getTag(user.mAccount.mAccountId, "archive").toBlocking().first().mDisplayName);
    }

    @Test
    public void movingAThreadChangesItsLabelOnTheServer() throws Exception {
        UserSession user = signIn("ola@example.com");
        backend.addMessage(user.mAccount.mAccountId, null, "pam@example.org", "Old news", "Done");
        MailThread thread = initialSync(user.mAccount.mAccountId).get(0);

        MailTimeStore.getInstance().updateThreadsTag(thread, user.getArchiveTag());
        waitUntil("the thread in the archive", () -> MailtimeAPIManager.getInstance().fetchThreadsBefore(user.mAccount.mAccountId,
                new String[] {user.getArchiveTag().mId}, Long.MAX_VALUE / 2, null).toBlocking().first().size() == 1);
    }

    @Test
    public void markingReadReachesStoreAndServer() throws Exception {
        final UserSession user = signIn("quin@example.com");
        backend.addMessage(user.mAccount.mAccountId, null, "rae@example.org", "Unread one", "Hi");
        final MailThread thread = initialSync(user.mAccount.mAccountId).get(0);
        assertTrue(thread.mUnRead);

        thread.mUnRead = false; // as the thread list's mark-as-read does
        DataStore.getInstance().updateThread(thread, false).toBlocking().first();
        final boolean[] done = new boolean[1];
        new ThreadUnreadRequest(thread.mThreadId, false, new NetworkCallback() {
            @Override public void onSuccess(Object result) { done[0] = true; }
            @Override public void onError(Exception e) { throw new AssertionError(e); }
        }).addToQueue();
        waitUntil("the unread request", () -> done[0]);
        assertFalse(DataStore.getInstance().loadThread(thread.mThreadId).toBlocking().first().mUnRead);
        assertFalse(MailtimeAPIManager.getInstance().fetchThreadsBefore(user.mAccount.mAccountId,
                new String[] {user.getInboxTag().mId}, Long.MAX_VALUE / 2,
                null).toBlocking().first().get(0).mUnRead);
    }

    @Test
    public void contactsAreFetchedIntoSessionAndStore() throws Exception {
        UserSession user = signIn("sue@example.com");
        backend.addContact(user.mAccount.mAccountId, "tom@example.org", "Tom", true);
        backend.addContact(user.mAccount.mAccountId, "uma@example.org", "Uma", false);

        ContactSyncManager.resetContactsMigrated("sue@example.com"); // as after an upgrade
        ContactSyncManager.fetchContacts(user);
        waitUntil("the contacts migration", () -> ContactSyncManager.isContactsMigrated("sue@example.com"));
        assertTrue(Session.getInstance().getContactSet().contains("tom@example.org"));
        assertFalse(Session.getInstance().getContactSet().contains("uma@example.org"));
        Session.sSession = null; // a cold session loads them back from the store
        waitUntil("the stored contacts", () -> Session.getInstance().getContacts().size() > 1);
    }

    @Test
    public void invitationsAreSentAndTheContactsMarked() throws Exception {
        final UserSession user = signIn("val@example.com");
        Map<String, Object> body = new HashMap<>(1);
        body.put("receivers", Arrays.asList("wes@example.org"));
        MailtimeAPIManager.getInstance().service.sendInvitations(
                Util.getBasicAuthToken(user.mAccount.mAccountId, Build.SERIAL), body).toBlocking().first();
        MailTimeStore.getInstance().markContactsInvited(Arrays.asList("wes@example.org"), user.mAccount.mAccountId);

        assertEquals(Arrays.asList("wes@example.org"), MailtimeAPIManager.getInstance().service
                .fetchInvitationList(Util.getBasicAuthToken(user.mAccount.mAccountId)).toBlocking().first().urls);
        waitUntil("the invited contact", () -> Session.getInstance().getContactSet().contains("wes@example.org"));
    }

    @Test
    public void appConfigDecidesTheUiFlags() throws Exception {
        AppConfig config = MailtimeAPIManager.getInstance().service.getAppConfig("android_mj", "PlayStore", 117, "en")
                .toBlocking().first();
        Session.getInstance().setAppConfig(config);
        assertTrue(Session.getInstance().isEnableWallet());
        assertFalse(Session.getInstance().isEnablePromotion());
        Session.getInstance().setAppConfig(null); // the stored flags stand in when no config is held
        assertTrue(Session.getInstance().isEnableInviteFriends());
    }

    @Test
    public void optOutIsSentOnceForEachAccount() throws Exception {
        signIn("xia@example.com");
        signIn("yan@example.com");
        MailTimeStore.getInstance().stopSharingAllData().toBlocking().subscribe();

        assertTrue(SharedPreferencesManager.getBoolean(GDPR_UPLOADED, false, "xia@example.com"));
        assertTrue(SharedPreferencesManager.getBoolean(GDPR_UPLOADED, false, "yan@example.com"));
        assertNull(MailTimeStore.getInstance().stopSharingAllData()); // nothing left to send
    }

    @Test
    public void mdtTokenIsFetchedOnceThenCached() throws Exception {
        UserSession user = signIn("zoe@example.com");
        Reference token = MailTimeStore.getInstance().getMDTToken(user.mAccount.mAccountId, "zoe@example.com")
                .toBlocking().first();
        assertEquals("zoe@example.com", token.value);
        assertTrue(Session.getInstance().getMDTToken("zoe@example.com") == token);
        assertTrue(MailTimeStore.getInstance().getAllMDTTokens().toBlocking().first() == token);
    }

    @Test
    public void pushRegistrationReachesTheBackend() throws Exception {
        UserSession user = signIn("abe@example.com");
        PushManager.getInstance().registerDevice();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(RegistrationIntentService.class, started).handleIntent();

        List<JsonObject> registered = backend.records("push");
        JsonObject last = registered.get(registered.size() - 1);
        assertEquals(user.mAccount.mAccountId, last.get("account_id").getAsString());
        assertEquals(Session.getInstance().getGcmToken(), last.get("push_token").getAsString());
    }

    @Test
    public void pushMessageBecomesANotification() throws Exception {
        UserSession user = signIn("bea@example.com");
        Bundle data = new Bundle();
        data.putString("account_id", user.mAccount.mAccountId);
        data.putString("thread_id", "t-push");
        data.putString("msg_id", "m-push");
        data.putString("subject", "Dinner");
        data.putString("snippet", "At eight?");
        data.putString("sender", "[{\"email\":\"cal@example.org\",\"name\":\"Cal\"}]");
        data.putString("important", "True");
        Robolectric.buildService(MailTimeFcmListenerService.class).create().get().onMessageReceived(new RemoteMessage(data));

        NotificationManager manager = (NotificationManager) Mailtime.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).size());
        assertEquals("Cal: At eight?", shadowOf(manager).getAllNotifications().get(0).extras
                .getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent opens = shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(ConversationActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("t-push", opens.getStringExtra("threadId"));
    }
}
