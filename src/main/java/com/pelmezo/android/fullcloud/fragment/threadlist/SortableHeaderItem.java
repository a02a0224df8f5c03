/*
 * A base for list items ordered by a numeric sort key, with a separate item key that subclasses
 * use for identity. As a Comparator it orders items ascending by getSortKey through
 * compareBySortKey. By default, two items are equal when their sort keys match; subclasses may
 * replace this.
 */
package com.pelmezo.android.fullcloud.fragment.threadlist;

import android.support.v7.widget.RecyclerView;

import java.util.Comparator;

public abstract class SortableHeaderItem<VH extends RecyclerView.ViewHolder> extends eu.davidea.flexibleadapter.items.AbstractFlexibleItem<VH> implements Comparator {

    public abstract long getItemKey();

    public abstract long getSortKey();


    @Override
    public int compare(Object lhs, Object rhs) {
        return compareBySortKey((SortableHeaderItem) lhs, (SortableHeaderItem) rhs);
    }

    /**
     * Compares explicitly rather than subtracting: for 0 and 3,000,000,000 the difference cast to
     * int would overflow and give the wrong sign.
     */
    public static int compareBySortKey(SortableHeaderItem sortable1, SortableHeaderItem sortable2) {
        long time1 = sortable1.getSortKey();
        long time2 = sortable2.getSortKey();
        if (time1 < time2) {
            return -1;
        } else if (time1 == time2) {
            return 0;
        }
        return 1;
    }

    @Override
    public boolean equals(Object o) {
        // Anything that is not a SortableHeaderItem is unequal; no hashCode is defined next to
        // this equality.
        if (o instanceof SortableHeaderItem) {
            SortableHeaderItem other = (SortableHeaderItem) o;
            return this.getSortKey() == other.getSortKey();
        }
        return false;
    }

}
