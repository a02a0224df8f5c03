/*
 * Holds a list section header's text view and divider view, found once when the holder is created
 * so that each bind can set them directly.
 */
package com.pelmezo.android.fullcloud.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.mojing.android.R;

public final class HeaderViewHolder extends RecyclerView.ViewHolder {
  public TextView header;
  public View headerDivider;
  public HeaderViewHolder(View view) {
    super(view);
    header = (TextView)view.findViewById(R.id.header);
    headerDivider = view.findViewById(R.id.header_divider);
  }
}
