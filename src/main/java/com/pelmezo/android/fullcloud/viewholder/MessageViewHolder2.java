/*
 * Binds one outgoing chat message into a recycled RecyclerView row: the constructor looks up the
 * row's views once, and bind refills every view for a given Message each time the row is reused.
 * bind compares the message with the one before it in the list to decide whether to show a time
 * header. It picks the bubble background, text colour and attachment frame by whether mMessageId
 * is empty, and wires clicks to the ConversationFragment.MessageListener. Because rows are
 * recycled, every visual property and listener is set again on each bind, so nothing from a
 * previously shown message carries over.
 */
package com.pelmezo.android.fullcloud.viewholder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelmezo.android.fullcloud.fragment.ConversationFragment;
import com.pelmezo.android.fullcloud.messaging.MessageHelper;
import com.pelmezo.android.fullcloud.model.Attachment;
import com.pelmezo.android.fullcloud.model.Message;
import com.pelmezo.android.fullcloud.widget.ClickableLinkMovementMethod;
import com.pelmezo.android.fullcloud.widget.MailTimeAttachmentLayout;
import com.mojing.android.R;

import java.util.List;

public final class MessageViewHolder2 extends RecyclerView.ViewHolder {
    private final Context context;

    private TextView sendTimeView;
    private TextView participantUpdateView;
    private TextView chatContentView;
    private LinearLayout tooLongView;
    private MailTimeAttachmentLayout attachmentsGridLayout;
    private LinearLayout chatBubbleView;
    private View indicatorFailedView;

    /**
     * May be null; every callback checks it before use, so a null listener turns the row's clicks
     * into no-ops.
     */
    final ConversationFragment.MessageListener listener;

    public MessageViewHolder2(final View itemView, final ConversationFragment.MessageListener listener) {
        super(itemView);
        context = itemView.getContext();

        sendTimeView = (TextView) itemView.findViewById(R.id.send_time);
        participantUpdateView = (TextView) itemView.findViewById(R.id.participant_update_info);
        chatContentView = (TextView) itemView.findViewById(R.id.chat_content);
        tooLongView = (LinearLayout) itemView.findViewById(R.id.too_long);
        attachmentsGridLayout = (MailTimeAttachmentLayout) itemView.findViewById(R.id.attachments_grid_layout);
        chatBubbleView = (LinearLayout) itemView.findViewById(R.id.chat_bubble);
        indicatorFailedView = itemView.findViewById(R.id.indicator_failed);

        this.listener = listener;
    }

    /**
     * messages must be the list the message belongs to; it is only searched for the message's
     * position, to find the one before it.
     */
    public final void bind(final Message message, List<Message> messages) {
        // Listeners are recreated on each bind so they close over the current message rather than
        // the one the recycled row last showed; a tap on a failed message asks for deletion
        // instead of opening it.
        View.OnClickListener onClickChatContent = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    if (MessageHelper.hasFailed(message)) {
                        listener.onMessageDelete(message);
                    } else {
                        listener.onMessageOpened(message);
                    }
                }
            }
        };
        chatBubbleView.setOnClickListener(onClickChatContent);
        chatContentView.setOnClickListener(onClickChatContent);

        View.OnLongClickListener onLongClickChatContent = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (listener != null && !MessageHelper.hasFailed(message)) {
                    listener.onMessageReply(message);
                }
                // Returning true consumes the long press, so the click listener does not also
                // fire when the finger lifts.
                return true;
            }
        };
        chatBubbleView.setOnLongClickListener(onLongClickChatContent);
        chatContentView.setOnLongClickListener(onLongClickChatContent);

        int position = messages.indexOf(message);
        // indexOf uses equals; at position 0, or at -1 when the message is not in the list, there
        // is no predecessor and null is passed on.
        Message previousMessage = position > 0 ? messages.get(position - 1) : null;

        // Sending time
        sendTimeView.setVisibility(MessageHelper.isNewTimeGroup(message, previousMessage) ? View.VISIBLE : View.GONE);
        sendTimeView.setText(MessageHelper.getDateHeader(message, previousMessage));

        // Participant update
        participantUpdateView.setVisibility(View.GONE);

        // Message main content
        CharSequence displayBody = MessageHelper.getDisplayBody(message);
        // Fallback when the body has nothing to show: for example, three visible files and an
        // empty body give the num_of_attachment plural for 3, and no files at all give
        // viewDetailWhiteText.
        if (TextUtils.isEmpty(displayBody)) {
            if (!message.getVisibleFiles().isEmpty()) {
                displayBody = chatContentView.getContext().getResources()
                        .getQuantityString(R.plurals.num_of_attachment, message.getVisibleFiles().size(), message.getVisibleFiles().size());
            } else {
                displayBody = MessageHelper.viewDetailWhiteText;
            }
        }
        chatContentView.setText(displayBody);
        chatContentView.setMovementMethod(ClickableLinkMovementMethod.getInstance());
        // Clears any compound drawables the recycled TextView may still carry from an earlier
        // bind.
        chatContentView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

        /**
         * 需在setText之后、在post方法中调用，否则文本行数尚未计算完成
         * 超过17行的文字截断显示，并显示过长提示
         */
        chatContentView.post(new Runnable() {
            @Override
            public void run() {
                // A 20-line body is cut to 17 lines with the too-long notice shown; a body of
                // exactly 17 lines keeps the notice hidden.
                if (chatContentView.getLineCount() > 17) {
                    chatContentView.setMaxLines(17);
                    tooLongView.setVisibility(View.VISIBLE);
                } else {
                    tooLongView.setVisibility(View.GONE);
                }
            }
        });

        // Attachment
        final List<Attachment> attachments = message.getVisibleFiles();
        attachmentsGridLayout.setAttachmentListener(new MailTimeAttachmentLayout.AttachmentListener() {
            @Override
            public boolean onAttachmentClick(Attachment attachment) {
                // indexOf yields -1 if the clicked attachment is not among this message's visible
                // files; the index and message go to onMessageAction, whose result becomes the
                // click result, and the result is false when there is no listener.
                int imageIndex = attachments.indexOf(attachment);

                if (listener != null) {
                    return listener.onMessageAction(imageIndex, message);
                }
                return false;
            }
        });

        // An empty mMessageId selects the pending frame and any other id the outgoing frame; the
        // same test picks the bubble background and the text colour below.
        int style = TextUtils.isEmpty(message.mMessageId) ?
                MailTimeAttachmentLayout.FrameStyle.FRAME_PENDING : MailTimeAttachmentLayout.FrameStyle.FRAME_OUT;
        attachmentsGridLayout.showAttachments(attachments, style);
        attachmentsGridLayout.setVisibility(attachments.isEmpty() ? View.GONE : View.VISIBLE);

        // 有附件需要更大的padding
        chatBubbleView.setPadding(chatBubbleView.getPaddingLeft(), chatBubbleView.getPaddingTop(), chatBubbleView.getPaddingRight(),
                (int) chatBubbleView.getContext().getResources().getDimension(attachments.isEmpty() ?
                        R.dimen.bubble_bottom_padding : R.dimen.bubble_with_attachments_bottom_padding));

        // Bubble background
        int paddingTop = chatBubbleView.getPaddingTop();
        int paddingBottom = chatBubbleView.getPaddingBottom();
        int paddingLeft = chatBubbleView.getPaddingLeft();
        int paddingRight = chatBubbleView.getPaddingRight();
        chatBubbleView.setBackgroundResource(TextUtils.isEmpty(message.mMessageId) ? R.drawable.bubble_pending_sm : R.drawable.bubble_out_sm);
        chatBubbleView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);

        // Bubble text color
        int textColorId = TextUtils.isEmpty(message.mMessageId) ? R.color.pending_text_color : android.R.color.white;
        chatContentView.setTextColor(context.getResources().getColor(textColorId));

        // 发送失败提示
        indicatorFailedView.setVisibility(MessageHelper.hasFailed(message) ? View.VISIBLE : View.GONE);
        // The failure indicator always gets a delete callback, but it is only visible when
        // hasFailed holds for the message.
        indicatorFailedView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onMessageDelete(message);
                }
            }
        });
    }
}
