package com.pelmezo.android.fullcloud.parser;

import com.pelmezo.android.fullcloud.model.MailThread;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Parse thread data from the server response string.
 */
public final class ThreadListParser implements Parser<List<MailThread>> {

    @Override
    public final List<MailThread> parse(String json) throws JSONException {
        return parseThreads(json);
    }

    /**
     * Parse the server response string
     *
     * @param json The response string
     * @return Parsed object.
     * @throws JSONException Throws JSONException if response is invalid.
     */
    public static List<MailThread> parseThreads(String json) throws JSONException {
        JSONArray jsonArray = new JSONArray(json);
        int threadsCount = jsonArray.length();
        List<MailThread> mailThreads = new ArrayList<>(threadsCount);
        for (int counter = 0; counter < threadsCount; counter++) {
            // Each element is read back as a string and parsed as its own object.
            String threadStr = jsonArray.getString(counter);
            MailThread thread = new ThreadParser().parseThread(threadStr);
            // Null threads, from accounts without a signed-in user, are left out. The result can
            // therefore be shorter than the array.
            if(thread != null) mailThreads.add(thread);
        }
        return mailThreads;
    }
}
