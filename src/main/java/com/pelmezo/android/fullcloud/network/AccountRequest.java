/*
 * Fetches the account for an email with a GET through AccountParser, authorized by a Basic auth
 * header built from the email rather than the session token.
 */
package com.pelmezo.android.fullcloud.network;

import com.pelmezo.android.fullcloud.library.Util;
import com.pelmezo.android.fullcloud.parser.AccountParser;

public final class AccountRequest extends ApiRequest {
  private final String email;

  public AccountRequest(String email, NetworkCallback callback) {
    super(0, "https://api.service.example/account", new AccountParser(), callback, NORMAL_TIMEOUT_LENGTH);
    this.email = email;
  }

  @Override
  public final void addToQueue() {
    // Put before super.addToQueue, which builds the request from mHeaders.
    mHeaders.put("Authorization", Util.getBasicAuthToken(email));
    super.addToQueue();
  }

  @Override
  protected final void addParams() {}
}
