/*
 * Shows the messages of one conversation in a RecyclerView as chat rows. Each row's type depends
 * on the sender, on whether the message has a server id yet, and on whether it is a valid voice
 * message. getItemViewType sorts each position into one of these types. onCreateViewHolder
 * inflates the layout and holder for that type. onBindViewHolder works out the type again and
 * fills the holder: most rows pass the message and the whole list to the holder's bind, while
 * received text rows are filled in here. Binding uses the public items list, the listener given to
 * the constructor and the refreshing flag.
 */
package com.pelmezo.android.fullcloud.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelmezo.android.fullcloud.fragment.ConversationFragment;
import com.pelmezo.android.fullcloud.messaging.MessageHelper;
import com.pelmezo.android.fullcloud.model.Attachment;
import com.pelmezo.android.fullcloud.model.Contact;
import com.pelmezo.android.fullcloud.model.Message;
import com.pelmezo.android.fullcloud.util.VoiceManager;
import com.pelmezo.android.fullcloud.viewholder.HeaderViewHolder;
import com.pelmezo.android.fullcloud.viewholder.ImageMessageViewHolder;
import com.pelmezo.android.fullcloud.viewholder.MessageViewHolder;
import com.pelmezo.android.fullcloud.viewholder.MessageLineCountTask;
import com.pelmezo.android.fullcloud.viewholder.MessageClickListener;
import com.pelmezo.android.fullcloud.viewholder.MessageLongClickListener;
import com.pelmezo.android.fullcloud.viewholder.MessageAttachmentListener;
import com.pelmezo.android.fullcloud.viewholder.MessageViewHolder2;
import com.pelmezo.android.fullcloud.viewholder.VoiceViewHolder;
import com.pelmezo.android.fullcloud.widget.ClickableLinkMovementMethod;
import com.pelmezo.android.fullcloud.widget.MailTimeAttachmentLayout;
import com.mojing.android.R;

import java.util.ArrayList;
import java.util.List;

public final class ConversationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * These view type codes have to match both the values getItemViewType returns and the cases in
     * onCreateViewHolder and onBindViewHolder.
     */
    public static final int TYPE_HEADER = 0;
    public static final int TYPE_LEFT_TEXT = 1;
    public static final int TYPE_RIGHT_TEXT = 2;
    public static final int TYPE_RIGHT_SENDING = 3;
    public static final int TYPE_LEFT_VOICE = 4;
    public static final int TYPE_RIGHT_VOICE = 5;
    /**
     * The list is public and can be changed from outside. Whoever changes it must notify the
     * adapter so that row counts and types stay in step.
     */
    public List<Message> items = new ArrayList<>();
    private final ConversationFragment.MessageListener listener;
    /**
     * Picks the header text when binding: the swipe-refresh string while true, otherwise the first
     * message's subject.
     */
    private boolean refreshing;

    /**
     * A null argument gives an empty list. Otherwise the elements are added to this adapter's own
     * ArrayList, so later changes to the caller's list do not show up here.
     */
    public ConversationAdapter(List<Message> messages, ConversationFragment.MessageListener messageListener) {
        if (messages != null) {
            items.addAll(messages);
        }
        listener = messageListener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any type with no case here gets null instead of a holder, so a new code returned by
        // getItemViewType needs its own case.
        switch (viewType) {
            case TYPE_LEFT_VOICE:
                View leftVoice = LayoutInflater.from(parent.getContext()).inflate(R.layout.chatting_item_msg_voice_left, parent, false);
                return new ImageMessageViewHolder(leftVoice, listener);
            case TYPE_RIGHT_VOICE:
                View rightVoice = LayoutInflater.from(parent.getContext()).inflate(R.layout.chatting_item_msg_voice_right, parent, false);
                return new VoiceViewHolder(rightVoice, listener);
            case TYPE_RIGHT_TEXT:
                View rightText = LayoutInflater.from(parent.getContext()).inflate(R.layout.chatting_item_msg_text_right, parent, false);
                int width2 = parent.getWidth();
                return new MessageViewHolder2(rightText, listener);
            case TYPE_HEADER:
                View header = LayoutInflater.from(parent.getContext()).inflate(R.layout.conversation_header_layout, parent, false);
                return new HeaderViewHolder(header);
            // Rows still sending use the same layout and holder class as sent right text rows.
            // Because their type code is different, RecyclerView never recycles a holder between
            // the two.
            case TYPE_RIGHT_SENDING:
                View rightSending = LayoutInflater.from(parent.getContext()).inflate(R.layout.chatting_item_msg_text_right, parent, false);
                int width = parent.getWidth();
                return new MessageViewHolder2(rightSending, listener);
            case TYPE_LEFT_TEXT:
                View leftText = LayoutInflater.from(parent.getContext()).inflate(R.layout.chatting_item_msg_text_left, parent, false);
                int widthLeft = parent.getWidth();
                return new MessageViewHolder(leftText, listener);
            default:
                return null;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The message is read before the switch, and getItemViewType works out the type from the
        // same position, so a holder always gets the message it was typed for.
        Message message = items.get(position);
        switch (getItemViewType(position)) {
            case TYPE_LEFT_VOICE:
                ImageMessageViewHolder imageMessageViewHolder = (ImageMessageViewHolder) holder;
                imageMessageViewHolder.bind(message, items);
                return;
            case TYPE_RIGHT_VOICE:
                VoiceViewHolder voiceViewHolder = (VoiceViewHolder) holder;
                voiceViewHolder.bind(message, items);
                return;
            case TYPE_RIGHT_TEXT:
                MessageViewHolder2 messageViewHolder2 = (MessageViewHolder2) holder;
                messageViewHolder2.bind(message, items);
                return;
            case TYPE_HEADER:
                HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
                boolean refresh = refreshing;
                String subject = null;
                // The header shows the first message's subject. With an empty list the subject
                // stays null, and the TextView then shows no text.
                if (items != null && !items.isEmpty()) {
                    subject = items.get(0).mSubject;
                }
                if (refresh) {
                    headerViewHolder.header.setText(R.string.swipe_refresh);
                    headerViewHolder.headerDivider.setVisibility(View.GONE);
                    return;
                } else {
                    headerViewHolder.header.setText(subject);
                    headerViewHolder.headerDivider.setVisibility(View.VISIBLE);
                    return;
                }
            case TYPE_RIGHT_SENDING:
                MessageViewHolder2 messageViewHolder22 = (MessageViewHolder2) holder;
                messageViewHolder22.bind(message, items);
                return;
            case TYPE_LEFT_TEXT:
                MessageViewHolder messageViewHolder = (MessageViewHolder) holder;
                // The previous message is looked up with indexOf, which matches by equality. For
                // position 0 there is no previous message and it stays null. For position 3 the
                // previous message is items.get(2).
                List<Message> rawMessages = items;
                Message previousMessage = null;
                int index = rawMessages.indexOf(message);
                if (index > 0) {
                    previousMessage = rawMessages.get(index - 1);
                }
                // The time header is only visible when the helper starts a new time group here.
                // Its text is set either way, so a hidden header still holds the value for this
                // row.
                if (MessageHelper.isNewTimeGroup(message, previousMessage)) {
                    messageViewHolder.sendTime.setVisibility(View.VISIBLE);
                } else {
                    messageViewHolder.sendTime.setVisibility(View.GONE);
                }
                messageViewHolder.sendTime.setText(MessageHelper.getDateHeader(message, previousMessage));
                messageViewHolder.participantUpdateInfo.setVisibility(View.GONE);
                CharSequence messageBody = MessageHelper.getDisplayBody(message);
                // If the body is empty, the row shows a plural attachment count, such as the "2"
                // form for two visible files. With no visible files either, it shows the grey
                // placeholder text.
                if (TextUtils.isEmpty(messageBody)) {
                    if (!message.getVisibleFiles().isEmpty()) {
                        messageBody = messageViewHolder.content.getContext().getResources().getQuantityString(R.plurals.num_of_attachment, message.getVisibleFiles().size(), message.getVisibleFiles().size());
                    } else {
                        messageBody = MessageHelper.viewDetailGreyText;
                    }
                }
                messageViewHolder.content.setText(messageBody);
                // This movement method lets the links in the body respond to taps.
                messageViewHolder.content.setMovementMethod(ClickableLinkMovementMethod.getInstance());
                // Clears any compound drawables a recycled holder may still have from an earlier
                // row.
                messageViewHolder.content.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                // The line-count task is posted to the view's queue, so it runs after the new text
                // has been set and not during this bind call.
                messageViewHolder.content.post(new MessageLineCountTask(messageViewHolder));
                // The bubble and the text share one click listener and one long-click listener, so
                // both react the same way.
                View.OnClickListener onClickListener = new MessageClickListener(messageViewHolder, message);
                messageViewHolder.chatBubble.setOnClickListener(onClickListener);
                messageViewHolder.content.setOnClickListener(onClickListener);
                View.OnLongClickListener onLongClickListener = new MessageLongClickListener(messageViewHolder, message);
                messageViewHolder.chatBubble.setOnLongClickListener(onLongClickListener);
                messageViewHolder.content.setOnLongClickListener(onLongClickListener);
                // The same visible-file list drives the attachment layout, whether it is visible,
                // and the bubble's bottom padding.
                List<Attachment> attachments = message.getVisibleFiles();
                messageViewHolder.attachmentsLayout.setAttachmentListener(new MessageAttachmentListener(messageViewHolder, attachments, message));
                messageViewHolder.attachmentsLayout.showAttachments(attachments, MailTimeAttachmentLayout.FrameStyle.FRAME_IN);
                messageViewHolder.attachmentsLayout.setVisibility(attachments.isEmpty() ? View.GONE : View.VISIBLE);
                // Only the bottom padding changes with attachments. The left, top and right
                // padding are read back and kept as they are.
                int bottomDimens = attachments.isEmpty() ? R.dimen.bubble_bottom_padding : R.dimen.bubble_with_attachments_bottom_padding;
                messageViewHolder.chatBubble.setPadding(messageViewHolder.chatBubble.getPaddingLeft(), messageViewHolder.chatBubble.getPaddingTop(), messageViewHolder.chatBubble.getPaddingRight(), (int) messageViewHolder.chatBubble.getContext().getResources().getDimension(bottomDimens));
                Contact sender = message.getSender();
                // With a null sender the avatar is not bound, so it keeps whatever it showed
                // before.
                if (sender != null) {
                    messageViewHolder.avatar.bindAvatar(sender, true, false);
                    return;
                }
                return;
            default:
                return;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Received messages become left rows. Own messages without a message id are treated as
        // still sending, and own messages with an id as sent. Voice wins over text in every
        // branch, so an own voice message gets TYPE_RIGHT_VOICE whether or not it has an id yet.
        Message message = items.get(position);
        boolean isVoice = VoiceManager.isValidVoiceMessage(message);
        if (message.isSentByOtherAccount()) {
            if (isVoice) {
                return TYPE_LEFT_VOICE;
            } else {
                return TYPE_LEFT_TEXT;
            }
        } else if (TextUtils.isEmpty(message.mMessageId)) {
            if (isVoice) {
                return TYPE_RIGHT_VOICE;
            } else {
                return TYPE_RIGHT_SENDING;
            }
        } else if (isVoice) {
            return TYPE_RIGHT_VOICE;
        } else {
            return TYPE_RIGHT_TEXT;
        }
    }
}
