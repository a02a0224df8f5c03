/*
 * Forwards a click on an attachment thumbnail to the selection listener, passing the attachment
 * bound at construction. It works the same way as the row listener but is tied to the thumbnail
 * holder.
 */
package com.pelmezo.android.fullcloud.viewholder;

import android.view.View;

import com.pelmezo.android.fullcloud.adapter.AttachmentAdapter;
import com.pelmezo.android.fullcloud.model.Attachment;

public final class AttachmentThumbClickListener implements View.OnClickListener {
    final AttachmentThumbViewHolder holder;
    final AttachmentAdapter.OnAttachmentSelectedListener listener;
    final Attachment attachment;

    public AttachmentThumbClickListener(AttachmentThumbViewHolder aAttachmentThumbViewHolder, AttachmentAdapter.OnAttachmentSelectedListener aOnAttachmentSelectedListener, Attachment aAttachment) {
        holder = aAttachmentThumbViewHolder;
        listener = aOnAttachmentSelectedListener;
        attachment = aAttachment;
    }

    @Override
    public final void onClick(View v) {
        // A null listener makes the click a no-op.
        if (listener != null)
            listener.onAttachmentSelected(this.attachment);
    }
}
