/*
 * Parses a JSON array into a list of ConversationThread in element order, passing each element's
 * string form to FolderParser.parseFolder. The raw input is logged at debug level first, and a
 * malformed array or element throws JSONException.
 */
package com.pelmezo.android.fullcloud.parser;

import android.util.Log;

import com.pelmezo.android.fullcloud.model.ConversationThread;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public final class LabelListParser implements Parser {
  @Override
  public Object parse(String jsonString) throws JSONException {
    Log.d("robin", jsonString);
    JSONArray jsonArray = new JSONArray(jsonString);
    final int length = jsonArray.length();
    final List<ConversationThread> result = new ArrayList<ConversationThread>(length);
    for (int i = 0; i < length; i++) {
      String accountString = jsonArray.getString(i);
      new FolderParser();
      result.add(FolderParser.parseFolder(accountString));
    }
    return result;
  }
}
