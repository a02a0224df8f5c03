/*
 * Caches the views of one message row in a conversation: sender avatar, send time, participant
 * update text, content, chat bubble and attachment grid, plus the fragment's message listener. The
 * package-private listener and tooLong fields are read by helpers in this package. The click,
 * long-click and attachment listeners call the listener, and MessageLineCountTask measures content
 * after layout, clipping it at 17 lines and showing tooLong when it is longer.
 */
package com.pelmezo.android.fullcloud.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelmezo.android.fullcloud.fragment.ConversationFragment;
import com.pelmezo.android.fullcloud.ui.ImageViewWithText;
import com.pelmezo.android.fullcloud.widget.MailTimeAttachmentLayout;
import com.mojing.android.R;

public final class MessageViewHolder extends RecyclerView.ViewHolder {
    public TextView sendTime;
    public TextView participantUpdateInfo;
    public ImageViewWithText avatar;
    public LinearLayout chatBubble;
    public TextView content;
    /**
     * Package-private so that MessageLineCountTask can show or hide it after content has been
     * measured.
     */
    LinearLayout tooLong;
    public MailTimeAttachmentLayout attachmentsLayout;
    /**
     * May be null; each listener class in this package checks it before calling it.
     */
    final ConversationFragment.MessageListener listener;

    public MessageViewHolder(View view, ConversationFragment.MessageListener messageListener) {
        super(view);
        this.avatar = (ImageViewWithText) view.findViewById(R.id.conversation_avatar);
        this.sendTime = (TextView) view.findViewById(R.id.send_time);
        this.participantUpdateInfo = (TextView) view.findViewById(R.id.participant_update_info);
        this.content = (TextView) view.findViewById(R.id.chat_content);
        this.tooLong = (LinearLayout) view.findViewById(R.id.too_long);
        this.attachmentsLayout = (MailTimeAttachmentLayout) view.findViewById(R.id.attachments_grid_layout);
        this.chatBubble = ((LinearLayout) view.findViewById(R.id.chat_bubble));
        this.listener = messageListener;
    }
}
