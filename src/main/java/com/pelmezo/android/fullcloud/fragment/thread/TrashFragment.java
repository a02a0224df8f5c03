/*
 * Shows the trash tab of the thread list and carries out the actions a user can take on trashed
 * threads. The shared "dirty_timeline" preference flag triggers a reload from two places: the
 * local broadcast receiver, which is registered in onActivityCreated and unregistered in
 * onDestroy, and onResume. Each place clears the flag after reloading, so one change causes one
 * reload. The per-thread dialog from createDialogBuilder answers through onAction, which moves the
 * thread to the inbox or archive or flips its read state. The action-mode menu answers through
 * onActionItemClicked, which works on every selected row and hands moves to bus events that reach
 * the inherited moveToTag.
 */
package com.pelmezo.android.fullcloud.fragment.thread;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.MenuRes;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.widget.ArrayAdapter;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.hwangjr.rxbus.annotation.Subscribe;
import com.pelmezo.android.fullcloud.bus.BusProvider;
import com.pelmezo.android.fullcloud.event.EmptyEvent;
import com.pelmezo.android.fullcloud.event.FolderContactsEmailEvent;
import com.pelmezo.android.fullcloud.event.GroupListEvent;
import com.pelmezo.android.fullcloud.event.GroupToggleEvent;
import com.pelmezo.android.fullcloud.event.PositionEvent;
import com.pelmezo.android.fullcloud.event.RefreshEvent;
import com.pelmezo.android.fullcloud.fragment.dialog.InputDialogBuilder;
import com.pelmezo.android.fullcloud.fragment.dialog.ThreadDialogs;
import com.pelmezo.android.fullcloud.model.Label;
import com.pelmezo.android.fullcloud.model.MailThread;
import com.pelmezo.android.fullcloud.model.UserSession;
import com.pelmezo.android.fullcloud.util.ActivityUtil;
import com.pelmezo.android.fullcloud.library.DataStore;
import com.pelmezo.android.fullcloud.library.Session;
import com.pelmezo.android.fullcloud.library.SharedPreferencesManager;
import com.pelmezo.android.fullcloud.library.Util;
import com.mojing.android.R;

import java.util.ArrayList;
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public final class TrashFragment extends ThreadListFragment {
    /**
     * Built in onCreate, registered in onActivityCreated and unregistered in onDestroy; the
     * lifecycle runs onCreate first, so the receiver exists before it is registered.
     */
    private BroadcastReceiver refreshReceiver;

    /**
     * The tag name is stored in the fragment arguments under "com.pelmezo.args.string.tagName",
     * so it is kept when the framework re-creates the fragment.
     */
    public static ThreadListFragment newInstance(String tagName) {
        Bundle args = new Bundle();
        args.putString("com.pelmezo.args.string.tagName", tagName);
        TrashFragment fragment = new TrashFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept in the inherited trashTag field for the move action, which passes it to
        // loadTagMoveTo.
        trashTag = user.getTrashTag();
        refreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts for other accounts are ignored; TextUtils.equals treats two nulls as
                // equal, so a missing extra matches only when the current account id is also null.
                String accountId = intent.getStringExtra("accountId");
                if (!TextUtils.equals(accountId, Session.getInstance().getCurrentUser().mAccount.mAccountId)) {
                    return;
                }
                // Reloads only when the flag is set, then clears it so onResume does not reload
                // again for the same change.
                if (SharedPreferencesManager.getBoolean("dirty_timeline", false)) {
                    onRefresh();
                    SharedPreferencesManager.putBoolean("dirty_timeline", false);
                }
            }
        };
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Listens for new-message broadcasts; the receiver stays registered until onDestroy, so it
        // also runs while the fragment is paused.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(refreshReceiver, new IntentFilter("com.pelmezo.intent.newMsg"));
    }

    @Override
    public InputDialogBuilder createDialogBuilder() {
        // onAction handles only action type 6. The order of R.array.trash_thread_action must
        // match its cases 0 to 2.
        InputDialogBuilder builder = InputDialogBuilder.newInstance(6)
                .setItems(R.array.trash_thread_action).setNegativeButton(R.string.cancel);
        // Routes the user's choice in the dialog back to onAction below.
        builder.listener = this;
        return builder;
    }

    @Override
    public void onResume() {
        // Applies the same flag check as the receiver, before super.onResume; clearing the flag
        // keeps the receiver from reloading a second time for the same change.
        if (SharedPreferencesManager.getBoolean("dirty_timeline", false)) {
            onRefresh();
            SharedPreferencesManager.putBoolean("dirty_timeline", false);
        }
        super.onResume();
    }

    @Override
    public void onAction(int type, int position, String tag) {
        // The thread is the one the dialog was opened for; the position argument is the chosen
        // dialog item, not a list row.
        if (type == 6) {
            // The thread is looked up through positionOf(pendingThreadId) rather than a stored
            // row; when no thread comes back the choice is dropped.
            MailThread thread = adapter.getThread(positionOf(pendingThreadId));
            if (thread == null) {
                return;
            }
            UserSession userSession = Session.getInstance().getCurrentUser();
            // Passed unchanged to moveThreads for both moves.
            boolean isFolder = userSession.isFolderAccount();
            switch (position) {
                case 0:
                    Answers.getInstance().logCustom(new CustomEvent("Mark Mailbox"));
                    // Moves the thread from trash to the inbox, keeping its tags other than trash.
                    moveThreads(userSession, thread, isFolder,
                            userSession.getInboxTag(),
                            thread.getTagsExcept(userSession.getTrashTag()));
                    finishActionMode();
                    break;
                case 1:
                    Answers.getInstance().logCustom(new CustomEvent("Mark Archive"));
                    // The archive destination is the first canonical tag named "all"; if none
                    // matches, archiveTag stays null and is passed on as it is.
                    Label archiveTag = null;
                    for (Label t : userSession.mCanonicalTags) {
                        if (TextUtils.equals(t.mName, "all")) {
                            archiveTag = t;
                            break;
                        }
                    }
                    moveThreads(userSession, thread, isFolder,
                            archiveTag,
                            thread.getTagsExcept(userSession.getTrashTag()));
                    finishActionMode();
                    break;
                // Unlike the two moves, the read toggle leaves action mode open; any other dialog
                // position does nothing.
                case 2:
                    Answers.getInstance().logCustom(new CustomEvent("Toggle Unread"));
                    if (thread.mUnRead) {
                        markThreadRead(thread);
                    } else {
                        markThreadUnread(thread);
                    }
            }
        }

    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onActivityCreated.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshReceiver);
        super.onDestroy();
    }

    @Override
    public List<MailThread> filterThreads(List<MailThread> results) {
        // The trash tab shows only the threads that Util.filterTrashThreads returns from the
        // loaded results.
        return Util.filterTrashThreads(results);
    }

    @Override
    public void onItemChanged(int position) {
        updateItem(position);
    }

    @Override
    public void onItemRemoved(int position) {
        removeItem(position);
    }

    @Subscribe
    @Override
    public void onNewMessageReceived(GroupListEvent event) {
        // A GroupListEvent only stops the pull-to-refresh spinner.
        refreshLayout.setRefreshing(false);
    }

    @Subscribe
    @Override
    public void onCreateActionMode(EmptyEvent event) {
        // An EmptyEvent turns pull-to-refresh off and a RefreshEvent (next handler) turns it back
        // on.
        setRefreshEnabled(false);
    }

    @Subscribe
    @Override
    public void onDestoryActionMode(RefreshEvent event) {
        setRefreshEnabled(true);
    }

    @Subscribe
    @Override
    public void onNewMessageSent(GroupToggleEvent event) {
        refreshGroup(event.group);
    }

    @Subscribe
    @Override
    public void beforeMoveToTag(FolderContactsEmailEvent event) {
        // Events of this type, like those posted below for archive and trash, are handed to the
        // inherited moveToTag.
        moveToTag(event);
    }

    @Subscribe
    @Override
    public void onActionItemClicked(PositionEvent positionEvent) {
        // Here position is the clicked menu item id, compared against R.id values, not a list row.
        final int position = positionEvent.position;
        final int selectedCount = adapter.getSelectedItemCount();
        // Takes a snapshot of the selection before the switch; the move dialog's later callback
        // uses this list and selectedCount, so selection changes after the click do not reach it.
        final List<MailThread> threads = new ArrayList<>();
        for (int i : adapter.getSelectedPositions()) {
            threads.add(adapter.getThread(i));
        }
        switch (position) {
            case R.id.action_mark_as_unread:
                // Only threads not already unread are changed, so setReadState(thread, true) marks
                // a thread unread and selected unread threads are skipped.
                for (int i : adapter.getSelectedPositions()) {
                    if (!adapter.getThread(i).mUnRead) {
                        setReadState(adapter.getThread(i), true);
                    }
                }
                break;
            case R.id.action_mark_as_read:
                // Mirrors the case above: only unread threads are passed to setReadState with
                // false.
                for (int i : adapter.getSelectedPositions()) {
                    if (adapter.getThread(i).mUnRead) {
                        setReadState(adapter.getThread(i), false);
                    }
                }
                break;
            case R.id.action_archive:
                // The message is the count formatted into R.string.archived; with 3 rows selected,
                // selectedCount is 3.
                BusProvider.getBus().post(new FolderContactsEmailEvent(
                        user.getArchiveTag(), user.mAccount.mAccountId,
                        threads, getString(R.string.archived, selectedCount)
                ));

                break;
            case R.id.action_trash:
                // Trashing from the trash tab posts the same kind of event, with the trash tag as
                // the target.
                BusProvider.getBus().post(new FolderContactsEmailEvent(
                        user.getTrashTag(), user.mAccount.mAccountId, threads,
                        getString(R.string.deleted, selectedCount)));
                break;
            case R.id.action_move:
                // Loads the candidate tags for this account, collects them into one list and
                // delivers it on the main thread.
                DataStore.getInstance().loadTagMoveTo(user.mAccount.mAccountId, trashTag)
                        .toList().observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Object>() {
                    @Override
                    public void call(Object tags) {
                        // The tags arrive later, so the callback stops if the fragment has been
                        // detached or its activity is no longer active by then.
                        if (!isAdded() || !ActivityUtil.isActivityActive((Activity) getActivity())) {
                            return;
                        }
                        // toList emits a single list, which is cast back to labels for the dialog
                        // adapter.
                        List<Label> labels = (List<Label>) tags;
                        ArrayAdapter dialogAdapter = new ArrayAdapter<>(getContext(),
                                R.layout.listview_item_dialog, labels);
                        AlertDialog dialog = ThreadDialogs.createMoveDialog(getContext(), null,
                                dialogAdapter, user.mAccount.mAccountId, threads, selectedCount);
                        // The dialog is built and shown only while the fragment is attached
                        // and its activity is valid.
                        if (isAdded() && ActivityUtil.isActivityActive((Activity) getActivity())) {
                            dialog.show();
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable o) {
                        // On failure no dialog is shown; the error is printed and reported to
                        // Crashlytics.
                        Throwable throwable = (Throwable) o;
                        throwable.printStackTrace();
                        Crashlytics.logException(throwable);
                    }
                });
                break;
        }

    }

    @Override
    public int getTabType() {
        return 3;
    }

    @MenuRes
    @Override
    protected int getMenuRes() {
        return R.menu.menu_trash;
    }
}
