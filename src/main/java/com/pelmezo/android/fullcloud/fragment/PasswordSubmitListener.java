/*
 * Takes over the auth button once ProviderResponseCallback decides the provider needs a password.
 * A click with a non-empty password shows a progress dialog and sends a login request carrying the
 * email, password, account type and provider. The reply goes to AuthorizationCallback, which
 * dismisses that dialog. An empty password only shows a snackbar.
 */
package com.pelmezo.android.fullcloud.fragment;

import android.app.ProgressDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.pelmezo.android.fullcloud.library.Util;
import com.pelmezo.android.fullcloud.network.selene.SeleneLoginRequest;
import com.pelmezo.android.fullcloud.network.selene.SeleneProviderResponse;
import com.mojing.android.R;

final class PasswordSubmitListener implements View.OnClickListener {
    final ProviderResponseCallback providerResponseCallback;
    final EditText passwordInput;
    final String email;
    final String accountType;
    final SeleneProviderResponse response;
    /**
     * Taken from the same provider response, it is what AuthorizationCallback records in its
     * failure event.
     */
    final String provider;

    PasswordSubmitListener(ProviderResponseCallback providerResponseCallback,
                           EditText passwordInput, String email, String accountType, SeleneProviderResponse response, String provider) {
        this.providerResponseCallback = providerResponseCallback;
        this.passwordInput = passwordInput;
        this.email = email;
        this.accountType = accountType;
        this.response = response;
        this.provider = provider;
    }

    @Override public final void onClick(View view) {
        if (!TextUtils.isEmpty(passwordInput.getText().toString())) {
            // The fragment and root view are reached through the callback's EmailSubmitListener,
            // so this listener shares the first stage's views.
            final ProgressDialog dialog = ProgressDialog.show(providerResponseCallback.emailSubmitListener.loginFragment.getActivity(),
                    "Send Log in request.", "", true);
            new SeleneLoginRequest(email, passwordInput.getText().toString(), accountType, response.getProvider(), "",
                    null, null, new AuthorizationCallback(providerResponseCallback.emailSubmitListener.loginFragment,
                    dialog, provider)).addToQueue();
        } else {
            if (providerResponseCallback.emailSubmitListener.loginFragment.isAdded()) {
                Util.getSnackBarWithCustomizeColor(providerResponseCallback.emailSubmitListener.rootView, R.string.empty_password).show();
            }
        }
    }
}
