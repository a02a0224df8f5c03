/*
 * Holds the four TextViews of one conversation row, found once by id, plus a Context, so a row can
 * be filled without repeated lookups.
 */
package com.pelmezo.android.fullcloud.viewholder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.mojing.android.R;

public final class ConversationViewHolder2 { // 会话条目视图的ViewHolder
    public final TextView dateView;
    public final TextView titleView;
    public final TextView descriptionView;
    public final TextView countView;
    public final Context context;

    /**
     * The layout must provide a TextView for each of the four ids, since each lookup result is
     * cast unchecked.
     */
    public ConversationViewHolder2(final View itemView, final Context context){
        dateView = (TextView) itemView.findViewById(R.id.conversation_date);
        titleView = (TextView) itemView.findViewById(R.id.conversation_title);
        descriptionView = (TextView) itemView.findViewById(R.id.conversation_description);
        countView = (TextView) itemView.findViewById(R.id.conversation_count);
        this.context = context;
    }
}
