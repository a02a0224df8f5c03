// Stand-in for FlexibleAdapter 5's eu.davidea.flexibleadapter.helpers.ActionModeHelper (support-library build):
// starts the contextual action mode with the given menu when a selection begins, toggles rows while it is open,
// and clears the selection when it ends. The host's ActionMode.Callback gets every call.
package eu.davidea.flexibleadapter.helpers;

import android.support.annotation.MenuRes;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import eu.davidea.flexibleadapter.FlexibleAdapter;

/**
 * Switches the adapter to multi-select and opens the action mode on the first long click, titles
 * the mode with the selected count, finishes it when that count reaches zero, and returns the
 * adapter to idle on destroy, passing each callback to the host's.
 */
public class ActionModeHelper implements ActionMode.Callback {
    private final FlexibleAdapter mAdapter;
    @MenuRes
    private final int mCabMenu;
    private final ActionMode.Callback mCallback;
    protected ActionMode mActionMode;

    public ActionModeHelper(FlexibleAdapter adapter, @MenuRes int cabMenu, ActionMode.Callback callback) {
        mAdapter = adapter;
        mCabMenu = cabMenu;
        mCallback = callback;
    }

    public ActionMode getActionMode() {
        return mActionMode;
    }

    /** Opens the action mode if needed and toggles the row. */
    public ActionMode onLongClick(AppCompatActivity activity, int position) {
        if (mActionMode == null) {
            mAdapter.setMode(FlexibleAdapter.MODE_MULTI);
            mActionMode = activity.startSupportActionMode(this);
        }
        toggleSelection(position);
        return mActionMode;
    }

    public void toggleSelection(int position) {
        mAdapter.toggleSelection(position);
        if (mActionMode == null) {
            return;
        }
        int count = mAdapter.getSelectedItemCount();
        if (count == 0) {
            mActionMode.finish();
        } else {
            mActionMode.setTitle(String.valueOf(count));
        }
    }

    public boolean destroyActionModeIfCan() {
        if (mActionMode != null) {
            mActionMode.finish();
            return true;
        }
        return false;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(mCabMenu, menu);
        mActionMode = mode;
        return mCallback == null || mCallback.onCreateActionMode(mode, menu);
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return mCallback != null && mCallback.onPrepareActionMode(mode, menu);
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        return mCallback != null && mCallback.onActionItemClicked(mode, item);
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        mActionMode = null;
        mAdapter.setMode(FlexibleAdapter.MODE_IDLE);
        if (mCallback != null) {
            mCallback.onDestroyActionMode(mode);
        }
    }
}
