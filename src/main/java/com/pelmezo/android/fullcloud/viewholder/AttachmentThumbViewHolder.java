/*
 * Caches the image view and delete-upload view of an attachment thumbnail cell when the holder is
 * created, so each later bind skips the layout lookup.
 */
package com.pelmezo.android.fullcloud.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.mojing.android.R;

public final class AttachmentThumbViewHolder extends RecyclerView.ViewHolder {
    public ImageView attachmentImage;
    public ImageView deleteUploadButton;

    public AttachmentThumbViewHolder(View itemView) {
        super(itemView);

        attachmentImage = (ImageView) itemView.findViewById(R.id.attachment_image);
        deleteUploadButton = (ImageView) itemView.findViewById(R.id.attachment_delete_upload);
    }
}
