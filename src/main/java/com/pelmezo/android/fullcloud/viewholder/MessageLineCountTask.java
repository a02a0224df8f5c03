package com.pelmezo.android.fullcloud.viewholder;

import android.view.View;

/**
 * getLineCount is 0 until the content is laid out, so running earlier always hides tooLong.
 */
public final class MessageLineCountTask implements Runnable {
    final MessageViewHolder holder;

    public MessageLineCountTask(MessageViewHolder aMessageViewHolder) {
        holder = aMessageViewHolder;
    }

    @Override
    public final void run() {
        // Over 17 lines is clipped to 17 and tooLong is shown; otherwise it is GONE.
        if (holder.content.getLineCount() > 17) {
            holder.content.setMaxLines(17);
            holder.tooLong.setVisibility(View.VISIBLE);
            return;
        }
        holder.tooLong.setVisibility(View.GONE);
    }
}
