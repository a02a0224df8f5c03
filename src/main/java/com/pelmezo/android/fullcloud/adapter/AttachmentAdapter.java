/*
 * RecyclerView adapter for a list of attachments. It shows image attachments as thumbnails and all
 * other attachments as rows with a file-type label. getItemViewType picks the layout from the
 * content type, and onCreateViewHolder and onBindViewHolder switch on the same two values. The
 * delete buttons of both kinds hand the attachment and the listener to a click listener class.
 * addItem appends to the list passed in and redraws the whole list.
 */
package com.pelmezo.android.fullcloud.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelmezo.android.fullcloud.model.Attachment;
import com.pelmezo.android.fullcloud.util.AttachmentUtils;
import com.pelmezo.android.fullcloud.viewholder.AttachmentRowViewHolder;
import com.pelmezo.android.fullcloud.viewholder.AttachmentRowClickListener;
import com.pelmezo.android.fullcloud.viewholder.AttachmentThumbViewHolder;
import com.pelmezo.android.fullcloud.viewholder.AttachmentThumbClickListener;
import com.pelmezo.android.fullcloud.library.BitmapUtil;
import com.mojing.android.R;

import java.io.FileNotFoundException;
import java.util.List;

public final class AttachmentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	private final LayoutInflater inflater;
	/**
	 * The list passed to the constructor is kept as is, so the caller and addItem change the same
	 * list.
	 */
	public final List<Attachment> items;
	private final OnAttachmentSelectedListener listener;
	private final Context context;


	public AttachmentAdapter(Context context, List<Attachment> items, OnAttachmentSelectedListener listener) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.items = items;
		this.listener = listener;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

		RecyclerView.ViewHolder viewHolder = null;
		// Type 1 means an image thumbnail. Every other type, in practice 0, falls to the default
		// row layout.
		switch (viewType) {
			default:
				View view = inflater.inflate(R.layout.upload_attachment_item, parent, false);
				viewHolder = new AttachmentRowViewHolder(view);
				break;
			case 1:
				view = inflater.inflate(R.layout.upload_image_attachment_item, parent, false);
				viewHolder = new AttachmentThumbViewHolder(view);
				break;

		}
		return viewHolder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		switch (getItemViewType(position)) {
			default: {
				AttachmentRowViewHolder rowViewHolder = (AttachmentRowViewHolder) holder;
				Attachment attachment = items.get(position);
				String fileName = attachment.mFileName;
				String fileTypeLabel = AttachmentUtils.fileExtension(fileName);
				// A null extension hides the label; otherwise the label's background colour comes
				// from the content type.
				if (fileTypeLabel != null) {
					rowViewHolder.attachmentType.setText(fileTypeLabel);
					rowViewHolder.attachmentType.setBackgroundColor(rowViewHolder.attachmentTitle.getContext().getResources()
							.getColor(AttachmentUtils.fileColorRes(attachment.getContentType())));
					rowViewHolder.attachmentType.setVisibility(View.VISIBLE);
				} else {
					rowViewHolder.attachmentType.setVisibility(View.GONE);
				}
				rowViewHolder.attachmentTitle.setText(fileName);
				rowViewHolder.attachmentDeleteButton.setOnClickListener(new AttachmentRowClickListener(rowViewHolder, listener, attachment));
				break;
			}
			case 1: {
				AttachmentThumbViewHolder thumbViewHolder = (AttachmentThumbViewHolder) holder;
				Attachment attachment = items.get(position);
				try {
					// The bitmap is decoded at a requested size of 200 by 200. If the file is
					// missing, the trace is printed and the image view keeps whatever it showed
					// before.
					thumbViewHolder.attachmentImage.setImageBitmap(BitmapUtil.decodeSampledBitmapFromUri(
							thumbViewHolder.attachmentImage.getContext(), attachment.mUri, 200, 200));
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				thumbViewHolder.deleteUploadButton.setOnClickListener(new AttachmentThumbClickListener(thumbViewHolder, listener, attachment));
				break;
			}
		}
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so it changes when items move.
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		Attachment attachment = items.get(position);
		String contentType = attachment.getContentType();
		// Example: "image/png" gives 1; "application/pdf", an empty type or null gives 0.
		return !TextUtils.isEmpty(contentType) && contentType.startsWith("image/") ? 1 : 0;
	}

	public void addItem(Attachment attachment) {
		items.add(attachment);
		// A full refresh rebinds every row, not just the new one.
		notifyDataSetChanged();
	}

	public interface OnAttachmentSelectedListener {
		void onAttachmentSelected(Attachment attachment);
	}
}
