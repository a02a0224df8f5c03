package com.pelmezo.android.fullcloud.parser;

import com.pelmezo.android.fullcloud.model.Message;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Parse message list from the server response string.
 */
public final class MessageListParser implements Parser<List<Message>> {

    /**
     * MessageListParser public constructor.
     */
    public MessageListParser() {
    }

    @Override
    public final List<Message> parse(String json) throws JSONException {
        return parseMessages(json);
    }

    /**
     * Parse messages list from the response string.
     *
     * @param json The response string.
     * @return Parsed object.
     * @throws JSONException Throws JSONException if response is invalid.
     */
    public static List<Message> parseMessages(String json) throws JSONException {
        JSONArray jsonArray = new JSONArray(json);
        int length = jsonArray.length();
        List<Message> messageList = new ArrayList<>(length);
        for (int counter = 0; counter < length; counter++) {
            String msgStr = jsonArray.getString(counter);
            // parseMessage returns null for an account with no signed-in user. Unlike
            // ThreadListParser, these nulls are added, so the list can hold null entries.
            Message message = new MessageParser().parseMessage(msgStr);
            messageList.add(message);
        }
        return messageList;
    }
}
