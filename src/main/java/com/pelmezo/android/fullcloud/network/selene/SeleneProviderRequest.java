/*
 * Asks which provider handles an email address by issuing a GET with the address as a query
 * parameter, then parses the reply with SeleneProviderResponseParser.
 */
package com.pelmezo.android.fullcloud.network.selene;

import android.net.Uri;
import android.text.TextUtils;

import com.pelmezo.android.fullcloud.network.ApiRequest;
import com.pelmezo.android.fullcloud.network.NetworkCallback;

public class SeleneProviderRequest extends ApiRequest {

  public static final String URL = "https://api.login-service.example/auth/provider";

  private final String email;

  public SeleneProviderRequest(String email, NetworkCallback networkCallback) {
    // 0 = GET, 30 = timeout
    super(0, URL + "?email=" + Uri.encode(email),
        new SeleneProviderResponseParser(), networkCallback, 30);
    this.email = email;
  }

  @Override
  protected void addParams() {
    if (!TextUtils.isEmpty(email)) {
      mParams.put("email", email);
    }
  }

}
