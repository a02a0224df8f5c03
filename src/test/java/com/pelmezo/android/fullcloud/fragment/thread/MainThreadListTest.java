package com.pelmezo.android.fullcloud.fragment.thread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.AlertDialog;

import com.mojing.android.R;
import com.pelmezo.android.fullcloud.BackendFixture;
import com.pelmezo.android.fullcloud.ConversationActivity;
import com.pelmezo.android.fullcloud.MainActivity;
import com.pelmezo.android.fullcloud.fragment.dialog.InputDialogBuilder;
import com.pelmezo.android.fullcloud.model.MailThread;
import com.pelmezo.android.fullcloud.model.UserSession;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** The inbox thread lists: loading from the backend, opening a thread, and the thread actions. */
@RunWith(RobolectricTestRunner.class)
public class MainThreadListTest extends BackendFixture {
    private UserSession me;

    @Before
    public void setUp() throws Exception {
        me = signIn("me@list.example");
    }

    @Test
    public void inboxListsBackendThreadsAndOpensOne() throws Exception {
        backend.addMessage(me.mAccount.mAccountId, null, "ann@else.example", "Quarterly numbers", "Here they are");
        final MainActivity main = openMain();
        final ThreadListFragment all = inbox(main).getNewsletterFragment();
        await("the thread in the list", () -> rowOf(all, "Quarterly numbers") >= 0);
        // a sender who is no important contact: not in the important tab
        assertEquals(-1, rowOf(inbox(main).getMessageFragment(), "Quarterly numbers"));

        all.onItemClick(rowOf(all, "Quarterly numbers"));
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(rows(all).getThread(rowOf(all, "Quarterly numbers")).mThreadId, open.getStringExtra("threadId"));
    }

    @Test
    public void theLoadingRowFetchesOlderThreads() throws Exception {
        for (int i = 1; i <= 55; i++) {
            backend.addMessage(me.mAccount.mAccountId, null, "ann@else.example", "Mail " + i, "text");
        }
        final MainActivity main = openMain();
        final ThreadListFragment all = inbox(main).getNewsletterFragment();
        // one page of 50, the newest first, then the loading row
        await("the first page", () -> rowOf(all, "Mail 6") >= 0);
        assertEquals(-1, rowOf(all, "Mail 5"));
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
        all.onRefresh();
        await("the new thread after the sync", () -> rowOf(all, "Second") >= 0 && !all.refreshLayout.isRefreshing());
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
        await("both threads", () -> rowOf(all, "Keep me") >= 0 && rowOf(all, "Archive me") >= 0);

        // the one-thread dialog (long press): toggle read
        MailThread keep = rows(all).getThread(rowOf(all, "Keep me"));
        assertTrue(keep.mUnRead);
        all.showThreadDialog(rowOf(all, "Keep me"));
        await("the thread dialog", () -> all.getChildFragmentManager().findFragmentByTag("thread_action") != null);
        AlertDialog dialog = (AlertDialog) ((InputDialogBuilder) all.getChildFragmentManager().findFragmentByTag("thread_action")).getDialog();
        dialog.getListView().performItemClick(null, 2, 2);
        assertFalse(keep.mUnRead);
        await("the backend to mark it read", () -> !backendThread(me, backend.threadIdOf(m1)).get("unread").getAsBoolean());

        // the avatar tap selects (action mode), then archive for the selection
        all.onItemLongClick(rowOf(all, "Archive me"));
        assertEquals(1, rows(all).getSelectedItemCount());
        main.onActionItemClicked(null, new RoboMenuItem(R.id.action_archive));
        await("the row to leave the list", () -> rowOf(all, "Archive me") < 0);
        assertTrue(rowOf(all, "Keep me") >= 0);
        await("the backend to archive it", () -> labelNames(backendThread(me, backend.threadIdOf(m2))).equals("archive"));
    }

    @Test
    public void trashedThreadGoesBackToTheInboxFromTheTrashList() throws Exception {
        final String m = backend.addMessage(me.mAccount.mAccountId, null, "ann@else.example", "Oops", "deleted by mistake");
        final MainActivity main = openMain();
        final ThreadListFragment all = inbox(main).getNewsletterFragment();
        await("the thread", () -> rowOf(all, "Oops") >= 0);
        all.onItemLongClick(rowOf(all, "Oops"));
        main.onActionItemClicked(null, new RoboMenuItem(R.id.action_trash));
        await("the backend to trash it", () -> labelNames(backendThread(me, backend.threadIdOf(m))).equals("trash"));

        final ThreadListFragment trash = TrashFragment.newInstance("trash");
        main.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, trash, "trash").commit();
        await("the thread in the trash", () -> trash.getView() != null && rowOf(trash, "Oops") >= 0);
        trash.pendingPosition = rowOf(trash, "Oops");
        trash.onAction(6, 0, null);
        assertEquals(-1, rowOf(trash, "Oops"));
        await("the backend to put it back", () -> labelNames(backendThread(me, backend.threadIdOf(m))).equals("inbox"));
    }
}
