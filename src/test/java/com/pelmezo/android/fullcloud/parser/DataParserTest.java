package com.pelmezo.android.fullcloud.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.reflect.TypeToken;
import com.pelmezo.android.fullcloud.library.Session;
import com.pelmezo.android.fullcloud.model.AccountInfo;
import com.pelmezo.android.fullcloud.model.Label;
import com.pelmezo.android.fullcloud.model.MailThread;
import com.pelmezo.android.fullcloud.model.Message;
import com.pelmezo.android.fullcloud.network.retrofit.MailtimeAPIManager;
import com.pelmezo.android.fullcloud.parser.response.DeltaPage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import retrofit2.Retrofit;

/** Server JSON turned into the app's models, by the parsers and the Gson adapters as the API manager registers them. */
@RunWith(RobolectricTestRunner.class)
public class DataParserTest {

    /** Parsed by the converters that MailtimeAPIManager gives its Retrofit, as a response of the API. */
    private static <T> T parse(String json, Type type) throws Exception {
        Field retrofit = MailtimeAPIManager.class.getDeclaredField("retrofit");
        retrofit.setAccessible(true);
        return ((Retrofit) retrofit.get(MailtimeAPIManager.getInstance())).<T>responseBodyConverter(type, new Annotation[0])
                .convert(ResponseBody.create(MediaType.parse("application/json"), json));
    }

    static String label(String id, String name, String accountId) {
        return "{\"id\":\"" + id + "\",\"name\":\"" + name + "\",\"display_name\":\"" + name.toUpperCase()
                + "\",\"object\":\"label\",\"account_id\":\"" + accountId + "\"}";
    }

    static String message(String id, String accountId, String clientId, String tagsKeyAndJson) {
        return "{\"account_id\":\"" + accountId + "\",\"client_msg_id\":\"" + clientId + "\",\"id\":\"" + id
                + "\",\"subject\":\"Lunch\",\"from\":[{\"email\":\"bob@x.example\",\"name\":\"Bob\"}],"
                + "\"to\":[{\"email\":\"ann@x.example\",\"name\":\"Ann\"}],\"cc\":[],\"bcc\":[],\"date\":1700000000,"
                + "\"thread_id\":\"t1\",\"files\":[{\"id\":\"f1\",\"filename\":\"menu.pdf\",\"size\":12,"
                + "\"content_type\":\"application/pdf\"}],\"snippet\":\"See you\",\"body\":\"<p>See you</p>\","
                + "\"unread\":true,\"refined_body\":null,\"refined_html\":null," + tagsKeyAndJson + ",\"important\":true}";
    }

    static String thread(String accountId, String messagesJson) {
        return "{\"account_id\":\"" + accountId + "\",\"labels\":[" + label("l-inbox", "inbox", accountId)
                + "],\"unread\":true,\"starred\":false,\"important\":true,\"id\":\"t1\",\"subject\":\"Lunch\","
                + "\"last_message_timestamp\":1700000100,\"first_message_timestamp\":1700000000,"
                + "\"participants\":[{\"email\":\"bob@x.example\",\"name\":\"Bob\"}],\"snippet\":\"See you\","
                + "\"messages\":" + messagesJson + ",\"version\":3}";
    }

    @Before
    public void signIn() {
        // The folder account first, then the label account, which becomes the current one.
        Session.getInstance().addRegisteredUser(new AccountInfo("acc2", "cy@y.example", "eas", "folder", "Cy", "running", "poll"), "t2");
        Session.getInstance().addRegisteredUser(new AccountInfo("acc1", "ann@x.example", "gmail", "label", "Ann", "running", "initial"), "t1");
    }

    @Test
    public void accountAndLabelsParse() throws Exception {
        AccountInfo account = parse("{\"account_id\":\"acc1\",\"email_address\":\"ann@x.example\",\"name\":\"Ann\","
                + "\"provider\":\"gmail\",\"organization_unit\":\"label\",\"sync_state\":\"running\",\"sync_progress\":\"initial\"}",
                AccountInfo.class);
        assertEquals("acc1", account.mAccountId);
        assertEquals("ann@x.example", account.mEmailAddress);
        assertTrue(account.isInitialSync());

        List<Label> labels = parse("[" + label("l1", "inbox", "acc1") + "," + label("l2", "work", "acc1") + "]",
                new TypeToken<List<Label>>() {}.getType());
        assertEquals(2, labels.size());
        assertEquals("inbox", labels.get(0).mName);
        assertEquals("WORK", labels.get(1).mDisplayName);
        assertEquals("acc1", labels.get(1).mAccountId);
    }

    @Test
    public void threadParsesWithItsMessages() throws Exception {
        String labels = "\"labels\":[" + label("l-inbox", "inbox", "acc1") + "]";
        MailThread thread = parse(thread("acc1", "[" + message("m1", "acc1", "z", labels) + "]"), MailThread.class);
        assertEquals("t1", thread.mThreadId);
        assertEquals(1700000100, thread.mLastMessageTimestamp);
        assertEquals(1700000000, thread.mFirstMessageTimestamp);
        assertEquals(3, thread.mVersion);
        assertTrue(thread.mUnRead);
        // The server's "important" is what the app's isUnread() reports.
        assertTrue(thread.isUnread());
        assertEquals("inbox", thread.mTags.get(0).mName);
        assertEquals("bob@x.example", thread.mParticipants.get(0).mEmail);

        Message message = thread.mMessages.get(0);
        assertEquals(35, message.mLocalMessageId);
        assertEquals("m1", message.mMessageId);
        assertEquals("Bob", message.getSender().mName);
        assertEquals("menu.pdf", message.mFiles.get(0).mFileName);
        // With no refined html, the body is what is shown.
        assertEquals("<p>See you</p>", message.mVisibleBody);
    }

    @Test
    public void messageOfTheOtherAccountTakesItsOwnFolder() throws Exception {
        // acc2 is a folder account although the current account (acc1) uses labels.
        String folder = "\"folder\":{\"id\":\"f-archive\",\"name\":\"archive\",\"display_name\":\"Archive\"}";
        Message message = parse(message("m2", "acc2", "10", folder), Message.class);
        assertEquals(36, message.mLocalMessageId);
        assertEquals(1, message.mTags.size());
        assertEquals("archive", message.mTags.get(0).mName);
    }

    @Test
    public void objectsOfAccountsNotSignedInAreDropped() throws Exception {
        String labels = "\"labels\":[]";
        assertNull(MessageParser.parseMessage(message("m3", "nobody", "1", labels)));
        List<MailThread> threads = ThreadListParser.parseThreads("[" + thread("nobody", "[]") + ","
                + thread("acc1", "[" + message("m1", "acc1", "1", labels) + "]") + "]");
        assertEquals(1, threads.size());
        assertEquals("acc1", threads.get(0).maccountId);
    }

    @Test
    public void deltaPageCarriesThreadsForTheParser() throws Exception {
        String json = "{\"cursor_end\":\"c9\",\"deltas\":[{\"object\":\"thread\",\"event\":\"modify\",\"cursor\":\"c8\","
                + "\"id\":\"t1\",\"attributes\":" + thread("acc1", "[]") + "},"
                + "{\"object\":\"thread\",\"event\":\"delete\",\"cursor\":\"c9\",\"id\":\"t0\"}]}";
        DeltaPage page = parse(json, DeltaPage.class);
        assertEquals("c9", page.cursorEnd);
        assertEquals(2, page.deltas.size());
        assertEquals("delete", page.deltas.get(1).event);
        assertNull(page.deltas.get(1).attributes);

        MailThread thread = ThreadParser.parseThread(page.deltas.get(0).attributes.toString());
        assertEquals("t1", thread.mThreadId);
        assertFalse(thread.mMessages.iterator().hasNext());
    }
}
