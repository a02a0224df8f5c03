/*
 * Gson deserializer that builds a Message by passing the element's string form to
 * MessageParser.parseMessage. On a JSONException it prints the stack trace and throws
 * JsonParseException with the original message, so Gson reports the failure instead of returning a
 * partial object.
 */
package com.pelmezo.android.fullcloud.parser.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.pelmezo.android.fullcloud.model.Message;
import com.pelmezo.android.fullcloud.parser.MessageParser;

import java.lang.reflect.Type;

import org.json.JSONException;

public final class MessageDeserializer implements JsonDeserializer {
  @Override
  public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
      throws JsonParseException {
    return parseElement(json);
  }

  private static Message parseElement(JsonElement json) throws JsonParseException {
    new MessageParser();
    try {
      return MessageParser.parseMessage(json.toString());
    } catch (JSONException e) {
      e.printStackTrace();
      throw new JsonParseException(e.getMessage());
    }
  }
}
