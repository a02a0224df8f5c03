/*
 * An RxFragment subclass whose onResume only calls the superclass method.
 */
package com.pelmezo.android.fullcloud.fragment;

public class ResumableFragment extends com.trello.rxlifecycle.components.support.RxFragment {
    @Override
    public void onResume() {
        super.onResume();

    }
}
