/*
 * Forwards a click on an attachment row to the adapter's selection listener. It passes the
 * attachment captured when this listener was built, not one looked up from the row's position.
 */
package com.pelmezo.android.fullcloud.viewholder;

import android.view.View;

import com.pelmezo.android.fullcloud.adapter.AttachmentAdapter;
import com.pelmezo.android.fullcloud.model.Attachment;

public final class AttachmentRowClickListener implements View.OnClickListener {
    final AttachmentRowViewHolder holder;
    final AttachmentAdapter.OnAttachmentSelectedListener listener;
    final Attachment attachment;

    public AttachmentRowClickListener(AttachmentRowViewHolder aAttachmentRowViewHolder, AttachmentAdapter.OnAttachmentSelectedListener aOnAttachmentSelectedListener, Attachment aAttachment) {
        holder = aAttachmentRowViewHolder;
        listener = aOnAttachmentSelectedListener;
        attachment = aAttachment;
    }

    @Override
    public final void onClick(View v) {
        // With no listener set, the click is silently ignored.
        if (listener != null)
            listener.onAttachmentSelected(this.attachment);
    }
}
