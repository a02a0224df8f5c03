package com.pelmezo.android.fullcloud.viewholder;

import android.view.View;

import com.pelmezo.android.fullcloud.model.Message;

public final class MessageLongClickListener implements View.OnLongClickListener {
    final MessageViewHolder holder;
    final Message message;
    public MessageLongClickListener(MessageViewHolder aMessageViewHolder, Message aMessage) {
        holder = aMessageViewHolder;
        message = aMessage;
    }

    @Override
    public final boolean onLongClick(View v) {
        if (holder.listener != null) {
            holder.listener.onMessageReply(message);
        }
        // Returning false leaves the long press unconsumed, so a click listener on the same view
        // may still fire on release.
        return false;
    }
}
