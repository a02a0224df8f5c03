/*
 * A list section header that shows a text on a background color, which defaults to white and can
 * be changed through the public field before binding. Two headers are equal when their titles are
 * equal, so the adapter can match a header by its title alone.
 */
package com.pelmezo.android.fullcloud.fragment.threadlist;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.mojing.android.R;

public final class ContactHeaderItem extends eu.davidea.flexibleadapter.items.AbstractHeaderItem {
    public int color = Color.WHITE;
    public String title;
    /**
     * Starts out as the title and is what bindViewHolder shows; equality uses title, not this
     * field.
     */
    String displayText;

    public ContactHeaderItem(String title) {
        super();
        this.title = title;
        this.displayText = title;
    }

    @Override
    public void bindViewHolder(eu.davidea.flexibleadapter.FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position) {
        ContactHeaderViewHolder viewHolder = (ContactHeaderViewHolder) holder;
        String text = this.displayText;
        viewHolder.headerText.setText(text);
        int backgroundColor = this.color;
        viewHolder.headerText.setBackgroundColor(backgroundColor);
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(View view, eu.davidea.flexibleadapter.FlexibleAdapter adapter) {
        return new ContactHeaderViewHolder(view, adapter);
    }

    @Override
    public boolean equals(Object inObject) {
        if(inObject instanceof ContactHeaderItem) {
            ContactHeaderItem inItem = (ContactHeaderItem) inObject;
            return this.title.equals(inItem.title);
        }
        return false;
    }

    static final class ContactHeaderViewHolder extends eu.davidea.viewholders.FlexibleViewHolder {

        TextView headerText;


        ContactHeaderViewHolder(View view, eu.davidea.flexibleadapter.FlexibleAdapter adapter) {
            // Passes true for the library's sticky-header flag and looks up the header text view
            // in R.layout.contact_header.
            super(view, adapter, true);
            headerText = (TextView) view.findViewById(R.id.contact_header);
        }
    }

    @Override
    public int getLayoutRes() {
        return R.layout.contact_header;
    }
}
