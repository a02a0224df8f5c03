/*
 * Completion handler for one attachment upload started by MessageHelper.sendMessage. On success it
 * puts the uploaded attachment in place of the first not-yet-uploaded entry in the message's file
 * list with the same URI string, then calls sendMessage again. That next pass uploads the next
 * pending file or sends the message. On error it reports onUploadFailed to the caller, when a
 * callback was given.
 */
package com.pelmezo.android.fullcloud.messaging;

import android.text.TextUtils;

import com.pelmezo.android.fullcloud.model.Attachment;
import com.pelmezo.android.fullcloud.model.MailThread;
import com.pelmezo.android.fullcloud.model.Message;
import com.pelmezo.android.fullcloud.network.NetworkCallback;

import java.util.List;

final class AttachmentUploadCallback implements NetworkCallback<Attachment> {
    final Message message;
    final MailThread thread;
    final MessageHelper.MessageSendCallback callback;

    AttachmentUploadCallback(final Message message,
                                    final MailThread thread,
                                    final MessageHelper.MessageSendCallback callback) {
        this.message = message;
        this.thread = thread;
        this.callback = callback;
    }

    @Override
    public void onSuccess(Attachment attachment) {
        String origin = attachment.mUri.toString();
        List<Attachment> files = this.message.mFiles;
        for (int i = 0; i < files.size(); i++) {
            Attachment f = files.get(i);
            // Entries already marked uploaded are skipped, so an attachment swapped in on an
            // earlier pass with the same URI is not replaced again.
            if (!f.mUploaded) {
                String path = f.mUri.toString();
                if (TextUtils.equals(origin, path)) {
                    files.set(i, attachment);
                    break;
                }
            }
        }
        // The message stays in the pending list, so this re-entry does not register it a second
        // time.
        MessageHelper.sendMessage(this.message, thread, callback);
    }

    @Override
    public void onError(Exception cause) {
        if (callback != null) {
            callback.onUploadFailed();
        }
    }
}
