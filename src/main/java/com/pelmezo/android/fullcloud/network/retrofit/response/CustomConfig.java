/*
 * Carries a mail server setup: a provider name plus a host, port and username for each of IMAP,
 * SMTP and EAS, with no password fields. Every value, ports included, is a string, and each
 * snake_case field is read and written only through its camelCase getter and setter.
 */
package com.pelmezo.android.fullcloud.network.retrofit.response;

import java.io.Serializable;

/**
 * Serializable so an instance can be written and restored whole through Java serialization; every
 * field is a String, which is itself serializable.
 */
public class CustomConfig implements Serializable {

  private String provider;

  private String imap_server_host;
  /**
   * Ports are kept as text, so a caller that needs a number must parse it and handle a null or
   * non-numeric value.
   */
  private String imap_server_port;
  private String smtp_server_host;
  private String smtp_server_port;
  private String eas_server_host;
  private String eas_server_port;

  private String imap_username;
  private String smtp_username;
  private String eas_username;

  public String getProvider() {
    return provider;
  }

  public void setProvider(String provider) {
    this.provider = provider;
  }

  public String getImapServerHost() {
    return imap_server_host;
  }

  public void setImapServerHost(String imap_server_host) {
    this.imap_server_host = imap_server_host;
  }

  public String getImapServerPort() {
    return imap_server_port;
  }

  public void setImapServerPort(String imap_server_port) {
    this.imap_server_port = imap_server_port;
  }

  public String getSmtpServerHost() {
    return smtp_server_host;
  }

  public void setSmtpServerHost(String smtp_server_host) {
    this.smtp_server_host = smtp_server_host;
  }

  public String getSmtpServerPort() {
    return smtp_server_port;
  }

  public void setSmtpServerPort(String smtp_server_port) {
    this.smtp_server_port = smtp_server_port;
  }

  public String getEasServerHost() {
    return eas_server_host;
  }

  public void setEasServerHost(String eas_server_host) {
    this.eas_server_host = eas_server_host;
  }

  public String getEasServerPort() {
    return eas_server_port;
  }

  public void setEasServerPort(String eas_server_port) {
    this.eas_server_port = eas_server_port;
  }

  public String getImapUsername() {
    return imap_username;
  }

  public void setImapUsername(String imap_username) {
    this.imap_username = imap_username;
  }

  public String getSmtpUsername() {
    return smtp_username;
  }

  public void setSmtpUsername(String smtp_username) {
    this.smtp_username = smtp_username;
  }

  public String getEasUsername() {
    return eas_username;
  }

  public void setEasUsername(String eas_username) {
    this.eas_username = eas_username;
  }
}
