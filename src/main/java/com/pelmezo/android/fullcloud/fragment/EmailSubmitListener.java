/*
 * Handles the login button's first click. It checks the typed text against Android's email pattern
 * and, on a match, shows an indeterminate progress dialog and asks the server which provider
 * serves the address. The dialog goes to ProviderResponseCallback so that it can be dismissed
 * there, and that callback later reads this listener's rootView and authButton.
 */
package com.pelmezo.android.fullcloud.fragment;

import android.app.ProgressDialog;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.pelmezo.android.fullcloud.library.Util;
import com.pelmezo.android.fullcloud.network.selene.SeleneProviderRequest;
import com.mojing.android.R;

final class EmailSubmitListener implements View.OnClickListener {
    final EditText emailInput;
    final ViewGroup rootView;
    final LoginFragment loginFragment;
    final Button authButton;

    EmailSubmitListener(LoginFragment loginFragment, EditText emailInput, ViewGroup rootView, Button authButton) {
        this.loginFragment = loginFragment;
        this.emailInput = emailInput;
        this.rootView = rootView;
        this.authButton = authButton;
    }

    @Override public final void onClick(View view) {
        final String email = emailInput.getText().toString();
        // For example "user@" fails the pattern, so only the snackbar below appears and no request
        // is sent.
        if (Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            if (loginFragment.isAdded()) {

                final ProgressDialog dialog = ProgressDialog.show(loginFragment.getActivity(), "Send Log in request.", "", true);
                new SeleneProviderRequest(email, new ProviderResponseCallback(this, dialog)).addToQueue();
            }

        } else {
            if (loginFragment.isAdded()) {
                Util.getSnackBarWithCustomizeColor(rootView, R.string.invalid_email_address).show();
            }

            // Only the input method's composing spans are cleared; the typed text stays in the
            // field.
            emailInput.clearComposingText();
        }
    }
}
