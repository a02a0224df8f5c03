/*
 * Read-only holder; getAccount_id returns null when the body had no account_id.
 */
package com.pelmezo.android.fullcloud.network.retrofit.response;

/**
 * Result of auth/login: the id of the account signed in.
 */
public class LoginResponse {

  private String account_id;

  public String getAccount_id() {
    return account_id;
  }
}
