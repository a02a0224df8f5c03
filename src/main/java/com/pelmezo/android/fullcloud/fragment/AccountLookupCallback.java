/*
 * Handles the reply to an account lookup in the login chain. A found account triggers a folder
 * request for its id, handled by MailboxListCallback. A missing account is reported to Answers as
 * a failed login, and a missing account or a failed request both end the chain with a
 * network-error snackbar.
 */
package com.pelmezo.android.fullcloud.fragment;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.LoginEvent;
import com.pelmezo.android.fullcloud.library.Util;
import com.pelmezo.android.fullcloud.model.AccountInfo;
import com.pelmezo.android.fullcloud.network.FoldersRequest;
import com.pelmezo.android.fullcloud.network.NetworkCallback;
import com.mojing.android.R;

final class AccountLookupCallback implements NetworkCallback {
    final LoginFragment loginFragment;
    /**
     * Holds the string AuthorizationCallback was given; on the path from PasswordSubmitListener
     * that is the provider name, not the address.
     */
    final String email;
    AccountLookupCallback(LoginFragment loginFragment, String email) {
        this.loginFragment = loginFragment;
        this.email = email;
    }

    @Override public final void onSuccess(Object aParameter) {
        AccountInfo accountInfo = (AccountInfo) aParameter;
        // A null AccountInfo means no account was found; the same mAccountId goes to both
        // FoldersRequest and MailboxListCallback, so the next step registers the user under it.
        if (accountInfo != null) {
            final String id = accountInfo.mAccountId;
            MailboxListCallback callback = new MailboxListCallback(loginFragment, accountInfo, id);
            FoldersRequest request = new FoldersRequest(id, callback);
            request.addToQueue();
        } else {
            Answers.getInstance().logLogin(new LoginEvent()
                    .putMethod(email)
                    .putCustomAttribute("Provider Type", email)
                    .putCustomAttribute("Login Fail Type", "Account Not Found")
                    .putSuccess(false));
            // The reply can arrive after the fragment has left its activity, so UI is shown only
            // while it is added.
            if (loginFragment.isAdded()) {
                Util.getSnackBarWithCustomizeColor(loginFragment.rootView, R.string.network_error).show();
            }
        }
    }

    @Override public final void onError(Exception aException) {
        if (loginFragment.isAdded()) {
            Util.getSnackBarWithCustomizeColor(loginFragment.rootView, R.string.network_error).show();
        }
    }
}
