/*
 * Drives a new conversation end to end. The recipient picker turns typed text into a chip and
 * returns the chosen recipients and subject. ConversationActivity is then opened with that result,
 * as MainActivity does, and sends its first message to the backend. The signed-in session from
 * setUp supplies the sender and account id, and the backend's record of the sent message id
 * confirms which thread was created.
 */
package com.pelmezo.android.fullcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.mojing.android.R;
import com.pelmezo.android.fullcloud.model.MailThread;
import com.pelmezo.android.fullcloud.model.Message;
import com.pelmezo.android.fullcloud.model.RecipientList;
import com.pelmezo.android.fullcloud.model.UserSession;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ConvComposeTest extends BackendFixture {
    /**
     * Session from signIn in setUp; its account id goes into the conversation intent, and its
     * address must appear as the picker's sender.
     */
    private UserSession me;

    @Before
    public void setUp() throws Exception {
        me = signIn("me@compose.example", "Me");
    }

    @Test
    public void typedRecipientBecomesAChipAndTheNewConversationIsSent() throws Exception {
        ComposeNewEmailActivity picker = Robolectric.buildActivity(ComposeNewEmailActivity.class,
                ComposeNewEmailActivity.createIntent(RuntimeEnvironment.getApplication(), null, "")).setup().get();
        EditText typed = (EditText) picker.findViewById(R.id.chips_edit_text);
        typed.setText("carol@compose.org");
        // IME_ACTION_DONE commits the typed address: exactly one chip view is added to
        // chips_layout and the input is cleared, as the next two asserts check.
        typed.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(1, ((android.view.ViewGroup) picker.findViewById(R.id.chips_layout)).getChildCount());
        assertEquals("", typed.getText().toString());

        // The done menu item finishes the picker with RESULT_OK, putting the recipients under
        // "selected_contact_list" and the subject under "subject"; the from list holds the
        // signed-in address.
        shadowOf(picker).clickMenuItem(R.id.action_done);
        ShadowActivity shadow = shadowOf(picker);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        RecipientList chosen = shadow.getResultIntent().getParcelableExtra("selected_contact_list");
        String subject = shadow.getResultIntent().getStringExtra("subject");
        assertEquals("carol@compose.org", chosen.mToList.get(0).mEmail);
        assertEquals("me@compose.example", chosen.mFromList.get(0).mEmail);

        // MainActivity opens the conversation with the picker's result.
        Intent open = ConversationActivity.createIntent(RuntimeEnvironment.getApplication(), subject, chosen, false,
                null, me.mAccount.mAccountId, true, true);
        final ConversationActivity conversation = Robolectric.buildActivity(ConversationActivity.class, open).setup().get();
        // The fragment and its adapter are built asynchronously, so the test polls until both
        // exist before typing into the composer.
        waitUntil("the draft conversation", () -> conversation.conversationFragment != null
                && conversation.conversationFragment.messageAdapter != null);
        ((EditText) conversation.findViewById(R.id.send_message)).setText("Welcome aboard");
        conversation.findViewById(R.id.send).performClick();
        // resultIntent stays null until the send has completed; its "thread" extra is the thread
        // the backend created for the first message.
        waitUntil("the first message to be sent", () -> conversation.resultIntent != null);
        MailThread thread = conversation.resultIntent.getParcelableExtra("thread");
        Message sent = conversation.messages.get(0);
        assertTrue(!TextUtils.isEmpty(sent.mMessageId));
        // The backend ties the new message id to the same thread id handed back to the caller, and
        // the activity's own threadId has switched to it as well.
        assertEquals(thread.mThreadId, backend.threadIdOf(sent.mMessageId));
        assertEquals(subject, thread.mSubject);
        assertEquals(thread.mThreadId, conversation.threadId);
    }
}
