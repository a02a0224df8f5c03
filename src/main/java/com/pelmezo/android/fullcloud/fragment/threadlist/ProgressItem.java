/*
 * A loading spinner row for the list; the layout shows the progress bar as it is, so binding does
 * nothing. Its item key and sort key are both 0, so compareBySortKey puts it before any item with
 * a positive sort key.
 */
package com.pelmezo.android.fullcloud.fragment.threadlist;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;

import com.mojing.android.R;

public final class ProgressItem extends SortableHeaderItem {
    @Override
    public int getLayoutRes() {
        return R.layout.progress_item;
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(View view, eu.davidea.flexibleadapter.FlexibleAdapter adapter) {
        return new ProgressViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(eu.davidea.flexibleadapter.FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position) {

    }

    @Override
    public long getItemKey() {
        return 0;
    }

    @Override
    public long getSortKey() {
        return 0;
    }

    @Override
    public boolean equals(Object inObject) {
        // Identity equality replaces the sort-key equality of SortableHeaderItem, so two spinner
        // items are never equal even though both have sort key 0.
        return this == inObject;
    }

    public static final class ProgressViewHolder extends eu.davidea.viewholders.FlexibleViewHolder {
        public ProgressBar progressBar;

        public ProgressViewHolder(View view, eu.davidea.flexibleadapter.FlexibleAdapter adapter) {
            super(view, adapter);
            progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        }
    }
}
