package com.pelmezo.android.fullcloud.library;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pelmezo.android.fullcloud.model.AccountInfo;
import com.pelmezo.android.fullcloud.model.UserSession;
import com.pelmezo.android.fullcloud.network.AccountRequest;
import com.pelmezo.android.fullcloud.network.NetworkCallback;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;

import java.util.concurrent.Callable;

import backend.BackendServer;
import io.realm.Realm;

/**
 * Shared set-up of the library tests: one stand-in backend for the test run, named by the system
 * property the app reads at start, and a clean session and store before each test.
 */
public abstract class LibBackendFixture {

    static BackendServer server;

    @BeforeClass
    public static void startBackend() throws Exception {
        if (server == null) {
            server = new BackendServer(0);
            server.start();
        }
        System.setProperty("mailtime.backend", server.url());
    }

    @AfterClass
    public static void forgetBackend() {
        System.clearProperty("mailtime.backend"); // later test classes start without it
    }

    @Before
    public void cleanState() {
        Session.sSession = null;
        MailTimeStore.sMailtimeStore = null;
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm r) {
                r.deleteAll();
            }
        });
        realm.close();
    }

    /** Signs an account in as the login screens do: account lookup, session, then its labels. */
    static UserSession signIn(String email) throws Exception {
        String accountId = server.addAccount(email, "secret");
        final AccountInfo[] info = new AccountInfo[1];
        new AccountRequest(accountId, new NetworkCallback<AccountInfo>() {
            @Override
            public void onSuccess(AccountInfo result) {
                info[0] = result;
            }

            @Override
            public void onError(Exception e) {
                throw new AssertionError(e);
            }
        }).addToQueue();
        await(() -> info[0] != null);
        Session.getInstance().addRegisteredUser(info[0], info[0].mAccountId);
        MailTimeStore.getInstance().fetchTags(info[0]).toBlocking().first();
        return Session.getInstance().getCurrentUser();
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
