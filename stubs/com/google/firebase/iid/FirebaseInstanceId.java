// Stand-in for Firebase Instance ID, a push service not rebuilt here: the token is the one a run
// gives in the system property "mailtime.fcm.token", else one made up once per process.
package com.google.firebase.iid;

import java.util.UUID;

public final class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();
    private String token;

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public synchronized String getToken() {
        if (token == null) {
            token = System.getProperty("mailtime.fcm.token", "fcm-" + UUID.randomUUID());
        }
        return token;
    }
}
