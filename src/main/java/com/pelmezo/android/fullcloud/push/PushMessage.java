package com.pelmezo.android.fullcloud.push;

import android.util.Log;

import com.pelmezo.android.fullcloud.model.Contact;
import com.pelmezo.android.fullcloud.parser.AddressListParser;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one pushed message as parsed from a JSON payload or an FCM data map.
 */
public final class PushMessage {
    /**
     * The subject of the pushed message
     */
    public String subject;

    /**
     * The sender of the pushed message
     */
    public List<Contact> senders;
    /**
     * The thread associated with the message
     */
    public String threadId;
    /**
     * The corresponding account id
     */
    public String accountId;
    /**
     * The id of the message
     */
    public String msgId;
    /**
     * The message snippet
     */
    public String snippet;
    /**
     * Flag that tells if the message in question is marked as important
     */
    public boolean important;

    /**
     * Parses a push message from a JSON object
     *
     * @param json The JSON object to parse
     * @return A not null push message
     * @throws JSONException if there was an error parsing the JSON object
     */
    public static PushMessage fromJson(final JSONObject json) throws JSONException {
        final PushMessage pm = new PushMessage();

        // getString throws JSONException for a missing key, so these five keys are required and
        // the exception reaches the caller.
        pm.threadId = json.getString("thread_id");
        pm.accountId = json.getString("account_id");
        pm.msgId = json.getString("msg_id");
        pm.subject = json.getString("subject");
        pm.snippet = json.getString("snippet");

        // A sender list that fails to parse leaves senders null instead of failing the whole
        // message, so callers must accept null senders.
        try {
            pm.senders = new AddressListParser().parseAddresses(json.getString("sender"));
        } catch (JSONException ex) {
            Log.e("parsing error", "parse from list in notification: " + json.getString("sent_from"));
            pm.senders = null;
        }

        return pm;
    }

    public static PushMessage fromMap(Map<String, String> map) {
        final PushMessage pm = new PushMessage();

        // Map lookups give null for absent keys, so unlike fromJson a missing field yields null
        // instead of an exception.
        pm.threadId = map.get("thread_id");
        pm.accountId = map.get("account_id");
        pm.msgId = map.get("msg_id");
        pm.subject = map.get("subject");
        pm.snippet = map.get("snippet");

        try {
            pm.senders = new AddressListParser().parseAddresses(map.get("sender"));
        } catch (JSONException ex) {
            Log.e("parsing error", "parse from list in notification: " + map.get("sent_from"));
            pm.senders = null;
        }

        final HashSet<Contact> senders = new HashSet<Contact>();
        if (pm.senders != null) {
            senders.addAll(pm.senders);
        }
        // Only the exact string "True" marks the message important; "true" or any other value
        // gives false.
        pm.important = "True".equals(map.get("important"));

        return pm;
    }
}
