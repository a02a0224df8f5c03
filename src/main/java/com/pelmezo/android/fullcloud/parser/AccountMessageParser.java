/*
 * Reads the server's reply to adding an account, pairing its account_id with its message in a
 * NameValue; if either key is missing, getString throws JSONException.
 */
package com.pelmezo.android.fullcloud.parser;

import com.pelmezo.android.fullcloud.model.NameValue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parse account specific data from server response. (Adding an account)
 */
public final class AccountMessageParser implements Parser<NameValue> {

    @Override
    public final NameValue parse(String json) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);
        String id = jsonObject.getString("account_id");
        String message = jsonObject.getString("message");
        return new NameValue(id, message);
    }
}
