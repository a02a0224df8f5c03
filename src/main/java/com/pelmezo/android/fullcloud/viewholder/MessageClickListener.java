/*
 * Opens a message on click by passing the message captured at construction to the holder's
 * listener; it does nothing when the holder has no listener.
 */
package com.pelmezo.android.fullcloud.viewholder;

import android.view.View;

import com.pelmezo.android.fullcloud.model.Message;

public final class MessageClickListener implements View.OnClickListener {
    final MessageViewHolder holder;
    final Message message;

    public MessageClickListener(MessageViewHolder aMessageViewHolder, Message aMessage) {
        holder = aMessageViewHolder;
        message = aMessage;
    }

    @Override
    public final void onClick(View v) {
        if (holder.listener != null) {
            holder.listener.onMessageOpened(message);
        }
    }
}
