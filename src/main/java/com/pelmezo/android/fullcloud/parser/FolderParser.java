/*
 * Parses one thread object in conversation format into a ConversationThread that carries message
 * ids instead of full messages. Unlike ThreadParser, it never returns null for an unknown account:
 * such a thread still parses and reads its tags from "labels". Any missing required key makes
 * org.json throw JSONException.
 */
package com.pelmezo.android.fullcloud.parser;

import android.text.TextUtils;

import com.pelmezo.android.fullcloud.library.Session;
import com.pelmezo.android.fullcloud.model.Contact;
import com.pelmezo.android.fullcloud.model.ConversationThread;
import com.pelmezo.android.fullcloud.model.Label;
import com.pelmezo.android.fullcloud.model.UserSession;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parse conversation thread response from server.
 */
public final class FolderParser implements Parser<ConversationThread> {

    @Override
    public final ConversationThread parse(String json) throws JSONException {
        return parseFolder(json);
    }

    /**
     * Parse folder thread from conversation format.
     *
     * @param json The response string
     * @throws org.json.JSONException Throws JSONException if response is invalid.
     */
    public static ConversationThread parseFolder(String json) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);
        String labelsJson;
        // As in ThreadParser, the choice between folders and labels follows this thread's account.
        UserSession user = Session.getInstance().getUserByAccountId(jsonObject.getString("account_id"));
        // A null user, or any organization unit other than "folder", falls through to "labels".
        if(user != null && TextUtils.equals("folder", user.mAccount.mOrganizationUnit)) {
            labelsJson = jsonObject.getString("folders");
        }else {
            labelsJson = jsonObject.getString("labels");
        }
        // Each tag entry becomes a Label through AccountListParser.
        List<Label> labels = AccountListParser.parseAccounts(labelsJson);
        boolean isUnread = jsonObject.getBoolean("unread");
        boolean isStarred = jsonObject.getBoolean("starred");
        boolean important = jsonObject.getBoolean("important");
        String threadId = jsonObject.getString("id");
        // account_id is read a second time here; the first read served only the session lookup.
        String accountId = jsonObject.getString("account_id");
        String subject = jsonObject.getString("subject");
        long lastMessageTimestamp = jsonObject.getLong("last_message_timestamp");
        long firstMessageTimestamp = jsonObject.getLong("first_message_timestamp");
        String participantsJson = jsonObject.getString("participants");
        // An empty participants string makes parseAddresses return null rather than an empty list.
        List<Contact> participants = AddressListParser.parseAddresses(participantsJson);
        String snippet = jsonObject.getString("snippet");
        int version = jsonObject.getInt("version");
        // Only the ids are kept; the ConversationThread holds no Message objects.
        List<String> messageIds = new MessageIdListParser().parseMessageIds(jsonObject.getString("message_ids"));

        // UpdateThreadTask later copies this object's version, unread flag and tags onto the
        // stored thread.
        return new ConversationThread(threadId, accountId, subject, lastMessageTimestamp, firstMessageTimestamp, participants, snippet,
                labels, isUnread, isStarred, important, version, messageIds);
    }
}
