// Stand-in for FlexibleAdapter 5's eu.davidea.flexibleadapter.items.AbstractFlexibleItem (only an androidx build
// of the library is served; the app is on the support library). One list row: its layout, its holder and its bind.
package eu.davidea.flexibleadapter.items;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import eu.davidea.flexibleadapter.FlexibleAdapter;

public abstract class AbstractFlexibleItem<VH extends RecyclerView.ViewHolder> {

    public abstract int getLayoutRes();

    public abstract VH createViewHolder(View view, FlexibleAdapter adapter);

    /**
     * No payloads list here, unlike the library's bindViewHolder.
     */
    public abstract void bindViewHolder(FlexibleAdapter adapter, VH holder, int position);
}
