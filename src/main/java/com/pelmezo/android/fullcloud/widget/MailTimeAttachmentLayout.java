/*
 * Lays out a message's attachments in a grid of up to three columns, using an image tile for
 * inline images and an icon bubble for other files. initLayout works out one square cell size from
 * the screen width once, at construction, and each showAttachments call clears the grid and
 * rebuilds it from that size. A lone inline image gets a large tile spanning three rows and three
 * columns; if its image fails to load, the tile is swapped for a bubble that reuses the same
 * params, shrunk to one cell. Taps go to the optional AttachmentListener, which must be set before
 * showAttachments, because click handlers are attached only while tiles are built.
 */
package com.pelmezo.android.fullcloud.widget;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.pelmezo.android.fullcloud.library.Util;
import com.pelmezo.android.fullcloud.messaging.MessageHelper;
import com.pelmezo.android.fullcloud.model.Attachment;
import com.pelmezo.android.fullcloud.util.AttachmentUtils;
import com.mojing.android.R;

import java.io.File;
import java.util.List;

/**
 * Layout composite attachments mixing with images
 * It will add inflate from {@link R.layout#mail_file_image_view} if the
 * attachment is an inline image, else from {@link R.layout#mail_attachement_bubble_item}
 * Use method {@link #showAttachments(java.util.List, int)} to add attachments.
 */
public class MailTimeAttachmentLayout extends GridLayout {

    /**
     * Integer constants for the frame drawable drawn around each tile. getFrameResource maps them,
     * and any value other than FRAME_IN or FRAME_OUT falls back to the pending frame.
     */
    public static final class FrameStyle {
        public static final int FRAME_IN      = 1;
        public static final int FRAME_OUT     = 2;
        public static final int FRAME_PENDING = 3;

        private static final int[] STATES = new int[] {FRAME_IN, FRAME_OUT, FRAME_PENDING};

        /**
         * Returns a fresh copy, so changes a caller makes to the result do not reach STATES.
         */
        public static int[] values() {
            return STATES.clone();
        }

        protected FrameStyle() {}
    }

    /**
     * Called when a tile is tapped. The boolean return matters only for bubble tiles, where true
     * swaps the file icon for the progress spinner.
     */
    public interface AttachmentListener {
        boolean onAttachmentClick(Attachment item);
    }

    /**
     * itemSize is the side of one square grid cell in pixels, and itemMargin is the margin on each
     * side of a cell; both are set once in initLayout.
     */
    private int itemSize;
    private int itemMargin;

    private AttachmentListener listener;

    public MailTimeAttachmentLayout(Context context) {
        super(context);
        initLayout();
    }

    public MailTimeAttachmentLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout();
    }

    public MailTimeAttachmentLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initLayout();
    }

    public void setAttachmentListener(AttachmentListener listener) {
        this.listener = listener;
    }

    /**
     * Example: a 1080 px screen with a 0.8 fraction, 24 px patch padding, 12 px layout margin and
     * 4 px item margin gives width 864 and realWidth 840. Then (840 - 24) / 3 = 272, and 272 - 8 =
     * 264 px per cell.
     */
    private void initLayout() {
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display defaultDisplay = windowManager.getDefaultDisplay();
        Point point = new Point();
        defaultDisplay.getSize(point);
        // getFraction with base and pbase of 1 returns the raw fraction, so width is that share of
        // the screen width.
        int width = (int) (point.x * getResources().getFraction(R.fraction.bubble_max_width_weight, 1, 1));
        int realWidth = (int) (width - getResources().getDimension(R.dimen.bubble_bg_patch_padding));
        itemMargin = (int) getResources().getDimension(R.dimen.attachment_item_margin);
        itemSize = (realWidth
                - (int) getResources().getDimension(R.dimen.attachment_layout_margin) * 2) / 3 - 2 * itemMargin;
        setAlignmentMode(ALIGN_MARGINS);
    }

    public final void showAttachments(List<Attachment> list, int frameStyle) {
        this.removeAllViews();
        LayoutInflater layoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A single attachment that is an inline image is the only case that gets the large
        // spanning tile.
        boolean singalInlineImage = false;
        if (list.size() == 1) {
            singalInlineImage = MessageHelper.isInlineImage(list.get(0));
        }

        if (singalInlineImage) {
            this.setColumnCount(3);
            this.setRowCount(3);
            final Attachment item = list.get(0);
            final GridLayout.LayoutParams layoutParams = new GridLayout.LayoutParams(GridLayout
                    .spec(0, 3), GridLayout.spec(0, 3));
            // Spans the width of three cells. With itemSize 264 and itemMargin 4 this is 792 + 8 +
            // 2 = 802 px, and the height is set equal to keep the tile square.
            layoutParams.width = itemSize * 3 + itemMargin * 2 + 2;
            layoutParams.height = layoutParams.width;
            layoutParams.setMargins(itemMargin, itemMargin, itemMargin, itemMargin);
            layoutParams.setGravity(Gravity.CENTER);
            this.addImageItem(layoutInflater, item, layoutParams, frameStyle, true);
        } else {
            // Columns are capped at three, with fewer when there are fewer items. Rows are size /
            // 3 + 1, so 5 items give 3 columns and 2 rows.
            this.setColumnCount(list.size() < 3 ? list.size() : 3);
            this.setRowCount(list.size() / 3 + 1);
            for (int i = 0; i < list.size(); i++) {
                final Attachment item = list.get(i);
                // Items fill the grid row by row; for example, index 4 lands in row 1, column 1.
                int row = i / 3;
                int column = i % 3;
                final GridLayout.LayoutParams layoutParams = new GridLayout.LayoutParams(GridLayout
                        .spec(row), GridLayout.spec(column));
                layoutParams.width = itemSize;
                layoutParams.height = itemSize;
                layoutParams.setMargins(itemMargin, itemMargin, itemMargin, itemMargin);
                layoutParams.setGravity(Gravity.CENTER);

                // Inline images in a multi-item grid use the same cell size as bubbles and pass
                // single = false, so a failed load reuses their params unchanged.
                if (MessageHelper.isInlineImage(item)) {
                    this.addImageItem(layoutInflater, item, layoutParams, frameStyle, false);
                } else {
                    this.addBubbleItem(layoutInflater, item, layoutParams, frameStyle);
                }
            }
        }
    }

    /**
     * The layoutParams object is shared with the failure callback, which may later change it and
     * reuse it for a fallback bubble. The image is loaded at layoutParams.width.
     */
    private void addImageItem(final LayoutInflater layoutInflater,
                              final Attachment item, final GridLayout.LayoutParams layoutParams,
                              final int frameStyle,
                              final boolean single) {
        final View view = layoutInflater.inflate(R.layout.mail_file_image_view, this, false);
        SimpleDraweeView imageView = (SimpleDraweeView) view.findViewById(R.id.mail_file_image_view);
        Util.loadImageFitScreen(imageView, item, layoutParams.width, getContext(), new Util.LoadImageListener() {
            @Override
            public final void onLoadImageFailed() {
                // The load can fail after the grid was cleared by a later showAttachments call. If
                // this view is no longer a child of this layout, the fallback is skipped, so no
                // stale bubble is added.
                if (view.getParent() != MailTimeAttachmentLayout.this) {
                    return;
                }
                removeView(view);
                // Resets the spanning params to a single cell at row 0, column 0, so the fallback
                // bubble gets the normal cell size.
                if (single) {
                    layoutParams.rowSpec = GridLayout.spec(0);
                    layoutParams.columnSpec = GridLayout.spec(0);
                    layoutParams.width = itemSize;
                    layoutParams.height = itemSize;
                    layoutParams.setMargins(itemMargin, itemMargin, itemMargin, itemMargin);
                    layoutParams.setGravity(Gravity.CENTER);
                }
                // The bubble is appended to the child list with the same row and column specs the
                // image tile had.
                addBubbleItem(layoutInflater, item, layoutParams, frameStyle);
            }
        });
        View frameView = view.findViewById(R.id.attachment_item_frame);
        frameView.setBackgroundResource(getFrameResource(frameStyle));
        // The listener is read when the tile is built, so setting it later adds no click handling
        // to existing tiles. Image tiles ignore the returned boolean.
        if (this.listener != null) {
            view.setOnClickListener(new OnClickListener() {
                @Override
                public final void onClick(View v) {
                    listener.onAttachmentClick(item);
                }
            });
        }
        view.setLayoutParams(layoutParams);

        this.addView(view);
    }

    /**
     * Builds a file bubble. Its icon reflects whether the file already exists on disk at
     * AttachmentUtils.attachmentPath, and its title is the underlined file name.
     */
    private void addBubbleItem(LayoutInflater layoutInflater,
                               final Attachment item, GridLayout.LayoutParams layoutParams,
                               int frameStyle) {
        // Inflated without a parent, so layout attributes on the XML root are not applied; the
        // params set below give the bubble its size.
        View view = layoutInflater.inflate(R.layout.mail_attachement_bubble_item, null);

        final ImageView imageView = (ImageView) view.findViewById(R.id.attachment_image);
        String attachmentName = AttachmentUtils.attachmentPath(item.mFileName);
        File file = new File(attachmentName);
        boolean exists = file.exists();
        // Existence is checked once, here; the icon does not change if the file appears later.
        AttachmentUtils.AttachmentState attachmentState = exists
                ? AttachmentUtils.AttachmentState.EXISTS : AttachmentUtils.AttachmentState.NOT_FOUND;
        imageView.setImageResource(AttachmentUtils.fileIconRes(item.getContentType(), attachmentState));

        TextView attachmentTitle = (TextView) view.findViewById(R.id.attachment_title);
        SpannableString spannableString = new SpannableString(item.mFileName);
        spannableString.setSpan(new UnderlineSpan(), 0, spannableString.length(), 0);
        attachmentTitle.setText(spannableString);
        TextView textView = (TextView) view.findViewById(R.id.attachment_size);
        textView.setText(item.getSizeLabel());
        final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.loading_progress_bar);
        progressBar.getIndeterminateDrawable().setColorFilter(getContext()
                        .getResources()
                        .getColor(AttachmentUtils.fileColorRes(item.getContentType())),
                PorterDuff.Mode.SRC_ATOP);

        // When the file exists, the icon shows and the spinner is hidden. Otherwise both keep the
        // visibility the layout file gives them.
        if (exists) {
            imageView.setVisibility(VISIBLE);
            progressBar.setVisibility(GONE);
        }

        View frameView = view.findViewById(R.id.attachment_item_frame);
        frameView.setBackgroundResource(getFrameResource(frameStyle));

        layoutParams.setGravity(Gravity.CENTER);

        view.setLayoutParams(layoutParams);
        if (this.listener != null) {
            view.setOnClickListener(new OnClickListener() {
                @Override
                public final void onClick(View v) {
                    // A true return means the listener started a download, so the icon is swapped
                    // for the tinted spinner. Nothing in this class swaps it back.
                    boolean downloading = listener.onAttachmentClick(item);
                    if (downloading) {
                        imageView.setVisibility(GONE);
                        progressBar.setVisibility(VISIBLE);
                    }
                }
            });
        }
        this.addView(view);
    }

    /**
     * Unknown values, including 0, fall through to the pending frame.
     */
    private static int getFrameResource(int frameStyle) {
        switch (frameStyle) {
        case FrameStyle.FRAME_IN:
            return R.drawable.bg_attachment_item_frame_in;
        case FrameStyle.FRAME_OUT:
            return R.drawable.bg_attachment_item_frame_out;
        default: // FRAME_PENDING
            return R.drawable.bg_attachment_item_frame_pending;
        }
    }
}
