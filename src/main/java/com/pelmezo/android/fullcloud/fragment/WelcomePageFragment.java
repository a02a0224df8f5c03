/*
 * Builds one tutorial slide from its position: it inflates the slide layout and fills the picture,
 * title and text from three parallel resource arrays.
 */
package com.pelmezo.android.fullcloud.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mojing.android.R;

/**
 * One of the three welcome pages before the login page of WelcomeActivity: the slide layout of the
 * tutorial with that page's title, text and picture.
 */
public final class WelcomePageFragment extends Fragment {
    /**
     * The three arrays are indexed by the same position and must stay the same length. Entry 0 of
     * each belongs to the first page.
     */
    private static final int[] TITLES = {R.string.tutorial_page_1_title, R.string.tutorial_page_2_title, R.string.tutorial_page_3_title};
    private static final int[] DETAILS = {R.string.tutorial_page_1_detail, R.string.tutorial_page_2_detail, R.string.tutorial_page_3_detail};
    private static final int[] PHOTOS = {R.drawable.tutorial_bubble_2, R.drawable.tutorial_thread_list_front, R.drawable.provider_logo_gmail};

    /**
     * The position must be 0, 1 or 2. Any other value throws ArrayIndexOutOfBoundsException when
     * the view is created.
     */
    public static WelcomePageFragment newInstance(int position) {
        WelcomePageFragment fragment = new WelcomePageFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_tutorial_slide, container, false);
        // The position comes from the arguments, which the framework keeps when it recreates the
        // fragment. That is why newInstance stores it there instead of in a field.
        int position = getArguments().getInt("position");
        ((ImageView) root.findViewById(R.id.slide_photo)).setImageResource(PHOTOS[position]);
        ((TextView) root.findViewById(R.id.slides_title)).setText(TITLES[position]);
        ((TextView) root.findViewById(R.id.slides_detail)).setText(DETAILS[position]);
        return root;
    }
}
