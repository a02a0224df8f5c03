/*
 * Gson deserializer that turns a JSON array into an ArrayList of MailThread. It passes the
 * element's string form to ThreadListParser.parseThreads and copies the returned list, in the same
 * order, into a new ArrayList. A JSONException is converted to JsonParseException with its
 * message, and no stack trace is printed.
 */
package com.pelmezo.android.fullcloud.parser.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.pelmezo.android.fullcloud.model.MailThread;
import com.pelmezo.android.fullcloud.parser.ThreadListParser;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public final class ParticipantListDeserializer implements JsonDeserializer {
  @Override
  public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
      throws JsonParseException {
    return parseElements(json);
  }

  private static ArrayList<MailThread> parseElements(JsonElement json) throws JsonParseException {
    new ThreadListParser();
    ArrayList<MailThread> result = new ArrayList<MailThread>();
    try {
      final List<MailThread> parsedResults = ThreadListParser.parseThreads(json.toString());
      result.addAll(parsedResults);
    } catch (JSONException e) {
      throw new JsonParseException(e.getMessage());
    }
    return result;
  }
}
