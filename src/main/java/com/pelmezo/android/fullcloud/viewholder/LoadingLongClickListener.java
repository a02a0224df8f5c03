/*
 * Forwards a long press on the loading footer row to the thread listener, passing the holder's
 * adapter position at the time of the press.
 */
package com.pelmezo.android.fullcloud.viewholder;

import android.view.View;

import com.pelmezo.android.fullcloud.adapter.MailThreadWithFooterAdapter;

public final class LoadingLongClickListener implements View.OnLongClickListener {
    final LoadingViewHolder holder;
    final MailThreadWithFooterAdapter.ThreadActionListener listener;

    public LoadingLongClickListener(LoadingViewHolder aLoadingViewHolder, MailThreadWithFooterAdapter.ThreadActionListener aThreadActionListener) {
        holder = aLoadingViewHolder;
        listener = aThreadActionListener;
    }

    @Override
    public final boolean onLongClick(View v) {
        listener.onItemLongClick(holder.getAdapterPosition());
        // Returning true consumes the long press, so no click follows it when the finger is
        // lifted.
        return true;
    }
}
