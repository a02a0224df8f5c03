/*
 * Plain holder filled through setters and written with its snake_case field names as the JSON
 * keys, so the Java names must not be renamed without changing the keys. Strings that are never
 * set stay null.
 */
package com.pelmezo.android.fullcloud.network.retrofit.params;

/**
 * Body of the push registration: which device and token get the pushes of an account.
 */
public class PushRegisterParams {

  private String account_id;
  private String device_id;
  private String push_token;
  private String client_version;
  private String platform;
  /**
   * A primitive, so it always has a value and is false when never set.
   */
  private boolean important_push;
  private String language;
  private String email;
  private String other_platform;
  private String other_token;
  private String client_type;

  public void setAccount_id(String account_id) {
    this.account_id = account_id;
  }

  public void setDevice_id(String device_id) {
    this.device_id = device_id;
  }

  public void setPush_token(String push_token) {
    this.push_token = push_token;
  }

  public void setClient_version(String client_version) {
    this.client_version = client_version;
  }

  public void setPlatform(String platform) {
    this.platform = platform;
  }

  public void setImportant_push(boolean important_push) {
    this.important_push = important_push;
  }

  public void setLanguage(String language) {
    this.language = language;
  }

  public void setEmail(String email) {
    this.email = email;
  }

  public void setOther_platform(String other_platform) {
    this.other_platform = other_platform;
  }

  public void setOther_token(String other_token) {
    this.other_token = other_token;
  }

  /**
   * Named in camelCase, unlike the other setters, but it still fills client_type.
   */
  public void setClientType(String client_type) {
    this.client_type = client_type;
  }
}
