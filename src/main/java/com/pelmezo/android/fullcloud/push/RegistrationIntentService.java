/*
 * Runs on the IntentService worker thread. It takes the push token, the platform and an optional
 * second token from the extras set by PushManager.registerDevice or by the FCM token-refresh
 * service. When a registered user exists and a token is present, it saves the token in the session
 * and on the user at the current position, then persists the settings. After that it posts a
 * registration request built from the current user's account id and email, a device id, the
 * language and both tokens. The result of the request is only logged.
 */
package com.pelmezo.android.fullcloud.push;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import com.pelmezo.android.fullcloud.util.DeviceUtils;
import com.pelmezo.android.fullcloud.util.Logger;
import com.pelmezo.android.fullcloud.library.Session;
import com.pelmezo.android.fullcloud.network.retrofit.MailtimeAPIManager;
import com.pelmezo.android.fullcloud.network.retrofit.params.PushRegisterParams;

import rx.functions.Action1;

/**
 * Service that stores the received push token for the current user and registers it with the MailTime push server
 *
 */
public class RegistrationIntentService extends IntentService {
    public RegistrationIntentService() {
        super("RegistrationIntent");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // IntentService can pass a null intent when the service is restarted after its process was
        // killed.
        if (intent == null) {
            return;
        }

        final String pushToken = intent.getStringExtra("com.pelmezo.extra.string.pushToken");
        final String platform = intent.getStringExtra("com.pelmezo.extra.string.pushPlatform");
        // Only the xiaomi channel sets these two extras; otherwise they stay null and are sent as
        // null.
        final String otherToken = intent.getStringExtra("com.pelmezo.extra.string.otherToken");
        final String otherPlatform = intent.getStringExtra("com.pelmezo.extra.string.otherPlatform");

        if (!Session.getInstance().hasRegisteredUser()) {
            return;
        }

        // Register token
        boolean requestRegistration = false;
        if (pushToken != null && Session.getInstance().hasRegisteredUser()) {
            requestRegistration = true;

            Session.getInstance().setGcmToken(pushToken);
            // Writes to the entry at the current user position, so that index must exist in the
            // registered list; storeUserSettings then saves this change and the session token
            // together.
            Session.getInstance().getRegisteredUserList().get(Session.getInstance().getCurrentUserPosition()).mGcmToken =
                    pushToken;
            Session.getInstance().storeUserSettings();
        }

        // Request registration
        if (requestRegistration && Session.getInstance().hasRegisteredUser()) {
            final String language = DeviceUtils.getLanguage();
            final String account_id = Session.getInstance().getCurrentUser().mAccount.mAccountId;
            final String email = Session.getInstance().getCurrentUser().mAccount.mEmailAddress;
            // When Build.SERIAL equals Build.UNKNOWN, the serial can't be read, so the ANDROID_ID
            // setting is used instead.
            final String device_id = Build.UNKNOWN.equals(Build.SERIAL)
                    ? Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID) : Build.SERIAL;

            final MailtimeAPIManager apiManager = MailtimeAPIManager.getInstance();
            PushRegisterParams params = new PushRegisterParams();
            params.setAccount_id(account_id);
            params.setDevice_id(device_id);
            params.setPush_token(pushToken);
            params.setClient_version("1.0.3");
            params.setPlatform(platform);
            params.setImportant_push(false);
            params.setLanguage(language);
            params.setEmail(email);
            params.setOther_platform(otherPlatform);
            params.setOther_token(otherToken);
            params.setClientType("android_mj");
            // Fire and forget: success is only logged and errors are only printed, with no retry
            // and no stored failure state.
            apiManager.service
                    .registerPush(params)
                    .subscribe(new Action1<Void>() {
                               @Override
                               public void call(Void result) {
                                   Logger.logDebug("Push register success!");
                               }
                           }, new Action1<Throwable>() {
                               @Override
                               public void call(Throwable throwable) {
                                   throwable.printStackTrace();
                               }
                           }
                    );
        }
    }
}
