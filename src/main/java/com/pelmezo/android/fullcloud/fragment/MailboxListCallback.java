/*
 * Runs the last step of the login chain when the folder list of a found account arrives. It keeps
 * only the labels named inbox, sent, trash, archive and all. It then queues a registration request
 * for the account's email, handled by WelcomeCallback, and records the account in the Session
 * singleton as the current user. Last, it logs a successful login to Answers and opens
 * MainActivity. The code does not wait for the registration reply, so the session update and
 * navigation happen whatever its outcome.
 */
package com.pelmezo.android.fullcloud.fragment;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.LoginEvent;
import com.pelmezo.android.fullcloud.MainActivity;
import com.pelmezo.android.fullcloud.library.Session;
import com.pelmezo.android.fullcloud.library.Util;
import com.pelmezo.android.fullcloud.model.AccountInfo;
import com.pelmezo.android.fullcloud.model.Label;
import com.pelmezo.android.fullcloud.network.NetworkCallback;
import com.pelmezo.android.fullcloud.network.RegisterRequest;
import com.mojing.android.R;

import java.util.ArrayList;
import java.util.List;

final class MailboxListCallback implements NetworkCallback {
    final LoginFragment loginFragment;
    final AccountInfo account;
    final String accountId;

    MailboxListCallback(LoginFragment loginFragment, AccountInfo account, String accountId) {
        this.loginFragment = loginFragment;
        this.account = account;
        this.accountId = accountId;
    }

    @Override public final void onSuccess(Object aParameter) {
        final List<Label> labelList = (List<Label>) aParameter;
        final List<Label> customizedLabels = new ArrayList<>();
        for (Label label : labelList) {
            Log.d("jordan", label.mName);
            // Matching is exact and case-sensitive: a label named "Inbox" or "INBOX" is dropped,
            // and every label carrying a kept name is kept, duplicates included.
            if (TextUtils.equals(label.mName, "inbox") || TextUtils.equals(label.mName, "sent")
                    || TextUtils.equals(label.mName, "trash") || TextUtils.equals(label.mName, "archive")
                    || TextUtils.equals(label.mName, "all")) {
                customizedLabels.add(label);
            }
        }

        final String email = account.mEmailAddress;
        WelcomeCallback callback = new WelcomeCallback(loginFragment);
        RegisterRequest request = new RegisterRequest(email, callback);
        request.addToQueue();

        // The current position is computed after addRegisteredUser as the list size minus one, the
        // last entry; with three registered users it becomes 2.
        Session.getInstance().addRegisteredUser(account, accountId);
        // The system labels collected above become the new account's canonical tags.
        Session.getInstance().addTags(customizedLabels);
        Session.getInstance().setCurrentUserPosition(Session.getInstance().getRegisteredUserList().size() - 1);

        Answers.getInstance().logLogin(new LoginEvent()
                .putMethod(account.mProvider)
                .putCustomAttribute("Provider Type", account.mProvider)
                .putSuccess(true));

        if (loginFragment.isAdded()) {
            loginFragment.startActivity(new Intent(loginFragment.getActivity(), MainActivity.class));
        }
    }

    @Override public final void onError(Exception aException) {
        if (loginFragment.isAdded()) {
            Util.getSnackBarWithCustomizeColor(loginFragment.rootView, R.string.network_error).show();
        }
    }
}
