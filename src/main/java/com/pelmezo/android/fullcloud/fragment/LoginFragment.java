/*
 * Hosts the native login screen. It inflates the layout, links a preview view to the video player,
 * renders the HTML terms and attaches EmailSubmitListener to the auth button, which starts the
 * chain of request callbacks in this package. The stored rootView is what those callbacks use for
 * snackbars. When the sign-in web view started by ProviderResponseCallback with request code 5
 * returns RESULT_OK, the hosting activity is finished.
 */
package com.pelmezo.android.fullcloud.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pelmezo.android.fullcloud.VideoPlayerActivity;
import com.mojing.android.R;

public final class LoginFragment extends Fragment {

    /**
     * Set in onCreateView before any listener is attached; the callbacks read it after checking
     * isAdded.
     */
    public View rootView;

    public LoginFragment() {
    }

    @Override public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment manager attaches the returned view
        // itself.
        final ViewGroup container = (ViewGroup) layoutInflater.inflate(R.layout.fragment_native_login_layout, viewGroup, false);
        rootView = container;

        container.findViewById(R.id.mailtime_preview).setOnClickListener(new View.OnClickListener() {
            @Override public final void onClick(View view) {
                final Intent intent = new Intent(getActivity(), VideoPlayerActivity.class);

                startActivity(intent);
            }
        });

        final EditText email = (EditText) container.findViewById(R.id.email_input);

        final TextView legal = (TextView) container.findViewById(R.id.login_note);
        // The terms are HTML (as the tutorial shows them); their links stay clickable once
        // LinkMovementMethod is set.
        legal.setText(Html.fromHtml(getString(R.string.short_terms)));
        legal.setMovementMethod(LinkMovementMethod.getInstance());

        final Button auth = (Button) container.findViewById(R.id.auth);
        auth.setOnClickListener(
                new EmailSubmitListener(this, email, container, auth));

        return container;
    }

    @Override public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A cancelled or failed result is ignored, including one for request 5, so the user stays
        // on the login screen.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
            // request code of the sign-in web view
            case 5:
                getActivity().finish();
                break;
            default:
                super.onActivityResult(requestCode, resultCode, intent);
        }
    }
}
