package com.pelmezo.android.fullcloud.parser;

import android.text.TextUtils;

import com.pelmezo.android.fullcloud.library.Util;
import com.pelmezo.android.fullcloud.model.Contact;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parse address list from the server response string.
 */
public final class AddressListParser implements Parser<List<Contact>> {

    @Override
    public final List<Contact> parse(String json) throws JSONException {
        return parseAddresses(json);
    }

    /**
     * Parse contact list from the server response string.
     *
     * @param jsonStr The response string.
     * @return Parsed object.
     * @throws JSONException Throws JSONException if response is invalid.
     */
    public static List<Contact> parseAddresses(String jsonStr) throws JSONException {
        // Null or empty input returns null, not an empty list, so callers must check for null.
        if(!TextUtils.isEmpty(jsonStr)) {
            JSONArray jsonArray = new JSONArray(jsonStr);
            int amount = jsonArray.length();
            List<Contact> addresses = new ArrayList<>();
            for (int counter = 0; counter < amount; counter++) {
                // Every element must be a JSON object. email and name are read through
                // Util.getString.
                JSONObject jsonObject = jsonArray.getJSONObject(counter);
                Contact contact = Contact.ofContact(Util.getString(jsonObject, "email"),
                        Util.getString(jsonObject, "name"));
                addresses.add(contact);
            }
            return addresses;
        }

        return null;
    }
}
