/*
 * Gives each Robolectric test a fresh app state and a running BackendServer. startBackend wipes
 * the Session and MailTimeStore instances and the default Realm, grants permissions, starts the
 * server, and points both the mailtime.backend property and OkHttpClients at it. stopBackend
 * undoes this after closing every activity opened through open. Between the two, tests sign
 * accounts in, pump the main looper with idle, waitUntil and await until asynchronous work shows,
 * and collect the intents activities start in order to build the next screen. They also read
 * thread rows, backend threads and visible texts, and draw screenshots. All waiting goes through
 * waitUntil's 20-second limit.
 */
package com.pelmezo.android.fullcloud;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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
import com.pelmezo.android.fullcloud.network.AccountRequest;
import com.pelmezo.android.fullcloud.network.NetworkCallback;
import com.pelmezo.android.fullcloud.network.OkHttpClients;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import backend.BackendServer;
import io.realm.Realm;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared set-up of the tests that run the app against the stand-in backend, under Robolectric: before
 * each test a clean session and store, the permissions the screens ask for, and a started backend that
 * the app's requests go to (the system property the app reads at start, and the network layer); after
 * it, the opened screens closed and the backend stopped. Also the driving of the screens: signing in,
 * waiting for async work, opening the screen an activity started, reading what a screen shows, and
 * screenshots.
 */
public abstract class BackendFixture {

    /**
     * A new server for each test, stopped in stopBackend; its url() is the base for every request
     * of the app and of backendThread.
     */
    protected BackendServer backend;

    @Before
    public void startBackend() throws IOException {
        // Clearing these statics and deleting all Realm data keeps one test's accounts, sessions
        // and mail from reaching the next.
        Session.sSession = null;
        MailTimeStore.sMailtimeStore = null;
        Realm realm = Realm.getDefaultInstance();
        // Realm only allows deleteAll inside a write transaction.
        realm.beginTransaction();
        realm.deleteAll();
        realm.commitTransaction();
        realm.close();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        backend = new BackendServer(0);
        backend.start();
        // Set before any activity opens, since the app reads this property at start; OkHttpClients
        // is pointed at the same url for the requests made through it.
        System.setProperty("mailtime.backend", backend.url());
        OkHttpClients.setBackend(backend.url());
    }

    @After
    public void stopBackend() {
        // Activities are ended first, while the backend is still running; then the network layer
        // and the property are reset and the server is stopped.
        closeAll();
        OkHttpClients.setBackend(null);
        System.clearProperty("mailtime.backend"); // later test classes start without it
        backend.stop();
    }

    /** An account of the backend, signed in as the app's current account (its id is the access token, as after login). */
    protected UserSession signIn(String email, String name) {
        // Unlike signIn(email), this makes no request: the AccountInfo is built here with fixed
        // fields, and only its id comes from the backend.
        String id = backend.addAccount(email, "secret");
        Session.getInstance().addRegisteredUser(new AccountInfo(id, email, "imap", "folder", name, "running", "poll"), id);
        return Session.getInstance().getUserByAccountId(id);
    }

    /** Signs an account in as the login screens do: account lookup, session, then its labels. */
    protected UserSession signIn(String email) throws Exception {
        String accountId = backend.addAccount(email, "secret");
        // A one-element array, so the callback can hand its result out of the anonymous class.
        final AccountInfo[] info = new AccountInfo[1];
        new AccountRequest(accountId, new NetworkCallback<AccountInfo>() {
            @Override
            public void onSuccess(AccountInfo result) {
                info[0] = result;
            }

            @Override
            public void onError(Exception e) {
                // A failed lookup becomes an AssertionError thrown from the callback.
                throw new AssertionError(e);
            }
        }).addToQueue();
        // Pumped until the callback has filled info[0], within waitUntil's 20-second limit.
        waitUntil("the account", () -> info[0] != null);
        Session.getInstance().addRegisteredUser(info[0], info[0].mAccountId);
        // Blocks until fetchTags emits its first value, so the labels are in the store before the
        // caller goes on.
        MailTimeStore.getInstance().fetchTags(info[0]).toBlocking().first();
        return Session.getInstance().getCurrentUser();
    }

    /**
     * Makes Google Play services present (DeviceUtils' check) and lets the sign-in stand-in's
     * intent resolve to an activity, as on a device with Play services.
     */
    protected static void installGoogleServices() {
        android.content.pm.PackageInfo gms = new android.content.pm.PackageInfo();
        gms.packageName = "com.google.android.gms";
        gms.applicationInfo = new android.content.pm.ApplicationInfo();
        gms.applicationInfo.packageName = gms.packageName;
        gms.applicationInfo.enabled = true;
        org.robolectric.shadows.ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.installPackage(gms);
        android.content.pm.ResolveInfo signIn = new android.content.pm.ResolveInfo();
        signIn.activityInfo = new android.content.pm.ActivityInfo();
        signIn.activityInfo.packageName = gms.packageName;
        signIn.activityInfo.name = "SignInHubActivity";
        signIn.activityInfo.applicationInfo = gms.applicationInfo;
        // Only intents matching this one resolve to SignInHubActivity.
        pm.addResolveInfoForIntent(new Intent(com.google.android.gms.auth.api.signin.GoogleSignInApi.ACTION_SIGN_IN), signIn);
    }

    /**
     * Runs every task the main looper has due now, without moving its clock forward.
     */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper (and lets background threads work) until the condition holds. */
    protected static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        // The deadline is wall-clock time, 20 seconds from the call. The condition is checked
        // first, so one that is already true returns after a single idle.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // Each round runs the main looper, then sleeps 20 ms so background threads can post
            // their results.
            idle();
            Thread.sleep(20);
        }
        // A last idle runs whatever was posted by the work that made the condition true.
        idle();
    }

    /** As waitUntil, with the main looper's clock going forward (delayed posts run). */
    protected static void await(String what, Callable<Boolean> condition) throws Exception {
        waitUntil(what, () -> {
            if (condition.call()) {
                return true;
            }
            // Each false check moves the looper clock forward 100 ms, so a post delayed by 600 ms
            // runs after about six rounds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return false;
        });
    }

    /**
     * The next activity of the given type that the given one started (earlier intents for other
     * screens are passed over), waited for, then created and resumed.
     */
    protected static <T extends Activity> T next(Activity from, Class<T> type) throws Exception {
        // setup creates, starts and resumes the activity. It isn't added to opened, so closeAll
        // doesn't end it.
        return Robolectric.buildActivity(type, nextIntent(from, type)).setup().get();
    }

    protected static Intent nextIntent(Activity from, Class<?> type) throws Exception {
        ShadowActivity shadow = shadowOf(from);
        final Intent[] intent = new Intent[1];
        waitUntil(type.getSimpleName() + " to be started", () -> {
            // Drains the started intents: those for other classes or with no component are dropped
            // for good, so later calls won't see them.
            for (Intent i = shadow.getNextStartedActivity(); i != null; i = shadow.getNextStartedActivity()) {
                if (i.getComponent() != null && type.getName().equals(i.getComponent().getClassName())) {
                    intent[0] = i;
                    return true;
                }
            }
            return false;
        });
        return intent[0];
    }

    /** The next intent the activity started, waited for. */
    protected static Intent nextStarted(ShadowActivity shadow) throws Exception {
        // Waits by peeking, so nothing is consumed until an intent is there; then it takes that
        // intent, whatever screen it is for.
        waitUntil("an activity to be started", () -> shadow.peekNextStartedActivity() != null);
        return shadow.getNextStartedActivity();
    }

    /** The next activity the given one started for a result, with its request code checked. */
    protected static Intent nextForResult(Activity from, int requestCode) throws Exception {
        ShadowActivity shadow = shadowOf(from);
        waitUntil("an activity started for result " + requestCode, () -> shadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult next = shadow.getNextStartedActivityForResult();
        // When the code check fails, the intent has already been taken from the queue.
        if (next.requestCode != requestCode) {
            throw new AssertionError("request code " + next.requestCode + ", not " + requestCode);
        }
        return next.intent;
    }

    /**
     * Every controller made by open, in opening order, for closeAll.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    /** Creates, starts and resumes the activity; it is ended after the test, so it leaves the bus. */
    protected <T extends Activity> T open(Class<T> type) {
        ActivityController<T> controller = Robolectric.buildActivity(type).setup();
        opened.add(controller);
        return controller.get();
    }

    private void closeAll() {
        for (ActivityController<?> controller : opened) {
            // Each activity goes through pause, stop and destroy in that order, the path a real
            // activity takes when it ends.
            controller.pause().stop().destroy();
        }
        opened.clear();
    }

    protected MainActivity openMain() throws Exception {
        final MainActivity main = open(MainActivity.class);
        // the drawer's first selection rebuilds the inbox 600 ms after start
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The looper clock is moved forward a second so that delay passes; await then keeps
        // advancing until both inbox child fragments exist.
        await("the inbox lists", () -> inbox(main) != null && inbox(main).getNewsletterFragment() != null
                && inbox(main).getMessageFragment() != null);
        return main;
    }

    protected static InboxFragment inbox(MainActivity main) {
        // The tag carries the current user's account id, so a signed-in current user is needed,
        // and another account's inbox isn't found.
        return (InboxFragment) main.getSupportFragmentManager().findFragmentByTag(
                "inbox" + Session.getInstance().getCurrentUser().mAccount.mAccountId);
    }

    protected static ThreadListFragment.ThreadAdapter rows(ThreadListFragment list) {
        // Needs the fragment's view to exist; the adapter of its thread_list RecyclerView is cast
        // to ThreadAdapter.
        return (ThreadListFragment.ThreadAdapter) ((RecyclerView) list.getView().findViewById(R.id.thread_list)).getAdapter();
    }

    /** The row of the thread with that subject, or -1. */
    protected static int rowOf(ThreadListFragment list, String subject) {
        for (int i = 0; i < rows(list).getItemCount(); i++) {
            // Rows with no thread are skipped, and the first matching row wins.
            if (rows(list).getThread(i) != null && subject.equals(rows(list).getThread(i).mSubject)) {
                return i;
            }
        }
        return -1;
    }

    /** The thread as the backend holds it. */
    protected JsonObject backendThread(UserSession me, String threadId) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(backend.url() + "/api.service.example/threads/" + threadId).openConnection();
        // Basic auth uses the account id as user name with an empty password. NO_WRAP keeps the
        // encoded value free of line breaks, which a header can't hold.
        c.setRequestProperty("Authorization", "Basic " + Base64.encodeToString((me.mAccount.mAccountId + ":").getBytes(), Base64.NO_WRAP));
        // HttpURLConnection's getInputStream throws an IOException for an error status, so such a
        // reply fails the test.
        return JsonParser.parseReader(new InputStreamReader(c.getInputStream())).getAsJsonObject();
    }

    protected static String labelNames(JsonObject thread) {
        StringBuilder names = new StringBuilder();
        for (JsonElement l : thread.getAsJsonArray("labels")) {
            // Names are joined by single spaces: labels named A and B give "A B", and no labels
            // give an empty string.
            names.append(l.getAsJsonObject().get("name").getAsString()).append(' ');
        }
        return names.toString().trim();
    }

    /** The text of every TextView on screen (buttons included), in layout order; passwords masked. */
    protected static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        // Walks the view tree depth first, starting at the decor view.
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // An INVISIBLE or GONE view hides its whole subtree, so its children aren't visited.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // getGlobalVisibleRect is false for a view with no on-screen area, such as one scrolled
        // out or clipped away.
        if (view instanceof TextView && view.getGlobalVisibleRect(new android.graphics.Rect())) {
            TextView textView = (TextView) view;
            CharSequence text = textView.getText();
            if (text != null && text.toString().trim().length() > 0) {
                boolean password = textView.getTransformationMethod() instanceof android.text.method.PasswordTransformationMethod;
                // Masked text isn't trimmed: every character except line breaks becomes a star, so
                // "ab c" gives "****".
                texts.add(password ? text.toString().replaceAll(".", "*") : text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** Draws the activity's window into a PNG file (needs @GraphicsMode(NATIVE)). */
    protected static File screenshot(Activity activity, File file) throws IOException {
        View decor = activity.getWindow().getDecorView();
        // A window that was never laid out has zero size, so it is measured and laid out at
        // 720x1280 px before drawing.
        int width = decor.getWidth() > 0 ? decor.getWidth() : 720;
        int height = decor.getHeight() > 0 ? decor.getHeight() : 1280;
        if (decor.getWidth() == 0) {
            decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, width, height);
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The file must have a parent path; any missing folders are created.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
