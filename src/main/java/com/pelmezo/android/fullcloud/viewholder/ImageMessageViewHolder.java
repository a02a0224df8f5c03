/*
 * Extends the voice message holder. super.bind does the shared binding, and then this class
 * applies the sender's avatar, the bubble_in_sm background and black duration text. The overridden
 * hook supplies the gray playing icon.
 */
package com.pelmezo.android.fullcloud.viewholder;

import android.view.View;

import com.pelmezo.android.fullcloud.fragment.ConversationFragment;
import com.pelmezo.android.fullcloud.model.Contact;
import com.pelmezo.android.fullcloud.model.Message;
import com.pelmezo.android.fullcloud.ui.ImageViewWithText;
import com.mojing.android.R;

import java.util.List;

public final class ImageMessageViewHolder
        extends VoiceViewHolder
{
    private ImageViewWithText avatarView;

    public ImageMessageViewHolder(View itemView, ConversationFragment.MessageListener listener)
    {
        super(itemView, listener);
        this.avatarView = ((ImageViewWithText)itemView.findViewById(R.id.conversation_avatar));
    }

    @Override
    public final void bind(Message message, List<Message> messages)
    {
        // super.bind runs first, so the background and text color set below replace any that the
        // base class applied.
        super.bind(message, messages);
        Contact sender = message.getSender();
        // With no sender, the avatar view is left as it was.
        if (sender != null) {
            this.avatarView.bindAvatar(sender, true, false);
        }
        this.bubbleView.setBackgroundResource(R.drawable.bubble_in_sm);
        this.voiceDurationView.setTextColor(this.voiceDurationView.getResources().getColor(android.R.color.black));
    }

    @Override
    protected final int getPlayingIcon()
    {
        return R.drawable.playing_icon_gray;
    }
}
