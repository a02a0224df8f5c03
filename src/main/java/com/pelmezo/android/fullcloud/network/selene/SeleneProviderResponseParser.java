/*
 * Builds a SeleneProviderResponse from the provider lookup JSON with org.json.
 */
package com.pelmezo.android.fullcloud.network.selene;

import com.pelmezo.android.fullcloud.parser.Parser;

import org.json.JSONException;
import org.json.JSONObject;

public class SeleneProviderResponseParser implements Parser<SeleneProviderResponse> {

  @Override
  public SeleneProviderResponse parse(String response) throws JSONException {
    JSONObject jsonObject = new JSONObject(response);

    String auth = jsonObject.getString("auth");
    String auth_url = null;

    // auth_url is the only optional key; without the has check, getString would throw
    // JSONException and fail the whole parse.
    if (jsonObject.has("auth_url")) {
      auth_url = jsonObject.getString("auth_url");
    }

    // The email_address value is read from the key email.
    String email_address = jsonObject.getString("email");
    String provider = jsonObject.getString("provider");
    String account_type = jsonObject.getString("account_type");

    String client_id = jsonObject.getString("client_id");
    String redirect_uri = jsonObject.getString("redirect_uri");

    return new SeleneProviderResponse(auth, auth_url, email_address, provider,
        account_type, client_id, redirect_uri);
  }
}
