/*
 * Switches between a fixed set of views under one root, so that showing one sets every registered
 * view to GONE first; views that cannot be found are skipped.
 */
package com.pelmezo.android.fullcloud.library;

import android.view.View;

public final class ViewStateManager {

    private final View mRootView;
    private final int[] mViewIds;

    /**
     * Calling with no ids gives an empty array, so show then hides nothing; only an explicit null
     * array turns show and isShowing into no-ops.
     */
    public ViewStateManager(final View rootView, final int... viewIds) {
        mRootView = rootView;
        mViewIds = viewIds;
    }

    /**
     * The requested id does not have to be in the registered set; it is looked up under the root
     * and shown after all the others are hidden.
     */
    public final void show(final int viewId) {
        if (mViewIds == null) return;

        final View view = mRootView.findViewById(viewId);

        hideAll();
        show(view);
    }

    /**
     * The id must resolve to a view under the root, or getVisibility throws.
     */
    public final boolean isShowing(final int viewId) {
        if (mViewIds == null) return false;
        final View view = mRootView.findViewById(viewId);
        return view.getVisibility() == View.VISIBLE;
    }


    private void hideAll() {
        for (final int viewId : mViewIds) {
            final View view = mRootView.findViewById(viewId);
            hide(view);
        }
    }


    private void show(final View view) {
        if (view == null) {
            return;
        }
        view.setVisibility(View.VISIBLE);
    }


    private void hide(final View view) {
        if (view == null) {
            return;
        }
        view.setVisibility(View.GONE);
    }
}
