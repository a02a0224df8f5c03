/*
 * Forwards a click on the loading footer row to the thread list listener, reporting the holder's
 * adapter position at the time of the click.
 */
package com.pelmezo.android.fullcloud.viewholder;

import android.view.View;

import com.pelmezo.android.fullcloud.adapter.MailThreadWithFooterAdapter;

public final class LoadingClickListener implements View.OnClickListener {
    final LoadingViewHolder holder;
    final MailThreadWithFooterAdapter.ThreadActionListener listener;

    public LoadingClickListener(LoadingViewHolder aLoadingViewHolder, MailThreadWithFooterAdapter.ThreadActionListener aThreadActionListener) {
        holder = aLoadingViewHolder;
        listener = aThreadActionListener;
    }

    @Override
    public final void onClick(View v) {
        // The listener is called without a null check, so a non-null listener must be passed in.
        listener.onItemClick(holder.getAdapterPosition());
    }
}
