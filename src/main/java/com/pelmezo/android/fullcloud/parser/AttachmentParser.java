package com.pelmezo.android.fullcloud.parser;

import android.net.Uri;
import android.text.TextUtils;

import com.pelmezo.android.fullcloud.model.Attachment;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parse attachment data from server response data.
 */
public final class AttachmentParser implements Parser<Attachment> {
    private Uri uri;

    /**
     * AttachmentParser public constructor.
     *
     * @param uri Local uri from where the attachment is saved.
     */
    public AttachmentParser(Uri uri) {
        this.uri = uri;
    }

    @Override
    public final Attachment parse(String json) throws JSONException {
        return parseAttachment(json);
    }

    /**
     * Parse attachment data from the response string.
     *
     * @param json The response string.
     * @return Parsed object.
     * @throws JSONException Throws JSONException if response is invalid.
     */
    public final Attachment parseAttachment(String json) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);
        // Every field is optional. content_type and content_id fall back to an empty string,
        // embedded_in to null, and size to 0.
        String contentType = jsonObject.has("content_type") && !jsonObject.isNull("content_type") ? jsonObject.getString("content_type") : "";
        // filename and id are checked with has() only. A key that holds JSON null still goes to
        // getString.
        String filename = jsonObject.has("filename") ? jsonObject.getString("filename") : "";
        String attachmentId = jsonObject.has("id") ? jsonObject.getString("id") : "";
        long size = jsonObject.has("size") ? jsonObject.getLong("size") : 0L;
        String contentId = jsonObject.has("content_id") && !jsonObject.isNull("content_id") ? jsonObject.getString("content_id") : "";
        String embeddedIn = jsonObject.has("embedded_in") && !jsonObject.isNull("embedded_in") ? jsonObject.getString("embedded_in") : null;
        // Only a content_disposition of exactly "inline" marks the attachment as embedded. Any
        // other value, or an absent or null one, gives false.
        boolean isEmbedded = jsonObject.has("content_disposition") && !jsonObject.isNull("content_disposition")
                ? TextUtils.equals(jsonObject.getString("content_disposition"), "inline") : false;
        return new Attachment(contentType, filename, attachmentId, size, uri, contentId, embeddedIn, isEmbedded);
    }
}
