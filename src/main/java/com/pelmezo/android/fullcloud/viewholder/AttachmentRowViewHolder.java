/*
 * Looks up the four views of an attachment list row once, when the holder is created, so each
 * later bind can set the type, title, image and delete button directly without searching the
 * layout again.
 */
package com.pelmezo.android.fullcloud.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mojing.android.R;

public final class AttachmentRowViewHolder extends RecyclerView.ViewHolder {
    public TextView attachmentType;
    public TextView attachmentTitle;
    private ImageView attachmentImage;
    public ImageView attachmentDeleteButton;

    public AttachmentRowViewHolder(View itemView) {
        super(itemView);

        attachmentImage = (ImageView) itemView.findViewById(R.id.attachment_image);
        attachmentType = (TextView) itemView.findViewById(R.id.attachment_type);
        attachmentTitle = (TextView) itemView.findViewById(R.id.attachment_title);
        // Uses the same view id as the delete button in the thumbnail holder, so both layouts
        // share this id.
        attachmentDeleteButton = (ImageView) itemView.findViewById(R.id.attachment_delete_upload);
    }
}
