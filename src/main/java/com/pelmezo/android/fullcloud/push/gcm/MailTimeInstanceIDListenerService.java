/*
 * Passes each refreshed FCM token to RegistrationIntentService, tagged with the "fcm" platform and
 * no second token, so it is stored and registered the same way as tokens from
 * PushManager.registerDevice.
 */
package com.pelmezo.android.fullcloud.push.gcm;

import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.pelmezo.android.fullcloud.util.Logger;
import com.pelmezo.android.fullcloud.push.RegistrationIntentService;

/**
 * Instance id listener service for onTokenRefresh capturing and push registering
 *
 */
public class MailTimeInstanceIDListenerService extends FirebaseInstanceIdService {
    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Logger.logDebug("Refreshed token: " + refreshedToken);

        Intent intent = new Intent(this, RegistrationIntentService.class);
        intent.putExtra("com.pelmezo.extra.string.pushToken", refreshedToken);
        intent.putExtra("com.pelmezo.extra.string.pushPlatform", "fcm");
        // A null token is passed on unchanged, and the service then skips registration.
        startService(intent);
    }
}
