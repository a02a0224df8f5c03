/*
 * Tests sending from a fresh conversation. A picked file is uploaded and attached to the message.
 * A send made while the backend is stopped is marked failed, survives pause and resume, and is
 * resent from a dialog once a server runs on the same port. A held voice button records, sends and
 * plays a voice message. newEmailTo opens ConversationActivity for a new email and keeps its
 * controller, so a test can drive lifecycle steps later.
 */
package com.pelmezo.android.fullcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.mojing.android.R;
import com.pelmezo.android.fullcloud.adapter.ConversationAdapter;
import com.pelmezo.android.fullcloud.fragment.ComposerFragment;
import com.pelmezo.android.fullcloud.model.Contact;
import com.pelmezo.android.fullcloud.model.Message;
import com.pelmezo.android.fullcloud.model.RecipientList;
import com.pelmezo.android.fullcloud.model.UserSession;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class ConvSendTest extends BackendFixture {
    private UserSession me;

    @Before
    public void setUp() throws Exception {
        me = signIn("me@send.example", "Me");
    }

    /**
     * Set by the last newEmailTo call, so the failed-send test can pause and resume the same
     * activity.
     */
    private ActivityController<ConversationActivity> controller;

    private ConversationActivity newEmailTo(String email) throws Exception {
        RecipientList to = new RecipientList(Contact.ofContact(email, "Dan"));
        // Opens a new email with subject "Plans" to the one recipient, under the signed-in
        // account.
        Intent open = ConversationActivity.createIntent(RuntimeEnvironment.getApplication(), "Plans", to, false,
                null, me.mAccount.mAccountId, true, true);
        controller = Robolectric.buildActivity(ConversationActivity.class, open).setup();
        final ConversationActivity activity = controller.get();
        waitUntil("the draft conversation", () -> activity.conversationFragment != null
                && activity.conversationFragment.messageAdapter != null);
        return activity;
    }

    @Test
    public void pickedFileIsUploadedAndSentWithTheMessage() throws Exception {
        final ConversationActivity activity = newEmailTo("dan@send.example");
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "notes.txt");
        // try-with-resources closes the stream, so the file is complete before the composer reads
        // it.
        try (FileOutputStream out = new FileOutputStream(picked)) {
            out.write("meeting notes".getBytes("UTF-8"));
        }
        ComposerFragment composer = activity.composerFragment;
        // Request code 9 with the file URI as data attaches the file; on send it is uploaded, and
        // the sent message lists notes.txt with a non-empty mail file id.
        composer.onActivityResult(9, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        ((EditText) activity.findViewById(R.id.send_message)).setText("Notes attached");
        activity.findViewById(R.id.send).performClick();
        waitUntil("the message to be sent", () -> !TextUtils.isEmpty(activity.messages.get(0).mMessageId));
        Message sent = activity.messages.get(0);
        assertEquals(1, sent.mFiles.size());
        assertEquals("notes.txt", sent.mFiles.get(0).mFileName);
        assertFalse(TextUtils.isEmpty(sent.mFiles.get(0).mMailFileId));
        assertEquals(sent.mThreadId, backend.threadIdOf(sent.mMessageId));
    }

    @Test
    public void failedSendIsMarkedAndResentFromTheDialog() throws Exception {
        final ConversationActivity activity = newEmailTo("dan@send.example");
        // The port is saved before stopping so that a new server can listen at the address the app
        // already uses.
        int port = Uri.parse(backend.url()).getPort();
        backend.stop();
        ((EditText) activity.findViewById(R.id.send_message)).setText("Are you there?");
        activity.findViewById(R.id.send).performClick();
        // The instance is kept so the test can check that the same object is still first after
        // pause and resume.
        final Message pending = activity.messages.get(0);
        waitUntil("the send to fail", () -> pending.failToSend);
        // Leaving the screen and coming back keeps the failed draft.
        controller.pause().resume();
        assertEquals(pending, activity.messages.get(0));

        // The server is back (same address, same account): the failed bubble offers a resend.
        backend = new BackendServer(port);
        backend.start();
        assertEquals(me.mAccount.mAccountId, backend.addAccount("me@send.example", "secret"));
        // On a failed message, onMessageDelete opens a dialog whose positive button resends;
        // afterwards the list still holds a single message, now with a backend id.
        activity.onMessageDelete(pending);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("the resent message", () -> !TextUtils.isEmpty(activity.messages.get(0).mMessageId));
        assertEquals(1, activity.messages.size());
        assertTrue(backend.threadIdOf(activity.messages.get(0).mMessageId) != null);
    }

    @Test
    public void heldVoiceButtonRecordsAndSendsAVoiceMessage() throws Exception {
        final ConversationActivity activity = newEmailTo("dan@send.example");
        ComposerFragment composer = activity.composerFragment;
        Environment.getExternalStorageDirectory().mkdirs();
        View hold = activity.findViewById(R.id.btn_voice_wrapper);
        // A view has no size until laid out; the 200x200 box contains the touch point (100, 100),
        // so ACTION_DOWN lands on it.
        hold.layout(0, 0, 200, 200);
        hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        // voiceFilePath is private, so reflection reads the path chosen when recording started on
        // ACTION_DOWN.
        Field pathField = ComposerFragment.class.getDeclaredField("voiceFilePath");
        pathField.setAccessible(true);
        String path = (String) pathField.get(composer);
        // The recorder writes the file while the button is held.
        new File(path).getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(path)) {
            // The test writes a few bytes itself so that a file exists at the recorded path before
            // the button is released.
            out.write(new byte[] {'#', '!', 'A', 'M', 'R'});
        }
        // ShadowMediaPlayer needs media info for this data source; 7000 ms duration and no
        // preparation delay give the "Voice message (7 s)" text in the body.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(7000, 0));
        // Releasing the button ends recording and sends the voice message.
        hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 100, 0));

        waitUntil("the voice message to be sent", () -> activity.messages.size() == 1
                && !TextUtils.isEmpty(activity.messages.get(0).mMessageId));
        Message sent = activity.messages.get(0);
        assertTrue(sent.mBody, sent.mBody.contains("Voice message (7 s)"));
        assertTrue(sent.mFiles.get(0).mFileName.startsWith("voice_"));
        // The file name starts with "voice_" and the bubble is the right voice type because the
        // message is mine.
        assertEquals(ConversationAdapter.TYPE_RIGHT_VOICE,
                activity.conversationFragment.messageAdapter.getItemViewType(0));

        // Tapping the bubble plays it, with the animated icon.
        RecyclerView list = activity.conversationFragment.messageList;
        list.measure(0, 0);
        list.layout(0, 0, 720, 1280);
        // Tapping the bubble starts playback, and while it plays the play icon's background
        // becomes an AnimationDrawable.
        list.getChildAt(0).findViewById(R.id.chat_bubble).performClick();
        final View play = list.getChildAt(0).findViewById(R.id.btn_play_voice);
        waitUntil("the playing icon", () -> play.getBackground() instanceof AnimationDrawable);
    }
}
