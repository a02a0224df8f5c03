package com.pelmezo.android.fullcloud.parser;

import org.json.JSONException;

/**
 * Parser interface for parsing the server response.
 *
 */
public interface Parser<O> {
    /**
     * Parse the server response string passed.
     *
     * @param json The server response string.
     * @return Server response object.
     * @throws JSONException Throws JSONException if server response is invalid/.
     */
    O parse(String json) throws JSONException;
}
