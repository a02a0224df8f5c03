/*
 * Hosts the navigation drawer: it inflates the drawer layout, wires the account and folder list
 * and the fixed entries, and routes every click except help through selectItem. selectItem records
 * the position, checks the row, closes the drawer when one is set, tells the hosting activity and,
 * for list rows, posts a DrawerItemEvent on the bus. The adapter is created only in
 * onActivityCreated, after onCreateView has found the list, and refreshSubTags later rebuilds its
 * folder rows from a label stream. The hosting activity must implement NavigationDrawerCallbacks,
 * or attaching fails.
 */
package com.pelmezo.android.fullcloud.fragment.drawer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelmezo.android.fullcloud.Mailtime;
import com.pelmezo.android.fullcloud.event.DrawerItemEvent;
import com.pelmezo.android.fullcloud.bus.BusProvider;
import com.pelmezo.android.fullcloud.model.Label;
import com.pelmezo.android.fullcloud.util.ChannelReader;
import com.pelmezo.android.fullcloud.util.Logger;
import com.pelmezo.android.fullcloud.library.DataStore;
import com.pelmezo.android.fullcloud.library.Session;
import com.mojing.android.R;
import com.uservoice.uservoicesdk.activity.PortalActivity;

import java.util.Iterator;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;

public class MainNavigationDrawerFragment extends Fragment {

    /**
     * Set in onAttach and cleared in onDetach, so it is null while the fragment is detached.
     */
    private NavigationDrawerCallbacks callbacks;
    /**
     * Not assigned in this class; selectItem closes the drawer only when this field is non-null.
     */
    public DrawerLayout drawerLayout;
    public ListView drawerList;
    public View drawerView;
    public DrawerAdapter adapter;
    private View inviteFriendsView;
    private View promotionsView;
    private View claimableIndicator;
    /**
     * Holds either a list row index or one of the negative DrawerItem ID_ constants.
     */
    private int selectedPosition = 0;
    private View settingsView;
    public View walletView;


    public interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int position);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Session session = Session.getInstance();
        // Starts on the active account, which is also its row index because user rows come first
        // in the list.
        selectedPosition = session.getCurrentUserPosition();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main_navigation_drawer, container, false);

        drawerList = (ListView) view.findViewById(R.id.drawer_list_view);
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                selectItem(position);
            }
        });

        RelativeLayout helpView = (RelativeLayout) view.findViewById(R.id.help);
        helpView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                Context context = MainNavigationDrawerFragment.this.getActivity();
                Intent intent = new Intent(context, PortalActivity.class);
                context.startActivity(intent);
            }
        });
        // Shown if the package lookup fails.
        String versionName = "0.0";
        try {
            PackageInfo pi = Mailtime.getInstance().getPackageManager().getPackageInfo(Mailtime.getInstance().getPackageName(), 0);
            versionName = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        TextView versionTextView = (TextView) view.findViewById(R.id.version_info);
        String versionPrefix = getResources().getText(R.string.version_info).toString();
        versionTextView.setText(versionPrefix + versionName);

        settingsView = view.findViewById(R.id.settings);
        settingsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                selectItem(DrawerItem.ID_SETTINGS);
            }
        });

        walletView = view.findViewById(R.id.mdt_wallet);
        walletView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                selectItem(DrawerItem.ID_WALLET);
            }
        });
        // The wallet entry shows only when the session enables it.
        walletView.setVisibility(Session.getInstance().isEnableWallet() ? View.VISIBLE : View.GONE);

        claimableIndicator = view.findViewById(R.id.indicator_claimable);
        inviteFriendsView = view.findViewById(R.id.invite_friends);
        inviteFriendsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                selectItem(DrawerItem.ID_INVITE_FRIENDS);
            }
        });
        promotionsView = view.findViewById(R.id.promotions);
        String channel = ChannelReader.getChannel(getContext());
        // Promotions are hidden for two named distribution channels; any other channel, including
        // null, leaves the entry visible.
        if ("PlayStore".equals(channel) || "Xiaomi".equals(channel)) {
            promotionsView.setVisibility(View.GONE);
        }
        promotionsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                selectItem(DrawerItem.ID_PROMOTIONS);
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter is built here, not in onCreateView, because it needs the activity as context
        // and drawerList must already exist.
        adapter = new DrawerAdapter(this, getActivity());
        drawerList.setAdapter(adapter);
        drawerList.setItemChecked(selectedPosition, true);
        // Runs a full selection so the activity and the bus learn the starting row; with current
        // user 1, row 1 is checked and that account's item is posted.
        selectItem(selectedPosition);

    }

    public final void selectItem(int position) {
        selectedPosition = position;
        if (drawerList != null) {
            drawerList.setItemChecked(position, true);
        }
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(drawerView);
        }
        if (callbacks != null) {
            callbacks.onNavigationDrawerItemSelected(position);
        }
        // All ID_ constants are -100 or lower, so fixed entries skip this and never touch the
        // adapter, while list rows (0 and up) post their DrawerItem.
        if (position > DrawerItem.ID_SETTINGS) {
            DrawerItemEvent itemEvent = new DrawerItemEvent(adapter.getDrawerItem(position));
            BusProvider.getBus().post(itemEvent);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast fails for an activity without the interface, and the exception is rethrown
            // with a clearer message.
            callbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callbacks = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_SELECTED_POSITION, selectedPosition);
    }

    /**
     * The bundle key under which onSaveInstanceState stores selectedPosition.
     */
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";

    public final void refreshSubTags() {
        // Needs a current user with an account, and reads adapter, so it must run after
        // onActivityCreated.
        String accountId = Session.getInstance().getCurrentUser().mAccount.mAccountId;
        // Labels are buffered if the main thread falls behind, and each one is delivered on the
        // main thread.
        DataStore.getInstance().loadSubTags(accountId)
                .onBackpressureBuffer()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(new Action0() {
                    @Override
                    public final void call() {
                        // Remove the folder items already in the list
                        Iterator<DrawerItem> iterator = adapter.items.iterator();
                        // Runs once when subscribe is called, before any label arrives, so folder
                        // rows from an earlier refresh are dropped while account and fixed rows
                        // stay.
                        while (iterator.hasNext()) {
                            if (iterator.next() instanceof FolderItem) {
                                iterator.remove();
                            }
                        }
                        adapter.notifyDataSetChanged();
                    }
                })
                .distinct(new Func1<Label, String>() {
                    @Override
                    public final String call(Label label) {
                        // Drops labels whose id has already appeared in this stream; for example,
                        // ids A, B, A give two folder rows.
                        return label.mId;
                    }
                })
                .subscribe(new Action1<Label>() {
                    @Override
                    public final void call(Label label) {
                        FolderItem folderItem = new FolderItem(label.mId, label.mDisplayName);
                        // FolderItem.equals compares folder ids, so a folder whose id is already
                        // in the list is not added again.
                        if (!adapter.items.contains(folderItem)) {
                            // Rows are added after the trash row without a refresh; the list only
                            // redraws on completion or error.
                            adapter.items.add(folderItem);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public final void call(Throwable t) {
                        // Errors are logged, and the rows added so far are shown.
                        t.printStackTrace();
                        Logger.logErrorToFile(t.getMessage());
                        adapter.notifyDataSetChanged();
                    }
                }, new Action0() {
                    @Override
                    public final void call() {
                        // A single refresh once all labels are in shows every new folder row at
                        // once.
                        adapter.notifyDataSetChanged();
                    }
                });
    }

}
