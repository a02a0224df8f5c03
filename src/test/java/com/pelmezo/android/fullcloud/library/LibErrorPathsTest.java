/*
 * Checks that library jobs fail without corrupting state, and that they keep their rules when
 * input is awkward. The jobs covered are initial and delta sync, the data-sharing opt-out,
 * sending, session persistence, app config merging, value sorting and logout. The helpers build an
 * account that was never signed in, gather callback results into one list, build a reply message,
 * and block until a send reports one outcome. Every test works through the Session and
 * MailTimeStore singletons and the base class's signIn, backend and waitUntil, so state left by
 * one call is visible to the next.
 */
package com.pelmezo.android.fullcloud.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelmezo.android.fullcloud.BackendFixture;
import com.pelmezo.android.fullcloud.messaging.MessageHelper;
import com.pelmezo.android.fullcloud.model.AccountInfo;
import com.pelmezo.android.fullcloud.model.Attachment;
import com.pelmezo.android.fullcloud.model.Contact;
import com.pelmezo.android.fullcloud.model.Label;
import com.pelmezo.android.fullcloud.model.MailThread;
import com.pelmezo.android.fullcloud.model.Message;
import com.pelmezo.android.fullcloud.model.UserSession;
import com.pelmezo.android.fullcloud.network.NetworkCallback;
import com.pelmezo.android.fullcloud.network.retrofit.response.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The error paths and rules the library jobs rest on, against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class LibErrorPathsTest extends BackendFixture {

    /** An account the session holds but the backend does not know: every call of it gets a 401. */
    private static UserSession unknownAccount() {
        // The account is put straight into the Session with addRegisteredUser rather than through
        // signIn.
        AccountInfo info = new AccountInfo("gone-1", "gone@example.com", "imap", "folder", "Gone", "running", "poll");
        Session.getInstance().addRegisteredUser(info, info.mAccountId);
        // Gives the account an inbox and a sent folder label owned by gone-1, so it has the
        // folders the session's tag lookups expect.
        Session.getInstance().updateTags(info.mAccountId, Arrays.asList(
                new Label("inbox", "gone-inbox", "Inbox", "folder", "gone-1"),
                new Label("sent", "gone-sent", "Sent", "folder", "gone-1")));
        // Callers rely on the account just registered being the one returned as current user.
        return Session.getInstance().getCurrentUser();
    }

    /**
     * Successes and exceptions go into the same list in arrival order, so a test can count every
     * callback and then check the type of each entry.
     */
    private static NetworkCallback<List<MailThread>> recorder(final List<Object> results) {
        return new NetworkCallback<List<MailThread>>() {
            @Override
            public void onSuccess(List<MailThread> threads) {
                results.add(threads);
            }

            @Override
            public void onError(Exception e) {
                results.add(e);
            }
        };
    }

    /**
     * Builds a local message from the user to kit, labelled with the user's sent tag and dated ten
     * seconds ahead. The one body string fills three of the constructor's text arguments.
     */
    private static Message outgoing(UserSession user, String body, List<Attachment> files) {
        return new Message(MessageHelper.nextLocalMessageId(), null, user.mAccount.mAccountId, "Re: Plans",
                Arrays.asList(user.getSentTag()), Collections.singletonList(Contact.ofContact(user.mAccount.mEmailAddress, "Me")),
                Collections.singletonList(Contact.ofContact("kit@example.org", "Kit")), new ArrayList<Contact>(),
                new ArrayList<Contact>(), Util.getCurrentUnixTimeStamp() + 10, "", files, body, body, body, false, true);
    }

    /**
     * The one-slot array lets the anonymous callback hand its result out. It ends up holding a
     * sent Message, a Throwable or a marker string, depending on which callback fires.
     */
    private static Object send(Message message, MailThread thread) throws Exception {
        final Object[] outcome = new Object[1];
        MessageHelper.sendMessage(message, thread, new MessageHelper.MessageSendCallback() {
            @Override public void onSent(Message m) { outcome[0] = m; }
            @Override public void onSendError(Throwable t) { outcome[0] = t; }
            @Override public void onBodyFetchFailed() { outcome[0] = "body"; }
            @Override public void onUploadFailed() { outcome[0] = "upload"; }
            @Override public void onQueued() { outcome[0] = "queued"; }
        });
        // Returns as soon as any callback has written, so a later callback could overwrite the
        // slot after this read.
        waitUntil("the send outcome", () -> outcome[0] != null);
        return outcome[0];
    }

    @Test
    public void initialSyncReportsOneErrorAndCanRunAgain() throws Exception {
        UserSession user = unknownAccount();
        List<Object> results = new ArrayList<>();
        // With no server record for the account, both requests this sync makes are refused.
        MailTimeStore.getInstance().syncInitialMails(user.mAccount.mAccountId, MailTimeStore.ALL_LIST_UI, null, recorder(results));
        waitUntil("the first sync result", () -> !results.isEmpty());
        final long settled = System.currentTimeMillis() + 500; // the second request's failure arrives too, and is dropped
        waitUntil("the second failure to arrive", () -> System.currentTimeMillis() > settled);
        // Only one callback may reach the caller even though two requests failed.
        assertEquals(1, results.size());
        assertTrue(results.get(0) instanceof Exception);

        // the failed sync released its tag: a new one goes out again instead of answering [] at once
        MailTimeStore.getInstance().syncInitialMails(user.mAccount.mAccountId, MailTimeStore.ALL_LIST_UI, null, recorder(results));
        // The retried sync reaches the backend and fails again, which shows the earlier failure
        // did not leave the tag marked as busy.
        waitUntil("the second sync result", () -> results.size() == 2);
        assertTrue(results.get(1) instanceof Exception);
    }

    @Test
    public void aSecondInitialSyncWhileOneRunsGetsAnEmptyList() throws Exception {
        String accountId = signIn("lou@example.com").mAccount.mAccountId;
        backend.addMessage(accountId, null, "mia@example.org", "Hi", "Hello");
        List<Object> first = new ArrayList<>();
        List<Object> second = new ArrayList<>();
        MailTimeStore.getInstance().syncInitialMails(accountId, MailTimeStore.ALL_LIST_UI, null, recorder(first));
        // Starts while the first sync for the same account and tag is still running.
        MailTimeStore.getInstance().syncInitialMails(accountId, MailTimeStore.ALL_LIST_UI, null, recorder(second));

        // Read without waiting: the empty list must already have been delivered by the time the
        // second syncInitialMails call returns.
        assertEquals(Collections.emptyList(), second.get(0));
        waitUntil("the first sync's threads", () -> !first.isEmpty());
        // The first sync still completes and returns the single thread the backend holds.
        assertEquals(1, ((List<?>) first.get(0)).size());
    }

    @Test
    public void aFailedDeltaSyncKeepsTheStoredCursor() throws Exception {
        String accountId = unknownAccount().mAccount.mAccountId;
        // Blocks until the cursor "41" has been stored, so the failing sync below starts from a
        // known value.
        DataStore.getInstance().updateLatestCursor(accountId, "41").toBlocking().first();

        try {
            // toBlocking().single() rethrows the sync's error as a RuntimeException, which the
            // catch absorbs.
            MailTimeStore.getInstance().syncWithDeltas(accountId).toBlocking().single();
            throw new AssertionError("a 401 must fail the sync");
        } catch (RuntimeException expected) {
            // the backend refused the account
        }
        // The refused sync must leave the stored cursor as it was.
        assertEquals("41", DataStore.getInstance().getNylasCursorId(accountId).toBlocking().first());
    }

    @Test
    public void optOutRefusedAsAlreadyDoneStillCountsAsUploaded() throws Exception {
        UserSession user = signIn("ned@example.com");
        // The first opt-out succeeds. The flag is then reset to false so that only the second,
        // refused call can set it again.
        MailTimeStore.getInstance().stopSharingData(user.mAccount).toBlocking().subscribe();
        SharedPreferencesManager.putBoolean(LibJobsTest.GDPR_UPLOADED, false, "ned@example.com");

        try {
            // The repeat opt-out is refused as already done. The error still reaches the
            // subscriber, yet the code marks the data as uploaded.
            MailTimeStore.getInstance().stopSharingData(user.mAccount).toBlocking().subscribe();
            throw new AssertionError("the 403 must reach the subscriber");
        } catch (RuntimeException expected) {
            // 403 with code 40301
        }
        assertTrue(SharedPreferencesManager.getBoolean(LibJobsTest.GDPR_UPLOADED, false, "ned@example.com"));
    }

    @Test
    public void aReplyWhoseOriginalIsGoneOnTheServerIsSentWithAnEmptyQuote() throws Exception {
        UserSession user = signIn("oli@example.com");
        String threadId = backend.threadIdOf(backend.addMessage(user.mAccount.mAccountId, null, "kit@example.org", "Plans", "x"));
        // This original message is absent on the server and carries null in one of its text
        // fields, so fetching its body for the quote fails.
        Message gone = new Message(0, "m-gone", user.mAccount.mAccountId, "Plans", new ArrayList<Label>(),
                new ArrayList<Contact>(), new ArrayList<Contact>(), new ArrayList<Contact>(), new ArrayList<Contact>(),
                Util.getCurrentUnixTimeStamp() - 60, threadId, new ArrayList<Attachment>(), "x", null, "x", false, false);
        MailThread thread = new MailThread(threadId, user.mAccount.mAccountId, "Plans", 0, 0, new ArrayList<Contact>(), "x",
                new ArrayList<Label>(), new ArrayList<>(Collections.singletonList(gone)), false, false, false, 1);

        // The reply ends with "> null"; after the send, the "null" quote text has been replaced
        // with an empty string.
        Object outcome = send(outgoing(user, "Sure\n> null", new ArrayList<Attachment>()), thread);
        assertEquals("Sure\n> ", ((Message) outcome).mBody);
        // The original's body is also reset to "" in place.
        assertEquals("", gone.mBody);
    }

    @Test
    public void aRefusedSendIsReportedAndKeptAsFailed() throws Exception {
        UserSession user = signIn("pia@example.com");
        // The thread id t-missing is unknown to the backend, so sending into this thread is
        // refused.
        MailThread missing = new MailThread("t-missing", user.mAccount.mAccountId, "Plans", 0, 0, new ArrayList<Contact>(), "",
                new ArrayList<Label>(), new ArrayList<Message>(), false, false, false, 1);
        Message message = outgoing(user, "Hello", new ArrayList<Attachment>());

        assertTrue(send(message, missing) instanceof Throwable);
        // A refused send flags the message as failed, and hasFailed reports the same state.
        assertTrue(message.failToSend);
        assertTrue(MessageHelper.hasFailed(message));
    }
    @Test
    public void editsToTheCurrentAccountSurviveALookupOfAnother() throws Exception {
        String rayId = signIn("ray@example.com").mAccount.mAccountId;
        signIn("sam@example.com");
        Session session = Session.getInstance();
        session.getUserByAccountId(rayId); // reloads the account list from the preferences
        // The edit is made after the account list was reloaded, then written back to storage.
        session.getCurrentUser().mSignature = "Sam, sent from the beach";
        session.storeUserSettings();

        // Clearing the singleton makes getInstance rebuild the session from storage, so the
        // signature can only survive if storeUserSettings saved it.
        Session.sSession = null;
        assertEquals("Sam, sent from the beach", Session.getInstance().getCurrentUser().mSignature);
    }

    @Test
    public void aConfigWithoutItsUiSectionLeavesTheStoredFlagsInForce() throws Exception {
        // The first config turns the wallet flag on; the second has no UI section at all.
        Session.getInstance().setAppConfig((AppConfig) Util.stringToObject("{\"UI\":{\"wallet\":true}}", AppConfig.class));
        Session.getInstance().setAppConfig((AppConfig) Util.stringToObject("{\"latest_version\":120}", AppConfig.class));
        // A config missing its UI section must not reset the flag already stored.
        assertTrue(Session.getInstance().isEnableWallet());
    }

    @Test
    public void sortingByValueKeepsEveryKeyWhoseValueIsTied() {
        Map<String, Integer> counts = new HashMap<>();
        counts.put("bo@example.com", 2);
        counts.put("al@example.com", 2);
        counts.put("cy@example.com", 1);
        List<String> keys = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : Util.entriesSortedByValues(counts)) {
            keys.add(entry.getKey());
        }
        // Sorted by ascending value: cy (1) comes first, then both keys tied at 2, al before bo. A
        // tie must not drop either entry.
        assertEquals(Arrays.asList("cy@example.com", "al@example.com", "bo@example.com"), keys);
    }

    @Test
    public void logOutAllAlsoClearsEachAccountsOwnPreferences() throws Exception {
        signIn("tia@example.com");
        // Signing in records a positive initial sync time, keyed by the account's email address.
        assertTrue(Session.getInstance().getInitialSyncTime("tia@example.com") > 0);

        Session.getInstance().logOutAll();
        // The value -1 shows that logOutAll removed the per-account preference as well as the
        // registered users.
        assertEquals(-1, Session.getInstance().getInitialSyncTime("tia@example.com"));
        assertFalse(Session.getInstance().hasRegisteredUser());
    }
}
