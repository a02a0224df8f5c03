package com.pelmezo.android.fullcloud.parser;

import com.pelmezo.android.fullcloud.model.Label;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Provide parsing functionality for a json array of label objects
 */
public final class AccountListParser implements Parser {

  @Override
  public Object parse(String arrayString) throws JSONException {
    return parseAccounts(arrayString);
  }

  /**
   * Parse the string containing an array of objects and convert it into a list
   * of Label objects
   *
   * @param arrayString Json String of an array of objects
   * @return a list of Label Object
   */
  public static List<Label> parseAccounts (String arrayString) throws JSONException {
    // Throws JSONException if the text is not an array or an element is not an object. An empty
    // array yields an empty list.
    JSONArray jsonArray = new JSONArray(arrayString);
    final int length = jsonArray.length();
    final List<Label> result = new ArrayList<Label>(length);
    new AccountParser2();
    for (int i = 0; i < length; i++) {
      // Each element is turned back into text because AccountParser2 only accepts a JSON string.
      String accountString = jsonArray.getJSONObject(i).toString();
      result.add(AccountParser2.parseAccount(accountString));
    }
    return result;
  }
}
