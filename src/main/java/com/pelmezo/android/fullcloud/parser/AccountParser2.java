package com.pelmezo.android.fullcloud.parser;

import com.pelmezo.android.fullcloud.model.Label;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provide parsing functionality for a single label object
 */
public final class AccountParser2 implements Parser {
  @Override
  public Object parse(String jsonString) throws JSONException {
    return parseAccount(jsonString);
  }

  /**
   * Parse a label object with the keys "name", "id", "display_name" and the optional
   * keys "object" and "account_id".
   *
   * @param jsonString Json String of a single object
   * @return a Label Object
   */
  public static Label parseAccount(String jsonString) throws JSONException {
    JSONObject jsonObject = new JSONObject(jsonString);
    final String name = jsonObject.getString("name");
    final String id = jsonObject.getString("id");
    final String displayName = jsonObject.getString("display_name");
    // "object" and "account_id" are optional and become null when absent. A missing "name", "id"
    // or "display_name" throws JSONException.
    final String organizationUnit = jsonObject.has("object") ? jsonObject.getString("object") : null;
    final String accountId = jsonObject.has("account_id") ? jsonObject.getString("account_id") : null;
    return new Label(name, id, displayName, organizationUnit, accountId);
  }
}
