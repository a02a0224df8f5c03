package com.pelmezo.android.fullcloud.parser;

import com.pelmezo.android.fullcloud.network.ApiError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parse network in the network response string.
 */
public final class ErrorParser implements Parser<ApiError> {

    @Override
    public final ApiError parse(String json) throws JSONException {
        return parseError(json);
    }

    /**
     * Parse network in the network response data.
     *
     * @param json The response string.
     * @return Parsed object.
     * @throws JSONException Throws JSONException if response is invalid.
     */
    public static ApiError parseError(String json) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);
        // A missing type or message becomes an empty string, so a body with neither still yields
        // an ApiError.
        String type = jsonObject.has("type") ? jsonObject.getString("type") : "";
        String message = jsonObject.has("message") ? jsonObject.getString("message") : "";
        return new ApiError(type, message);
    }
}
