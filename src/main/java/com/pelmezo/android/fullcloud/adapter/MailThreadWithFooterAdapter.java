/*
 * Lists mail threads in a RecyclerView, with one footer row after the last thread that shows the
 * loading state. getItemCount adds the footer only when there are threads. getItemViewType gives
 * every position past the thread list the footer type. The footer's look comes from footerState,
 * which setFooterState stores before redrawing every row. The nested ThreadActionListener goes
 * both to the thread holders and to the footer's click and long-click listeners.
 */
package com.pelmezo.android.fullcloud.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelmezo.android.fullcloud.model.MailThread;
import com.pelmezo.android.fullcloud.viewholder.ConversationViewHolder;
import com.pelmezo.android.fullcloud.viewholder.LoadingViewHolder;
import com.pelmezo.android.fullcloud.viewholder.LoadingClickListener;
import com.pelmezo.android.fullcloud.viewholder.LoadingLongClickListener;
import com.mojing.android.R;

import java.util.List;

public final class MailThreadWithFooterAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * TYPE_EMPTY is the type of the footer row, not of an empty list.
     */
    public static final int TYPE_EMPTY = 1;
    public static final int TYPE_ITEM = 0;
    private Context context;
    private LayoutInflater inflater;
    private ThreadActionListener listener;
    /**
     * Footer state codes: 0 shows the progress bar, 1 the load-more text, 2 the network-error
     * text, and 3 the no-data text with its click listener removed. A new adapter starts at 0.
     */
    private int footerState;
    private List<MailThread> threads;

    public MailThreadWithFooterAdapter(Context context2, List<MailThread> mails, ThreadActionListener listener2) {
        threads = mails;
        inflater = (LayoutInflater) context2.getSystemService("layout_inflater");
        context = context2;
        listener = listener2;
    }

    public final void setFooterState(int footerState) {
        this.footerState = footerState;
        // notifyDataSetChanged rebinds every row, not just the footer.
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        if (position < threads.size()) {
            return TYPE_ITEM;
        } else {
            return TYPE_EMPTY;
        }
    }

    @Override
    public int getItemCount() {
        // Five threads give six rows, and position 5 is the footer. An empty list gives no rows at
        // all, so no footer either.
        return (threads.isEmpty() ? 0 : threads.size() + 1);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so a row's id changes when threads are inserted or removed
        // above it.
        return (long) position;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case TYPE_EMPTY:
                View convertViewEmpty = inflater.inflate(R.layout.mail_thread_footer_item_layout, parent, false);
                return new LoadingViewHolder(convertViewEmpty);
            case TYPE_ITEM:
                View convertViewItem = inflater.inflate(R.layout.mail_thread_list_item_layout, parent, false);
                return new ConversationViewHolder(convertViewItem, context);
            default:
                return null;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (getItemViewType(position)) {
            case TYPE_EMPTY:
                LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
                int state = footerState;
                ThreadActionListener listener = this.listener;

                // The footer's click and long-click listeners are set again on every bind, using
                // the current listener.
                loadingViewHolder.root.setOnClickListener(new LoadingClickListener(loadingViewHolder, listener));
                loadingViewHolder.root.setOnLongClickListener(new LoadingLongClickListener(loadingViewHolder, listener));

                // Any code other than 0 to 3 leaves the footer's views as they were.
                switch (state) {
                    case 0:
                        loadingViewHolder.loadingProgressBar.setVisibility(View.VISIBLE);
                        loadingViewHolder.noDataText.setVisibility(View.GONE);
                        return;
                    case 2:
                        loadingViewHolder.loadingProgressBar.setVisibility(View.GONE);
                        loadingViewHolder.noDataText.setVisibility(View.VISIBLE);
                        loadingViewHolder.noDataText.setText(R.string.network_error_try_again);
                        return;
                    case 3:
                        loadingViewHolder.loadingProgressBar.setVisibility(View.GONE);
                        loadingViewHolder.noDataText.setVisibility(View.VISIBLE);
                        loadingViewHolder.noDataText.setText(R.string.no_data);
                        // Only the no-data state clears the text's click listener; the other
                        // states do not touch it here.
                        loadingViewHolder.noDataText.setOnClickListener(null);
                        return;
                    case 1:
                        loadingViewHolder.loadingProgressBar.setVisibility(View.GONE);
                        loadingViewHolder.noDataText.setVisibility(View.VISIBLE);
                        loadingViewHolder.noDataText.setText(R.string.load_more);
                        return;
                }
                return;
            case TYPE_ITEM:
                MailThread mail = threads.get(position);
                ConversationViewHolder viewHolder = (ConversationViewHolder) holder;
                viewHolder.bind(mail, this.listener);
                return;
        }
    }

    /**
     * Callers implement this to receive clicks and long clicks, each passed as an int.
     */
    public interface ThreadActionListener {
        void onItemClick(int i);

        void onItemLongClick(int i);
    }
}
