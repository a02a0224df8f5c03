/*
 * Shows the host ConversationActivity's image attachments in two ways: a swipeable full-screen
 * pager, or a thumbnail grid, with a toolbar title that counts the pages. onCreateView builds the
 * views, and onActivityCreated then reads the screen size. newInstance rebuilds the shared items2
 * list from the activity's messages and turns targetSection/targetIndex into one flat position,
 * and only after that is the pager adapter installed. Both adapters read items2 and the stored
 * screen size, so these must be filled before any page or thumbnail is drawn. Menu actions and
 * grid clicks switch modes by toggling view visibility and menu items, and onDetach shows the
 * activity's composerFragment again.
 */
package com.pelmezo.android.fullcloud.fragment;

import android.content.Context;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.pelmezo.android.fullcloud.ConversationActivity;
import com.pelmezo.android.fullcloud.messaging.MessageHelper;
import com.pelmezo.android.fullcloud.model.Attachment;
import com.pelmezo.android.fullcloud.model.Message;
import com.pelmezo.android.fullcloud.util.ActivityUtil;
import com.pelmezo.android.fullcloud.widget.SquareRelativeLayout;
import com.pelmezo.android.fullcloud.library.Util;
import com.pelmezo.android.fullcloud.widget.PhotoDraweeViewPager;
import com.mojing.android.R;

import java.util.ArrayList;
import java.util.List;

import me.relex.photodraweeview.PhotoDraweeView;

public final class ImagePreviewFragment extends Fragment {
    private PagerAdapter pagerAdapter;
    private PhotoDraweeViewPager viewPager;
    private Toolbar toolbar;
    private GridView gridView;
    private ThumbnailAdapter gridAdapter;

    /**
     * Which message (section) and which of its visible files (index) to open on; both are kept
     * across recreation through onSaveInstanceState.
     */
    public int targetSection;
    public int targetIndex;

    /**
     * Flat list of image attachments shared by both adapters, cleared and refilled by newInstance,
     * so grid position and pager position always name the same image.
     */
    private List<Attachment> items2 = new ArrayList<>();
    private int currentPosition = 0;
    private int screenWidth;
    private int screenHeight;

    public ImagePreviewFragment() {
    }

    @Override public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Saved values replace the fields only on recreation; a missing key falls back to the
        // value already in the field.
        if(savedInstanceState != null) {
            targetSection = savedInstanceState.getInt("targetSection", targetSection);
            targetIndex = savedInstanceState.getInt("targetIndex", targetIndex);
        }
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("targetSection", targetSection);
        outState.putInt("targetIndex", targetIndex);
    }

    @Override public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;

        // Must run before the pager adapter is created so getCount sees the filled items2 and
        // currentPosition points at the target image; the grid adapter already exists from
        // onCreateView and only needs a refresh.
        newInstance();
        if(gridAdapter != null) gridAdapter.notifyDataSetChanged();

        pagerAdapter = new PreviewPagerAdapter();
        if(this.viewPager != null) {
            this.viewPager.setAdapter(pagerAdapter);
            this.viewPager.setCurrentItem(currentPosition);
        }
    }

    @Nullable @Override public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_image_preview, container, false);

        viewPager = (PhotoDraweeViewPager) view.findViewById(R.id.viewpager_image_preview);
        // On first creation pagerAdapter is still null here, because onActivityCreated runs after
        // onCreateView and installs the real adapter and position there.
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(currentPosition);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {
            }

            @Override
            public void onPageSelected(int i) {
                // Keeps the toolbar counter in step with swipes, for example selecting the third
                // of five pages shows "3/5".
                refreshContacts();
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });

        gridView = (GridView) view.findViewById(R.id.gridview_image_preview);
        gridAdapter = new ThumbnailAdapter(getActivity());
        gridView.setAdapter(gridAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // A grid position is the same index into items2 as a pager position, so it can be
                // passed straight to the pager before switching back to pager mode.
                currentPosition = position;
                if(viewPager != null) viewPager.setCurrentItem(currentPosition);
                getLayoutRes();
            }
        });

        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        toolbar.setTitle("");
        toolbar.setNavigationIcon(R.drawable.arrow_back_white);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isAdded() && ActivityUtil.isActivityActive(getActivity())) {
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    // Removes the fragment tagged "imagePreview" and then pops the back stack; the
                    // isAdded and activity checks keep getActivity from being used once the
                    // fragment has left its activity.
                    fragmentManager.beginTransaction().remove(fragmentManager.findFragmentByTag("imagePreview")).commit();
                    fragmentManager.popBackStack();
                }
            }
        });

        return view;
    }

    /**
     * Builds the title from the pager's zero-based current item plus one and the total count;
     * nothing changes until both the toolbar and the pager exist.
     */
    private void refreshContacts() {
        if(toolbar != null && viewPager != null)
            toolbar.setTitle((viewPager.getCurrentItem() + 1) + "/" + items2.size());
    }

    @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_image_preview, menu);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Grid mode hides "view all" and "share" and offers "view full image" instead;
            // getLayoutRes does the reverse.
            case R.id.action_view_all:
                Menu menu = toolbar.getMenu();
                menu.findItem(R.id.action_view_all).setVisible(false);
                menu.findItem(R.id.action_share).setVisible(false);
                menu.findItem(R.id.action_view_full_image).setVisible(true);
                if(viewPager != null)viewPager.setVisibility(View.GONE);
                if(gridView != null) gridView.setVisibility(View.VISIBLE);
                return true;

            case R.id.action_view_full_image:
                getLayoutRes();
                return true;

            case R.id.action_share:
                if(!isAdded() || items2 == null || items2.isEmpty()) return true;
                // The bounds check keeps items2.get from failing if the pager's current item is
                // past the end of the list.
                if(viewPager.getCurrentItem() < items2.size()) {
                    Attachment attachment = items2.get(viewPager.getCurrentItem());
                    // Uploaded attachments are fetched through the download URL built from
                    // mMailFileId, while ones not yet uploaded use their local mUri.
                    Uri uri = attachment.mUploaded ? Uri.parse(Attachment.getDownloadUrl(attachment.mMailFileId)) : attachment.mUri;
                    Util.getFrescoBitmap(getActivity(), uri, attachment.mFileName);
                }
                return true;
        }
        return false;
    }

    /**
     * Restores pager mode. It reads toolbar's menu, so it needs onCreateView to have run and the
     * options menu to be inflated.
     */
    private void getLayoutRes() {
        Menu menu = toolbar.getMenu();
        menu.findItem(R.id.action_view_full_image).setVisible(false);
        menu.findItem(R.id.action_view_all).setVisible(true);
        menu.findItem(R.id.action_share).setVisible(true);
        if(gridView != null) gridView.setVisibility(View.GONE);
        if(viewPager != null)viewPager.setVisibility(View.VISIBLE);
    }

    // Collects the image attachments of all messages and finds the position of the target image.
    private void newInstance() {
        items2.clear();
        List<Message> msgs = ((ConversationActivity) getActivity()).messages;
        if (msgs != null) {
            // section counts messages, index counts images across all messages, and i counts every
            // visible file of one message, images or not. Example: if message 0 has two images and
            // message 1 has [document, image, image], then target (1, 2) matches at i=2 when index
            // is 3, so currentPosition becomes 3.
            int section = 0;
            int index = 0;
            for (Message msg : msgs) {
                msg.getVisibleFiles();
                int i = 0;
                for (Attachment item : msg.getVisibleFiles()) {
                    if (MessageHelper.isImageAttachment(item)) {
                        items2.add(item);
                        // If the target file is not an image, nothing matches and currentPosition
                        // keeps its previous value.
                        if(i == targetIndex && section==targetSection) {
                            currentPosition = index;
                        }
                        index++;
                    }
                    i++;
                }
                section++;
            }
        }
        refreshContacts();
    }

    /**
     * Returns a fragment without arguments; targetSection and targetIndex stay 0 unless set on the
     * returned instance.
     */
    public static ImagePreviewFragment newInstance2() {
        ImagePreviewFragment fragment = new ImagePreviewFragment();
        return fragment;
    }

    /**
     * Each page is inflated, loads its attachment scaled to the screen size, and is added to the
     * container. The page view itself is the key object, so isViewFromObject compares identity and
     * destroyItem removes that same view.
     */
    public final class PreviewPagerAdapter extends PagerAdapter {
        LayoutInflater inflater = null;

        @Override
        public int getCount() {
            return items2.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The inflater is fetched once, on the first page, and reused for all later pages.
            if (inflater == null) {
                inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }
            View page = inflater.inflate(R.layout.page_image_preview, container, false);

            Attachment attachment = items2.get(position);
            Util.loadImageFitScreen((PhotoDraweeView) page.findViewById(R.id.image_preview), attachment, screenWidth, screenHeight, getContext(), null);
            container.addView(page);

            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    /**
     * getItem and getItemId return placeholders; the grid click listener uses only the position.
     * getView reuses convertView when it is given and finds the image inside it through the
     * "image" tag.
     */
    public final class ThumbnailAdapter extends BaseAdapter {
        private Context mContext;
        public ThumbnailAdapter(Context context) {
            mContext = context;
        }

        @Override
        public int getCount() {
            return items2.size();
        }

        @Override
        public Object getItem(int position) { return null; }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final SimpleDraweeView imageView;
            SquareRelativeLayout relativeLayout;

            if (convertView == null) {
                relativeLayout = new SquareRelativeLayout(mContext);
                imageView = new SimpleDraweeView(mContext);
                imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                // This tag is how the recycled branch below finds the image view inside a reused
                // cell.
                imageView.setTag("image");
                relativeLayout.addView(imageView);
            } else {
                relativeLayout = (SquareRelativeLayout) convertView;
                imageView = (SimpleDraweeView) relativeLayout.findViewWithTag("image");
            }

            Util.loadImageFitScreen(imageView, items2.get(position), screenWidth, screenWidth, mContext, null);

            return relativeLayout;
        }
    }

    @Override
    public void onDetach() {
        // Before detaching, the activity's composerFragment is shown again, but only while the
        // activity is still active.
        ConversationActivity deta = (ConversationActivity)getActivity();
        if(ActivityUtil.isActivityActive(deta))
            deta.getSupportFragmentManager().beginTransaction().show(deta.composerFragment).commit();
        super.onDetach();
    }
}
