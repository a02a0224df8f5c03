/*
 * Runs one test per library job: accounts kept in preferences across a rebuilt session, initial
 * sync into the store, message body fetch into Realm, label storage, opt-out per account, token
 * caching, push registration and push notifications. Each test signs in fresh accounts through the
 * fixture, drives the job through the app's own classes, and blocks with waitUntil or toBlocking
 * where the job runs asynchronously. initialSync wraps the callback form of the sync into a
 * blocking call for the tests that need stored threads first.
 */
package com.pelmezo.android.fullcloud.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.pelmezo.android.fullcloud.BackendFixture;
import com.pelmezo.android.fullcloud.ConversationActivity;
import com.pelmezo.android.fullcloud.Mailtime;
import com.pelmezo.android.fullcloud.model.MailThread;
import com.pelmezo.android.fullcloud.model.Message;
import com.pelmezo.android.fullcloud.model.UserSession;
import com.pelmezo.android.fullcloud.network.NetworkCallback;
import com.pelmezo.android.fullcloud.parser.response.Reference;
import com.pelmezo.android.fullcloud.push.PushManager;
import com.pelmezo.android.fullcloud.push.RegistrationIntentService;
import com.pelmezo.android.fullcloud.push.gcm.MailTimeFcmListenerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import io.realm.Realm;

/** One test per job of the library layer, through the app's own classes against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class LibJobsTest extends BackendFixture {

    /**
     * A boolean preference scoped by account email, true once that account's opt-out has been
     * sent; LibErrorPathsTest reads and resets it too.
     */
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

        // Dropping the singleton forces the next getInstance to read accounts and current position
        // from preferences.
        Session.sSession = null; // a new process reads the list and position back
        Session session = Session.getInstance();
        assertEquals(2, session.getRegisteredUserList().size());
        // The last account signed in is the current one after the reload.
        assertEquals("bob@example.com", session.getCurrentUser().mAccount.mEmailAddress);
        assertEquals("inbox", session.getCurrentUser().getInboxTag().mName);

        // Switching to index 0 and logging out index 1 must leave only the first account, current,
        // after another reload.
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

        // Two messages from different senders give two threads.
        List<MailThread> threads = initialSync(accountId);
        assertEquals(2, threads.size());
        // "Report" was added later, so newest first puts it at index 0.
        assertEquals("Report", threads.get(0).mSubject);
        // The snippet is the body without its markup: "<p>Lunch today?</p>" gives "Lunch today?".
        assertEquals("Lunch today?", threads.get(1).mSnippet);
        // The sync also writes the threads to the store, not only to the callback.
        assertTrue(DataStore.getInstance().threadExists(threads.get(1).mThreadId));
    }

    @Test
    public void messageBodyIsFetchedAndStored() throws Exception {
        String accountId = signIn("gil@example.com").mAccount.mAccountId;
        backend.addMessage(accountId, null, "hal@example.org", "Plans", "<b>Full</b> plans");
        String threadId = initialSync(accountId).get(0).mThreadId;
        // the conversation screen reads the thread's messages from the store
        Message message = MailTimeStore.getInstance().loadThread(threadId).toBlocking().first().mMessages.get(0);
        // The list sync brings no bodies; the body stays null until fetched.
        assertNull(message.mBody);

        // The fetched body keeps its markup and is written to the store, as the Realm read below
        // checks.
        Message stored = MailTimeStore.getInstance().fetchMessageBody(accountId, message).toBlocking().first();
        assertEquals("<b>Full</b> plans", stored.mBody);
        // A Realm instance opened here must be closed after the read.
        Realm realm = Realm.getDefaultInstance();
        assertEquals("<b>Full</b> plans", MailTimeStore.getInstance().getMessageSync(message.mMessageId, realm).mBody);
        realm.close();
    }

    @Test
    public void labelsAreStoredForTheAccount() throws Exception {
        UserSession user = signIn("ned@gmail.com");
        // This account's organization unit is "label", and it must still get a trash tag and an
        // archive label with its display name.
        assertEquals("label", user.mAccount.mOrganizationUnit);
        assertNotNull(user.getTrashTag());
        assertEquals("Archive", DataStore.getInstance().getTag(user.mAccount.mAccountId, "archive").toBlocking().first().mDisplayName);
    }

    @Test
    public void optOutIsSentOnceForEachAccount() throws Exception {
        signIn("xia@example.com");
        signIn("yan@example.com");
        // Sends the opt-out for every signed-in account whose flag is not yet set, then sets each
        // flag.
        MailTimeStore.getInstance().stopSharingAllData().toBlocking().subscribe();

        assertTrue(SharedPreferencesManager.getBoolean(GDPR_UPLOADED, false, "xia@example.com"));
        assertTrue(SharedPreferencesManager.getBoolean(GDPR_UPLOADED, false, "yan@example.com"));
        // With every account's flag set there is nothing to send, and null is returned instead of
        // an Observable.
        assertNull(MailTimeStore.getInstance().stopSharingAllData()); // nothing left to send
    }

    @Test
    public void mdtTokenIsFetchedOnceThenCached() throws Exception {
        UserSession user = signIn("zoe@example.com");
        Reference token = MailTimeStore.getInstance().getMDTToken(user.mAccount.mAccountId, "zoe@example.com")
                .toBlocking().first();
        // The token's value is the email asked for.
        assertEquals("zoe@example.com", token.value);
        // Identity checks: the fetched Reference itself is cached in the session and returned
        // again by getAllMDTTokens.
        assertTrue(Session.getInstance().getMDTToken("zoe@example.com") == token);
        assertTrue(MailTimeStore.getInstance().getAllMDTTokens().toBlocking().first() == token);
    }

    @Test
    public void pushRegistrationReachesTheBackend() throws Exception {
        UserSession user = signIn("abe@example.com");
        // registerDevice only starts RegistrationIntentService; Robolectric records the start
        // instead of running it, so the test runs handleIntent itself.
        PushManager.getInstance().registerDevice();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(RegistrationIntentService.class, started).handleIntent();

        List<JsonObject> registered = backend.records("push");
        // The last push record must carry the account id and the session's current token.
        JsonObject last = registered.get(registered.size() - 1);
        assertEquals(user.mAccount.mAccountId, last.get("account_id").getAsString());
        assertEquals(Session.getInstance().getGcmToken(), last.get("push_token").getAsString());
    }

    @Test
    public void pushMessageBecomesANotification() throws Exception {
        UserSession user = signIn("bea@example.com");
        // The push payload uses the keys the listener reads; "sender" is a JSON list of contacts
        // and "important" the string "True".
        Bundle data = new Bundle();
        data.putString("account_id", user.mAccount.mAccountId);
        data.putString("thread_id", "t-push");
        data.putString("msg_id", "m-push");
        data.putString("subject", "Dinner");
        data.putString("snippet", "At eight?");
        data.putString("sender", "[{\"email\":\"cal@example.org\",\"name\":\"Cal\"}]");
        data.putString("important", "True");
        // Builds the listener service and delivers the message directly, with no network push
        // involved.
        Robolectric.buildService(MailTimeFcmListenerService.class).create().get().onMessageReceived(new RemoteMessage(data));

        NotificationManager manager = (NotificationManager) Mailtime.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        // One notification, whose text is the sender's name, a colon and the snippet.
        assertEquals(1, shadowOf(manager).size());
        assertEquals("Cal: At eight?", shadowOf(manager).getAllNotifications().get(0).extras
                .getCharSequence(Notification.EXTRA_TEXT).toString());
        // Tapping the notification must open ConversationActivity on the pushed thread id.
        Intent opens = shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(ConversationActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("t-push", opens.getStringExtra("threadId"));
    }
}
