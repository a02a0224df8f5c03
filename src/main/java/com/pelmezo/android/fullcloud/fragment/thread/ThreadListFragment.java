/*
 * Shows one label's threads grouped by day, and keeps that list in step with the store, the
 * backend and the bus events. onActivityCreated resolves the label, either from the tab type or by
 * an asynchronous folder lookup, and then loadThreads shows the stored threads followed by the
 * merged ones. showThreads is the one place that rebuilds threads and the adapter rows; loadMore
 * pages backwards from the oldest shown timestamp, and refreshGroup merges incoming threads. Moves
 * are posted as FolderContactsEmailEvent and carried out in moveToTag by every list registered on
 * the bus. Registration happens only between onResume and onPause.
 */
package com.pelmezo.android.fullcloud.fragment.thread;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.MenuRes;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.hwangjr.rxbus.annotation.Subscribe;
import com.pelmezo.android.fullcloud.ConversationActivity;
import com.pelmezo.android.fullcloud.bus.BusProvider;
import com.pelmezo.android.fullcloud.event.EmptyEvent;
import com.pelmezo.android.fullcloud.event.FolderContactsEmailEvent;
import com.pelmezo.android.fullcloud.event.GroupListEvent;
import com.pelmezo.android.fullcloud.event.GroupToggleEvent;
import com.pelmezo.android.fullcloud.event.PositionEvent;
import com.pelmezo.android.fullcloud.event.RefreshEvent;
import com.pelmezo.android.fullcloud.event.ResetEvent;
import com.pelmezo.android.fullcloud.fragment.ResumableFragment;
import com.pelmezo.android.fullcloud.fragment.dialog.InputDialogBuilder;
import com.pelmezo.android.fullcloud.fragment.dialog.ThreadDialogs;
import com.pelmezo.android.fullcloud.fragment.threadlist.DateHeaderItem;
import com.pelmezo.android.fullcloud.fragment.threadlist.MailThreadItem;
import com.pelmezo.android.fullcloud.fragment.threadlist.ProgressItem;
import com.pelmezo.android.fullcloud.helper.UnreadSelectionTracker;
import com.pelmezo.android.fullcloud.library.DataStore;
import com.pelmezo.android.fullcloud.library.MailTimeStore;
import com.pelmezo.android.fullcloud.library.Session;
import com.pelmezo.android.fullcloud.library.Util;
import com.pelmezo.android.fullcloud.model.ConversationThread;
import com.pelmezo.android.fullcloud.model.Label;
import com.pelmezo.android.fullcloud.model.MailThread;
import com.pelmezo.android.fullcloud.model.UserSession;
import com.pelmezo.android.fullcloud.network.NetworkCallback;
import com.pelmezo.android.fullcloud.network.ThreadUnreadRequest;
import com.pelmezo.android.fullcloud.util.ActivityUtil;
import com.pelmezo.android.fullcloud.util.Logger;
import com.mojing.android.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.common.SmoothScrollLinearLayoutManager;
import eu.davidea.flexibleadapter.helpers.ActionModeHelper;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;

/**
 * One thread list: the important or the other inbox tab, the archive, the trash or a folder. It
 * shows the store's threads by day, then the backend's; pull to refresh asks for a delta sync,
 * scrolling to the end loads older threads, a tap opens the thread, a tap on the avatar selects
 * (action mode) and a long press opens the one-thread dialog.
 */
public class ThreadListFragment extends ResumableFragment implements InputDialogBuilder.ActionListener,
        FlexibleAdapter.OnItemClickListener, FlexibleAdapter.OnItemLongClickListener,
        SwipeRefreshLayout.OnRefreshListener {

    private static final String ARG_LIST_TYPE = "com.pelmezo.args.int.listType";
    private static final String ARG_TAG_NAME = "com.pelmezo.args.string.tagName";
    /**
     * This request code marks the detail view opened from a row, whose result onActivityResult
     * handles.
     */
    private static final int REQUEST_OPEN_THREAD = 1;

    /**
     * This is the session's current user at onCreate. The loaders, moves and action handlers all
     * read it.
     */
    public UserSession user;
    protected Label trashTag;
    protected ThreadAdapter adapter;
    /** The thread the one-thread dialog was opened for. */
    protected String pendingThreadId;
    public SwipeRefreshLayout refreshLayout;

    private View noDataView;
    private ActionModeHelper actionModeHelper;
    private UnreadSelectionTracker unreadTracker;
    /**
     * It stays null until onActivityCreated resolves it, and stays null if a folder lookup fails.
     * Every loader and refreshGroup check it first.
     */
    private Label tag;
    /**
     * It holds one entry per thread id, newest first, in the same order as the thread rows in the
     * adapter. Only showThreads replaces it, and removeItem drops single entries.
     */
    private final List<MailThread> threads = new ArrayList<>();
    /**
     * This keeps one page request at a time, because onScrolled fires many times while the end of
     * the list is in view.
     */
    private boolean loadingMore;
    /**
     * After each page it is set from whether the page grew the list. It also decides whether
     * showThreads adds the loading row.
     */
    private boolean hasMore = true;

    public static ThreadListFragment newInstance(int listType) {
        Bundle args = new Bundle();
        args.putInt(ARG_LIST_TYPE, listType);
        ThreadListFragment fragment = new ThreadListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /** A user folder, found by its name or display name. */
    public static ThreadListFragment newInstance(String tagName) {
        Bundle args = new Bundle();
        args.putString(ARG_TAG_NAME, tagName);
        ThreadListFragment fragment = new ThreadListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The user is read once, so the list keeps showing the same account for the fragment's
        // lifetime.
        user = Session.getInstance().getCurrentUser();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_thread_list, container, false);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh_layout);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(R.color.mailtime_blue);
        noDataView = view.findViewById(R.id.no_data_view);

        // The fragment is handed to the adapter as its click and long-click listener.
        adapter = new ThreadAdapter(this);
        final RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.thread_list);
        final LinearLayoutManager layoutManager = new SmoothScrollLinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // Older threads load when the last rows come into view.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                // This runs only when scrolling down. For example, with 40 rows, showing row 37 or
                // later triggers a load, and loadMore's guards keep it to one request.
                if (dy > 0 && layoutManager.findLastVisibleItemPosition() >= adapter.getItemCount() - 3) {
                    loadMore();
                }
            }
        });

        // The activity becomes the action mode callback only if it implements the interface.
        // Otherwise the helper runs without one.
        ActionMode.Callback callback = getActivity() instanceof ActionMode.Callback
                ? (ActionMode.Callback) getActivity() : null;
        actionModeHelper = new ActionModeHelper(adapter, getMenuRes(), callback);
        unreadTracker = new UnreadSelectionTracker(actionModeHelper);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The spinner stays on until the first load completes or fails.
        refreshLayout.setRefreshing(true);
        // A fragment made by newInstance(tagName) has no list type, so getTabType returns -1.
        if (getTabType() < 0) {
            // a folder: its label is looked up in the store by name
            DataStore.getInstance().getTag(user.mAccount.mAccountId, getArguments().getString(ARG_TAG_NAME))
                    .compose(this.<Label>bindToLifecycle())
                    .subscribe(new Action1<Label>() {
                        @Override
                        public void call(Label label) {
                            tag = label;
                            loadThreads();
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            Logger.logWarning(throwable.getMessage());
                            // A failed lookup shows an empty list. Because tag stays null, refresh
                            // events and paging do nothing afterwards.
                            showThreads(new ArrayList<MailThread>());
                        }
                    });
        } else {
            // For example, ARCHIVE_LIST_UI takes the archive tag and TRASH_LIST_UI the trash tag.
            // Both inbox tabs take the inbox tag, and isImportantList tells the two apart.
            tag = getTabType() == MailTimeStore.ARCHIVE_LIST_UI ? user.getArchiveTag()
                    : getTabType() == MailTimeStore.TRASH_LIST_UI ? user.getTrashTag() : user.getInboxTag();
            loadThreads();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Events are received only while the fragment is resumed. A move posted while it is paused
        // therefore leaves its rows until the next load.
        BusProvider.getBus().register(this);
        BusProvider.getBus().register(unreadTracker);
    }

    @Override
    public void onPause() {
        BusProvider.getBus().unregister(unreadTracker);
        BusProvider.getBus().unregister(this);
        super.onPause();
    }

    public int getTabType() {
        // A missing list type, or missing arguments altogether, gives -1, which means a folder.
        return getArguments() != null ? getArguments().getInt(ARG_LIST_TYPE, -1) : -1;
    }

    @MenuRes
    protected int getMenuRes() {
        return R.menu.menu_thread;
    }

    private boolean isImportantList() {
        return getTabType() == MailTimeStore.IMPORTANT_LIST_UI;
    }

    /**
     * Every list shown goes through this hook. Here it passes everything, and subclasses can
     * narrow it.
     */
    public List<MailThread> filterThreads(List<MailThread> results) {
        return results;
    }

    /** The store's threads first, then the list merged with the backend's newer ones. */
    private void loadThreads() {
        // With no label there is nothing to query, so the empty view is shown.
        if (tag == null) {
            showThreads(new ArrayList<MailThread>());
            return;
        }
        MailTimeStore.getInstance().loadMergedInitialThreads(user, tag, isImportantList())
                .compose(this.<List<MailThread>>bindToLifecycle())
                // the stored threads are shown even when the backend fails right after them
                .observeOn(AndroidSchedulers.mainThread(), true)
                .subscribe(new Action1<List<MailThread>>() {
                    @Override
                    public void call(List<MailThread> mailThreads) {
                        // The stream can emit more than once, first the stored threads and then
                        // the merged list. Each emission replaces what is shown.
                        showThreads(mailThreads);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        Logger.logWarning(throwable.getMessage());
                        refreshLayout.setRefreshing(false);
                        // On failure the threads already held are shown again. This keeps the
                        // current rows and updates the loading row and the empty view.
                        showThreads(new ArrayList<>(threads));
                    }
                }, new Action0() {
                    @Override
                    public void call() {
                        refreshLayout.setRefreshing(false);
                        // An empty store gives nothing to merge with: the newest page comes from the backend.
                        if (threads.isEmpty()) {
                            loadMore();
                        }
                    }
                });
    }

    /** Reloads the list from the store, e.g. after a delta sync. */
    public void loadFromDatabase() {
        // This does nothing until the label is resolved. The inbox label picks the important or
        // the other half, and any other label is queried directly, always from page 0.
        // defaultIfEmpty makes an empty result still clear the list.
        if (tag == null || user == null) {
            return;
        }
        (TextUtils.equals(tag.mName, "inbox")
                ? DataStore.getInstance().loadThreads(user, isImportantList(), 0)
                : DataStore.getInstance().loadThreads(user, tag, 0))
                .defaultIfEmpty(new ArrayList<MailThread>())
                .compose(this.<List<MailThread>>bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<List<MailThread>>() {
                    @Override
                    public void call(List<MailThread> mailThreads) {
                        showThreads(mailThreads);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        Logger.logWarning(throwable.getMessage());
                    }
                });
    }

    private void loadMore() {
        // Paging is skipped while a page is in flight, after a page has added nothing, or when
        // there is no label.
        if (loadingMore || !hasMore || tag == null) {
            return;
        }
        loadingMore = true;
        final int countBefore = threads.size();
        // Timestamps are in seconds. An empty list starts from the current second plus one, so
        // threads from this second are included; for example, 5,500 ms gives 6. Otherwise the
        // start is the last thread, which is the oldest because the list is sorted newest first.
        long oldest = threads.isEmpty() ? System.currentTimeMillis() / 1000 + 1
                : threads.get(threads.size() - 1).mLastMessageTimestamp;
        MailTimeStore.getInstance().loadMoreThreads(user, tag, isImportantList(), oldest)
                .compose(this.<List<MailThread>>bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<List<MailThread>>() {
                    @Override
                    public void call(List<MailThread> mailThreads) {
                        // Each page is appended to the held threads. showThreads then removes
                        // duplicates and re-sorts, so a thread at the page boundary appears only
                        // once.
                        List<MailThread> all = new ArrayList<>(threads);
                        all.addAll(mailThreads);
                        showThreads(all);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        Logger.logWarning(throwable.getMessage());
                        // hasMore is left unchanged, so a later scroll or a tap on the loading row
                        // tries again.
                        loadingMore = false;
                    }
                }, new Action0() {
                    @Override
                    public void call() {
                        loadingMore = false;
                        // For example, 50 threads before and 50 after (an empty page, or only
                        // duplicates) gives false, which stops paging.
                        hasMore = threads.size() > countBefore;
                        // The list is redrawn so that the loading row disappears when hasMore has
                        // just become false.
                        showThreads(new ArrayList<>(threads));
                    }
                });
    }

    /** Shows the threads newest first, one header per day, and a loading row while more may come. */
    private void showThreads(List<MailThread> mailThreads) {
        // The first copy of each id is kept. loadMore puts the held threads before the new page,
        // and refreshGroup removes the old copy before adding the new one.
        List<MailThread> unique = new ArrayList<>();
        for (MailThread thread : filterThreads(mailThreads)) {
            if (indexOf(unique, thread.mThreadId) < 0) {
                unique.add(thread);
            }
        }
        // The sort is newest first by last message time. An updated thread therefore moves to its
        // new place.
        Collections.sort(unique, new Comparator<MailThread>() {
            @Override
            public int compare(MailThread lhs, MailThread rhs) {
                return Long.compare(rhs.mLastMessageTimestamp, lhs.mLastMessageTimestamp);
            }
        });
        threads.clear();
        threads.addAll(unique);
        // Any selection is ended, because its positions no longer match the rebuilt rows.
        finishActionMode();

        List<AbstractFlexibleItem> items = new ArrayList<>();
        DateHeaderItem header = null;
        for (MailThread thread : threads) {
            MailThreadItem item = new MailThreadItem(thread);
            // A header starts whenever the item's day key differs from the current header's. The
            // first row of each day has no divider.
            if (header == null || header.dateKey != item.getItemKey()) {
                // Timestamps are in seconds, and Date takes milliseconds.
                header = new DateHeaderItem(new Date(thread.mLastMessageTimestamp * 1000L));
                items.add(header);
                item.showDivider = false;
            }
            items.add(item);
        }
        // An empty list gets no loading row, so only the empty view shows.
        if (hasMore && !threads.isEmpty()) {
            items.add(new ProgressItem());
        }
        // The rows are replaced in full every time, and threads must already hold the new list,
        // because removeItem keeps the two in step.
        adapter.clear();
        adapter.addItems(0, items);
        noDataView.setVisibility(threads.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * This is a linear search by id and returns -1 when the thread is absent. It is an index into
     * a thread list, not an adapter position.
     */
    private static int indexOf(List<MailThread> list, String threadId) {
        for (int i = 0; i < list.size(); i++) {
            if (TextUtils.equals(list.get(i).mThreadId, threadId)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * This is an adapter position, which counts headers. For example, with rows [header, A, B],
     * positionOf(B) is 2, while B's index in threads is 1.
     */
    protected int positionOf(String threadId) {
        for (int i = 0; i < adapter.getItemCount(); i++) {
            MailThread thread = adapter.getThread(i);
            if (thread != null && TextUtils.equals(thread.mThreadId, threadId)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void onRefresh() {
        refreshLayout.setRefreshing(true);
        // The spinner stays on until a GroupListEvent arrives, and onNewMessageReceived turns it
        // off.
        BusProvider.getBus().post(new ResetEvent());
    }

    @Override
    public boolean onItemClick(int position) {
        // While the action mode is open, a tap selects or deselects the row instead of opening it.
        if (actionModeHelper.getActionMode() != null) {
            onItemLongClick(position);
            return true;
        }
        // A tap on the loading row loads the next page directly, in case scrolling did not trigger
        // it.
        if (adapter.getItem(position) instanceof ProgressItem) {
            loadMore();
        } else if (adapter.getThread(position) != null) {
            MailThread thread = adapter.getThread(position);
            // The detail view is opened for a result, so its archive, delete or move comes back to
            // onActivityResult.
            startActivityForResult(ConversationActivity.createIntent(getActivity(), thread.mThreadId, tag), REQUEST_OPEN_THREAD);
            // The thread is marked read when it is opened, so the row updates without waiting for
            // a sync.
            if (thread.mUnRead) {
                markThreadRead(thread);
            }
        }
        return false;
    }

    /** The message detail view's archive, delete or move: the thread goes to the tag it names. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_OPEN_THREAD || resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        Label to = data.getParcelableExtra("tag");
        // The row is found again by its id, because it may have moved while the detail view was
        // open. A thread that is no longer in this list gives -1 and is skipped.
        int position = positionOf(data.getStringExtra("threadId"));
        if (to != null && position >= 0) {
            MailThread held = adapter.getThread(position);
            // The thread keeps every label except this list's, and the target label is added.
            moveThreads(user, held, user.isFolderAccount(), to, held.getTagsExcept(tag));
            Util.getSnackBarWithCustomizeColor(getView(), data.getStringExtra("move_folder_message")).show();
        }
    }

    /** Selection: the avatar tap, and any tap while the action mode is open. */
    @Override
    public void onItemLongClick(int position) {
        MailThread thread = adapter.getThread(position);
        if (thread == null || !(getActivity() instanceof AppCompatActivity)) {
            return;
        }
        // The tracker is told before the selection toggles. !isSelected is true when this tap
        // selects the row.
        unreadTracker.updateThread(!adapter.isSelected(position), thread);
        // The helper opens the action mode on the first selection and closes it when the last row
        // is deselected.
        actionModeHelper.onLongClick((AppCompatActivity) getActivity(), position);
    }

    /** The one-thread dialog for the row pressed long. */
    void showThreadDialog(int position) {
        // While the action mode is open, a long press only toggles selection.
        if (actionModeHelper.getActionMode() != null) {
            onItemLongClick(position);
            return;
        }
        InputDialogBuilder builder = createDialogBuilder();
        // A subclass may return no builder, which turns the dialog off. Rows without a thread and
        // a detached fragment are also skipped.
        if (builder != null && adapter.getThread(position) != null && isAdded()) {
            // The id is saved instead of the position, so onAction can find the row after the list
            // has changed.
            pendingThreadId = adapter.getThread(position).mThreadId;
            builder.show(getChildFragmentManager(), "thread_action");
        }
    }

    public InputDialogBuilder createDialogBuilder() {
        // Setting the listener to this is enough while the dialog lives. After recreation, deliver
        // falls back to the parent fragment, which is still this fragment because the child
        // fragment manager is used.
        InputDialogBuilder builder = InputDialogBuilder.newInstance(5)
                .setItems(R.array.thread_action).setNegativeButton(R.string.cancel);
        builder.listener = this;
        return builder;
    }

    /** Type 5: 0 archive, 1 trash, 2 toggle read, 3 move. */
    @Override
    public void onAction(int type, int position, String text) {
        // The thread is looked up again by the saved id. Any other dialog type, or a thread that
        // has left the list, is ignored.
        MailThread thread = adapter.getThread(positionOf(pendingThreadId));
        if (type != 5 || thread == null) {
            return;
        }
        switch (position) {
            case 0:
                moveThreads(user, thread, user.isFolderAccount(), user.getArchiveTag(), thread.getTagsExcept(tag));
                break;
            case 1:
                moveThreads(user, thread, user.isFolderAccount(), user.getTrashTag(), thread.getTagsExcept(tag));
                break;
            case 2:
                if (thread.mUnRead) {
                    markThreadRead(thread);
                } else {
                    markThreadUnread(thread);
                }
                break;
            case 3:
                List<MailThread> one = new ArrayList<>();
                one.add(thread);
                // This only opens the label chooser. The move happens when its event comes back
                // through beforeMoveToTag.
                showMoveDialog(one);
                break;
        }
    }

    /**
     * Gives the thread its new labels (a folder account keeps only the target), saves it, asks the
     * backend to move it and takes its row out of this list.
     */
    protected void moveThreads(UserSession userSession, MailThread thread, boolean isFolder, Label to, List<Label> keptTags) {
        // For example, in the inbox a thread labelled {inbox, work} that is archived gets {work,
        // archive}. On a folder account it gets only {archive}.
        List<Label> newTags = new ArrayList<>(isFolder ? new ArrayList<Label>() : keptTags);
        if (to != null) {
            newTags.add(to);
        }
        thread.mTags.clear();
        thread.mTags.addAll(newTags);
        // The store is given the thread and its target label after the labels have changed in
        // memory.
        MailTimeStore.getInstance().updateThreadsTag(thread, to);
        // The row is looked up only after the change, and it is taken out because the thread no
        // longer carries this list's label.
        int position = positionOf(thread.mThreadId);
        if (position >= 0) {
            onItemRemoved(position);
        }
    }

    /**
     * onItemChanged and onItemRemoved go through updateItem and removeItem, which subclasses can
     * override.
     */
    public void onItemChanged(int position) {
        updateItem(position);
    }

    public void onItemRemoved(int position) {
        removeItem(position);
    }

    protected void updateItem(int position) {
        adapter.notifyItemChanged(position);
    }

    /** Removes the row, and its day header when it was the day's last row. */
    protected void removeItem(int position) {
        MailThread thread = adapter.getThread(position);
        if (thread == null) {
            return;
        }
        // threads is updated together with the adapter, so the two stay in step.
        threads.remove(indexOf(threads, thread.mThreadId));
        adapter.removeItem(position);
        // After the removal, the next row sits at position. For example, [H1, A, H2, B] minus A
        // becomes [H1, H2, B]: row 0 is a header and row 1 is not a thread, so H1 is removed too.
        if (adapter.getItem(position - 1) instanceof DateHeaderItem
                && !(adapter.getItem(position) instanceof MailThreadItem)) {
            adapter.removeItem(position - 1);
        }
        noDataView.setVisibility(threads.isEmpty() ? View.VISIBLE : View.GONE);
    }

    protected void markThreadRead(MailThread thread) {
        setReadState(thread, false);
    }

    protected void markThreadUnread(MailThread thread) {
        setReadState(thread, true);
    }

    /** Saves the read state, sends it to the backend and redraws the row. */
    protected void setReadState(final MailThread thread, final boolean unread) {
        // The model changes first, so the row redraws at once. The store write and the backend
        // request only log their failures and do not roll the change back.
        thread.mUnRead = unread;
        DataStore.getInstance().updateThread(thread, false).subscribe(new Action1<MailThread>() {
            @Override
            public void call(MailThread mailThread) {
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                Logger.logWarning(throwable.getMessage());
            }
        });
        // The backend gets the state through its request queue, independently of the store write.
        new ThreadUnreadRequest(thread.mThreadId, unread, new NetworkCallback<ConversationThread>() {
            @Override
            public void onSuccess(ConversationThread result) {
            }

            @Override
            public void onError(Exception e) {
                Logger.logWarning("unread state not sent: " + e.getMessage());
            }
        }).addToQueue();
        int position = positionOf(thread.mThreadId);
        if (position >= 0) {
            onItemChanged(position);
        }
    }

    public void finishActionMode() {
        // Before onCreateView there is no helper, and this does nothing.
        if (actionModeHelper != null) {
            actionModeHelper.destroyActionModeIfCan();
        }
    }

    protected void setRefreshEnabled(boolean enabled) {
        refreshLayout.setEnabled(enabled);
    }

    /**
     * A thread that came in or was sent: its row is replaced, or it is added when it belongs to
     * this list.
     */
    protected void refreshGroup(MailThread thread) {
        // Events can arrive before the label is resolved. They are ignored until then.
        if (thread == null || tag == null) {
            return;
        }
        // A thread already shown always stays in this list and is only replaced.
        boolean belongs = indexOf(threads, thread.mThreadId) >= 0;
        // getTagsExcept returning fewer labels than mTags means the thread carries that label. For
        // example, {inbox, work} minus inbox leaves 1 of 2. An inbox or sent thread joins the
        // important tab when it is unread and the other tab when it is read.
        if (!belongs && TextUtils.equals(tag.mName, "inbox")) {
            boolean inInbox = thread.getTagsExcept(user.getInboxTag()).size() < thread.mTags.size()
                    || thread.getTagsExcept(user.getSentTag()).size() < thread.mTags.size();
            belongs = inInbox && thread.isUnread() == isImportantList();
        } else if (!belongs) {
            // Any other list takes the thread only when it carries this list's label.
            belongs = thread.getTagsExcept(tag).size() < thread.mTags.size();
        }
        if (belongs) {
            // The old copy is removed so that the new one replaces it, and showThreads moves it to
            // its place by time.
            List<MailThread> all = new ArrayList<>(threads);
            int index = indexOf(all, thread.mThreadId);
            if (index >= 0) {
                all.remove(index);
            }
            all.add(thread);
            showThreads(all);
        }
    }

    /** Moves the threads of the event that this list holds. */
    protected void moveToTag(FolderContactsEmailEvent event) {
        // The event's name holds the account id, so moves posted for another account are ignored.
        if (!TextUtils.equals(event.name, user.mAccount.mAccountId)) {
            return;
        }
        int moved = 0;
        // Threads that this list does not hold are skipped. Every registered list moves its own
        // share of the same event.
        for (MailThread thread : event.contacts) {
            int position = positionOf(thread.mThreadId);
            if (position >= 0) {
                MailThread held = adapter.getThread(position);
                moveThreads(user, held, user.isFolderAccount(), event.folder, held.getTagsExcept(tag));
                moved++;
            }
        }
        // The action mode and the snackbar are touched only if this list moved something, so a
        // list without those threads shows nothing.
        if (moved > 0) {
            finishActionMode();
            if (getView() != null && !TextUtils.isEmpty(event.email)) {
                Util.getSnackBarWithCustomizeColor(getView(), event.email).show();
            }
        }
    }

    /** The selected threads to another label. */
    public void showMoveToTagDialog(String tagName) {
        List<MailThread> selected = new ArrayList<>();
        // The adapter positions of the selection are turned into threads.
        for (int i : adapter.getSelectedPositions()) {
            selected.add(adapter.getThread(i));
        }
        showMoveDialog(selected);
    }

    private void showMoveDialog(final List<MailThread> selected) {
        // With nothing selected, no labels are loaded and no dialog is shown.
        if (selected.isEmpty()) {
            return;
        }
        DataStore.getInstance().loadTagMoveTo(user.mAccount.mAccountId, tag).toList()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<List<Label>>() {
                    @Override
                    public void call(List<Label> labels) {
                        // The labels arrive asynchronously. The dialog is shown only if the
                        // fragment and its activity are still there to host it.
                        if (isAdded() && ActivityUtil.isActivityActive((Activity) getActivity())) {
                            ArrayAdapter<Label> dialogAdapter = new ArrayAdapter<>(getContext(),
                                    R.layout.listview_item_dialog, labels);
                            ThreadDialogs.createMoveDialog(getContext(), null, dialogAdapter,
                                    user.mAccount.mAccountId, selected, selected.size()).show();
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        Logger.logWarning(throwable.getMessage());
                    }
                });
    }

    @Subscribe
    public void onNewMessageReceived(GroupListEvent event) {
        // Any GroupListEvent ends a pull to refresh, even one without threads.
        refreshLayout.setRefreshing(false);
        if (event.groups != null) {
            for (MailThread thread : event.groups) {
                refreshGroup(thread);
            }
        }
    }

    @Subscribe
    public void onNewMessageSent(GroupToggleEvent event) {
        refreshGroup(event.group);
    }

    @Subscribe
    public void onCreateActionMode(EmptyEvent event) {
        // Pull to refresh is turned off while the action mode is open, so a reload cannot rebuild
        // the rows under the selection.
        setRefreshEnabled(false);
    }

    @Subscribe
    public void onDestoryActionMode(RefreshEvent event) {
        setRefreshEnabled(true);
    }

    @Subscribe
    public void beforeMoveToTag(FolderContactsEmailEvent event) {
        moveToTag(event);
    }

    /** Bulk actions on the selected rows; the move is started by the inbox (showMoveToTagDialog). */
    @Subscribe
    public void onActionItemClicked(PositionEvent positionEvent) {
        // With nothing selected, an action does nothing.
        final int count = adapter.getSelectedItemCount();
        if (count == 0) {
            return;
        }
        final List<MailThread> selected = new ArrayList<>();
        for (int i : adapter.getSelectedPositions()) {
            selected.add(adapter.getThread(i));
        }
        switch (positionEvent.position) {
            case R.id.action_mark_as_unread:
            case R.id.action_mark_as_read:
                boolean unread = positionEvent.position == R.id.action_mark_as_unread;
                for (MailThread thread : selected) {
                    // Only threads whose state differs are changed, so no request is sent for a
                    // thread that already has the chosen state.
                    if (thread.mUnRead != unread) {
                        setReadState(thread, unread);
                    }
                }
                finishActionMode();
                break;
            case R.id.action_archive:
                // The move is posted instead of done here, so it is carried out in moveToTag by
                // every list holding these threads. That method also ends the action mode.
                BusProvider.getBus().post(new FolderContactsEmailEvent(user.getArchiveTag(),
                        user.mAccount.mAccountId, selected, getString(R.string.archived, count)));
                break;
            case R.id.action_trash:
                BusProvider.getBus().post(new FolderContactsEmailEvent(user.getTrashTag(),
                        user.mAccount.mAccountId, selected, getString(R.string.deleted, count)));
                break;
        }
    }

    /** The list's adapter: rows are thread items, day headers and the loading row. */
    public static class ThreadAdapter extends FlexibleAdapter<AbstractFlexibleItem> {
        private final ThreadListFragment fragment;

        ThreadAdapter(ThreadListFragment fragment) {
            // The fragment is passed as the adapter's listener, which receives the item click and
            // long click callbacks.
            super(new ArrayList<AbstractFlexibleItem>(), fragment);
            this.fragment = fragment;
        }

        /** The thread of a thread row, else null. */
        public MailThread getThread(int position) {
            AbstractFlexibleItem item = getItem(position);
            return item instanceof MailThreadItem ? ((MailThreadItem) item).thread : null;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);
            if (getItem(position) instanceof MailThreadItem) {
                // The listener is attached on every bind, and it reads the adapter position at
                // press time, because rows may have moved since the bind.
                holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        fragment.showThreadDialog(holder.getAdapterPosition());
                        return true;
                    }
                });
            }
        }
    }
}
