/*
 * Lists conversation threads in a ListView, with a footer row after the last thread that shows the
 * loading state; there are two view types. Thread rows show unread threads in bold with the unread
 * colour, fall back to a placeholder when there is no subject, and show a message count badge. The
 * footer's views are found when it is first inflated and kept in fields. The footerState switch
 * then updates those fields on every call. footerState starts at 1, the load-more state.
 */
package com.pelmezo.android.fullcloud.adapter;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.pelmezo.android.fullcloud.model.ConversationThread;
import com.pelmezo.android.fullcloud.viewholder.ConversationViewHolder2;
import com.mojing.android.R;

import java.util.List;

public final class ShortMailListAdapter extends BaseAdapter {
    private final Context context;
    private final LayoutInflater inflater;
    private final List<ConversationThread> mails;
    /**
     * These are set only when the footer is first inflated. Later footer binds update these same
     * views.
     */
    private TextView noDataText;
    private SimpleDraweeView loadingView;

    /**
     * A direct write to this public field does not notify the list. setFooterState also redraws
     * the list.
     */
    public int footerState = 1;

    public ShortMailListAdapter(Context context2, List<ConversationThread> mails2) {
        mails = mails2;
        inflater = (LayoutInflater) context2.getSystemService("layout_inflater");
        context = context2;
    }

    public final int getCount() {
        if (mails.isEmpty()) {
            return 0;
        }
        // Four threads give five rows, the last being the footer. An empty list gives zero rows,
        // so no footer.
        return mails.size() + 1;
    }

    /**
     * Must match the two values from getItemViewType, 0 and 1. ListView then only hands back a
     * convertView of the same type.
     */
    public final int getViewTypeCount() {
        return 2;
    }

    public final int getItemViewType(int position) {
        if (position < mails.size()) {
            return 0;
        }
        return 1;
    }

    public final Object getItem(int position) {
        if (position < mails.size()) {
            return mails.get(position);
        }
        // The footer position has no data item, so null is returned.
        return null;
    }

    public final long getItemId(int position) {
        return (long) position;
    }

    public final View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (getItemViewType(position) == 0) {
            ConversationViewHolder2 viewHolder;
            if (view == null) {
                view = inflater.inflate(R.layout.short_mail_list_item_layout, parent, false);
                viewHolder = new ConversationViewHolder2(view, context);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ConversationViewHolder2) view.getTag();
            }

            ConversationThread thread = mails.get(position);
            // Style 1 is bold and style 0 is normal. Both branches set the colour and style of all
            // three text views, so a recycled row never keeps the previous thread's look.
            if (thread.mUnRead) {
                viewHolder.dateView.setTextColor(viewHolder.context.getResources().getColor(R.color.unread_email_text_color));
                viewHolder.dateView.setTypeface(null, 1);
                viewHolder.titleView.setTextColor(viewHolder.context.getResources().getColor(R.color.unread_email_text_color));
                viewHolder.titleView.setTypeface(null, 1);
                viewHolder.descriptionView.setTextColor(viewHolder.context.getResources().getColor(R.color.unread_email_text_color));
                viewHolder.descriptionView.setTypeface(null, 1);
            } else {
                viewHolder.dateView.setTextColor(viewHolder.context.getResources().getColor(R.color.read_email_text_color));
                viewHolder.dateView.setTypeface(null, 0);
                viewHolder.titleView.setTextColor(viewHolder.context.getResources().getColor(R.color.read_email_text_color));
                viewHolder.titleView.setTypeface(null, 0);
                viewHolder.descriptionView.setTextColor(viewHolder.context.getResources().getColor(R.color.read_email_text_color));
                viewHolder.descriptionView.setTypeface(null, 0);
            }
            viewHolder.dateView.setText(thread.getLastMessageDate());
            String subject = thread.mSubject;
            // A null or empty subject shows the no-subject placeholder.
            if (TextUtils.isEmpty(subject)) {
                viewHolder.titleView.setText(R.string.no_subject);
            } else {
                viewHolder.titleView.setText(subject);
            }
            viewHolder.descriptionView.setText(thread.mSnippet);
            // The badge only appears when there is more than one message id. With three ids it
            // shows "3".
            if (thread.mMessageIdList.size() <= 1) {
                viewHolder.countView.setVisibility(View.GONE);
            } else {
                viewHolder.countView.setVisibility(View.VISIBLE);
                viewHolder.countView.setText(String.valueOf(thread.mMessageIdList.size()));
            }
            return view;
        } else if (view == null) {
            view = inflater.inflate(R.layout.mail_thread_footer_item_layout, parent, false);
            noDataText = (TextView) view.findViewById(R.id.no_data_text);
            loadingView = (SimpleDraweeView) view.findViewById(R.id.loading_progress_bar);
            com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder builder = com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder().setUri(Uri.parse(new StringBuilder("res://").append(context.getPackageName()).append("/2131231137").toString()));
            // Animated images start playing by themselves once they have loaded.
            builder.setAutoPlayAnimations(true);
            com.facebook.drawee.interfaces.DraweeController controller = builder.build();
            loadingView.setController(controller);
        }
        // 0 shows the loading view, 1 the load-more text, 2 the network-error text, and 3 the
        // no-data text with its click listener removed. Any other value leaves the footer as it
        // was.
        switch (footerState) {
            case 0:
                loadingView.setVisibility(View.VISIBLE);
                noDataText.setVisibility(View.GONE);
                break;

            case 2:
                loadingView.setVisibility(View.GONE);
                noDataText.setVisibility(View.VISIBLE);
                noDataText.setText(R.string.network_error_try_again);
                break;

            case 3:
                loadingView.setVisibility(View.GONE);
                noDataText.setVisibility(View.VISIBLE);
                noDataText.setText(R.string.no_data);
                noDataText.setOnClickListener(null);
                break;

            case 1:
                loadingView.setVisibility(View.GONE);
                noDataText.setVisibility(View.VISIBLE);
                noDataText.setText(R.string.load_more);
                break;

        }

        return view;
    }

    /**
     * Stores the state and notifies the list, so the footer is drawn again with the new state.
     */
    public final void setFooterState(int footerState) {
        this.footerState = footerState;
        notifyDataSetChanged();
    }
}
