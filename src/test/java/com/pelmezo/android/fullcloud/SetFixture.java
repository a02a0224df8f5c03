package com.pelmezo.android.fullcloud;

import android.content.Intent;
import android.os.Looper;

import com.pelmezo.android.fullcloud.library.Session;
import com.pelmezo.android.fullcloud.model.AccountInfo;
import com.pelmezo.android.fullcloud.model.UserSession;
import com.pelmezo.android.fullcloud.network.OkHttpClients;

import org.robolectric.shadows.ShadowActivity;

import java.io.IOException;
import java.util.concurrent.Callable;

import backend.BackendServer;
import io.realm.Realm;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test-side set-up for the settings screens: a fresh session and store, the stand-in backend, and
 * accounts signed in on both.
 */
public final class SetFixture {
    private SetFixture() {
    }

    /** Starts the stand-in backend with the app pointed at it, on a clean session and store. */
    public static BackendServer start() throws IOException {
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Session.sSession = null;
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.deleteAll();
        realm.commitTransaction();
        realm.close();
        BackendServer backend = new BackendServer(0);
        backend.start();
        OkHttpClients.setBackend(backend.url());
        return backend;
    }

    public static void stop(BackendServer backend) {
        OkHttpClients.setBackend(null);
        backend.stop();
    }

    /** An account of the backend, signed in as the app's current account. */
    public static UserSession signIn(BackendServer backend, String email, String name) {
        String id = backend.addAccount(email, "secret");
        Session.getInstance().addRegisteredUser(new AccountInfo(id, email, "imap", "folder", name, "running", "poll"), "token");
        return Session.getInstance().getUserByAccountId(id);
    }

    public static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        OnbScreens.waitUntil(what, condition);
    }

    /** The next intent the activity started, waited for. */
    public static Intent nextStarted(ShadowActivity shadow) throws Exception {
        waitUntil("an activity to be started", () -> shadow.peekNextStartedActivity() != null);
        return shadow.getNextStartedActivity();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
