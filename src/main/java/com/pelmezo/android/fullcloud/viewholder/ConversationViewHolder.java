/*
 * Fills one row of the mail thread list from a MailThread: avatar, reply arrow, date, subject,
 * snippet, attachment icon, message count and unread font weight. The constructor looks up every
 * view once, and bind then runs for each thread that the recycled row shows. Row clicks and long
 * clicks reach the adapter's ThreadActionListener as adapter positions. Apart from hiding the ad
 * view, setting the click listeners and resetting the avatar, all updates depend on the thread
 * having a last message.
 */
package com.pelmezo.android.fullcloud.viewholder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelmezo.android.fullcloud.adapter.MailThreadWithFooterAdapter;
import com.pelmezo.android.fullcloud.model.Contact;
import com.pelmezo.android.fullcloud.model.MailThread;
import com.pelmezo.android.fullcloud.model.Message2;
import com.pelmezo.android.fullcloud.library.Session;
import com.pelmezo.android.fullcloud.library.Util;
import com.pelmezo.android.fullcloud.ui.ImageViewWithText;
import com.pelmezo.android.fullcloud.util.FontUtils;
import com.pelmezo.android.fullcloud.widget.FrescoFlipView;
import com.pelmezo.android.fullcloud.widget.SpaceDividerView;
import com.mojing.android.R;

public final class ConversationViewHolder extends RecyclerView.ViewHolder {
    private final View row;
    private final FrescoFlipView avatar;
    private final ImageView replyArrow;
    private final TextView dateView;
    private final TextView titleView;
    private final TextView descriptionView;
    private final TextView countView;
    private final ImageView attachmentIcon;
    private final ImageView starView;
    private final TextView adView;
    public final SpaceDividerView divider;
    private final Context context;

    public ConversationViewHolder(View view, Context context) {
        super(view);

        this.row = itemView;
        this.avatar = (FrescoFlipView) view.findViewById(R.id.avatar);
        this.replyArrow = (ImageView) view.findViewById(R.id.reply_arrow);
        this.dateView = (TextView) view.findViewById(R.id.conversation_date);
        this.titleView = (TextView) view.findViewById(R.id.conversation_title);
        this.descriptionView = (TextView) view.findViewById(R.id.conversation_description);
        this.countView = (TextView) view.findViewById(R.id.conversation_count);
        this.attachmentIcon = (ImageView) view.findViewById(R.id.attachment_icon);
        this.starView = (ImageView) view.findViewById(R.id.star);
        this.adView = (TextView) view.findViewById(R.id.conversation_ad);
        this.divider = (SpaceDividerView) view.findViewById(R.id.divider);
        this.context = context;
    }

    public final void bind(final MailThread thread, final MailThreadWithFooterAdapter.ThreadActionListener listener) {
        // The ad view is hidden on every bind, so a recycled row never shows it.
        this.adView.setVisibility(View.GONE);

        // The position is read when the click happens, through getAdapterPosition, so the listener
        // gets the row's current place even if items were inserted or removed after bind.
        this.row.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                listener.onItemClick(getAdapterPosition());
            }
        });
        this.row.setOnLongClickListener(new View.OnLongClickListener() {
            public final boolean onLongClick(View view) {
                listener.onItemLongClick(getAdapterPosition());
                // Consumes the long press so the row's click handler does not also run.
                return true;
            }
        });


        // Clears any avatar click handler left from an earlier bind and turns off animation of the
        // first view that is set.
        this.avatar.setOnClickListener(null);
        avatar.setAnimateFirstView(false);

        Message2 message = thread.getLastMessage();
        // The sender, attachment icon, fonts, texts and count are updated only when the thread has
        // a last message.
        if (message != null) {
            Contact sender = message.getSender();
            if (sender != null) {
                // for messages sent by the current user, show the other contact instead
                if (TextUtils.equals(sender.mEmail,
                        Session.getInstance().
                                getCurrentUser().mAccount.mEmailAddress)) {
                    // If the message has no first recipient, sender stays as the current user and
                    // that user's own avatar is shown; the reply arrow is made visible either way.
                    final Contact contact = message.mContactList.getFirstRecipient();
                    if(contact != null){
                        sender = contact;
                    }
                    replyArrow.setVisibility(View.VISIBLE);
                }else{
                    replyArrow.setVisibility(View.GONE);
                }

                // Allowed avatars load from the contact's URL. Otherwise the view shows the
                // contact's initials over an avatar resource picked from the sender's email
                // through Util.getAvatarId.
                if (sender.isAvatarAllowed()) {
                    avatar.setImageUri(sender.getAllowedAvatarUrl());

                } else {
                    this.avatar.setFrontText(sender.getInitials());
                    avatar.setFrontImage(
                            ImageViewWithText.getAvatarResource(Util.getAvatarId(sender.mEmail)));
                }
            }


            // Counts only the list returned by getVisibleFiles, so an empty visible list hides the
            // icon even if the message has other files.
            if (thread.getLastMessage().getVisibleFiles().size() > 0) {
                this.attachmentIcon.setVisibility(View.VISIBLE);
            } else {
                this.attachmentIcon.setVisibility(View.GONE);
            }

            // Unread threads use Medium for date, title and snippet, and read threads use Light.
            // Both branches set all three views, so a recycled row never keeps the other weight.
            if (thread.mUnRead) {
                FontUtils.applyFont(this.dateView, "fonts/Roboto/Roboto-Medium.ttf");
                FontUtils.applyFont(this.titleView, "fonts/Roboto/Roboto-Medium.ttf");
                FontUtils.applyFont(this.descriptionView, "fonts/Roboto/Roboto-Medium.ttf");
            } else {
                FontUtils.applyFont(this.dateView, "fonts/Roboto/Roboto-Light.ttf");
                FontUtils.applyFont(this.titleView, "fonts/Roboto/Roboto-Light.ttf");
                FontUtils.applyFont(this.descriptionView, "fonts/Roboto/Roboto-Light.ttf");
            }
            this.dateView.setText(thread.getLastMessageDate());
            String title = thread.mSubject;
            // A null or empty subject shows the no_subject string resource instead.
            if (TextUtils.isEmpty(title)) {
                this.titleView.setText(R.string.no_subject);
            } else {
                this.titleView.setText(title);
            }

            this.descriptionView.setText(thread.mSnippet);

            // A thread with one message, or a count of zero, hides the count. A thread of 3
            // messages shows "3".
            if (thread.getMessageCount() <= 1) {
                this.countView.setVisibility(View.GONE);
            } else {
                this.countView.setVisibility(View.VISIBLE);
                this.countView.setText(String.valueOf(thread.getMessageCount()));
            }
        }
    }
}
