/*
 * Holds how an email address should be signed in: the auth value, an optional auth URL, the
 * address, provider, account type, client id and redirect URI. SeleneProviderResponseParser leaves
 * auth_url null when the reply lacks that key, so callers must check it before use; every other
 * field is required by that parser.
 */
package com.pelmezo.android.fullcloud.network.selene;

public class SeleneProviderResponse {

  public final String auth;
  public final String auth_url;
  public final String email_address;
  public final String provider;
  public final String account_type;

  public final String client_id;
  public final String redirect_uri;

  public String getAuth() {
    return auth;
  }

  public String getAuth_url() {
    return auth_url;
  }

  public String getEmail_address() {
    return email_address;
  }

  public String getProvider() {
    return provider;
  }

  public String getAccount_type() {
    return account_type;
  }

  public String getClient_id() {
    return client_id;
  }

  public String getRedirect_uri() {
    return redirect_uri;
  }

  public SeleneProviderResponse(String auth, String auth_url, String email_address, String provider,
                                String account_type, String client_id, String redirect_uri) {
    this.auth = auth;
    this.auth_url = auth_url;
    this.email_address = email_address;
    this.provider = provider;
    this.account_type = account_type;
    this.client_id = client_id;
    this.redirect_uri = redirect_uri;
  }
}
