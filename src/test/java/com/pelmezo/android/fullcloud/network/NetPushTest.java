package com.pelmezo.android.fullcloud.network;

import static org.junit.Assert.assertFalse;

import android.content.Intent;

import com.pelmezo.android.fullcloud.library.SharedPreferencesManager;
import com.pelmezo.android.fullcloud.push.gcm.MailTimeFcmListenerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NetPushTest {

    @Test
    public void pushWithoutImportantForAnAccountNotSignedInIsDropped() {
        // The push's data reaches the app's listener as the stand-in hands it over: as extras.
        Intent push = new Intent(RuntimeEnvironment.getApplication(), MailTimeFcmListenerService.class)
                .putExtra("thread_id", "t-1").putExtra("account_id", "someone-else").putExtra("msg_id", "m-1")
                .putExtra("subject", "Hello").putExtra("snippet", "Hi there")
                .putExtra("sender", "[{\"email\":\"bo@mail.example\",\"name\":\"Bo\"}]");

        Robolectric.buildService(MailTimeFcmListenerService.class, push).create().startCommand(0, 1);

        assertFalse(SharedPreferencesManager.getBoolean("dirty_timeline", false));
    }
}
