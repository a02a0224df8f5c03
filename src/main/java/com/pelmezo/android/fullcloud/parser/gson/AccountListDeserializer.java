/*
 * Gson deserializer that turns a JSON array into an ArrayList of Label. It passes the array's
 * string form to AccountListParser.parseAccounts, which parses each object with
 * AccountParser2.parseAccount, then copies the result, in the same order, into a new ArrayList. A
 * JSONException becomes a JsonParseException with its message, and no stack trace is printed.
 */
package com.pelmezo.android.fullcloud.parser.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.pelmezo.android.fullcloud.model.Label;
import com.pelmezo.android.fullcloud.parser.AccountListParser;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public final class AccountListDeserializer implements JsonDeserializer {
  @Override
  public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
      throws JsonParseException {
    return parseElements(json);
  }

  private static ArrayList<Label> parseElements(JsonElement json) throws JsonParseException {
    new AccountListParser();
    ArrayList<Label> result = new ArrayList<Label>();
    try {
      final List<Label> parsedResults = AccountListParser.parseAccounts(json.toString());
      result.addAll(parsedResults);
    } catch (JSONException e) {
      throw new JsonParseException(e.getMessage());
    }
    return result;
  }
}
