/*
 * Turns a login JSON reply into a SeleneLoginResponse by reading nine keys with org.json.
 */
package com.pelmezo.android.fullcloud.network.selene;

import com.pelmezo.android.fullcloud.parser.Parser;

import org.json.JSONException;
import org.json.JSONObject;

public class SeleneLoginResponseParser implements Parser<SeleneLoginResponse> {
  @Override
  public SeleneLoginResponse parse(String response) throws JSONException {
    JSONObject jsonObject = new JSONObject(response);

    // getString throws JSONException when a key is missing, so all nine keys are required;
    // org.json coerces numbers to text, so a port sent as a number still parses.
    String email = jsonObject.getString("email_address");
    String password = jsonObject.getString("password");
    String accountType = jsonObject.getString("account_type");
    String imapHost = jsonObject.getString("imap_server_host");
    String imapPort = jsonObject.getString("imap_server_port");
    String smtpHost = jsonObject.getString("smtp_server_host");
    String smtpPort = jsonObject.getString("smtp_server_port");
    String easHost= jsonObject.getString("server_host");
    String username = jsonObject.getString("username");

    return new SeleneLoginResponse(email, password, accountType, imapHost, imapPort, smtpHost, smtpPort, easHost, username);
  }
}
