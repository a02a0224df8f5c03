/*
 * Shows a four-page welcome pager whose last page is the login screen, with a row of four dot
 * images marking the current page. The activity listens to its own pager: each page change resets
 * every dot and highlights the selected one. The dot array and the adapter's page count must
 * therefore stay the same size.
 */
package com.pelmezo.android.fullcloud;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Window;
import android.widget.ImageView;

import com.pelmezo.android.fullcloud.fragment.LoginFragment;
import com.pelmezo.android.fullcloud.fragment.WelcomePageFragment;
import com.mojing.android.R;

public class WelcomeActivity extends FragmentActivity implements ViewPager.OnPageChangeListener {

    public PagerAdapter pagerAdapter;
    public ViewPager pager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	Log.d("asmith", "welcome on createdd ......");
        super.onCreate(savedInstanceState);
        // Has to run before setContentView to take effect.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_welcome);
        pager = (ViewPager) findViewById(R.id.pager);
        pagerAdapter = new WelcomePagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);
        bubbleIndicators = new ImageView[4];
        bubbleIndicators[0] = (ImageView) findViewById(R.id.bubble1);
        bubbleIndicators[1] = (ImageView) findViewById(R.id.bubble2);
        bubbleIndicators[2] = (ImageView) findViewById(R.id.bubble3);
        bubbleIndicators[3] = (ImageView) findViewById(R.id.bubble4);
        // A freshly set-up pager is at item 0, so the first dot is highlighted before any
        // page-change callback arrives.
        bubbleIndicators[pager.getCurrentItem()].setImageResource(R.drawable.dot1);
        pager.addOnPageChangeListener(this);
    }

    private ImageView[] bubbleIndicators;

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Clearing every dot first leaves only the selected position on dot1. For example, moving
        // from page 1 to page 3 turns bubble2 back to dot2 and bubble4 to dot1.
        for (int i = 0; i < 4; i++) {
            bubbleIndicators[i].setImageResource(R.drawable.dot2);
        }
        bubbleIndicators[position].setImageResource(R.drawable.dot1);
    }

    /**
     * FragmentStatePagerAdapter can destroy pages and ask for them again, so getItem builds a new
     * fragment on each call.
     */
    private final class WelcomePagerAdapter extends FragmentStatePagerAdapter {

        WelcomePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public final Fragment getItem(final int pos) {
            // Position 3 is the last of the 4 pages from getCount; positions 0 to 2 are welcome
            // pages built from their index.
            if(pos == 3) // Login Page
                return new LoginFragment();
            else
                return WelcomePageFragment.newInstance(pos);
        }

        @Override
        public final int getCount() {
            return 4;
        }
    }
}
