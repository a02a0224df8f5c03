/*
 * Turns one thread JSON object from the server into a MailThread, including its full messages
 * parsed through MessageListParser. The account is resolved first through Session. A thread of an
 * unknown account gives null, which ThreadListParser drops, and the account's organization unit
 * decides whether tags come from "folders" or "labels". Any other missing required key makes
 * org.json throw JSONException.
 */
package com.pelmezo.android.fullcloud.parser;

import android.text.TextUtils;

import com.pelmezo.android.fullcloud.model.Contact;
import com.pelmezo.android.fullcloud.model.Label;
import com.pelmezo.android.fullcloud.model.MailThread;
import com.pelmezo.android.fullcloud.model.Message;
import com.pelmezo.android.fullcloud.model.UserSession;
import com.pelmezo.android.fullcloud.library.Session;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parse thread data from the server response string.
 */
public final class ThreadParser implements Parser<MailThread> {

    @Override
    public final MailThread parse(String json) throws JSONException {
        return parseThread(json);
    }

    /**
     * Parse thread data from the response string.
     *
     * @param json The response string
     * @return Parsed object
     * @throws JSONException Throws JSONException if response is invalid.
     */
    public static MailThread parseThread(String json) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);
        String accountId = jsonObject.getString("account_id");
        UserSession user = Session.getInstance().getUserByAccountId(accountId);
        // Because it returns this early, a thread of an unknown account needs none of its other
        // keys.
        if(user == null) return null;

        String labelsJson;
        // An account whose organization unit is "folder" reads the "folders" array; any other
        // value, including null, reads "labels".
        if(TextUtils.equals("folder", user.mAccount.mOrganizationUnit)) {
            labelsJson = jsonObject.getString("folders");
        }else {
            labelsJson = jsonObject.getString("labels");
        }
        List<Label> labels = AccountListParser.parseAccounts(labelsJson);
        boolean isUnread = jsonObject.getBoolean("unread");
        boolean isStarred = jsonObject.getBoolean("starred");
        boolean isImportant = jsonObject.getBoolean("important");
        String threadId = jsonObject.getString("id");
        String subject = jsonObject.getString("subject");
        long lastMessageTimestamp = jsonObject.getLong("last_message_timestamp");
        long firstMessageTimestamp = jsonObject.getLong("first_message_timestamp");
        String participantsJson = jsonObject.getString("participants");
        // An empty participants string makes parseAddresses return null rather than an empty list.
        List<Contact> participants = AddressListParser.parseAddresses(participantsJson);
        String snippet = jsonObject.getString("snippet");
        String messagesJson = jsonObject.getString("messages");
        // Each message goes through MessageParser, which repeats the account check per message.
        List<Message> messages = MessageListParser.parseMessages(messagesJson);
        // version and lastMessageTimestamp later decide in SaveThreadTask whether this thread
        // replaces the stored one.
        int version = jsonObject.getInt("version");

        // The flags are passed as unread, starred, important, in the order the constructor
        // expects.
        return new MailThread(threadId, accountId, subject, lastMessageTimestamp, firstMessageTimestamp, participants, snippet,
                labels, messages, isUnread, isStarred, isImportant, version);
    }
}
