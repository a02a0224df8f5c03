/*
 * Binds an account form view (a title plus username, password, host and port inputs, each inside a
 * TextInputLayout) and lets callers fill, read and check those inputs. The constructor looks up
 * every view once, so the view passed in must already hold all those ids. setFields and the
 * getters then work on the cached fields, while validateFields and showHostError put error text on
 * them and move focus.
 */
package com.pelmezo.android.fullcloud.messaging;

import android.content.Context;
import android.support.annotation.StringRes;
import android.support.design.widget.TextInputLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.mojing.android.R;

public final class AccountSetupForm {
    TextView mTitleView;
    EditText mUsernameField;
    EditText mPasswordField;
    EditText mHostField;
    public EditText mPortField;
    private Context mContext;
    private View mRootView;

    /**
     * Each wrapper id must resolve to a TextInputLayout, because findEditText casts to it before
     * taking its inner EditText.
     */
    public AccountSetupForm(Context context, View mathesView) {
        mContext = context;
        mRootView = mathesView;
        mTitleView = (TextView) mathesView.findViewById(R.id.md_title);
        mUsernameField = findEditText(R.id.wrapper_username);
        mPasswordField = findEditText(R.id.wrapper_password);
        mHostField = findEditText(R.id.wrapper_host);
        mPortField = findEditText(R.id.wrapper_port);
    }

    public final void setTitle(@StringRes int i) {
        mTitleView.setText(i);
    }

    /**
     * Looks the password input up again through its wrapper instead of using mPasswordField; both
     * reach the same EditText.
     */
    public final void setPassword(String text) {
        findEditText(R.id.wrapper_password).setText(text);
    }

    public final void setFields(String name, String password, String host, String port) {
        mUsernameField.setText(name);
        mPasswordField.setText(password);
        mHostField.setText(host);
        mPortField.setText(port);
    }

    public final EditText findEditText(int i) {
        return ((TextInputLayout) mRootView.findViewById(i)).getEditText();
    }

    public final String getUsername() {
        return mUsernameField.getText().toString();
    }

    public final String getPassword() {
        return mPasswordField.getText().toString();
    }

    public final String getHost() {
        return mHostField.getText().toString();
    }

    public final String getPort() {
        return mPortField.getText().toString();
    }

    /**
     * Checks username, password, host and port in that order and stops at the first empty one, so
     * only one field gets an error and focus at a time. For example, with username "bob" and an
     * empty password, the password field is marked and host and port are not checked. Returns true
     * only when all four are non-empty.
     */
    public final boolean validateFields() {
        if (TextUtils.isEmpty(getUsername())) {
            mUsernameField.setError(mContext.getString(R.string.missing_field));
            mUsernameField.requestFocus();
            return false;
        }
        if (TextUtils.isEmpty(getPassword())) {
            mPasswordField.setError(mContext.getString(R.string.missing_field));
            mPasswordField.requestFocus();
            return false;
        }
        if (TextUtils.isEmpty(getHost())) {
            mHostField.setError(mContext.getString(R.string.missing_field));
            mHostField.requestFocus();
            return false;
        }
        if (!TextUtils.isEmpty(getPort())) {
            return true;
        }
        mPortField.setError(mContext.getString(R.string.missing_field));
        mPortField.requestFocus();
        return false;
    }

    /**
     * Uses the incorrect-configuration message rather than the missing-field text that
     * validateFields sets.
     */
    public final void showHostError() {
        mHostField.setError(mContext.getString(R.string.error_message_incorrect_config));
        mHostField.requestFocus();
    }
}
