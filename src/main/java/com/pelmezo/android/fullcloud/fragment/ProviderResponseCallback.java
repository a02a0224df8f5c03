/*
 * Handles the server's answer about which provider serves the entered address and chooses the
 * sign-in path. It dismisses EmailSubmitListener's progress dialog. For OAuth providers it then
 * starts the sign-in web view. For other account types that are not "custom", it reveals the
 * password field and turns the auth button into a PasswordSubmitListener for a second click.
 */
package com.pelmezo.android.fullcloud.fragment;

import android.app.ProgressDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.pelmezo.android.fullcloud.SignInWebViewActivity;
import com.pelmezo.android.fullcloud.library.Util;
import com.pelmezo.android.fullcloud.network.NetworkCallback;
import com.pelmezo.android.fullcloud.network.selene.SeleneProviderResponse;
import com.mojing.android.R;

final class ProviderResponseCallback implements NetworkCallback {
    final ProgressDialog dialog;
    final EmailSubmitListener emailSubmitListener;

    ProviderResponseCallback(EmailSubmitListener emailSubmitListener, ProgressDialog dialog) {
        this.emailSubmitListener = emailSubmitListener;
        this.dialog = dialog;
    }

    @Override public final void onSuccess(Object aObj) {
        SeleneProviderResponse response = (SeleneProviderResponse)aObj;
        dialog.dismiss();

        final String provider = response.getProvider();
        final String accountType = response.getAccount_type();
        final String email = response.getEmail_address();
        // Both "oauth" and "oauth2" take the web-view path; request code 5 is the code
        // LoginFragment.onActivityResult matches to finish the activity.
        if (TextUtils.equals(response.getAuth(), "oauth")|| TextUtils.equals(response.getAuth(), "oauth2")) {
            final String url = response.getAuth_url();

            emailSubmitListener.loginFragment.startActivityForResult(SignInWebViewActivity.newIntent(emailSubmitListener.loginFragment.getActivity(), url,
                    response.getProvider(),
                    response.getEmail_address(),
                    response.getClient_id(),
                    response.getRedirect_uri()), 5);
        } else if (!TextUtils.equals(accountType, "custom")){
            final EditText password = (EditText) emailSubmitListener.rootView.findViewById(R.id.password_input);
            password.setVisibility(View.VISIBLE);

            // The same button is reused: from now on a click sends the password instead of looking
            // up the provider again.
            emailSubmitListener.authButton.setOnClickListener(
                    new PasswordSubmitListener(this, password, email, accountType, response, provider));
        }
    }

    @Override public final void onError(Exception aException) {
        dialog.dismiss();
        if (emailSubmitListener.loginFragment.isAdded()) {
            Util.getSnackBarWithCustomizeColor(emailSubmitListener.rootView, R.string.network_error).show();
        }
    }
}
