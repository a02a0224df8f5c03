/*
 * Receives the outcome of the registration request that MailboxListCallback sends after login, and
 * only writes success or the error's message to the debug log.
 */
package com.pelmezo.android.fullcloud.fragment;

import android.util.Log;

import com.pelmezo.android.fullcloud.network.NetworkCallback;

final class WelcomeCallback implements NetworkCallback<Object> {
    final LoginFragment loginFragment;

    WelcomeCallback(LoginFragment loginFragment) {
        this.loginFragment = loginFragment;
    }

    @Override public final void onSuccess(Object aParameter) {
        Log.d("jordan", "welcome success!");
    }

    @Override public final void onError(Exception aException) {
        Log.d("jordan", "welcome error!" + aException.getLocalizedMessage());
    }
}
