// Stand-in for FlexibleAdapter 5's eu.davidea.flexibleadapter.FlexibleAdapter (only an androidx build is served;
// the app is on the support library's RecyclerView). Holds the items, inflates each item's layout, binds it,
// forwards clicks to the listeners and keeps the selection. Only the members the app calls.
package eu.davidea.flexibleadapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import eu.davidea.fastscroller.FastScroller;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;

public class FlexibleAdapter<T extends AbstractFlexibleItem> extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements FastScroller.BubbleTextCreator {

    public static final int MODE_IDLE = 0;
    public static final int MODE_SINGLE = 1;
    public static final int MODE_MULTI = 2;

    public interface OnItemClickListener {
        /** @return true when the click should toggle the item's selection (in a selection mode) */
        boolean onItemClick(int position);
    }

    public interface OnItemLongClickListener {
        void onItemLongClick(int position);
    }

    private final List<T> mItems;
    private final TreeSet<Integer> mSelectedPositions = new TreeSet<>();
    private int mMode = MODE_IDLE;
    protected RecyclerView mRecyclerView;
    public OnItemClickListener mItemClickListener;
    public OnItemLongClickListener mItemLongClickListener;

    /**
     * Only the click and long-click listeners are taken from this object here, while
     * FlexibleAdapter also picks up its other listener interfaces, such as OnUpdateListener.
     */
    public FlexibleAdapter(List<T> items, Object listeners) {
        mItems = items != null ? new ArrayList<>(items) : new ArrayList<T>();
        if (listeners instanceof OnItemClickListener) {
            mItemClickListener = (OnItemClickListener) listeners;
        }
        if (listeners instanceof OnItemLongClickListener) {
            mItemLongClickListener = (OnItemLongClickListener) listeners;
        }
    }

    public T getItem(int position) {
        return position >= 0 && position < mItems.size() ? mItems.get(position) : null;
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public boolean isEmpty() {
        return mItems.isEmpty();
    }

    public void clear() {
        int count = mItems.size();
        mItems.clear();
        mSelectedPositions.clear();
        notifyItemRangeRemoved(0, count);
    }

    public boolean addItem(T item) {
        return addItem(mItems.size(), item);
    }

    public boolean addItem(int position, T item) {
        if (item == null) {
            return false;
        }
        position = Math.max(0, Math.min(position, mItems.size()));
        mItems.add(position, item);
        shiftSelection(position, 1);
        notifyItemInserted(position);
        return true;
    }

    public boolean addItems(int position, List<T> items) {
        if (items == null || items.isEmpty()) {
            return false;
        }
        position = Math.max(0, Math.min(position, mItems.size()));
        mItems.addAll(position, items);
        shiftSelection(position, items.size());
        notifyItemRangeInserted(position, items.size());
        return true;
    }

    public void removeItem(int position) {
        if (position < 0 || position >= mItems.size()) {
            return;
        }
        mItems.remove(position);
        mSelectedPositions.remove(position);
        shiftSelection(position + 1, -1);
        notifyItemRemoved(position);
    }

    /** Moves the selected positions at or after start by delta, as items are inserted or removed. */
    private void shiftSelection(int start, int delta) {
        List<Integer> moved = new ArrayList<>(mSelectedPositions.tailSet(start));
        mSelectedPositions.removeAll(moved);
        for (int p : moved) {
            mSelectedPositions.add(p + delta);
        }
    }

    public FlexibleAdapter setDisplayHeadersAtStartUp(boolean displayHeaders) {
        // Headers are ordinary items of this list here, so they show as soon as they are added,
        // whatever the setting.
        return this;
    }

    public void setMode(int mode) {
        if (mode == MODE_IDLE || (mode == MODE_SINGLE && mSelectedPositions.size() > 1)) {
            clearSelection();
        }
        mMode = mode;
    }

    public boolean isSelected(int position) {
        return mSelectedPositions.contains(position);
    }

    public void toggleSelection(int position) {
        if (position < 0 || position >= mItems.size()) {
            return;
        }
        if (mMode == MODE_SINGLE && !mSelectedPositions.contains(position)) {
            clearSelection();
        }
        if (!mSelectedPositions.remove(position)) {
            mSelectedPositions.add(position);
        }
        notifyItemChanged(position);
    }

    public List<Integer> getSelectedPositions() {
        return new ArrayList<>(mSelectedPositions);
    }

    public int getSelectedItemCount() {
        return mSelectedPositions.size();
    }

    public void clearSelection() {
        List<Integer> positions = getSelectedPositions();
        mSelectedPositions.clear();
        for (int p : positions) {
            notifyItemChanged(p);
        }
    }

    public void setFastScroller(FastScroller fastScroller) {
        if (fastScroller != null) {
            fastScroller.setBubbleTextCreator(this);
            if (mRecyclerView != null) {
                fastScroller.setRecyclerView(mRecyclerView);
            }
        }
        mFastScroller = fastScroller;
    }

    private FastScroller mFastScroller;

    @Override
    public String onCreateBubbleText(int position) {
        return String.valueOf(position + 1);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        mRecyclerView = recyclerView;
        if (mFastScroller != null) {
            mFastScroller.setRecyclerView(recyclerView);
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        mRecyclerView = null;
    }

    @Override
    public int getItemViewType(int position) {
        return mItems.get(position).getLayoutRes();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        for (T item : mItems) {
            if (item.getLayoutRes() == viewType) {
                View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
                return item.createViewHolder(view, this);
            }
        }
        throw new IllegalStateException("No item with layout " + viewType);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        holder.itemView.setActivated(isSelected(position));
        mItems.get(position).bindViewHolder(this, holder, position);
    }
}
