/*
 * Turns a tap on an attachment inside a message into the fragment's message action. It passes the
 * tapped attachment's index within the list captured at construction, together with the message.
 */
package com.pelmezo.android.fullcloud.viewholder;

import com.pelmezo.android.fullcloud.model.Attachment;
import com.pelmezo.android.fullcloud.model.Message;
import com.pelmezo.android.fullcloud.widget.MailTimeAttachmentLayout;

import java.util.List;

public final class MessageAttachmentListener implements MailTimeAttachmentLayout.AttachmentListener {
    final MessageViewHolder holder;
    final List attachments;
    final Message message;

    public MessageAttachmentListener(MessageViewHolder aMessageViewHolder, List aAttachments, Message aMessage) {
        holder = aMessageViewHolder;
        attachments = aAttachments;
        message = aMessage;
    }

    @Override
    public final boolean onAttachmentClick(Attachment attachment) {
        // indexOf compares with equals and returns -1 when the attachment is not in the list; that
        // -1 is passed on unchanged.
        int i = this.attachments.indexOf(attachment);
        if (holder.listener != null) {
            return holder.listener.onMessageAction(i, message);
        }
        // Without a listener, the tap is reported as not handled.
        return false;
    }
}
