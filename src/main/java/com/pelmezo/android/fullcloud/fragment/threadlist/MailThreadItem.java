package com.pelmezo.android.fullcloud.fragment.threadlist;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.pelmezo.android.fullcloud.model.Contact;
import com.pelmezo.android.fullcloud.model.MailThread;
import com.pelmezo.android.fullcloud.model.Message2;
import com.pelmezo.android.fullcloud.util.ActivityUtil;
import com.pelmezo.android.fullcloud.util.FontLoader;
import com.pelmezo.android.fullcloud.util.FontUtils;
import com.pelmezo.android.fullcloud.util.Logger;
import com.pelmezo.android.fullcloud.library.Session;
import com.pelmezo.android.fullcloud.library.Util;
import com.pelmezo.android.fullcloud.messaging.MessageHelper;
import com.pelmezo.android.fullcloud.ui.ImageViewWithText;
import com.pelmezo.android.fullcloud.widget.FrescoFlipView;
import com.pelmezo.android.fullcloud.widget.SpaceDividerView;
import com.pelmezo.android.fullcloud.widget.StyledTypefaceSpan;
import com.mojing.android.R;

import java.text.SimpleDateFormat;
import java.util.Date;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.viewholders.FlexibleViewHolder;

/**
 * List row for one mail thread. Items are equal when their thread ids match, are grouped by the
 * day of the last message and are sorted by its timestamp.
 */
public class MailThreadItem extends SortableHeaderItem {
    public MailThread thread;

    private boolean showDate = false;

    public MailThreadViewHolder currentHolder;

    public MailThreadItem(MailThread thread) {
        this.thread = thread;
    }

    /**
     * The second argument is never read. This constructor only turns the date text on, which the
     * one-argument form leaves hidden.
     */
    public MailThreadItem(MailThread thread, byte flowEnabled) {
        this(thread);
        this.showDate = true;
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapterParam, RecyclerView.ViewHolder holderParam, int position) {
        final MailThreadViewHolder holder = (MailThreadViewHolder)holderParam;

        bindThreadView(adapterParam, holder, position);
    }


    /**
     * Stores the holder in currentHolder, then fills every view. Views are set both ways in each
     * branch because holders are recycled and would otherwise keep the previous thread's state.
     */
    public void bindThreadView(FlexibleAdapter adapter, final MailThreadViewHolder holder, int position) {
        currentHolder = holder;
        MailThread currentThread = thread;

        // Shows the selection state for the holder's adapter position. It is set again at the end
        // of the bind using the bound position.
        holder.avatar.flip(holder.mAdapter.isSelected(holder.getAdapterPosition()));
        // The position is read at click time. A negative position means the holder is no longer
        // bound to an item, so the tap is ignored.
        holder.avatar.setOnClickListener(v -> {
            if (holder.mAdapter.mItemLongClickListener != null) {
                if (holder.getAdapterPosition() >= 0) {
                    holder.mAdapter.mItemLongClickListener.onItemLongClick(holder.getAdapterPosition());
                }
            }
        });

        holder.avatar.setAnimateFirstView(false);
        holder.avatar.setMainAnimationDuration(100);

        holder.adText.setVisibility(View.GONE);
        Message2 lastMessage = currentThread.getLastMessage();
        if (lastMessage != null) {
            Contact participant = lastMessage.getSender();
            if (participant != null) {
                // When the current user sent the last message, show the other participant instead
                if (TextUtils.equals(participant.mEmail, Session.getInstance().getCurrentUser().mAccount.mEmailAddress)) {
                    // Without a first recipient, the current user's own contact stays as the
                    // displayed participant.
                    Contact newParticipant = lastMessage.mContactList.getFirstRecipient();
                    if (newParticipant != null) {
                        participant = newParticipant;
                    }
                    holder.replyArrow.setVisibility(View.GONE);
                } else {
                    holder.replyArrow.setVisibility(View.GONE);
                }

                FrescoFlipView avatar = holder.avatar;
                boolean unread = currentThread.isUnread();
                // Loads a remote avatar only when the contact reports one and its URL is
                // non-empty. Otherwise it shows initials over a background picked from the email
                // address.
                if (participant.hasAvatar(unread) && !TextUtils.isEmpty(participant.getAvatarUrl(unread)) ) {
                    // Passing the old controller lets the recycled view reuse it instead of
                    // starting from a blank one.
                    avatar.draweeView.setController(Fresco.newDraweeControllerBuilder()
                            .setOldController(avatar.draweeView.getController())
                            .setControllerListener(new FrescoFlipView.AvatarControllerListener(avatar, participant))
                            .setUri(Uri.parse(participant.getAvatarUrl(unread)))
                            .build());
                } else {
                    String initials = participant.getInitials();
                    avatar.setFrontText(initials);
                    int id = Util.getAvatarId(participant.mEmail);
                    avatar.setFrontImage(ImageViewWithText.getAvatarResource(id));
                }
            } else {
                Logger.logWarning("sender not found");
            }


            // getLastMessage() was already checked for null above, so calling it again here is
            // safe.
            if (currentThread.getLastMessage().getVisibleFiles().size() > 0) {
                holder.attachmentIcon.setVisibility(View.VISIBLE);
            } else {
                holder.attachmentIcon.setVisibility(View.GONE);
            }

            holder.dateText.setText(currentThread.getLastMessageDate());

            String subject = currentThread.mSubject;
            if (TextUtils.isEmpty(subject)) {
                holder.titleText.setText(R.string.no_subject);
            } else {
                holder.titleText.setText(subject);
            }


            // Unread threads get bold fonts and the unread date color, read threads get light
            // fonts. Both cases are written on every bind.
            if (currentThread.mUnRead) {
                FontUtils.applyFont(holder.dateText, "fonts/Roboto/Roboto-Bold.ttf");
                FontUtils.applyFont(holder.titleText, "fonts/Roboto/Roboto-Bold.ttf");


                int color = holder.context.getResources().getColor(R.color.text_list_item_unread);
                holder.dateText.setTextColor(color);
            } else {
                FontUtils.applyFont(holder.dateText, "fonts/Roboto/Roboto-Light.ttf");
                FontUtils.applyFont(holder.titleText, "fonts/Roboto/Roboto-Light.ttf");

                int color = holder.context.getResources().getColor(R.color.text_list_item_title);
                holder.dateText.setTextColor(color);
            }

            TextView descriptionText = holder.descriptionText;
            String descriptionString = MessageHelper.getSnippetText(currentThread);
            Contact lastMessageSender = currentThread.getLastMessage().getSender();
            if (lastMessageSender != null && lastMessageSender.isCurrentUser()) {
                // Leading spaces leave room for the status icon span
                descriptionString = "  " + descriptionString;
            } else if (lastMessageSender != null) {
                descriptionString = lastMessageSender.mName + " - " + descriptionString;
            }

            SpannableStringBuilder ssb = new SpannableStringBuilder(descriptionString);


            // Stays 0 when there is no sender. For others it covers only the name, e.g. 3 for
            // "Ann", leaving " - " and the snippet unstyled.
            int senderNameLength = 0;
            if (lastMessageSender != null) {
                senderNameLength = lastMessageSender.mName.length();
            }

            Typeface mediumTypeface = FontLoader.loadTypeface("fonts/Roboto/Roboto-Regular.ttf", holder.context);
            StyledTypefaceSpan mediumFontSpan = new StyledTypefaceSpan("", mediumTypeface);

            int colorUnread = holder.context.getResources().getColor(R.color.text_list_item_unread);
            int colorSubTitle = holder.context.getResources().getColor(R.color.text_list_item_sub_title);
            if (lastMessageSender != null && !lastMessageSender.isCurrentUser()) {
                ssb.setSpan(mediumFontSpan, 0, senderNameLength, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                if (currentThread.mUnRead) {
                    ssb.setSpan(new StyleSpan(Typeface.BOLD), 0, senderNameLength, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                    ssb.setSpan(new ForegroundColorSpan(colorUnread), 0, senderNameLength, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                } else {
                    ssb.setSpan(new StyleSpan(Typeface.NORMAL), 0, senderNameLength, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                    ssb.setSpan(new ForegroundColorSpan(colorSubTitle), 0, senderNameLength, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                }

            } else if (lastMessageSender != null && lastMessageSender.isCurrentUser()) {
                // The 14x11 dp icon replaces the first of the two leading spaces (range 0..1). A
                // failed last message shows not_sent instead of reply_arrow.
                int w = (int) ActivityUtil.dpToPx(holder.context, 14);
                int h = (int) ActivityUtil.dpToPx(holder.context, 11);
                Drawable image = holder.context.getResources().getDrawable(MessageHelper.hasFailed(currentThread.getLastMessage()) ? R.drawable.not_sent : R.drawable.reply_arrow);
                image.setBounds(0, 0, w, h);

                ssb.setSpan(new ImageSpan(image, ImageSpan.ALIGN_BASELINE), 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }
            descriptionText.setText(ssb);

            // The count is shown only for two or more messages.
            if (currentThread.getMessageCount() <= 1) {
                holder.countText.setVisibility(View.GONE);
            } else {
                holder.countText.setVisibility(View.VISIBLE);
                holder.countText.setText(String.valueOf(currentThread.getMessageCount()));
            }

            holder.starIcon.setVisibility(View.GONE);

        } else {
            Logger.logWarning("no message found in thread");
        }

        // Caches selection so that toggleActivation can tell whether the avatar must flip.
        holder.selected = holder.mAdapter.isSelected(position);

        if (showDate) {
            holder.dateText.setVisibility(View.VISIBLE);
        } else {
            holder.dateText.setVisibility(View.GONE);
        }

        if (showDivider) {
            holder.divider.setVisibility(View.VISIBLE);
        } else {
            holder.divider.setVisibility(View.GONE);
        }

        holder.avatar.flip(adapter.isSelected(position));
    }

    @Override
    final public int getLayoutRes() {
        return R.layout.mail_thread_list_item_layout;
    }

    @Override
    public final RecyclerView.ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return new MailThreadViewHolder(view, adapter, view.getContext());
    }

    @Override
    public boolean equals(Object inObject) {

        if (!(inObject instanceof MailThreadItem)) {
            return false;
        }

        MailThreadItem inItem = (MailThreadItem)inObject;

        // Compares only thread ids. Both items' mThreadId must be non-null.
        return inItem.thread.mThreadId.equals(thread.mThreadId);
    }

    public boolean showDivider = true;

    @Override
    final public long getItemKey() {
        // The timestamp is in seconds, so it is scaled to milliseconds. The yyyyMMdd text parses
        // to an eight-digit number that grows with the day. The day boundary follows the device's
        // default time zone.
        Date threadDate = new Date( thread.mLastMessageTimestamp * 1000L );
        Long sortableNumber = Long.valueOf(new SimpleDateFormat("yyyyMMdd").format(threadDate));
        return sortableNumber;
    }

    @Override
    public long getSortKey() {
        // Same seconds-to-milliseconds scaling as getItemKey, so threads sort by exact
        // last-message time.
        return thread.mLastMessageTimestamp * 1000L;
    }

    @Override
    public String toString () {
        return super.toString() + " || Row || " +
                getItemKey() +
                " || sub: " +
                thread.mSubject;
    }

    public static final class MailThreadViewHolder extends FlexibleViewHolder {

        final public View rootView;
        public final Context context;
        final public FrescoFlipView avatar;
        final public ImageView replyArrow;
        final public TextView dateText;
        final public TextView titleText;
        final public TextView descriptionText;
        final public TextView countText;
        final public ImageView attachmentIcon;
        final public ImageView starIcon;
        final public SpaceDividerView divider;
        final public TextView adText;

        boolean selected;


        /**
         * The context is passed separately and kept for loading fonts, colors and drawables during
         * binding.
         */
        public MailThreadViewHolder (final View view, FlexibleAdapter adapter, Context ctx) {
            super(view, adapter);
            context = ctx;
            rootView = itemView;
            avatar = (FrescoFlipView) view.findViewById(R.id.avatar);
            replyArrow = (ImageView) view.findViewById(R.id.reply_arrow);
            dateText = (TextView) view.findViewById(R.id.conversation_date);
            titleText = (TextView) view.findViewById(R.id.conversation_title);
            descriptionText = (TextView) view.findViewById(R.id.conversation_description);
            countText = (TextView) view.findViewById(R.id.conversation_count);
            attachmentIcon = (ImageView) view.findViewById(R.id.attachment_icon);
            starIcon = (ImageView) view.findViewById(R.id.star);
            divider = (SpaceDividerView) view.findViewById(R.id.divider);
            adText = (TextView) view.findViewById(R.id.conversation_ad);
        }


        public final void setDividerVisible(boolean visible) {
            divider.setVisibility(visible ? View.VISIBLE : View.GONE);

        }

        /**
         * Checks the adapter's state after the base toggle and flips the avatar only when it
         * differs from the cached value, so an unchanged selection does not replay the flip.
         */
        @Override
        public final void toggleActivation() {
            super.toggleActivation();
            boolean shouldBeSelected = mAdapter.isSelected(getAdapterPosition());
            Logger.logDebug("toggle - before: " +
                    selected + ", after: " +
                    shouldBeSelected);
            if (selected != shouldBeSelected) {
                selected = shouldBeSelected;
                avatar.flip(shouldBeSelected);
            }
        }
    }


}
