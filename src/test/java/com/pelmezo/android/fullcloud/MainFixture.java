package com.pelmezo.android.fullcloud;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojing.android.R;
import com.pelmezo.android.fullcloud.fragment.InboxFragment;
import com.pelmezo.android.fullcloud.fragment.thread.ThreadListFragment;
import com.pelmezo.android.fullcloud.library.MailTimeStore;
import com.pelmezo.android.fullcloud.library.Session;
import com.pelmezo.android.fullcloud.model.AccountInfo;
import com.pelmezo.android.fullcloud.model.UserSession;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import backend.BackendServer;

/** Test-side driving of the main screen: a signed-in account with its labels, the inbox and its lists. */
public final class MainFixture {
    private MainFixture() {
    }

    /** A backend account signed in as the current one (its id is the access token, as after login), its labels fetched. */
    public static UserSession signIn(BackendServer backend, String email) throws Exception {
        String id = backend.addAccount(email, "secret");
        Session.getInstance().addRegisteredUser(new AccountInfo(id, email, "imap", "folder", "Me", "running", "poll"), id);
        final UserSession me = Session.getInstance().getUserByAccountId(id);
        MailTimeStore.getInstance().fetchTags(me.mAccount).subscribe();
        await("the account's labels", () -> me.getInboxTag() != null && me.getArchiveTag() != null);
        return me;
    }

    /** Runs the main looper, its clock going forward (delayed posts run), until the condition holds. */
    public static void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    private static final List<ActivityController<?>> opened = new ArrayList<>();

    /** Creates, starts and resumes the activity; closeAll ends it. */
    public static <T extends Activity> T open(Class<T> type) {
        ActivityController<T> controller = Robolectric.buildActivity(type).setup();
        opened.add(controller);
        return controller.get();
    }

    /** Ends the activities a test opened, so they leave the bus. */
    public static void closeAll() {
        for (ActivityController<?> controller : opened) {
            controller.pause().stop().destroy();
        }
        opened.clear();
    }

    public static MainActivity openMain() throws Exception {
        final MainActivity main = open(MainActivity.class);
        // the drawer's first selection rebuilds the inbox 600 ms after start
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        await("the inbox lists", () -> inbox(main) != null && inbox(main).getNewsletterFragment() != null
                && inbox(main).getMessageFragment() != null);
        return main;
    }

    public static InboxFragment inbox(MainActivity main) {
        return (InboxFragment) main.getSupportFragmentManager().findFragmentByTag(
                "inbox" + Session.getInstance().getCurrentUser().mAccount.mAccountId);
    }

    public static ThreadListFragment.ThreadAdapter rows(ThreadListFragment list) {
        return (ThreadListFragment.ThreadAdapter) ((RecyclerView) list.getView().findViewById(R.id.thread_list)).getAdapter();
    }

    /** The row of the thread with that subject, or -1. */
    public static int rowOf(ThreadListFragment list, String subject) {
        for (int i = 0; i < rows(list).getItemCount(); i++) {
            if (rows(list).getThread(i) != null && subject.equals(rows(list).getThread(i).mSubject)) {
                return i;
            }
        }
        return -1;
    }

    /** The thread as the backend holds it. */
    public static JsonObject backendThread(BackendServer backend, UserSession me, String threadId) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(backend.url() + "/api.service.example/threads/" + threadId).openConnection();
        c.setRequestProperty("Authorization", "Basic " + Base64.encodeToString((me.mAccount.mAccountId + ":").getBytes(), Base64.NO_WRAP));
        return JsonParser.parseReader(new InputStreamReader(c.getInputStream())).getAsJsonObject();
    }

    public static String labelNames(JsonObject thread) {
        StringBuilder names = new StringBuilder();
        for (JsonElement l : thread.getAsJsonArray("labels")) {
            names.append(l.getAsJsonObject().get("name").getAsString()).append(' ');
        }
        return names.toString().trim();
    }
}
