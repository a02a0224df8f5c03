/*
 * Holds the fields of a login request: an email, provider and account type set at construction, a
 * share_data flag drawn from stored consent, and optional credentials and server settings that
 * callers fill in through setters before the object is sent. Every field is public and also has a
 * setter, so both access styles change the same state. Ports are kept as strings, not numbers, and
 * clientId has a setter but no getter.
 */
package com.pelmezo.android.fullcloud.network.retrofit.params;

import com.pelmezo.android.fullcloud.library.SharedPreferencesManager;

public class LoginParams {

  public String email;
  public String password;
  public String code;
  public String provider;
  public String account_type;
  public String server_host;

  public String imap_server_host;
  public String imap_server_port;

  public String smtp_server_host;
  public String smtp_server_port;

  public String clientId;
  /**
   * True unless the user has declined, as read from shared preferences once in the constructor; a
   * later change to the preference does not update an existing instance.
   */
  public boolean share_data;

  public LoginParams(String email, String provider, String account_type) {
    this.email = email;
    this.provider = provider;
    this.account_type = account_type;

    // The stored flag defaults to false, so with no saved choice share_data is true, and only a
    // saved true turns it false.
    share_data = !SharedPreferencesManager.getBoolean("com.pelmezo.android.preference.gdpr_declined", false);
  }

  public String getEmail() {
    return email;
  }

  public void setEmail(String email) {
    this.email = email;
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public String getCode() {
    return code;
  }

  public void setCode(String code) {
    this.code = code;
  }

  public String getProvider() {
    return provider;
  }

  public void setProvider(String provider) {
    this.provider = provider;
  }

  public String getAccount_type() {
    return account_type;
  }

  public void setAccount_type(String account_type) {
    this.account_type = account_type;
  }

  public String getServer_host() {
    return server_host;
  }

  public void setServer_host(String server_host) {
    this.server_host = server_host;
  }

  public String getImap_server_host() {
    return imap_server_host;
  }

  public void setImap_server_host(String imap_server_host) {
    this.imap_server_host = imap_server_host;
  }

  public String getImap_server_port() {
    return imap_server_port;
  }

  public void setImap_server_port(String imap_server_port) {
    this.imap_server_port = imap_server_port;
  }

  public String getSmtp_server_host() {
    return smtp_server_host;
  }

  public void setSmtp_server_host(String smtp_server_host) {
    this.smtp_server_host = smtp_server_host;
  }

  public String getSmtp_server_port() {
    return smtp_server_port;
  }

  public void setSmtp_server_port(String smtp_server_port) {
    this.smtp_server_port = smtp_server_port;
  }

  public void setClientId(String clientId) {
    this.clientId = clientId;
  }
}
