/*
 * Read-only holder of the provider lookup; JSON keys map to fields by name or through
 * SerializedName, and the auth field is read only through isOAuth.
 */
package com.pelmezo.android.fullcloud.network.retrofit.response;

import com.google.gson.annotations.SerializedName;

/**
 * Result of auth/provider: how an address signs in. auth_url is null when the response has none.
 */
public class ProviderResponse {

  private String auth;
  @SerializedName("auth_url") private String authUrl;
  private String email;
  private String provider;
  @SerializedName("account_type") private String accountType;
  @SerializedName("client_id") private String clientId;
  @SerializedName("redirect_uri") private String redirectUri;

  public String getAuthUrl() {
    return authUrl;
  }

  public String getEmail() {
    return email;
  }

  public String getProvider() {
    return provider;
  }

  public String getAccountType() {
    return accountType;
  }

  public String getClientId() {
    return clientId;
  }

  public String getRedirectUri() {
    return redirectUri;
  }

  /**
   * Both "oauth" and "oauth2" sign in through the provider's web page.
   */
  public boolean isOAuth() {
    // The check is case-sensitive and null-safe, so "OAuth2" or a missing auth gives false.
    return "oauth".equals(auth) || "oauth2".equals(auth);
  }
}
