/*
 * Holds the result of a login lookup: email, password, account type, IMAP and SMTP hosts and
 * ports, an EAS host and a username, all as strings. The fields are public final and are also
 * exposed through getters, so no value can change after construction.
 */
package com.pelmezo.android.fullcloud.network.selene;

public class SeleneLoginResponse {

  public final String email;
  public final String password;
  public final String accountType;

  public final String imapHost;
  public final String imapPort;
  public final String smtpHost;
  public final String smtpPort;

  /**
   * SeleneLoginResponseParser fills this from the server_host key, not from an EAS-specific key.
   */
  public final String easHost;
  public final String username;

  public SeleneLoginResponse(String email, String password, String accountType, String imapHost, String imapPort, String smtpHost, String smtpPort,
                             String easHost, String username) {
    this.email = email;
    this.password = password;
    this.accountType = accountType;
    this.imapHost = imapHost;
    this.imapPort = imapPort;
    this.smtpHost = smtpHost;
    this.smtpPort = smtpPort;
    this.easHost = easHost;
    this.username = username;
  }

  public String getEmail() {
    return email;
  }

  public String getPassword() {
    return password;
  }

  public String getAccountType() {
    return accountType;
  }

  public String getImapHost() {
    return imapHost;
  }

  public String getSmtpHost() {
    return smtpHost;
  }

  public String getSmtpPort() {
    return smtpPort;
  }

  public String getEasHost() {
    return easHost;
  }

  public String getUsername() {
    return username;
  }

  public String getImapPort() {
    return imapPort;
  }
}
