/*
 * Lists mail threads in a RecyclerView, one row layout for each thread. Each row's content comes
 * from the holder's bind, which gets the thread and the shared action listener. The thread list is
 * kept by reference and not copied, so the caller changes it and then notifies the adapter.
 */
package com.pelmezo.android.fullcloud.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelmezo.android.fullcloud.model.MailThread;
import com.pelmezo.android.fullcloud.viewholder.ConversationViewHolder;
import com.mojing.android.R;

import java.util.List;

public final class MailThreadAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Context context;
    private final LayoutInflater inflater;
    private MailThreadWithFooterAdapter.ThreadActionListener listener;
    /**
     * This is the caller's own list; it is not copied, so changes to it must be followed by a
     * notify call.
     */
    private final List<MailThread> threads;

    public MailThreadAdapter(Context context2, List<MailThread> mails,
                             MailThreadWithFooterAdapter.ThreadActionListener listener2) {
        threads = mails;
        // The inflater is obtained from the context's layout inflater system service.
        inflater = (LayoutInflater) context2.getSystemService("layout_inflater");
        context = context2;
        listener = listener2;
    }

    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View convertView = inflater.inflate(R.layout.mail_thread_list_item_layout, parent, false);

        return new ConversationViewHolder(convertView, context);
    }

    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        MailThread mail = threads.get(position);
        ConversationViewHolder viewHolder = (ConversationViewHolder) holder;
        viewHolder.bind(mail, listener);
        // Every row except the first shows a divider at the top, so no line appears above the
        // first thread.
        boolean showTopDivider = position != 0;
        if (showTopDivider) {
            viewHolder.divider.setVisibility(View.VISIBLE);
        } else {
            viewHolder.divider.setVisibility(View.GONE);
        }
    }

    public final int getItemCount() {
        return threads.size();
    }
}
