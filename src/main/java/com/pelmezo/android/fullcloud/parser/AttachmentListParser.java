package com.pelmezo.android.fullcloud.parser;

import android.net.Uri;

import com.pelmezo.android.fullcloud.model.Attachment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Parse attachment list from the server response string.
 *
 */
public final class AttachmentListParser implements Parser<List<Attachment>> {
    /**
     * This uri is given to every parsed attachment; MessageParser passes null.
     */
    private Uri uri;

    /**
     * AttachmentListParser public constructor.
     *
     * @param uri Local uri from where the attachment is saved.
     */
    public AttachmentListParser(Uri uri) {
        this.uri = uri;
    }

    @Override
    public final List<Attachment> parse(String json) throws JSONException {
        return parseAttachments(json);
    }

    /**
     * Parse attachments list from the server response string.
     *
     * @param json The response string.
     * @return Parsed attachments list.
     * @throws JSONException Throws JSONException if response is invalid.
     */
    public final List<Attachment> parseAttachments(String json) throws JSONException {
        JSONArray jsonArray = new JSONArray(json);
        int amount = jsonArray.length();
        List<Attachment> attachments = new ArrayList<>(amount);
        for (int counter = 0; counter < amount; counter++) {
            // Each element is read back as a string and parsed on its own. Every entry is kept,
            // and an empty array gives an empty list.
            String attStr = jsonArray.getString(counter);
            Attachment attachment = new AttachmentParser(uri).parseAttachment(attStr);
            attachments.add(attachment);
        }
        return attachments;
    }
}
