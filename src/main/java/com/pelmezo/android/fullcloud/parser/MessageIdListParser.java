/*
 * Turns the text of a JSON array into a list of its entries as strings, sized to the array length
 * up front.
 */
package com.pelmezo.android.fullcloud.parser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Parses the message_ids array of a conversation thread, keeping the array order.
 */
public final class MessageIdListParser {

    public List<String> parseMessageIds(String json) throws JSONException {
        JSONArray jsonArray = new JSONArray(json);
        List<String> messageIds = new ArrayList<>(jsonArray.length());
        for (int i = 0; i < jsonArray.length(); i++) {
            // getString turns non-string entries into text, so 42 becomes "42"; text that is not
            // an array makes the JSONArray constructor throw JSONException.
            messageIds.add(jsonArray.getString(i));
        }
        return messageIds;
    }
}
