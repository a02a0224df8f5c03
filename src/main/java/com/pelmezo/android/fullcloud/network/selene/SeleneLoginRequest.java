/*
 * Sends a login as a POST and parses the reply with AccountMessageParser. The general constructor
 * covers password or authorization-code logins; the other two chain to it and then add either
 * manual IMAP/SMTP settings or EAS settings. addParams copies only non-empty values into mParams,
 * so which keys appear depends on which fields each constructor leaves null or empty.
 */
package com.pelmezo.android.fullcloud.network.selene;

import android.text.TextUtils;

import com.pelmezo.android.fullcloud.library.SharedPreferencesManager;
import com.pelmezo.android.fullcloud.network.ApiRequest;
import com.pelmezo.android.fullcloud.network.NetworkCallback;
import com.pelmezo.android.fullcloud.parser.AccountMessageParser;

public class SeleneLoginRequest extends ApiRequest {

  public static final String URL = "https://api.login-service.example/auth/login";

  private final String email;
  private final String password;
  private final String accountType;
  private final String host;
  private final String provider;
  private final String clientId;
  private final String redirectUri;

  // Custom Fields
  private String imapUsername;
  /**
   * The custom and EAS fields are not final because the general constructor leaves them null and
   * only the two chained constructors assign them after this(...).
   */
  private String imapPassword;
  private String imapHost;
  private String imapPort;

  private String smtpUsername;
  private String smtpPassword;
  private String smtpHost;
  private String smtpPort;

  // EAS Fields
  private String easUsername;
  private String easPassword;
  private String easHost;
  private String easPort;

  private boolean shareData;

  public SeleneLoginRequest(String email, String password, String accountType, String provider,
                            String host, String clientId, String redirectUri,
                            NetworkCallback networkCallback) {
    // 1 = POST, 30 = timeout
    super(1, URL, new AccountMessageParser(), networkCallback, 30);
    this.email = email;
    this.password = password;
    this.accountType = accountType;
    this.host = host;
    this.provider = provider;
    this.clientId = clientId;
    this.redirectUri = redirectUri;

    // Read once from the declined flag in shared preferences; the default of false means
    // share_data is true when no choice was saved.
    shareData = !SharedPreferencesManager.getBoolean("com.pelmezo.android.preference.gdpr_declined", false);
  }

  public SeleneLoginRequest(String email, NetworkCallback networkCallback,
                            String imapUsername, String imapPassword,
                            String imapHost, String imapPort, String smtpUsername,
                            String smtpPassword, String smtpHost, String smtpPort,
                            String clientId, String redirectUri) {
    // Chains with a null password and an empty host, so neither password, code nor server_host is
    // sent; provider and account_type are both set to custom.
    this(email, null, "custom", "custom",
        "", clientId, redirectUri, networkCallback);
    this.imapUsername = imapUsername;
    this.imapPassword = imapPassword;
    this.imapHost = imapHost;
    this.imapPort = imapPort;
    this.smtpUsername = smtpUsername;
    this.smtpPassword = smtpPassword;
    this.smtpHost = smtpHost;
    this.smtpPort = smtpPort;
  }

  public SeleneLoginRequest(String email, String password, NetworkCallback networkCallback,
                            String easUsername, String easHost, String easPort, String clientId,
                            String redirectUri) {
    // The password is stored in easPassword, not the general password slot, so it is sent only as
    // eas_password and the code/password branch in addParams is skipped.
    this(email, null, "eas", "eas",
        "", clientId, redirectUri, networkCallback);

    this.easUsername = easUsername;
    this.easPassword = password;
    this.easHost = easHost;
    this.easPort = easPort;
  }

  @Override
  protected void addParams() {
    // TextUtils.isEmpty treats null and empty alike, so every guarded key is left out rather than
    // sent blank.
    if (!TextUtils.isEmpty(email)) {
      mParams.put("email", email);
    }

    // Manual settings
    if (!TextUtils.isEmpty(imapPassword)) {
      mParams.put("imap_password", imapPassword);
    }

    if (!TextUtils.isEmpty(smtpPassword)) {
      mParams.put("smtp_password", smtpPassword);
    }

    // EAS fields
    if (!TextUtils.isEmpty(easPassword)) {
      mParams.put("eas_password", easPassword);
    }

    if (!TextUtils.isEmpty(password)) {
      // accountType must be non-null whenever a password is set, because equals is called on it.
      // For auth or gmail the value goes out as code; any other type sends it as password.
      if (accountType.equals("auth") || accountType.equals("gmail")) {
        mParams.put("code", password);
      } else {
        mParams.put("password", password);
      }
    }

    if (!TextUtils.isEmpty(provider)) {
      mParams.put("provider", provider);
    }

    if (!TextUtils.isEmpty(accountType)) {
      mParams.put("account_type", accountType);
    }

    if (!TextUtils.isEmpty(host)) {
      mParams.put("server_host", host);
    }

    if (!TextUtils.isEmpty(imapUsername)) {
      mParams.put("imap_username", imapUsername);
    }

    if (!TextUtils.isEmpty(imapHost)) {
      mParams.put("imap_server_host", imapHost);
    }

    if (!TextUtils.isEmpty(imapPort)) {
      mParams.put("imap_server_port", imapPort);
    }

    if (!TextUtils.isEmpty(smtpUsername)) {
      mParams.put("smtp_username", smtpUsername);
    }

    if (!TextUtils.isEmpty(smtpHost)) {
      mParams.put("smtp_server_host", smtpHost);
    }

    if (!TextUtils.isEmpty(smtpPort)) {
      mParams.put("smtp_server_port", smtpPort);
    }

    // EAS Fields
    if (!TextUtils.isEmpty(easUsername)) {
      mParams.put("eas_username", easUsername);
    }

    if (!TextUtils.isEmpty(easHost)) {
      mParams.put("eas_server_host", easHost);
    }

    if (!TextUtils.isEmpty(easPort)) {
      mParams.put("eas_server_port", easPort);
    }

    if (!TextUtils.isEmpty(clientId)) {
      mParams.put("client_id", clientId);
    }

    if (!TextUtils.isEmpty(redirectUri)) {
      mParams.put("redirect_uri", redirectUri);
    }

    // share_data is the one key that is always sent, even when false.
    mParams.put("share_data", shareData);
  }

  @Override
  public void addHeaders() {
    super.addHeaders();
  }

}
