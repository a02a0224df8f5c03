/*
 * Writes one JSON element back to a string, parses it with FolderParser.parseFolder and returns
 * the resulting ConversationThread. A JSONException raised there is printed and rethrown as
 * JsonParseException that carries only its message, so the failure propagates out of Gson's parse.
 */
package com.pelmezo.android.fullcloud.parser.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.pelmezo.android.fullcloud.model.ConversationThread;
import com.pelmezo.android.fullcloud.parser.FolderParser;

import java.lang.reflect.Type;

import org.json.JSONException;

/**
 * Gson adapter that builds a ConversationThread through FolderParser.
 */
public final class LabelDeserializer implements JsonDeserializer {
  @Override
  public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
      throws JsonParseException {
    return parseElement(json);
  }

  private static ConversationThread parseElement(JsonElement json) throws JsonParseException {
    new FolderParser();
    try {
      return FolderParser.parseFolder(json.toString());
    } catch (JSONException e) {
      e.printStackTrace();
      throw new JsonParseException(e.getMessage());
    }
  }
}
