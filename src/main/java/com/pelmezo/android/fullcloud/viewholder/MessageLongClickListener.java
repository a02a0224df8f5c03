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
        // Returning true consumes the long press, so the click listener on the same view does not
        // also fire on release.
        return true;
    }
}
