// Stand-in for FlexibleAdapter 5's eu.davidea.flexibleadapter.items.AbstractHeaderItem: a section header row.
package eu.davidea.flexibleadapter.items;

import android.support.v7.widget.RecyclerView;

public abstract class AbstractHeaderItem<VH extends RecyclerView.ViewHolder> extends AbstractFlexibleItem<VH> {
}
