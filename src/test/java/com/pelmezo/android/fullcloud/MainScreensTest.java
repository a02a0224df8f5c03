/*
 * Drives MainActivity after sign-in: the drawer's rows, the inbox tabs, the wallet link, account
 * switching, session expiry with re-authorization, a forced update from the backend's version
 * limits, a user folder arriving by delta sync, local then cloud search, and composing a
 * conversation whose sent thread joins the list. openMain, inbox, rowOf, open, nextIntent and
 * await come from BackendFixture. Loading and syncing complete asynchronously, so the tests poll
 * with await.
 */
package com.pelmezo.android.fullcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.mojing.android.R;
import com.pelmezo.android.fullcloud.bus.BusProvider;
import com.pelmezo.android.fullcloud.event.MessageEvent;
import com.pelmezo.android.fullcloud.fragment.drawer.DrawerAdapter;
import com.pelmezo.android.fullcloud.fragment.drawer.DrawerItem;
import com.pelmezo.android.fullcloud.fragment.drawer.FolderItem;
import com.pelmezo.android.fullcloud.fragment.thread.ThreadListFragment;
import com.pelmezo.android.fullcloud.fragment.thread.TrashFragment;
import com.pelmezo.android.fullcloud.library.Session;
import com.pelmezo.android.fullcloud.model.Contact;
import com.pelmezo.android.fullcloud.model.MailThread;
import com.pelmezo.android.fullcloud.model.Message;
import com.pelmezo.android.fullcloud.model.RecipientList;
import com.pelmezo.android.fullcloud.model.UserSession;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/** Main screen, search and compose, from MainActivity opened after sign-in, on the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class MainScreensTest extends BackendFixture {
    private UserSession me;

    @Before
    public void setUp() throws Exception {
        me = signIn("me@main.example");
    }

    @Test
    public void mainScreenShowsDrawerTabsConfigAndReauthorizesOnExpiry() throws Exception {
        // Signing in a second account makes it current, as checked before selectItem(0); the
        // wallet tokens therefore list it first.
        UserSession other = signIn("other@main.example");
        final MainActivity main = openMain();
        DrawerAdapter drawer = main.navigationDrawer.adapter;
        // Index 1 is the main list, 2 an account row and 4 trash; row 0 is the first account, as
        // selectItem(0) below shows.
        assertEquals(DrawerItem.ITEM_MAIN_LIST, drawer.getDrawerItem(1).type);
        assertEquals(DrawerItem.ITEM_ACCOUNT, drawer.getDrawerItem(2).type);
        assertEquals(DrawerItem.ITEM_TRASH_LIST, drawer.getDrawerItem(4).type);
        assertEquals(3, inbox(main).tabLayout.getTabCount());
        // the backend's config turns the wallet on
        await("the wallet entry", () -> main.navigationDrawer.walletView.getVisibility() == View.VISIBLE);
        // the wallet page gets the access token of each account, the current one first
        main.navigationDrawer.walletView.performClick();
        Intent wallet = nextIntent(main, MDTWebViewActivity.class);
        // The "tokens" query parameter joins the access tokens with a comma: the current account's
        // (other) first, then me.
        assertEquals(backend.tokenOf(other.mAccount.mAccountId) + "," + backend.tokenOf(me.mAccount.mAccountId),
                android.net.Uri.parse(wallet.getStringExtra("url")).getQueryParameter("tokens"));

        // the first account's row switches to its inbox
        assertEquals(other.mAccount.mAccountId, Session.getInstance().getCurrentUser().mAccount.mAccountId);
        // Row 0 switches the session back to me and reloads the inbox; the wait ends once that
        // inbox is resumed.
        main.navigationDrawer.selectItem(0);
        await("the first account's inbox", () -> inbox(main) != null && inbox(main).isResumed());
        assertEquals(me.mAccount.mAccountId, Session.getInstance().getCurrentUser().mAccount.mAccountId);
        assertEquals("me@main.example", ((TextView) main.findViewById(R.id.user_email)).getText().toString());

        main.navigationDrawer.selectItem(4);
        await("the trash list", () -> main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof TrashFragment);

        // the session expires: a password account is asked for its password, and the login re-authorizes it
        BusProvider.getBus().post(new MessageEvent());
        await("the password prompt", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals(main.getString(R.string.session_expired), ShadowToast.getTextOfLatestToast());
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) prompt.findViewById(R.id.password_input)).setText("secret");
        // The positive button logs in again with the typed password; success is shown by the
        // re_authorization_success toast.
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await("the re-authorization", () -> main.getString(R.string.re_authorization_success).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aBuildBelowTheOldestSupportedVersionMustUpdate() throws Exception {
        // Both limits are above the version code 117 the build stores at start-up, so this build
        // must update.
        backend.setAppVersions(118, 120);
        final MainActivity main = openMain();
        await("the update dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog update = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog can't be cancelled; its positive button starts ACTION_VIEW on the backend's
        // download URL and finishes MainActivity.
        assertFalse(shadowOf(update).isCancelable());
        update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Running the main looper lets the posted start and finish happen before they are checked.
        shadowOf(Looper.getMainLooper()).idle();
        Intent download = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals(backend.url() + "/service.backend.example/download/android", download.getDataString());
        assertTrue(main.isFinishing());
    }

    @Test
    public void anOwnFolderJoinsTheDrawerAndListsItsThreads() throws Exception {
        // Two threads reach the inbox; only the invoice thread is later moved into a folder.
        final String filed = backend.addMessage(me.mAccount.mAccountId, null, "ann@else.example", "Invoice 42", "paid");
        backend.addMessage(me.mAccount.mAccountId, null, "bob@else.example", "Lunch", "noon");
        final MainActivity main = openMain();
        final ThreadListFragment all = inbox(main).getNewsletterFragment();
        await("the inbox", () -> rowOf(all, "Invoice 42") >= 0);

        // the folder and the move reach the app through the delta sync
        backend.moveThread(backend.threadIdOf(filed), backend.addLabel(me.mAccount.mAccountId, "Receipts"));
        all.onRefresh();
        final DrawerAdapter drawer = main.navigationDrawer.adapter;
        // The folder adds a fifth row at index 4, where the trash row sat in the first test, and
        // that row is a FolderItem.
        await("the folder row", () -> drawer.getCount() == 5 && "Receipts".equals(drawer.getDrawerItem(4).title));
        assertTrue(drawer.getDrawerItem(4) instanceof FolderItem);

        // Selecting the folder shows a ThreadListFragment tagged with the folder's name.
        main.navigationDrawer.selectItem(4);
        await("the folder's list", () -> main.getSupportFragmentManager().findFragmentByTag("Receipts") != null);
        final ThreadListFragment folder = (ThreadListFragment) main.getSupportFragmentManager().findFragmentByTag("Receipts");
        await("the folder's thread", () -> folder.getView() != null && rowOf(folder, "Invoice 42") >= 0);
        // rowOf gives -1 when no row matches: the folder lists only the moved thread.
        assertEquals(-1, rowOf(folder, "Lunch"));
    }

    @Test
    public void searchFindsLocalThreadsAndContactsThenTheCloud() throws Exception {
        backend.addMessage(me.mAccount.mAccountId, null, "ann@else.example", "Budget review", "numbers");
        final MainActivity main = openMain();
        // The first thread is stored locally by the inbox load; the second is added afterwards, so
        // it exists only on the server.
        await("the thread stored", () -> rowOf(inbox(main).getNewsletterFragment(), "Budget review") >= 0);
        backend.addMessage(me.mAccount.mAccountId, null, "cy@else.example", "Zebra crossing", "only on the server");
        // A contact whose name matches "Budget" gives the local search a contact result alongside
        // the thread.
        Session.getInstance().addContact(Contact.ofContact("budget.bot@else.example", "Budget Bot"));

        final SearchActivity search = open(SearchActivity.class);
        await("the search bar", () -> search.searchView.getVisibility() == View.VISIBLE);
        search.searchView.setQuery("Budget", false);
        // contacts header, contacts strip, mail header, the thread
        await("local results", () -> search.flexAdapter.getItemCount() == 4);
        search.onItemClick(3);
        assertEquals(ConversationActivity.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());

        search.searchView.setQuery("Zebra", false);
        // "Zebra" has no local match; the redo button then appears, runs the search on the backend
        // and fills search.threads.
        await("the cloud search button", () -> search.redoButton.getVisibility() == View.VISIBLE);
        search.redoButton.performClick();
        await("cloud results", () -> search.threads.size() == 1);
        assertEquals("Zebra crossing", search.threads.get(0).mSubject);
    }

    @Test
    public void composeOpensAConversationAndTheSentThreadJoinsTheList() throws Exception {
        final MainActivity main = openMain();
        // The compose button starts the recipient picker.
        main.composeFab.performClick();
        Intent compose = shadowOf(main).getNextStartedActivity();
        assertEquals(ComposeNewEmailActivity.class.getName(), compose.getComponent().getClassName());

        RecipientList to = new RecipientList(Contact.ofContact("zed@else.example", "Zed"));
        // Feeding the picker's result back to MainActivity makes it start ConversationActivity
        // with the picked subject.
        shadowOf(main).receiveResult(compose, Activity.RESULT_OK,
                new Intent().putExtra("subject", "Plans").putExtra("selected_contact_list", to));
        Intent conversation = shadowOf(main).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), conversation.getComponent().getClassName());
        assertEquals("Plans", conversation.getStringExtra("subject"));

        long now = System.currentTimeMillis() / 1000;
        // A thread tagged with the sent label, returned as the conversation's "thread" result,
        // must appear in the list from getNewsletterFragment.
        MailThread sent = new MailThread("t-sent", me.mAccount.mAccountId, "Plans", now, now, Arrays.asList(me.mUser),
                "See you", new ArrayList<>(Collections.singletonList(me.getSentTag())), new ArrayList<Message>(),
                false, false, false, 1);
        shadowOf(main).receiveResult(conversation, Activity.RESULT_OK, new Intent().putExtra("thread", sent));
        final ThreadListFragment all = inbox(main).getNewsletterFragment();
        await("the sent thread in the list", () -> rowOf(all, "Plans") >= 0);
    }
}
