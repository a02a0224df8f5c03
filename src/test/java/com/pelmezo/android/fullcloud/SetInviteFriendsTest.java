/*
 * Drives the invite-friends screen under Robolectric against the backend from BackendFixture, with
 * a signed-in account and one saved contact set up before each test. openPicker builds the
 * activity and waits for the referral link to load in the code field. It then taps the invite
 * button, which puts the picker fragment into invite_container. sendAndExpectBob taps the picker's
 * send control and checks the receivers of the first recorded invitation. The tests cover typing
 * an address, ticking a row, recreating the summary screen, opening the history and preselecting
 * contacts from recent important threads.
 */
package com.pelmezo.android.fullcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.mojing.android.R;
import com.pelmezo.android.fullcloud.fragment.InviteFriendsFragment;
import com.pelmezo.android.fullcloud.fragment.InviteListFragment;
import com.pelmezo.android.fullcloud.library.DataStore;
import com.pelmezo.android.fullcloud.library.Session;
import com.pelmezo.android.fullcloud.model.Contact;
import com.pelmezo.android.fullcloud.model.MailThread;
import com.pelmezo.android.fullcloud.model.Message;
import com.pelmezo.android.fullcloud.model.UserSession;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetInviteFriendsTest extends BackendFixture {
    /**
     * Set by openPicker or by a test, so the helpers and later steps act on the same activity
     * instance.
     */
    private InviteFriendsActivity screen;
    private UserSession me;

    @Before
    public void signInWithBob() throws Exception {
        // Runs before every test; the added contact is the one receiver every send expects. me
        // supplies the account id and inbox tag when threads are inserted later.
        me = signIn("me@invite.test");
        Session.getInstance().addContact(Contact.ofContact("bob@invite.test", "Bob"));
    }

    /** Opens the invite screen and goes on to the picker. */
    private InviteFriendsFragment openPicker() throws Exception {
        // setup() takes the activity through create, start and resume, so its views exist before
        // they are looked up.
        screen = Robolectric.buildActivity(InviteFriendsActivity.class).setup().get();
        final EditText link = (EditText) screen.findViewById(R.id.et_invitation_code);
        // The tap only happens after the code field holds a link containing /invite/, so it lands
        // on the loaded summary.
        waitUntil("the referral link", () -> link.getText().toString().contains("/invite/"));

        screen.findViewById(R.id.btn_invite).performClick();
        // Lets the fragment transaction run; before that, findFragmentById would not yet return
        // the picker.
        idle();
        return (InviteFriendsFragment) screen.getSupportFragmentManager().findFragmentById(R.id.invite_container);
    }

    private void sendAndExpectBob(InviteFriendsFragment picker) throws Exception {
        // The click goes to the inner R.id.button of the send control, not to the outer btn_invite
        // view.
        picker.getView().findViewById(R.id.btn_invite).findViewById(R.id.button).performClick();
        waitUntil("the invitation", () -> !backend.records("invitations").isEmpty());
        List<JsonObject> sent = backend.records("invitations");
        // receivers is compared as its JSON text, so the list must hold exactly this one address.
        assertEquals("[\"bob@invite.test\"]", sent.get(0).get("receivers").toString());
    }

    @Test
    public void theSummaryStillOpensThePickerAfterTheScreenIsRecreated() throws Exception {
        // The controller is kept so the same activity can be recreated below.
        ActivityController<InviteFriendsActivity> controller = Robolectric.buildActivity(InviteFriendsActivity.class).setup();
        waitUntil("the referral link", () -> ((EditText) controller.get().findViewById(R.id.et_invitation_code))
                .getText().toString().contains("/invite/"));
        // recreate() destroys and rebuilds the activity; from here on, screen points at the new
        // instance.
        screen = controller.recreate().get();
        idle();

        screen.findViewById(R.id.btn_invite).performClick();
        idle();
        // The picker must still open from the rebuilt summary.
        assertTrue(screen.getSupportFragmentManager().findFragmentById(R.id.invite_container) instanceof InviteFriendsFragment);
    }

    @Test
    public void emailTypedIntoTheChipsIsInvited() throws Exception {
        InviteFriendsFragment picker = openPicker();
        EditText typed = (EditText) picker.getView().findViewById(R.id.chips_edit_text);
        typed.setText("bob@invite.test");
        // The DONE action commits the typed address before sending, and sendAndExpectBob then
        // expects it as the sole receiver.
        typed.onEditorAction(EditorInfo.IME_ACTION_DONE);
        sendAndExpectBob(picker);
    }

    @Test
    public void pickedContactIsInvitedAndShowsInTheHistory() throws Exception {
        InviteFriendsFragment picker = openPicker();
        RecyclerView list = (RecyclerView) picker.getView().findViewById(R.id.rv_contact);
        // A RecyclerView creates no child rows until it is measured and laid out, so a 480x800
        // layout is forced by hand.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        CheckBox bobBox = null;
        // Takes the first row that has a check_button. With one saved contact, that row is the
        // expected receiver; if no row has one, bobBox stays null and the click throws.
        for (int i = 0; i < list.getChildCount() && bobBox == null; i++) {
            bobBox = (CheckBox) list.getChildAt(i).findViewById(R.id.check_button);
        }
        bobBox.performClick();
        sendAndExpectBob(picker);
        // Copied into an effectively final local so the lambda below can read it.
        final InviteFriendsActivity screen = this.screen;
        // The entry for the ticked contact appears only after the send, and it must have primary
        // false.
        waitUntil("the invite to be kept", () -> screen.selectedInvites.containsKey("bob@invite.test"));
        assertFalse(screen.selectedInvites.get("bob@invite.test").primary);

        // Showing the history replaces the picker with the invite list fragment.
        screen.onShowHistory();
        idle();
        assertTrue(screen.getSupportFragmentManager().findFragmentById(R.id.invite_container) instanceof InviteListFragment);
    }

    @Test
    public void recentContactsWithEqualCountsAreAllPreselected() throws Exception {
        // Bob and Alice in each of the two latest important threads
        Session.getInstance().addContact(Contact.ofContact("al@invite.test", "Alice"));
        // The same two contacts take part in both threads, so each is counted twice and their
        // counts tie.
        List<Contact> both = Arrays.asList(Contact.ofContact("bob@invite.test", "Bob"), Contact.ofContact("al@invite.test", "Alice"));
        // Each thread has last timestamp 200 or 190 and first timestamp 100, carries the inbox
        // tag, is read (first flag false), is marked important (third flag true) and is at version
        // 1.
        DataStore.getInstance().insertThreads(Arrays.asList(
                new MailThread("t1", me.mAccount.mAccountId, "Hi", 200, 100, both, "", Collections.singletonList(me.getInboxTag()),
                        new ArrayList<Message>(), false, false, true, 1),
                new MailThread("t2", me.mAccount.mAccountId, "Hey", 190, 100, both, "", Collections.singletonList(me.getInboxTag()),
                        new ArrayList<Message>(), false, false, true, 1)));
        // The picker is opened only once the store reports t2.
        waitUntil("the threads in the store", () -> DataStore.getInstance().threadExists("t2"));
        InviteFriendsFragment picker = openPicker();
        final RecyclerView list = (RecyclerView) picker.getView().findViewById(R.id.rv_contact);
        // Layout is redone on every poll because the preselection can arrive after the first
        // layout. Exactly two checked boxes means both tied contacts were preselected, not just
        // one.
        waitUntil("both preselected", () -> {
            list.measure(0, 0);
            list.layout(0, 0, 480, 800);
            int checked = 0;
            for (int i = 0; i < list.getChildCount(); i++) {
                CheckBox box = (CheckBox) list.getChildAt(i).findViewById(R.id.check_button);
                // Rows without a check_button are skipped rather than counted.
                checked += box != null && box.isChecked() ? 1 : 0;
            }
            return checked == 2;
        });
    }
}
