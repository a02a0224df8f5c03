/*
 * Registers with a PUT whose JSON body holds config, lang and, when given, email; with no parser,
 * success delivers null to the callback.
 */
package com.pelmezo.android.fullcloud.network;

import android.text.TextUtils;

public final class RegisterRequest extends ApiRequest {
    private String email;

    public RegisterRequest(String email, NetworkCallback callback) {
        super(2, "https://203.0.113.10:8443/Register", null, callback, NORMAL_TIMEOUT_LENGTH);
        this.email = email;
    }

    @Override
    protected final void addParams() {
        if(!TextUtils.isEmpty(email)) {
            mParams.put("email", email);
        }
        mParams.put("config", "android_beta");
        mParams.put("lang", "en");
    }
}
