/*
 * Drives the main screen's inbox thread lists end to end under Robolectric. Each test puts mail
 * into the fixture's backend, opens the main activity and waits until rows with given subjects
 * show in the newsletter fragment's list. It then acts as a user would (tap, long press, dialog
 * item, action-mode item, pull to refresh, drawer row) and checks both the list and the backend's
 * record of the thread. Rows are found by subject through rowOf, and -1 means absent, so subjects
 * within one test must differ. Every message is addressed to the account that setUp signs in.
 */
package com.pelmezo.android.fullcloud.fragment.thread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;

import com.mojing.android.R;
import com.pelmezo.android.fullcloud.BackendFixture;
import com.pelmezo.android.fullcloud.ConversationActivity;
import com.pelmezo.android.fullcloud.MainActivity;
import com.pelmezo.android.fullcloud.fragment.dialog.InputDialogBuilder;
import com.pelmezo.android.fullcloud.fragment.drawer.DrawerItem;
import com.pelmezo.android.fullcloud.fragment.drawer.MainNavigationDrawerFragment;
import com.pelmezo.android.fullcloud.library.DataStore;
import com.pelmezo.android.fullcloud.model.Contact;
import com.pelmezo.android.fullcloud.model.Label;
import com.pelmezo.android.fullcloud.model.MailThread;
import com.pelmezo.android.fullcloud.model.Message;
import com.pelmezo.android.fullcloud.model.UserSession;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The inbox thread lists: loading from the store and the backend, opening a thread, and the thread actions. */
@RunWith(RobolectricTestRunner.class)
public class MainThreadListTest extends BackendFixture {
    /**
     * The account signed in before each test; its account id addresses every added message and
     * every backend thread lookup.
     */
    private UserSession me;

    @Before
    public void setUp() throws Exception {
        // Runs before each test, so openMain always finds this account signed in.
        me = signIn("me@list.example");
    }

    @Test
    public void inboxListsBackendThreadsAndOpeningOneMarksItRead() throws Exception {
        // addMessage returns a message id; threadIdOf later maps it to the backend's thread id for
        // the intent and backend checks.
        final String m = backend.addMessage(me.mAccount.mAccountId, null, "ann@else.example", "Quarterly numbers", "Here they are");
        final MainActivity main = openMain();
        // The newsletter fragment's list is the one expected to hold every inbox thread, while
        // getMessageFragment is checked for important senders only.
        final ThreadListFragment all = inbox(main).getNewsletterFragment();
        // The list fills asynchronously from the backend, so the test polls instead of asserting
        // at once.
        await("the thread in the list", () -> rowOf(all, "Quarterly numbers") >= 0);
        // a sender who is no important contact: not in the important tab
        assertEquals(-1, rowOf(inbox(main).getMessageFragment(), "Quarterly numbers"));
        final String threadId = backend.threadIdOf(m);
        // A new thread starts unread, which gives the tap below a visible change to check.
        assertTrue(rows(all).getThread(rowOf(all, "Quarterly numbers")).mUnRead);

        // One tap must start ConversationActivity with the thread id and clear unread in three
        // places: the adapter's row object, the store and, asynchronously, the backend.
        all.onItemClick(rowOf(all, "Quarterly numbers"));
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(threadId, open.getStringExtra("threadId"));
        assertFalse(rows(all).getThread(rowOf(all, "Quarterly numbers")).mUnRead);
        // The store is read synchronously through toBlocking().first(), so the flag must already
        // be cleared there when the tap returns.
        assertFalse(DataStore.getInstance().loadThread(threadId).toBlocking().first().mUnRead);
        // The backend update is asynchronous, hence the poll on its "unread" field.
        await("the backend to mark it read", () -> !backendThread(me, threadId).get("unread").getAsBoolean());
    }

    @Test
    public void storedThreadsShowWhenTheBackendCannotBeReached() throws Exception {
        // Unix seconds. The loop gives the threads ids t-0 and t-1 from the list size before each
        // add, and the fourth argument is now minus that size, so "Stored one" gets now and
        // "Stored two" gets now - 1.
        long now = System.currentTimeMillis() / 1000;
        List<Contact> ann = Collections.singletonList(Contact.ofContact("ann@else.example", "Ann"));
        final List<MailThread> stored = new ArrayList<>();
        for (String subject : Arrays.asList("Stored one", "Stored two")) {
            // Each thread carries the user's inbox tag so that it belongs to the inbox list being
            // opened.
            stored.add(new MailThread("t-" + stored.size(), me.mAccount.mAccountId, subject, now - stored.size(), now - 9,
                    ann, "text", new ArrayList<>(Collections.singletonList(me.getInboxTag())), new ArrayList<Message>(),
                    false, false, false, 1));
        }
        DataStore.getInstance().insertThreads(stored);
        // Insertion completes asynchronously, so the test waits for the later id t-1 before
        // cutting off the backend.
        waitUntil("the threads in the store", () -> DataStore.getInstance().threadExists("t-1"));
        // With the backend stopped, the list's network load fails; the test then needs both stored
        // rows and a refresh spinner that has stopped despite the failure.
        backend.stop();

        final MainActivity main = openMain();
        final ThreadListFragment all = inbox(main).getNewsletterFragment();
        await("the stored threads", () -> rowOf(all, "Stored one") >= 0 && rowOf(all, "Stored two") >= 0
                && !all.refreshLayout.isRefreshing());
    }

    @Test
    public void archiveInTheMessageDetailTakesTheThreadOutOfTheList() throws Exception {
        final String m = backend.addMessage(me.mAccount.mAccountId, null, "ann@else.example", "Read later", "text");
        final MainActivity main = openMain();
        final ThreadListFragment all = inbox(main).getNewsletterFragment();
        await("the thread", () -> rowOf(all, "Read later") >= 0);
        all.onItemClick(rowOf(all, "Read later"));
        Intent open = shadowOf(main).getNextStartedActivity();

        // a thread of no important contact opens the detail view of its last message
        final ConversationActivity conversation = Robolectric.buildActivity(ConversationActivity.class, open).setup().get();
        // The archive button may not exist until the conversation has loaded its message, so the
        // click is retried inside the poll until the activity is finishing.
        await("the archive button to close the conversation", () -> {
            if (conversation.findViewById(R.id.action_archive) != null) {
                conversation.findViewById(R.id.action_archive).performClick();
            }
            return conversation.isFinishing();
        });
        // The conversation must report RESULT_OK for the list to drop the row.
        assertEquals(Activity.RESULT_OK, shadowOf(conversation).getResultCode());
        // Robolectric does not pass results between activities by itself, so the conversation's
        // result intent is handed to the main activity by hand; the row's removal depends on it.
        shadowOf(main).receiveResult(open, Activity.RESULT_OK, shadowOf(conversation).getResultIntent());
        assertEquals(-1, rowOf(all, "Read later"));
        // The backend's label names for the thread must read exactly "archive", so the inbox label
        // has been taken off.
        await("the backend to archive it", () -> labelNames(backendThread(me, backend.threadIdOf(m))).equals("archive"));
    }

    @Test
    public void theLoadingRowFetchesOlderThreads() throws Exception {
        // 55 messages against a first page of 50: "Mail 55" down to "Mail 6" fill the page and
        // "Mail 5" to "Mail 1" are left for the next.
        for (int i = 1; i <= 55; i++) {
            backend.addMessage(me.mAccount.mAccountId, null, "ann@else.example", "Mail " + i, "text");
        }
        final MainActivity main = openMain();
        final ThreadListFragment all = inbox(main).getNewsletterFragment();
        // one page of 50, the newest first, then the loading row
        await("the first page", () -> rowOf(all, "Mail 6") >= 0);
        assertEquals(-1, rowOf(all, "Mail 5"));
        // The last adapter position is the loading row; clicking it asks for the older page, which
        // must bring "Mail 1".
        all.onItemClick(rows(all).getItemCount() - 1);
        await("the older threads", () -> rowOf(all, "Mail 1") >= 0);
    }

    @Test
    public void pullToRefreshBringsNewMailThroughTheDeltaSync() throws Exception {
        backend.addMessage(me.mAccount.mAccountId, null, "ann@else.example", "First", "one");
        final MainActivity main = openMain();
        final ThreadListFragment all = inbox(main).getNewsletterFragment();
        await("the first thread", () -> rowOf(all, "First") >= 0);

        backend.addMessage(me.mAccount.mAccountId, null, "bob@else.example", "Second", "two");
        // Calls the refresh listener directly, as a pull gesture would, and the sync must fetch
        // the mail added after the first load.
        all.onRefresh();
        await("the new thread after the sync", () -> rowOf(all, "Second") >= 0 && !all.refreshLayout.isRefreshing());
        // A smaller row index means higher in the list, so the newer thread must sit above the
        // first one.
        assertTrue(rowOf(all, "Second") < rowOf(all, "First"));
        // new mail for the other tab (the important one is showing): its dot is on
        await("the new-mail dot", () -> inbox(main).tabLayout.getTabAt(1).getCustomView()
                .findViewById(R.id.indicator_unread).getVisibility() == android.view.View.VISIBLE);
    }

    @Test
    public void threadActionsChangeTheListAndTheBackend() throws Exception {
        final String m1 = backend.addMessage(me.mAccount.mAccountId, null, "ann@else.example", "Keep me", "one");
        final String m2 = backend.addMessage(me.mAccount.mAccountId, null, "bob@else.example", "Archive me", "two");
        final MainActivity main = openMain();
        final ThreadListFragment all = inbox(main).getNewsletterFragment();
        // Two threads from different senders, so one can be changed while the other is checked as
        // untouched.
        await("both threads", () -> rowOf(all, "Keep me") >= 0 && rowOf(all, "Archive me") >= 0);

        // the one-thread dialog (long press): toggle read
        MailThread keep = rows(all).getThread(rowOf(all, "Keep me"));
        // The reference is taken before the dialog acts; the later assertion proves the dialog
        // changes this same object the adapter holds.
        assertTrue(keep.mUnRead);
        all.showThreadDialog(rowOf(all, "Keep me"));
        await("the thread dialog", () -> all.getChildFragmentManager().findFragmentByTag("thread_action") != null);
        AlertDialog dialog = (AlertDialog) ((InputDialogBuilder) all.getChildFragmentManager().findFragmentByTag("thread_action")).getDialog();
        // Position 2 of the dialog's item list is the read toggle; the click flips the flag on the
        // spot and the backend follows asynchronously.
        dialog.getListView().performItemClick(null, 2, 2);
        assertFalse(keep.mUnRead);
        await("the backend to mark it read", () -> !backendThread(me, backend.threadIdOf(m1)).get("unread").getAsBoolean());

        // the avatar tap selects (action mode), then archive for the selection
        all.onItemLongClick(rowOf(all, "Archive me"));
        // The long click must put exactly one row into the selection that the action-mode archive
        // then acts on.
        assertEquals(1, rows(all).getSelectedItemCount());
        // A null action mode is passed because only the menu item's id selects the action on the
        // current selection.
        main.onActionItemClicked(null, new RoboMenuItem(R.id.action_archive));
        await("the row to leave the list", () -> rowOf(all, "Archive me") < 0);
        // The archive must remove only the selected row.
        assertTrue(rowOf(all, "Keep me") >= 0);
        await("the backend to archive it", () -> labelNames(backendThread(me, backend.threadIdOf(m2))).equals("archive"));
    }

    @Test
    public void theThreadDialogActsOnThePressedThreadWhenNewMailMovesItsRow() throws Exception {
        final String m = backend.addMessage(me.mAccount.mAccountId, null, "ann@else.example", "Pressed", "one");
        final MainActivity main = openMain();
        final ThreadListFragment all = inbox(main).getNewsletterFragment();
        await("the thread", () -> rowOf(all, "Pressed") >= 0);
        // The dialog opens for the row "Pressed" holds now, at index 0.
        all.showThreadDialog(rowOf(all, "Pressed"));
        await("the thread dialog", () -> all.getChildFragmentManager().findFragmentByTag("thread_action") != null);

        backend.addMessage(me.mAccount.mAccountId, null, "bob@else.example", "Newer", "two");
        all.onRefresh();
        // After the refresh "Newer" takes index 0 and "Pressed" moves to 1, so the index the
        // dialog was opened for now points at another thread.
        await("the new thread above it", () -> rowOf(all, "Newer") >= 0 && !all.refreshLayout.isRefreshing());
        AlertDialog dialog = (AlertDialog) ((InputDialogBuilder) all.getChildFragmentManager().findFragmentByTag("thread_action")).getDialog();
        // Item 0 is archive. It must act on the thread pressed when the dialog opened: "Pressed"
        // leaves while "Newer", now at the old index, stays, and the backend archives the pressed
        // thread.
        dialog.getListView().performItemClick(null, 0, 0);
        await("the pressed thread to leave the list", () -> rowOf(all, "Pressed") < 0);
        assertTrue(rowOf(all, "Newer") >= 0);
        await("the backend to archive it", () -> labelNames(backendThread(me, backend.threadIdOf(m))).equals("archive"));
    }

    @Test
    public void trashedThreadGoesBackToTheInboxFromTheTrashList() throws Exception {
        final String m = backend.addMessage(me.mAccount.mAccountId, null, "ann@else.example", "Oops", "deleted by mistake");
        final MainActivity main = openMain();
        final ThreadListFragment all = inbox(main).getNewsletterFragment();
        await("the thread", () -> rowOf(all, "Oops") >= 0);
        // Selects the row, then trashes the selection through the action-mode menu, as in the
        // archive test.
        all.onItemLongClick(rowOf(all, "Oops"));
        main.onActionItemClicked(null, new RoboMenuItem(R.id.action_trash));
        await("the backend to trash it", () -> labelNames(backendThread(me, backend.threadIdOf(m))).equals("trash"));

        // the drawer's Trash row, then the row's long press: back to the inbox
        MainNavigationDrawerFragment drawer = (MainNavigationDrawerFragment) main.getSupportFragmentManager()
                .findFragmentById(R.id.main_navigation_drawer);
        // Scans the drawer rows for the one of type ITEM_TRASH_LIST; the loop has no bound and
        // relies on the drawer having such a row.
        int trashRow = 0;
        while (drawer.adapter.getDrawerItem(trashRow).type != DrawerItem.ITEM_TRASH_LIST) {
            trashRow++;
        }
        // Selecting the drawer row adds the trash list fragment under the tag "trash", which the
        // poll below waits for.
        drawer.selectItem(trashRow);
        await("the thread in the trash", () -> main.getSupportFragmentManager().findFragmentByTag("trash") != null
                && rowOf((ThreadListFragment) main.getSupportFragmentManager().findFragmentByTag("trash"), "Oops") >= 0);
        final ThreadListFragment trash = (ThreadListFragment) main.getSupportFragmentManager().findFragmentByTag("trash");
        RecyclerView list = (RecyclerView) trash.getView().findViewById(R.id.thread_list);
        // A RecyclerView creates view holders only after measure and layout; without these two
        // calls findViewHolderForAdapterPosition would return null.
        list.measure(0, 0);
        list.layout(0, 0, 720, 1280);
        // A real long click on the row's view, so the adapter's own listener opens the dialog
        // rather than a direct fragment call.
        list.findViewHolderForAdapterPosition(rowOf(trash, "Oops")).itemView.performLongClick();
        await("the thread dialog", () -> trash.getChildFragmentManager().findFragmentByTag("thread_action") != null);
        AlertDialog dialog = (AlertDialog) ((InputDialogBuilder) trash.getChildFragmentManager().findFragmentByTag("thread_action")).getDialog();
        // In the trash list, item 0 of the dialog puts the thread back, which the backend must
        // show as the label "inbox".
        dialog.getListView().performItemClick(null, 0, 0);
        // Asserted without waiting: the row leaves the trash list within the click itself.
        assertEquals(-1, rowOf(trash, "Oops"));
        await("the backend to put it back", () -> labelNames(backendThread(me, backend.threadIdOf(m))).equals("inbox"));
    }
}
