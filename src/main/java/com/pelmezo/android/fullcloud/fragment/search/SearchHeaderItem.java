/*
 * A FlexibleAdapter header item that labels a section of search results as contacts or mail. It
 * inflates the search_header layout, builds a sticky view holder and writes the section label into
 * that holder's single text view. Equality depends only on the section type, so two headers for
 * the same section compare equal.
 */
package com.pelmezo.android.fullcloud.fragment.search;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.mojing.android.R;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.viewholders.FlexibleViewHolder;

public final class SearchHeaderItem extends eu.davidea.flexibleadapter.items.AbstractHeaderItem {

    public static final int TYPE_CONTACT = 0;
    public static final int TYPE_MAIL = 1;

    /**
     * Holds TYPE_CONTACT or TYPE_MAIL; other values are not rejected here.
     */
    private final int type;


    public SearchHeaderItem(int inType) {
        type = inType;
    }


    @Override
    final public int getLayoutRes() {
        return R.layout.search_header;
    }

    @Override
    public final RecyclerView.ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return new HeaderViewHolder(view, adapter);
    }

    @Override
    public final void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position) {
        HeaderViewHolder holder1 = (HeaderViewHolder)holder;

        // Any type other than the two constants falls through the switch, so the header shows
        // empty text.
        String title = "";
        switch (type) {
            case TYPE_CONTACT: title = "Contact";
                break;
            case TYPE_MAIL: title = "Mail";
                break;
        }

        holder1.titleText.setText(title);
    }

    @Override
    public final boolean equals(Object inObject) {
        // Only the type is compared, e.g. two headers built with TYPE_MAIL are equal even as
        // separate objects.
        if (inObject instanceof SearchHeaderItem) {
            return ((SearchHeaderItem)inObject).type == type;
        }
        return false;
    }


    public final class HeaderViewHolder extends FlexibleViewHolder {

        TextView titleText;

        HeaderViewHolder(View view, FlexibleAdapter adapter) {
            // Sticky header view holder
            super(view, adapter, true);
            // The same text view id is used for both contact and mail headers.
            titleText = (TextView) view.findViewById(R.id.contact_header);
        }
    }

}
