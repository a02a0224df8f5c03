/*
 * Extends Message2 with an account id, a body, a visible body and an importance flag, and parcels
 * these after the superclass fields. inlineImages rewrites "cid:" image references in the body so
 * each points at the matching attachment's file id and name.
 */
package com.pelmezo.android.fullcloud.model;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelmezo.android.fullcloud.Mailtime;

import java.io.File;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class Message extends Message2 implements Parcelable {
    public String accountId;
    public String mBody;
    public String mVisibleBody;
    private boolean important;

    public Message(long messageId, String threadId, String accountId,
                   String subject,
                   List<Label> labels,
                   List<Contact> froms, List<Contact> to, List<Contact> cc, List<Contact> bcc,
                   long created, String body, List<Attachment> attachments,
                   String signature, String visiblebody, String htmlSignature, boolean unread, boolean isImportant) {
        super(messageId, threadId, subject, labels, froms, to, cc, bcc, created, body, attachments,
                signature, unread);
        mBody = visiblebody;
        mVisibleBody = htmlSignature;
        this.accountId = accountId;
        this.important = isImportant;
    }

    /**
     * Replaces "cid:" image sources in the message body with the matching
     * attachment's file id and file name.
     */
    public static String inlineImages(Message msg) {
        // Empty or null bodies are returned as they are, without parsing.
        String html = msg.mBody;
        if (TextUtils.isEmpty(html)) {
            return html;
        }

        // Jsoup wraps fragment HTML in a full document, so the returned string is the whole html,
        // head and body markup.
        final Document doc = Jsoup.parse(html);
        final Mailtime app = Mailtime.getInstance();
        final File appDir = new File(Environment.getExternalStorageDirectory() + "/" + app.getPackageName());
        if (!appDir.exists()) {
            appDir.mkdir();
        }

        // For each image, look up the attachment referenced by its content id
        for (Element image : doc.select("img")) {
            String src = image.attr("src");
            if (src.startsWith("cid:")) {
                // Only the text between the first and second colon is used as the content id:
                // "cid:logo01" gives "logo01". A bare "cid:" splits into a single part and is
                // skipped.
                if (src.split(":").length > 1) {
                    String contentId = src.split(":")[1];
                    Attachment file = msg.findFileByContentId(contentId);
                    if (file != null) {
                        // The new source is the file id followed directly by the file name with no
                        // separator; images with no matching attachment keep their cid reference.
                        image.attr("src", file.mMailFileId + file.mFileName);
                    }
                }
            }
        }
        return doc.html();
    }

    /**
     * Superclass fields are read first, matching writeToParcel, which writes them before this
     * class's four fields.
     */
    public Message(Parcel in) {
        super(in);
        mBody = in.readString();
        mVisibleBody = in.readString();
        accountId = in.readString();
        // Importance travels as an int, and only the value 1 reads back as true.
        important = in.readInt() == 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(mBody);
        dest.writeString(mVisibleBody);
        dest.writeString(accountId);
        dest.writeInt(important?1:0);
    }

    public static final Parcelable.Creator<Message> CREATOR = new Creator() {

        @Override
        public Object createFromParcel(Parcel source) {
            return new Message(source);
        }

        @Override
        public Object[] newArray(int size) {
            return new Message[size];
        }
    };

    @Override
    public String toString() {
        return "id: " + mMessageId + ", threadId: " + mThreadId + ", subject: " + mSubject + ", mVisibleBody: " + mVisibleBody + ", from: " + getSender();
    }
}
