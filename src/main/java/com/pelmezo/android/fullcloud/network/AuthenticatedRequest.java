/*
 * Adds the session's access token as the Authorization header to requests sent with the normal
 * timeout.
 */
package com.pelmezo.android.fullcloud.network;

import android.text.TextUtils;

import com.pelmezo.android.fullcloud.library.Session;
import com.pelmezo.android.fullcloud.parser.Parser;

public abstract class AuthenticatedRequest extends ApiRequest {
    /**
     * Read when the request is constructed, so a token changed later is not seen; an empty token
     * sends no Authorization header.
     */
    private String accessToken = Session.getInstance().getBasicAuthAccessToken();

    public AuthenticatedRequest(int method, String url, Parser parser, NetworkCallback callback) {
        super(method, url, parser, callback, NORMAL_TIMEOUT_LENGTH);
    }

    @Override
    public void addToQueue() {
        if (!TextUtils.isEmpty(accessToken)) {
            mHeaders.put("Authorization", accessToken);
        }
        super.addToQueue();
    }
}
