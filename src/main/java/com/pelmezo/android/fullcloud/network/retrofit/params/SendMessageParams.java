/*
 * Builds the body of a send-message request from a mail thread, a local message id, the subject,
 * the bodies, the recipient lists and the attachments, converting each contact and attachment into
 * its parameter object. Gson takes the JSON keys from @SerializedName, so several Java names
 * differ from what is sent; for example, message goes out as body. The constructor normalizes its
 * input so every list is non-null and plainBody is never null.
 */
package com.pelmezo.android.fullcloud.network.retrofit.params;

import com.google.gson.annotations.SerializedName;
import com.pelmezo.android.fullcloud.model.Attachment;
import com.pelmezo.android.fullcloud.model.Contact;
import com.pelmezo.android.fullcloud.model.MailThread;

import java.util.ArrayList;
import java.util.List;

public class SendMessageParams {
  @SerializedName("thread_id") private String threadId;
  private String subject;
  @SerializedName("body") private String message;
  @SerializedName("client_msg_id")  private String localMessageId;
  @SerializedName("to") private List<ParticipantParam> toList;
  @SerializedName("cc") private List<ParticipantParam> ccList;
  @SerializedName("bcc") private List<ParticipantParam> bccList;
  @SerializedName("files") private List<AttachmentParams> fileList;
  @SerializedName("plain_body") private String plainBody;
  @SerializedName("attachment_only") private boolean attachmentOnly;

  /**
   * mailThread must be non-null because its mThreadId is read without a check; every other
   * reference argument may be null.
   */
  public SendMessageParams(MailThread mailThread, long localMessageId, String subject,
                           String message, String plainBody, List<Contact> invitedList,
                           List<Contact> ccList, List<Contact> bccList,
                           List<Attachment> attachmentList, boolean attachmentOnly) {
    threadId = mailThread.mThreadId;
    this.subject = subject;
    this.message = message;
    // Character.MAX_RADIX is 36, so the id is written with the digits 0-9 and the letters a-z.
    this.localMessageId = Long.toString(localMessageId, Character.MAX_RADIX);

    // Keep only the last five base-36 digits
    if (this.localMessageId.length() > 5) {
      // For example, 1234567890 becomes kf12oi in base 36 and is cut to f12oi, while an id of 1000
      // gives rs and is kept whole.
      this.localMessageId = this.localMessageId.substring(this.localMessageId.length() - 5);
    }

    // A null or empty input still yields an empty list, so to, cc, bcc and files are always
    // non-null in the serialized request.
    this.toList = new ArrayList<ParticipantParam>();
    if (invitedList != null && !invitedList.isEmpty()) {
      for (Contact contact : invitedList) {
        this.toList.add(new ParticipantParam(contact));
      }
    }

    this.ccList = new ArrayList<ParticipantParam>();
    if (ccList != null && !ccList.isEmpty()) {
      for (Contact contact : ccList) {
        this.ccList.add(new ParticipantParam(contact));
      }
    }

    this.bccList = new ArrayList<ParticipantParam>();
    if (bccList != null && !bccList.isEmpty()) {
      for (Contact contact : bccList) {
        this.bccList.add(new ParticipantParam(contact));
      }
    }

    fileList = new ArrayList<AttachmentParams>();
    if (attachmentList != null && !attachmentList.isEmpty()) {
      for (Attachment attachment : attachmentList) {
        fileList.add(new AttachmentParams(attachment));
      }
    }

    this.plainBody = plainBody;
    // A missing plain body is sent as an empty string rather than left null.
    if (this.plainBody == null) {
      this.plainBody = "";
    }

    this.attachmentOnly = attachmentOnly;
  }
}
