/*
 * Lists folders for an email with a GET parsed by AccountListParser, authorized by a Basic auth
 * header built from the email rather than the session token.
 */
package com.pelmezo.android.fullcloud.network;

import com.pelmezo.android.fullcloud.library.Util;
import com.pelmezo.android.fullcloud.parser.AccountListParser;

public final class FoldersRequest extends ApiRequest {
    private final String email;

    public FoldersRequest(String email, NetworkCallback callback) {
        super(0, "https://api.service.example/folders", new AccountListParser(), callback, NORMAL_TIMEOUT_LENGTH);
        this.email = email;
    }

    @Override
    public final void addToQueue() {
        // Set before super.addToQueue, which builds the request from mHeaders.
        mHeaders.put("Authorization", Util.getBasicAuthToken(email));
        super.addToQueue();
    }

    @Override
    protected final void addParams() {
    }
}
