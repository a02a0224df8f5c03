package com.pelmezo.android.fullcloud.fragment;

/**
 * onResume adds nothing beyond super; overrides should still call super.onResume.
 */
public class ResumableFragment extends com.d.a.b.a.b_2 {
    @Override
    public void onResume() {
        super.onResume();

    }
}
