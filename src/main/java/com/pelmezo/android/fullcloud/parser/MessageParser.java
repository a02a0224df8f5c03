/*
 * Turns one message JSON object into a Message, returning null when its account is not known to
 * Session. It works out a local id from client_msg_id or local_id, parses the address lists
 * through AddressListParser and the files through AttachmentListParser, and chooses where tags
 * come from by the account's organization unit. Missing required keys such as id, subject or date
 * make org.json throw JSONException.
 */
package com.pelmezo.android.fullcloud.parser;

import android.text.TextUtils;

import com.pelmezo.android.fullcloud.model.Attachment;
import com.pelmezo.android.fullcloud.model.Contact;
import com.pelmezo.android.fullcloud.model.Label;
import com.pelmezo.android.fullcloud.model.Message;
import com.pelmezo.android.fullcloud.library.Session;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parse messages from the server response data.
 */
public final class MessageParser implements Parser<Message> {

    /**
     * MessageParser public constructor.
     */
    public MessageParser() {
    }

    @Override
    public final Message parse(String json) throws JSONException {
        return parseMessage(json);
    }

    /**
     * Parse message from the response string.
     *
     * @param json The response string.
     * @return Parsed object.
     * @throws JSONException Throws JSONException if response is invalid.
     */
    public static Message parseMessage(String json) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);
        String accountId = jsonObject.getString("account_id");
        // Returning here also guarantees that the later getUserByAccountId lookup for this account
        // is non-null.
        if(Session.getInstance().getUserByAccountId(accountId) == null) return null;

        String client_msg_id = jsonObject.has("client_msg_id") && !jsonObject.isNull("client_msg_id") ? jsonObject.getString("client_msg_id") : null;
        // Stays -1 when neither client_msg_id nor local_id yields a value.
        long local_id = -1;
        if (!TextUtils.isEmpty(client_msg_id)) {
            try {
                // client_msg_id is read as a base-36 number, so "10" gives 36 and "z" gives 35;
                // text that isn't base 36, or that overflows a long, throws and leaves -1.
                local_id = Long.parseLong(client_msg_id, 36);
            } catch (NumberFormatException e) {
                //Ignore
            }
        }
        // An explicit local_id always overrides the value taken from client_msg_id.
        if (jsonObject.has("local_id")) {
            local_id = jsonObject.getLong("local_id");
        }
        String messageId = jsonObject.getString("id");
        String subject = jsonObject.getString("subject");
        String fromJson = jsonObject.getString("from");
        List<Contact> from = AddressListParser.parseAddresses(fromJson);
        String toJson = jsonObject.getString("to");
        List<Contact> to = AddressListParser.parseAddresses(toJson);
        String ccJson = jsonObject.getString("cc");
        List<Contact> cc = AddressListParser.parseAddresses(ccJson);
        String bccJson = jsonObject.getString("bcc");
        List<Contact> bcc = AddressListParser.parseAddresses(bccJson);
        long timestamp = jsonObject.getLong("date");
        String threadId = jsonObject.getString("thread_id");
        String filesJson = jsonObject.getString("files");
        // Attachments are built with a null local uri.
        List<Attachment> attachments = new AttachmentListParser(null).parseAttachments(filesJson);
        String snippet = jsonObject.getString("snippet");
        String body = null;
        // body stays null when the key is absent, and that null then feeds the refined fallbacks
        // below.
        if (jsonObject.has("body")) {
            body = jsonObject.getString("body");
        }

        boolean isUnread = jsonObject.getBoolean("unread");
        //if refined body is null, keep the body as refined body
        String refinedBody = jsonObject.isNull("refined_body") ? body : jsonObject.getString("refined_body");
        //if refined html is null, keep the refined body as refined html
        String refinedHtml = !jsonObject.isNull("refined_html") ? jsonObject.getString("refined_html") : refinedBody;
        List<Label> labels = new ArrayList<>();
        // As in ThreadParser, the choice between folder and labels follows this message's account.
        if(TextUtils.equals("folder", Session.getInstance().getUserByAccountId(accountId).mAccount.mOrganizationUnit)) {
            // getString runs before the isNull check, so a missing "folder" key throws, while a
            // null folder adds no label.
            String folderJson = jsonObject.getString("folder");
            if(!jsonObject.isNull("folder")) {
                // A folder is a single object, parsed by AccountParser2 into one Label.
                Label folder = new AccountParser2().parseAccount(folderJson);
                labels.add(folder);
            }
        }else {
            String labelsJson = jsonObject.getString("labels");
            labels.addAll(AccountListParser.parseAccounts(labelsJson));
        }
        boolean important = jsonObject.getBoolean("important");
        // Only refinedHtml is passed on; refinedBody matters only as its fallback.
        return new Message(local_id, messageId, accountId, subject, labels, from, to, cc, bcc,
                timestamp, threadId, attachments, snippet, body, refinedHtml, isUnread, important);
    }
}
