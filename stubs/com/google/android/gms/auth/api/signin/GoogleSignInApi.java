// Stand-in for Google sign-in (play services auth, not rebuilt here). It hands back the account the
// run gave: the sign-in intent carries the system properties "mailtime.google.email" and
// "mailtime.google.serverAuthCode" as extras "email" and "serverAuthCode"; a result intent with an
// email is a signed-in account, one without is a cancelled sign-in.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

public final class GoogleSignInApi {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent(ACTION_SIGN_IN)
                .putExtra("email", System.getProperty("mailtime.google.email"))
                .putExtra("serverAuthCode", System.getProperty("mailtime.google.serverAuthCode"));
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null) {
            return null;
        }
        String email = data.getStringExtra("email");
        if (email == null || email.isEmpty()) {
            return new GoogleSignInResult(null, new Status(12501));
        }
        return new GoogleSignInResult(new GoogleSignInAccount(email, data.getStringExtra("serverAuthCode")),
                new Status(0));
    }
}
