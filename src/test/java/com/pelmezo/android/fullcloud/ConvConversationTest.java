/*
 * Exercises ConversationActivity on a thread reached in one of two ways. The thread is either
 * stored locally through DataStore and read back from Realm, or fetched from the backend the way a
 * push notification opens it. Helpers build messages and attachments for thread "t-lunch". Each
 * test waits with waitUntil for the asynchronous loads before checking bubbles, pushed messages,
 * replies, forwards, message detail, participants and attachments. Sent messages are confirmed by
 * asking the backend which thread the returned message id belongs to.
 */
package com.pelmezo.android.fullcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.ListView;
import android.webkit.WebView;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.mojing.android.R;
import com.pelmezo.android.fullcloud.adapter.ConversationAdapter;
import com.pelmezo.android.fullcloud.database.ThreadRecord;
import com.pelmezo.android.fullcloud.library.DataStore;
import com.pelmezo.android.fullcloud.library.SharedPreferencesManager;
import com.pelmezo.android.fullcloud.messaging.MessageBroadcaster;
import com.pelmezo.android.fullcloud.model.Attachment;
import com.pelmezo.android.fullcloud.model.Contact;
import com.pelmezo.android.fullcloud.model.Label;
import com.pelmezo.android.fullcloud.model.MailThread;
import com.pelmezo.android.fullcloud.model.RecipientList;
import com.pelmezo.android.fullcloud.model.Message;
import com.pelmezo.android.fullcloud.model.UserSession;
import com.pelmezo.android.fullcloud.util.AttachmentUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import io.realm.Realm;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConvConversationTest extends BackendFixture {
    private UserSession me;
    /**
     * Bob is the other participant of stored threads and the sender of every message that should
     * show as incoming.
     */
    private final Contact bob = Contact.ofContact("bob@conv.example", "Bob");

    @Before
    public void setUp() throws Exception {
        me = signIn("me@conv.example", "Me");
    }

    /**
     * Builds a message in thread "t-lunch" with subject "Lunch" for the signed-in account; the
     * same body string fills all three body arguments, cc and bcc are empty, and the files varargs
     * become a mutable list.
     */
    private Message message(long localId, String id, Contact from, Contact to, String body, long date, Attachment... files) {
        return new Message(localId, id, me.mAccount.mAccountId, "Lunch", new ArrayList<Label>(),
                Collections.singletonList(from), Collections.singletonList(to), new ArrayList<Contact>(),
                new ArrayList<Contact>(), date, "t-lunch", new ArrayList<Attachment>(Arrays.asList(files)), body, body, body, false, false);
    }

    private static Attachment file(String type, String name, String id) {
        // 2048 is passed as the size; the remaining arguments are null, empty strings and false.
        return new Attachment(type, name, id, 2048, null, "", "", false);
    }

    private ConversationActivity openStoredThread(List<Message> messages) throws Exception {
        // Times are in seconds, the unit every MailThread and message in these tests uses.
        long now = System.currentTimeMillis() / 1000;
        // The thread lists me and Bob as participants and carries the given messages, so the
        // activity can show it without the backend.
        DataStore.getInstance().insertThreads(Collections.singletonList(
                new MailThread("t-lunch", me.mAccount.mAccountId, "Lunch", now, now, Arrays.asList(me.mUser, bob),
                        "See you", new ArrayList<Label>(), messages, true, false, true, 1)));
        // The insert is not visible at once from the test, so poll Realm until exactly one
        // ThreadRecord exists; each poll opens and closes its own Realm instance.
        waitUntil("the thread to be stored", () -> {
            Realm realm = Realm.getDefaultInstance();
            long stored = realm.where(ThreadRecord.class).count();
            realm.close();
            return stored == 1;
        });
        // Only the thread id is in the intent, so the activity has to load the thread from the
        // local store.
        Intent intent = ConversationActivity.createIntent(RuntimeEnvironment.getApplication(), "t-lunch");
        return Robolectric.buildActivity(ConversationActivity.class, intent).setup().get();
    }

    @Test
    public void storedThreadShowsIncomingAndOutgoingBubbles() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        final ConversationActivity activity = openStoredThread(Arrays.asList(
                message(1, "m1", bob, me.mUser, "Lunch at noon?", now - 60),
                message(2, "m2", me.mUser, bob, "Sure, see you", now)));
        waitUntil("the chat list", () -> activity.conversationFragment != null
                && activity.conversationFragment.messageAdapter != null
                && activity.conversationFragment.messageAdapter.getItemCount() == 2);
        ConversationAdapter adapter = activity.conversationFragment.messageAdapter;
        // Bob's older message at index 0 gives a left text bubble and my reply at index 1 a right
        // one, so the view type follows the sender.
        assertEquals(ConversationAdapter.TYPE_LEFT_TEXT, adapter.getItemViewType(0));
        assertEquals(ConversationAdapter.TYPE_RIGHT_TEXT, adapter.getItemViewType(1));
        RecyclerView list = activity.conversationFragment.messageList;
        // RecyclerView creates child views only after measure and layout; the 720x1280 box gives
        // room for the rows, so getChildAt(0) exists.
        list.measure(0, 0);
        list.layout(0, 0, 720, 1280);
        assertEquals("Lunch at noon?", ((TextView) list.getChildAt(0).findViewById(R.id.chat_content)).getText().toString());
        assertEquals("Lunch", ((TextView) activity.findViewById(R.id.conversation_title)).getText().toString());
        assertTrue(activity.composerFragment != null);
    }

    /** Opens the conversation the way a push notification does: the thread comes from the backend. */
    private ConversationActivity openFromPush(String threadId, String subject) throws Exception {
        // Subject and thread id are given without a recipient list; this flag combination makes
        // the activity fetch the thread from the backend.
        Intent intent = ConversationActivity.createIntent(RuntimeEnvironment.getApplication(), subject, null, true,
                threadId, me.mAccount.mAccountId, false, false);
        final ConversationActivity activity = Robolectric.buildActivity(ConversationActivity.class, intent).setup().get();
        // The wait requires the loaded thread to have the requested id, not just any thread, and
        // the chat adapter to exist.
        waitUntil("the thread from the backend", () -> activity.thread != null
                && threadId.equals(activity.thread.mThreadId) && activity.conversationFragment != null
                && activity.conversationFragment.messageAdapter != null);
        return activity;
    }

    @Test
    public void pushOpensItsThreadAndNewMessageBroadcastAppends() throws Exception {
        // A null thread id makes the backend start a new thread; the first message's id is then
        // used to look that thread up.
        String first = backend.addMessage(me.mAccount.mAccountId, null, "bob@conv.example", "Hello", "Hi there");
        String threadId = backend.threadIdOf(first);
        // A nonzero count before opening proves that opening from a push resets
        // "notification_in_queue" to 0.
        SharedPreferencesManager.putInt("notification_in_queue", 3);
        final ConversationActivity activity = openFromPush(threadId, "Hello");
        assertEquals(0, SharedPreferencesManager.getInt("notification_in_queue", -1));
        assertEquals(first, activity.messages.get(0).mMessageId);

        final String second = backend.addMessage(me.mAccount.mAccountId, threadId, "bob@conv.example", null, "Still there?");
        // The broadcast carries only ids; the activity must fetch the second message and append it
        // after the first, so it ends up at index 1.
        MessageBroadcaster.sendNewMessageBroadcast(activity, threadId, me.mAccount.mAccountId, second);
        waitUntil("the pushed message in the list", () ->
                activity.conversationFragment.messageAdapter.getItemCount() == 2
                        && second.equals(activity.conversationFragment.messageAdapter.items.get(1).mMessageId));
    }

    @Test
    public void replyIsSentToTheBackendAndReplacesTheLocalCopy() throws Exception {
        String first = backend.addMessage(me.mAccount.mAccountId, null, "bob@conv.example", "Hello", "Hi there");
        final String threadId = backend.threadIdOf(first);
        final ConversationActivity activity = openFromPush(threadId, "Hello");

        ((EditText) activity.findViewById(R.id.send_message)).setText("Hi Bob");
        activity.findViewById(R.id.send).performClick();
        // The reply is appended at once as a local copy without a message id; the wait ends when
        // the backend's id has replaced the empty one.
        assertEquals(2, activity.messages.size());
        waitUntil("the reply to be sent", () -> !TextUtils.isEmpty(activity.messages.get(1).mMessageId));
        Message sent = activity.messages.get(1);
        assertEquals(threadId, backend.threadIdOf(sent.mMessageId));
        // The sent body holds the reply text and quotes the original "Hi there", and the reply is
        // addressed to the original sender.
        assertTrue(sent.mBody, sent.mBody.contains("Hi Bob") && sent.mBody.contains("Hi there"));
        assertEquals("bob@conv.example", sent.mContactList.mToList.get(0).mEmail);
    }

    @Test
    public void messageDetailShowsTheFullMessageAndItsParticipants() throws Exception {
        String first = backend.addMessage(me.mAccount.mAccountId, null, "bob@conv.example", "Hello", "<p>Hi there</p>");
        final ConversationActivity activity = openFromPush(backend.threadIdOf(first), "Hello");
        // Opening a message loads its HTML body into web_view; the shadow keeps the last
        // loadDataWithBaseURL call, which is polled until it holds the body text.
        activity.onMessageOpened(activity.messages.get(0));
        waitUntil("the full body", () -> {
            WebView body = (WebView) activity.findViewById(R.id.web_view);
            ShadowWebView.LoadDataWithBaseURL html = body == null ? null : shadowOf(body).getLastLoadDataWithBaseURL();
            return html != null && html.data != null && html.data.contains("Hi there");
        });
        assertEquals("Hello", ((TextView) activity.findViewById(R.id.message_title)).getText().toString());

        // showParticipants fills drawerPeople with both thread members; their order isn't fixed,
        // so Bob's row is found by checking row 0.
        activity.showParticipants();
        idle();
        ListView people = (ListView) activity.findViewById(R.id.drawerPeople);
        assertEquals(2, people.getAdapter().getCount());
        int bobRow = "bob@conv.example".equals(((Contact) people.getAdapter().getItem(0)).mEmail) ? 0 : 1;
        shadowOf(people).performItemClick(bobRow);
        idle();
        AlertDialog actions = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 0 of the contact's action dialog starts ComposeNewEmailActivity with Bob pre-filled
        // as "original_contact_list".
        shadowOf(actions.getListView()).performItemClick(0); // "Send a new email"
        Intent compose = shadowOf(activity).getNextStartedActivity();
        assertEquals(ComposeNewEmailActivity.class.getName(), compose.getComponent().getClassName());
        RecipientList to = compose.getParcelableExtra("original_contact_list");
        assertEquals("bob@conv.example", to.mToList.get(0).mEmail);

        // The same action from the message header: the picker's result opens the new conversation.
        activity.detailFragment.onActivityResult(1, Activity.RESULT_OK,
                new Intent().putExtra("selected_contact_list", to).putExtra("subject", "Hi Bob"));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("Hi Bob", opened.getStringExtra("subject"));
    }

    @Test
    public void forwardGoesThroughTheRecipientPickerAndIsSent() throws Exception {
        String first = backend.addMessage(me.mAccount.mAccountId, null, "bob@conv.example", "Hello", "Original text");
        final String threadId = backend.threadIdOf(first);
        final ConversationActivity activity = openFromPush(threadId, "Hello");
        // onMessageReply shows a choice dialog; item 2 starts the recipient picker for a result,
        // with the subject prefixed by "Fwd: ".
        activity.onMessageReply(activity.messages.get(0));
        AlertDialog choices = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(choices.getListView()).performItemClick(2); // "Forward"
        // The picker is started asynchronously, so wait until Robolectric has recorded it.
        waitUntil("the recipient picker", () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ComposeNewEmailActivity.class.getName(), picker.getComponent().getClassName());
        assertEquals("Fwd: Hello", picker.getStringExtra("subject"));

        RecipientList chosen = new RecipientList(Contact.ofContact("carol@conv.example", "Carol"));
        // Request code 8 hands the picked recipient to the composer; once it has a recipient, the
        // send button is enabled.
        activity.composerFragment.onActivityResult(8, Activity.RESULT_OK,
                new Intent().putExtra("selected_contact_list", chosen).putExtra("subject", "Fwd: Hello"));
        assertTrue(activity.findViewById(R.id.send).isEnabled());
        activity.findViewById(R.id.send).performClick();
        waitUntil("the forward to be sent", () -> activity.messages.size() == 2
                && !TextUtils.isEmpty(activity.messages.get(1).mMessageId));
        Message sent = activity.messages.get(1);
        assertEquals("carol@conv.example", sent.mContactList.mToList.get(0).mEmail);
        // The forwarded body carries a "Forwarded message" header followed by the original text.
        assertTrue(sent.mBody, sent.mBody.contains("Forwarded message") && sent.mBody.contains("Original text"));
    }

    @Test
    public void downloadedAttachmentOpensAndImagesOpenThePreview() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        // The first message has a PDF and a PNG, the second one PNG; all come from Bob, so they
        // are incoming.
        final ConversationActivity activity = openStoredThread(Arrays.asList(
                message(1, "m1", bob, me.mUser, "Files", now - 60,
                        file("application/pdf", "plan.pdf", "f1"), file("image/png", "a.png", "f2")),
                message(2, "m2", bob, me.mUser, "More", now, file("image/png", "b.png", "f3"))));
        waitUntil("the chat list", () -> activity.messages.size() == 2);

        // An empty file at the attachment path makes plan.pdf count as already downloaded, so the
        // tap opens it instead of fetching it.
        File pdf = new File(AttachmentUtils.attachmentPath("plan.pdf"));
        pdf.getParentFile().mkdirs();
        new FileOutputStream(pdf).close();
        // Index 0 is plan.pdf: onMessageAction returns false and starts ACTION_VIEW with the PDF
        // MIME type and a content URI, not a file URI.
        assertFalse(activity.onMessageAction(0, activity.messages.get(0)));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals("content", view.getData().getScheme());

        // A tap the attachment list can't place (index -1) opens nothing.
        assertFalse(activity.onMessageAction(-1, activity.messages.get(1)));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        // Tapping b.png opens the image preview pager with two pages, matching the thread's two
        // images, at page 1, and hides the composer.
        activity.onMessageAction(0, activity.messages.get(1));
        idle();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager_image_preview);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        assertFalse(activity.composerFragment.isVisible());
    }
}
