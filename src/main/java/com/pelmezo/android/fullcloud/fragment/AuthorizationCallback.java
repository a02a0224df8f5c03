/*
 * Receives the result of the password login request sent by PasswordSubmitListener. It first
 * dismisses that listener's progress dialog on success and on error. On the exact reply
 * "Authorization success" it looks up the account using the returned first value and hands on to
 * AccountLookupCallback; any other reply or an error shows a network-error snackbar.
 */
package com.pelmezo.android.fullcloud.fragment;

import android.app.ProgressDialog;
import android.text.TextUtils;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.LoginEvent;
import com.pelmezo.android.fullcloud.library.Util;
import com.pelmezo.android.fullcloud.model.NameValue;
import com.pelmezo.android.fullcloud.network.AccountRequest;
import com.pelmezo.android.fullcloud.network.NetworkCallback;
import com.mojing.android.R;

final class AuthorizationCallback implements NetworkCallback {
    final ProgressDialog dialog;
    final LoginFragment loginFragment;
    /**
     * Holds whatever string the creator passes; PasswordSubmitListener passes the provider name,
     * so the failure event records the provider rather than the address.
     */
    final String email;

    AuthorizationCallback(LoginFragment loginFragment, ProgressDialog dialog, String email) {
        this.dialog = dialog;
        this.loginFragment = loginFragment;
        this.email = email;
    }

    @Override public final void onSuccess(Object aParameter) {
        final NameValue result = (NameValue) aParameter;

        dialog.dismiss();
        // TextUtils.equals accepts null, so a null message falls to the failure branch instead of
        // throwing.
        if (TextUtils.equals("Authorization success", result.second)) {
            AccountRequest request = new AccountRequest(result.first, new AccountLookupCallback(loginFragment, email));
            request.addToQueue();
        } else {
            Answers.getInstance().logLogin(new LoginEvent()
                    .putMethod(email)
                    .putCustomAttribute("Provider Type", email)
                    .putCustomAttribute("Login Fail Type", "Authorization Failed")
                    .putSuccess(false));
            if (loginFragment.isAdded()) {
                Util.getSnackBarWithCustomizeColor(loginFragment.rootView, R.string.network_error).show();
            }
        }
    }

    @Override public final void onError(Exception aException) {
        dialog.dismiss();
        // Unlike the success branch, this also checks rootView, since the snackbar needs a view to
        // attach to.
        if (loginFragment.isAdded() && loginFragment.rootView != null) {
            Util.getSnackBarWithCustomizeColor(loginFragment.rootView, R.string.network_error).show();
        }
    }
}
