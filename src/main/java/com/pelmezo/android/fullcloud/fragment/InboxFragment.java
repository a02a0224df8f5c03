/*
 * Hosts a three-page inbox: a view pager with a tab bar whose pages are two thread lists and a
 * contacts list, wired up once the activity exists. A local "new message" broadcast for the
 * current account, and each resume, refresh both thread lists when the shared "dirty_timeline"
 * flag is set, then clear that flag. While resumed, the fragment listens on the event bus. Those
 * events collapse and restore the app bar around an action mode and send a move action to the
 * thread list on screen. Page fragments are found again through the tag the pager adapter gives
 * them, so lookups depend on the pager's id and the page position.
 */
package com.pelmezo.android.fullcloud.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.hwangjr.rxbus.annotation.Subscribe;
import com.pelmezo.android.fullcloud.Mailtime;
import com.pelmezo.android.fullcloud.MainActivity;
import com.pelmezo.android.fullcloud.event.EmptyEvent;
import com.pelmezo.android.fullcloud.event.PositionEvent;
import com.pelmezo.android.fullcloud.event.RefreshEvent;
import com.pelmezo.android.fullcloud.bus.BusProvider;
import com.pelmezo.android.fullcloud.library.MailTimeStore;
import com.pelmezo.android.fullcloud.fragment.thread.ThreadListFragment;
import com.pelmezo.android.fullcloud.model.Contact;
import com.pelmezo.android.fullcloud.push.PushManager;
import com.pelmezo.android.fullcloud.library.Session;
import com.pelmezo.android.fullcloud.library.SharedPreferencesManager;
import com.pelmezo.android.fullcloud.library.ViewStateManager;
import com.pelmezo.android.fullcloud.widget.UnswipeableViewPager;
import com.mojing.android.R;

import io.realm.Realm;

public final class InboxFragment extends ResumableFragment {
    /**
     * Opened in onCreate and closed in onDestroy; used here only to ask the session whether enough
     * contacts exist.
     */
    private Realm realm;

    /**
     * Created in onCreate, registered with the local broadcast manager in onActivityCreated and
     * unregistered in onDestroy.
     */
    private BroadcastReceiver newMsgReceiver;
    public UnswipeableViewPager viewPager;
    public TabLayout tabLayout;
    private CoordinatorLayout coordinatorLayout;
    private ViewStateManager viewStateManager;
    private View networkErrorRetry;
    AppBarLayout appBarLayout;
    /**
     * Kept so that ending the action mode can remove the delayed collapse if it has not run yet;
     * otherwise the bar could shrink to zero height after being restored.
     */
    private Runnable collapseRunnable;

    public InboxFragment() {
    }

    /**
     * No arguments bundle is attached; the fragment needs no construction parameters.
     */
    public static InboxFragment newInstance() {
        final InboxFragment fragment = new InboxFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        realm = Realm.getDefaultInstance();
        newMsgReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only broadcasts whose accountId extra matches the signed-in account trigger a
                // refresh; TextUtils.equals also counts two nulls as equal.
                if (TextUtils.equals(intent.getStringExtra("accountId"),
                        Session.getInstance().getCurrentUser().mAccount.mAccountId)) {
                    // Both page fragments must exist before refreshing; if either is missing, the
                    // dirty flag stays set so a later broadcast or onResume can retry.
                    if (getNewsletterFragment() != null && getMessageFragment() != null) {
                        if (SharedPreferencesManager.getBoolean("dirty_timeline", false)) {
                            getMessageFragment().onRefresh();
                            getNewsletterFragment().onRefresh();
                            //reset
                            SharedPreferencesManager
                                    .putBoolean("dirty_timeline", false);
                        }
                    }
                }
            }
        };
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {
        // The inflated root is kept so that onActivityCreated can find the pager and tab bar again
        // from it.
        coordinatorLayout =
                (CoordinatorLayout) inflater.inflate(R.layout.fragment_inbox, container, false);
        appBarLayout = (AppBarLayout) coordinatorLayout.findViewById(R.id.appBarLayout);
        tabLayout = (TabLayout) coordinatorLayout.findViewById(R.id.tabLayout);
        viewPager = (UnswipeableViewPager) coordinatorLayout.findViewById(R.id.pager);

        // Switches visibility among the pager, the network error view and the initializing view;
        // the initializing view is shown until onActivityCreated switches to the pager.
        viewStateManager = new ViewStateManager(coordinatorLayout, R.id.pager, R.id.network_error,
                R.id.initializing_account_view);
        // animated loading indicator, referenced by its resource id
        ((SimpleDraweeView) coordinatorLayout.findViewById(R.id.loading_progress_bar))
                .setController(
                        Fresco.newDraweeControllerBuilder()
                                .setUri(Uri.parse(
                                        "res://" + getContext().getPackageName() + "/2131231137"))
                                .setAutoPlayAnimations(true)
                                .build()
                );
        networkErrorRetry = coordinatorLayout.findViewById(R.id.network_error_retry);
        viewStateManager.show(R.id.initializing_account_view);
        return coordinatorLayout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final LocalBroadcastManager localBroadcastManager =
                LocalBroadcastManager.getInstance(getActivity());
        localBroadcastManager
                .registerReceiver(newMsgReceiver, new IntentFilter("com.pelmezo.intent.newMsg"));

        // A registered user with too few contacts gets one contact added to the session, built
        // from two string resources.
        if (Session.getInstance().hasRegisteredUser() && !Session.getInstance()
                .hasEnoughContacts(realm)) {
            Contact c = Contact.ofContact(
                    Mailtime.getInstance().getString(R.string.android_mailtime_email),
                    Mailtime.getInstance().getString(R.string.mojing_android_team));
            Session.getInstance().addContact(c);
        }

        // Pushes the current user's display name and email into the host activity, which is cast
        // to MainActivity.
        if (getActivity() != null) {
            ((MainActivity) getActivity()).setUserInfo(Session.getInstance().getCurrentUser().mUser.getDisplayName(), Session.getInstance().getCurrentUser().mAccount.mEmailAddress);
        }

        viewStateManager.show(R.id.pager);
        // The child fragment manager used by the adapter needs the fragment to be attached, so the
        // whole pager and tab setup is skipped otherwise.
        if (isAdded()) {
            InboxPagerAdapter adapter =
                    new InboxPagerAdapter(getChildFragmentManager(), getActivity());
            viewPager = (UnswipeableViewPager) coordinatorLayout.findViewById(R.id.pager);
            viewPager.setAdapter(adapter);
            // With three pages, a limit of 3 keeps every page's fragment created next to the
            // current one, so the tag lookups below can find them.
            viewPager.setOffscreenPageLimit(3);

            tabLayout = (TabLayout) coordinatorLayout.findViewById(R.id.tabLayout);
            tabLayout.setupWithViewPager(viewPager);
            // setupWithViewPager builds one tab per adapter page, so tabs 0 to 2 exist only
            // because getCount returns 3.
            tabLayout.getTabAt(0).setCustomView(R.layout.layout_tab_item_main);
            // The custom tab layout holds its icon under the icon id.
            ImageView iv = (ImageView) tabLayout.getTabAt(0).getCustomView().findViewById(R.id.icon);
            iv.setImageResource(R.drawable.ic_chat_white);
            // The unread dot comes from a per-account flag keyed by the account email, defaulting
            // to hidden.
            tabLayout.getTabAt(0).getCustomView().findViewById(R.id.indicator_unread).setVisibility(
                    SharedPreferencesManager.getBoolean("message_tab_unread", false, Session.getInstance().getCurrentUser().mAccount.mEmailAddress)
                            ? View.VISIBLE : View.GONE);
            tabLayout.getTabAt(1).setCustomView(R.layout.layout_tab_item_main);
            iv = (ImageView) tabLayout.getTabAt(1).getCustomView().findViewById(R.id.icon);
            iv.setImageResource(R.drawable.ic_envelope_white);
            // Alpha 153 of 255 (60%) dims the unselected tabs; tab 0 stays at full alpha because
            // it is the initial selection.
            iv.setImageAlpha(153);

            View indicator_unread = tabLayout.getTabAt(1).getCustomView().findViewById(R.id.indicator_unread);
            indicator_unread.setVisibility(
                    SharedPreferencesManager.getBoolean("newsletter_tab_unread", false, Session.getInstance().getCurrentUser().mAccount.mEmailAddress)
                            ? View.VISIBLE : View.GONE);

            tabLayout.getTabAt(2).setCustomView(R.layout.layout_tab_item_main);
            iv = (ImageView) tabLayout.getTabAt(2).getCustomView().findViewById(R.id.icon);
            iv.setImageResource(R.drawable.ic_contact_white);
            iv.setImageAlpha(153);
            // The handler moves the pager itself at the end of onTabSelected, after updating the
            // icon and the unread state.
            tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    int position = tab.getPosition();
                    if (tab.getCustomView() != null) {
                        ImageView iv = (ImageView) tab.getCustomView().findViewById(R.id.icon);
                        iv.setImageAlpha(255);
                        ImageView indicator_unread = (ImageView) tab.getCustomView().findViewById(R.id.indicator_unread);
                        indicator_unread.setVisibility(View.GONE);
                        // Selecting a tab clears its unread flag for the current account;
                        // selecting the contacts tab instead asks that page to reload its
                        // contacts.
                        switch (position) {
                            case 0:
                                SharedPreferencesManager.putBoolean("message_tab_unread", false, Session.getInstance().getCurrentUser().mAccount.mEmailAddress);
                                break;
                            case 1:
                                SharedPreferencesManager.putBoolean("newsletter_tab_unread", false, Session.getInstance().getCurrentUser().mAccount.mEmailAddress);
                                break;
                            case 2:
                                NewContactsFragment k;
                                if (InboxFragment.this.viewPager != null) {
                                    // The lookup returns null if the contacts page has not been
                                    // instantiated yet, and the refresh is then skipped.
                                    k = (NewContactsFragment) InboxFragment.this.getChildFragmentManager().findFragmentByTag(InboxFragment.this.makeFragmentTag(InboxFragment.this.viewPager.getId(), 2));
                                } else {
                                    k = null;
                                }
                                if (k != null)
                                    k.refreshContacts();
                                break;

                        }
                    }

                    viewPager.setCurrentItem(position, true);
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                    // The tab that loses selection is dimmed back to 153 alpha; its unread
                    // indicator is left as it is.
                    int position = tab.getPosition();
                    if (tab.getCustomView() != null) {
                        ImageView iv = (ImageView) tab.getCustomView().findViewById(R.id.icon);
                        iv.setImageAlpha(153);

                        ImageView indicator_unread = (ImageView) tab.getCustomView().findViewById(R.id.indicator_unread);
                    }

                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                }
            });
        }

        // Device registration for push is requested every time this method runs.
        PushManager.getInstance().registerDevice();
    }

    @Override
    public void onResume() {
        // Performs the same refresh as the receiver, in the other page order; the flag is cleared
        // only when both pages were found.
        if (SharedPreferencesManager.getBoolean("dirty_timeline", false)) {
            if (getNewsletterFragment() != null && getMessageFragment() != null) {
                getNewsletterFragment().onRefresh();
                getMessageFragment().onRefresh();
                //reset
                SharedPreferencesManager
                        .putBoolean("dirty_timeline", false);
            }
        }
        super.onResume();
        // Registration happens only while resumed, so the @Subscribe handlers below run only
        // between onResume and onPause.
        BusProvider.getBus().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.getBus().unregister(this);
    }

    @Override
    public void onDestroy() {
        if (realm != null) {
            // Balances Realm.getDefaultInstance in onCreate; the null check covers a destroy that
            // comes before onCreate assigned it.
            realm.close();
        }
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(newMsgReceiver);
        super.onDestroy();
    }

    /**
     * Returns null before the pager exists or before page 0 is instantiated; unlike
     * getNewsletterFragment it does not check isAdded.
     */
    public ThreadListFragment getMessageFragment() {
        return viewPager != null
                ? (ThreadListFragment) getChildFragmentManager().findFragmentByTag(
                makeFragmentTag(viewPager.getId(), 0)) : null;
    }

    public ThreadListFragment getNewsletterFragment() {
        return isAdded() && viewPager != null
                ? (ThreadListFragment) getChildFragmentManager().findFragmentByTag(
                makeFragmentTag(viewPager.getId(), 1)) : null;
    }

    // tag under which FragmentPagerAdapter stores its page fragments
    private String makeFragmentTag(int id, int position) {
        // Example: a pager id of 42 and position 1 give "android:switcher:42:1"; this must match
        // the tag FragmentPagerAdapter assigns, or the lookups return null.
        return "android:switcher:" + id + ":" + position;
    }

    public final class InboxPagerAdapter extends FragmentPagerAdapter {
        private Context context;

        public InboxPagerAdapter(FragmentManager fm,
                                 Context context) {
            super(fm);
            this.context = context;
        }

        @Override
        public Fragment getItem(int position) {
            // Pages 0 and 1 are thread lists for two MailTimeStore list kinds, and page 2 is the
            // contacts list; the default branch is not reached while getCount returns 3.
            switch (position) {
                case 0:
                    return ThreadListFragment.newInstance(MailTimeStore.IMPORTANT_LIST_UI);
                case 1:
                    return ThreadListFragment.newInstance(MailTimeStore.ALL_LIST_UI);
                case 2:
                    return NewContactsFragment.newInstance();
                default:
                    return ThreadListFragment.newInstance(2);
            }
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // No titles are given because every tab gets a custom icon view in onActivityCreated.
            return null;
        }

    }

    @Subscribe
    public void onCreateActionMode(EmptyEvent e) {
        // When an action mode starts, the bar first collapses with animation. After 500 ms its
        // height is set to 0 and the tab bar's scroll flag is changed so it stays hidden. Swiping
        // is disabled so the page cannot change while items are selected.
        appBarLayout.setExpanded(false);
        appBarLayout.postDelayed(collapseRunnable = new Runnable() {
                                     @Override
                                     public void run() {
                                         CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
                                         params.height = 0;
                                         appBarLayout.setLayoutParams(params);
                                         AppBarLayout.LayoutParams tabLayoutParams = (AppBarLayout.LayoutParams) tabLayout.getLayoutParams();
                                         tabLayoutParams.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS_COLLAPSED);
                                         tabLayout.setLayoutParams(tabLayoutParams);
                                     }
                                 }
                ,
                500);
        viewPager.setSwipeEnable(false);
    }

    @Subscribe
    public void onDestoryActionMode(RefreshEvent e) {
        // When the action mode ends, any pending collapse is cancelled first. The bar height is
        // then restored from the toolbar_height dimension, and the tabs get scroll plus
        // enter-always flags again. Finally the bar is expanded and swiping is re-enabled.
        appBarLayout.removeCallbacks(collapseRunnable);
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
        params.height = (int) getResources().getDimension(R.dimen.toolbar_height);
        appBarLayout.setLayoutParams(params);
        AppBarLayout.LayoutParams tabLayoutParams = (AppBarLayout.LayoutParams) tabLayout.getLayoutParams();
        tabLayoutParams.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS);
        tabLayout.setLayoutParams(tabLayoutParams);
        appBarLayout.setExpanded(true);
        viewPager.setSwipeEnable(true);
    }

    @Subscribe
    public void onActionItemClicked(PositionEvent position) {
        // The event carries a menu item id, and only action_move is handled. The tag is
        // "important" when the first page is showing and "inbox" otherwise. The contacts page at
        // position 2 gets no dialog.
        switch (position.position) {
            case R.id.action_move:
                String tag = "inbox";
                if (viewPager.getCurrentItem() == 0) {
                    tag = "important";
                }
                switch (viewPager.getCurrentItem()) {
                    case 0:
                        getMessageFragment().showMoveToTagDialog(tag);
                        break;
                    case 1:
                        getNewsletterFragment().showMoveToTagDialog(tag);
                        break;
                }
                break;
        }

    }

}
