/*
 * Runs the message composer at the bottom of the conversation screen. It collects typed text and
 * attachments from the camera, the gallery, the file chooser and a hold-to-record voice button,
 * and it switches between reply, reply-all, forward and new-email modes. It builds a Message and
 * passes it to MessageHelper. Most state is shared with ConversationActivity: setEditMode fills
 * draftRecipients, applyRecipients copies them into the activity, and composeMessage then reads
 * the activity's recipients, subject, threadId and current message. onCreateView must bind the
 * views before onActivityCreated attaches the listeners, and keyboard callbacks from KeyboardUtils
 * control the top button group and when the voice panel appears.
 */
package com.pelmezo.android.fullcloud.fragment;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.pelmezo.android.fullcloud.ComposeNewEmailActivity;
import com.pelmezo.android.fullcloud.ConversationActivity;
import com.facebook.rebound.Spring;
import com.pelmezo.android.fullcloud.adapter.AttachmentAdapter;
import com.pelmezo.android.fullcloud.adapter.ConversationAdapter;
import com.pelmezo.android.fullcloud.messaging.MessageHelper;
import com.pelmezo.android.fullcloud.messaging.PermissionHelper;
import com.pelmezo.android.fullcloud.model.Attachment;
import com.pelmezo.android.fullcloud.model.Contact;
import com.pelmezo.android.fullcloud.model.Label;
import com.pelmezo.android.fullcloud.model.MailThread;
import com.pelmezo.android.fullcloud.model.Message;
import com.pelmezo.android.fullcloud.model.RecipientList;
import com.pelmezo.android.fullcloud.model.UserSession;
import com.pelmezo.android.fullcloud.util.ImageRequestFactory;
import com.pelmezo.android.fullcloud.util.KeyboardUtils;
import com.pelmezo.android.fullcloud.util.Logger;
import com.pelmezo.android.fullcloud.util.VoiceManager;
import com.pelmezo.android.fullcloud.widget.WeakDrawableSpan;
import com.pelmezo.android.fullcloud.library.Session;
import com.pelmezo.android.fullcloud.library.SharedPreferencesManager;
import com.pelmezo.android.fullcloud.library.UploadManager;
import com.pelmezo.android.fullcloud.library.Util;
import com.mojing.android.R;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class ComposerFragment extends Fragment implements AttachmentAdapter.OnAttachmentSelectedListener, KeyboardUtils.KeyboardListener {
    private View rootView;
    private View expandPanel;
    /**
     * One of the EditMode constants. onActivityCreated sets it directly, or from saved state, and
     * later changes go through setEditMode; composeMessage, canSend and the analytics labels all
     * branch on it.
     */
    public int editMode;
    private ImageButton leftButton, rightButton, cameraButton, photoButton, voiceButton, fileButton;
    private TextView attachmentIndicator, sendButton;
    /**
     * Read from the edit_mode_indicator_size dimension each time onActivityCreated runs; being
     * static, the value is shared by every instance of the fragment.
     */
    public static int indicatorSize;

    EditText messageInput;
    /**
     * Recipients worked out by setEditMode for the current mode; applyRecipients writes them into
     * the activity just before a message is composed. The forward send path replaces them with the
     * activity's own list first.
     */
    public RecipientList draftRecipients;
    /**
     * Output Uri returned when the camera intent is dispatched; it is saved in instance state, so
     * result code 2 can still find the picture after the fragment is recreated.
     */
    private Uri cameraUri;
    public ConversationActivity conversationActivity;
    /**
     * Path created fresh on each press of the record button; sendVoiceMail gives up when it is
     * null or the file does not exist.
     */
    private String voiceFilePath;
    /**
     * Held so that onDestroyView removes the same listener instance that onCreateView added.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    /**
     * Registered on the activity's content view in onActivityCreated and removed in onDestroy; it
     * reports through onKeyboardUp and onKeyboardDown.
     */
    private KeyboardUtils.KeyboardHeightWatcher keyboardWatcher;

    /**
     * Set only by onKeyboardUp and onKeyboardDown; it hides the top button group and decides
     * whether the keyboard must close before the voice panel can show.
     */
    private boolean keyboardShown = false;

    private RelativeLayout topButtonGroup;
    private RelativeLayout buttonPanel;
    private RecyclerView attachmentList;
    private View voicePanel, voiceButtonWrapper;
    private TextView voiceHintText, cancelRecordingHint;
    TextView recordingHintText, countDownText, countDownCancelText;
    View voiceButtonIcon, voiceRecordingWarning,
            innerCircle, outerCircle;

    public boolean sendPending = false;
    /**
     * True from the moment the voice panel is requested until hideVoicePanel runs; while true, the
     * voice button and the back key close the panel instead of opening it.
     */
    private boolean voiceActive = false;
    /**
     * Set when the voice panel was requested while the keyboard was up; onKeyboardDown shows the
     * panel and clears the flag.
     */
    private boolean voiceDeferred = false;
    /**
     * True when the last move event put the finger outside the record button's bounds, which means
     * a release cancels instead of sending. Reset on each ACTION_DOWN.
     */
    boolean pointerInside = false;
    private ValueAnimator countDownAnimator;
    /**
     * Set once VoiceManager starts counting down, and cleared when recording stops at its limit;
     * it decides whether moving back inside the button returns to COUNTDOWN or to SEND.
     */
    boolean countDownActive = false;
    /**
     * Marks that onRecordingStops has already stopped the recorder, so the release handler only
     * resets the views. Reset on each ACTION_DOWN.
     */
    boolean voiceCanceled = false;
    /**
     * Spring that drives the cancel animation; it is set at rest before a new one is built and
     * becomes null again in its onRest.
     */
    Spring voiceSpring;
    /**
     * Seconds left, as last reported by onCountDown, shown in the COUNTDOWN hint.
     */
    int countDown;
    /**
     * Current RecordState; switchVoiceState compares against it so that repeated move events don't
     * rebuild the same hint.
     */
    private int recordState = RecordState.SEND;

    /**
     * Passed to the AttachmentAdapter when it is created. After adapter.addItem or
     * adapter.items.clear, the badge count, hasContent and composeMessage read this list, so it
     * has to stay the adapter's backing list.
     */
    private List<Attachment> attachments = new ArrayList<>();
    private AttachmentAdapter attachmentAdapter;

    /**
     * Optional outer listener that keyboard events are forwarded to; when it is null, isWatching
     * reports true.
     */
    public KeyboardUtils.KeyboardListener keyboardListener;

    /**
     * Inflates the composer, keeps references to every view later code touches, and starts
     * tracking the input's height; listeners that need the activity are attached later in
     * onActivityCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_composer, container, false);

        expandPanel = rootView.findViewById(R.id.exp);
        messageInput = (EditText) rootView.findViewById(R.id.send_message);
        leftButton = (ImageButton) rootView.findViewById(R.id.btn_left);
        rightButton = (ImageButton) rootView.findViewById(R.id.btn_right);

        topButtonGroup = (RelativeLayout) rootView.findViewById(R.id.btn_group_top);
        buttonPanel = (RelativeLayout) rootView.findViewById(R.id.button_panel);
        cameraButton = (ImageButton) rootView.findViewById(R.id.camera_button);
        photoButton = (ImageButton) rootView.findViewById(R.id.photo_button);
        voiceButton = (ImageButton) rootView.findViewById(R.id.voice_button);
        fileButton = (ImageButton) rootView.findViewById(R.id.file);
        attachmentIndicator = (TextView) rootView.findViewById(R.id.attachment_indicator);
        sendButton = (TextView) rootView.findViewById(R.id.send);
        attachmentList = (RecyclerView) rootView.findViewById(R.id.upload_attachment_list);
        voicePanel = rootView.findViewById(R.id.voice_panel);
        voiceButtonWrapper = rootView.findViewById(R.id.btn_voice_wrapper);
        countDownText = (TextView) rootView.findViewById(R.id.tv_count_down);
        recordingHintText = (TextView) rootView.findViewById(R.id.tv_recording_hint);
        voiceHintText = (TextView) rootView.findViewById(R.id.tv_btn_voice_hint);
        voiceButtonIcon = rootView.findViewById(R.id.btn_voice);
        voiceRecordingWarning=rootView.findViewById(R.id.layout_voice_recording_warning);
        countDownCancelText=(TextView)rootView.findViewById(R.id.tv_count_down_cancel);
        cancelRecordingHint=(TextView)rootView.findViewById(R.id.tv_cancel_recording_hint);
        outerCircle=voiceRecordingWarning.findViewById(R.id.voice_recording_warning_layout_outer_circle);
        innerCircle=voiceRecordingWarning.findViewById(R.id.voice_recording_warning_layout_inner_circle);

        // Tracks the message input's own height, not the window's. If the EditText grows from 48
        // to 96 px as lines are added, onRootHeightChanged(48) is passed on, and a shrink gives a
        // negative value.
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            int lastHeight = -1;

            @Override
            public final void onGlobalLayout() {
                // -1 marks that no height has been seen yet. The first layout only records the
                // height, and later layouts report how much the input grew or shrank.
                if (lastHeight != messageInput.getHeight()) {
                    if (lastHeight != -1) {
                        onRootHeightChanged(messageInput.getHeight() - lastHeight);
                    }
                    lastHeight = messageInput.getHeight();
                }
            }
        };
        messageInput.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaches the height listener from the input's tree observer so it stops firing once the
        // view is destroyed.
        messageInput.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        indicatorSize = (int) getResources().getDimension(R.dimen.edit_mode_indicator_size);
        conversationActivity = (ConversationActivity) getActivity();

        // A compose action with no thread id starts a new e-mail; anything else starts as
        // reply-all. editMode is assigned directly here, so no hint or draft recipients are built
        // yet.
        if (conversationActivity.composeAction && TextUtils.isEmpty(conversationActivity.threadId)) {
            editMode = EditMode.NEW_EMAIL;

        } else {
            editMode = EditMode.REPLY_ALL;

        }

        // Saved state, read with the same keys that onSaveInstanceState writes, overrides the mode
        // chosen above.
        if (savedInstanceState != null) {
            cameraUri = savedInstanceState.getParcelable("current_uri");
            // Replaced before the adapter is created further down, so the adapter receives the
            // restored list rather than the empty initial one.
            attachments = savedInstanceState.getParcelableArrayList("files");
            editMode = savedInstanceState.getInt("editMode");
            messageInput.setText(savedInstanceState.getString("editText"));
        }

        // The watcher listens on the activity's android.R.id.content view and reports back to this
        // fragment through the KeyboardListener methods; onDestroy removes its listener.
        keyboardWatcher = new KeyboardUtils.KeyboardHeightWatcher(conversationActivity, this);
        KeyboardUtils.KeyboardHeightWatcher keyboardHeightWatcher = keyboardWatcher;
        keyboardHeightWatcher.activity.getWindow().getDecorView().findViewById(android.R.id.content)
                .getViewTreeObserver().addOnGlobalLayoutListener(keyboardHeightWatcher.layoutListener);

        // Shows a toast when the device has no camera; otherwise it asks for CAMERA and
        // WRITE_EXTERNAL_STORAGE under request code 2, the same code that
        // onRequestPermissionsResult and onActivityResult treat as the camera.
        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isAdded()) {
                    return;
                }

                PackageManager pm = getActivity().getPackageManager();
                if (!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                    Toast.makeText(getActivity(), R.string.camera_not_found, Toast.LENGTH_SHORT).show();
                } else {
                    PermissionHelper.requestPermissions(getActivity(), new String[]{
                                    Manifest.permission.CAMERA,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            2,
                            new PermissionHelper.PermissionResultCallback() {

                                @Override
                                public void onAllGranted() {
                                    takePicture();
                                }

                                @Override
                                public void onDenied() {

                                }
                            });
                }
            }
        });

        photoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picked images come back through onActivityResult and are added as
                // attachments there.
                UploadManager.dispatchChoosePictureIntent(ComposerFragment.this);
            }
        });

        voiceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isAdded()) {
                    return;
                }

                // Request code 4 matches the case in onRequestPermissionsResult; in both places a
                // grant ends in startVoiceRecording, which toggles the voice panel.
                PermissionHelper.requestPermissions(getActivity(), new String[]{
                                Manifest.permission.RECORD_AUDIO},
                        4,
                        new PermissionHelper.PermissionResultCallback() {

                            @Override
                            public void onAllGranted() {
                                startVoiceRecording();
                            }

                            @Override
                            public void onDenied() {

                            }
                        }
                );
            }
        });

        fileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The chosen files come back through onActivityResult, in the same case as picked
                // pictures.
                UploadManager.dispatchFileChooserIntent(ComposerFragment.this);
            }
        });

        attachmentIndicator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The analytics event is built up along the way and logged at the end. The early
                // return for a missing reference message skips the log, and "Success" is set to 1
                // only on the non-forward path when a message was built.
                CustomEvent customEvent = new CustomEvent("Send Message");
                customEvent.putCustomAttribute("Message Type", "Normal");
                customEvent.putCustomAttribute("Mode", getModeName());
                customEvent.putCustomAttribute("Compose Type", getComposeType());

                if (!canSend()) {
                    Util.getSnackBarWithCustomizeColor(rootView, R.string.empty_draft_note).show();
                    customEvent.putCustomAttribute("Success", 0);
                }
                else {
                    // Replies and forwards quote the current message, so they can't be built
                    // without it; a new e-mail has no such dependency.
                    if ((conversationActivity.getCurrentMessage() == null) && editMode != EditMode.NEW_EMAIL) {
                        Logger.logWarning("cannot reference message to send!");
                        return;
                    }
                    Message message;
                    // For a forward, draftRecipients is replaced with the activity's recipients
                    // (those chosen in onActivityResult case 8), so applyRecipients writes them
                    // back unchanged. The subject is captured first and put back afterwards, so
                    // composeMessage sees the same subject as before applyRecipients.
                    if (EditMode.FORWARD == editMode) {
                        String subject = conversationActivity.subject;
                        RecipientList recipientList = conversationActivity.recipients;
                        final String body = messageInput.getText().toString();

                        draftRecipients = recipientList;
                        applyRecipients();

                        conversationActivity.subject = subject;
                        message = composeMessage(body, false);

                        // The conversation view is shown even when composeMessage returned null;
                        // in that case a snackbar explains why nothing was appended.
                        conversationActivity.showConversationFragment();
                        if (message != null) {
                            conversationActivity.appendMessage(message);
                            sendMessage(message);
                        }
                    } else {
                        // applyRecipients must run before composeMessage, because composeMessage
                        // reads conversationActivity.recipients and returns null when that list is
                        // empty.
                        applyRecipients();
                        final String body = messageInput.getText().toString();
                        message = composeMessage(body, false);

                        conversationActivity.showConversationFragment();
                        if (message != null) {
                            conversationActivity.appendMessage(message);
                            sendMessage(message);
                            if (keyboardShown) {
                                hideKeyboard();
                            }
                            customEvent.putCustomAttribute("Success", 1);
                        }
                    }
                }
                Answers.getInstance().logCustom(customEvent);
            }
        });

        // Horizontal strip of pending attachments under the input.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        attachmentList.setLayoutManager(layoutManager);
        // Taps on an item come back to onAttachmentSelected, which removes that attachment.
        attachmentAdapter = new AttachmentAdapter(getActivity().getApplicationContext(), attachments, this);
        attachmentList.setAdapter(attachmentAdapter);

        rightButton.setImageResource(R.drawable.forward);
        // Forwarding opens a separate screen; the mode changes to FORWARD only when that screen
        // returns its result.
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                forwardMessage();
            }
        });

        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles between REPLY and REPLY_ALL. From FORWARD or NEW_EMAIL it goes to
                // REPLY_ALL. Each of these calls also hides the keyboard.
                if ((editMode == EditMode.REPLY) || (editMode == EditMode.REPLY_ALL)) {
                    if (editMode == EditMode.REPLY) {

                        setReplyAllMode(true);
                    } else {

                        setReplyMode(true);
                    }
                } else {
                    setReplyAllMode(true);
                }
            }
        });

        // On every edit, the send button turns on once there is content and the voice button turns
        // off, since voice messages are only sent from an empty composer.
        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateSendButton();
                updateVoiceButton();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Hold to record: a press asks for permission and starts recording, moving outside the
        // button switches to cancel, and releasing sends unless the finger ended outside. DOWN and
        // UP return true, so this view keeps receiving the rest of the gesture.
        voiceButtonWrapper.setOnTouchListener(new View.OnTouchListener() {

            float touchX = 0, touchY = 0;
            // This starts as true, so MOVE and UP events are ignored until onAllGranted runs for
            // the current press. The permission request is repeated on every ACTION_DOWN; its own
            // code 5 keeps a grant from reaching the voice button's code 4 (which toggles the panel).
            boolean permissionDenied = true;

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        voiceCanceled = false;
                        pointerInside = false;
                        PermissionHelper.requestPermissions(getActivity(), new String[]{
                                        Manifest.permission.RECORD_AUDIO,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                5,
                                new PermissionHelper.PermissionResultCallback() {

                                    @Override
                                    public void onAllGranted() {
                                        permissionDenied = false;
                                        // A new file path is created for each press. If it is
                                        // null, recording never starts; a release still runs the
                                        // UP branch, where sendVoiceMail returns because the path
                                        // is null.
                                        String path = VoiceManager.createVoiceFilePath();
                                        voiceFilePath = path;
                                        Logger.logDebug("path: " + voiceFilePath);
                                        if (voiceFilePath == null) {
                                            return;
                                        }
                                        VoiceManager.startRecording(voiceFilePath, new VoiceManager.VoiceRecordingCallback() {
                                            @Override
                                            public void onProgress(int seconds, boolean warning) {
                                                // Formats elapsed time as minutes and zero-padded
                                                // seconds: 75 seconds becomes "1:15" and 5 seconds
                                                // becomes "0:05".
                                                String time = String.format("%d:%02d", seconds / 60, seconds % 60);
                                                countDownText.setText(time);
                                                countDownCancelText.setText(time);
                                                // Only restyle when the warning state changes
                                                if (countDownText.getBackground() != null != warning) {
                                                    // The condition reads as (background != null) !=
                                                    // warning, so a background on the counter stands for
                                                    // the warning style: with no background and warning
                                                    // true, the warning colours are applied once.
                                                    if (warning) {
                                                        countDownText.setTextColor(getResources()
                                                                .getColor(R.color.text_voice_count_down_hint_warning));
                                                        countDownText.setBackgroundColor(getResources()
                                                                .getColor(R.color.bg_voice_count_down_hint_warning));
                                                    } else {
                                                        countDownText.setTextColor(getResources()
                                                                .getColor(R.color.text_voice_count_down_hint));
                                                    }
                                                }
                                            }

                                            @Override
                                            public void onCountDown(int secondsLeft) {
                                                // force is true so the hint is rewritten on each
                                                // tick; without it, switchVoiceState would skip
                                                // every update after the first because the state is
                                                // already COUNTDOWN.
                                                countDown = secondsLeft;
                                                countDownActive = true;
                                                // While the finger is in the cancel zone, the cancel
                                                // hint stays; the MOVE branch restores COUNTDOWN
                                                // when the finger comes back inside.
                                                if (!pointerInside) {
                                                    switchVoiceState(RecordState.COUNTDOWN, true);
                                                }
                                            }

                                            @Override
                                            public void onRecordingStops() {
                                                // The recording reached its maximum length
                                                countDownText.setBackground(null);
                                                countDownText.setTextColor(getResources().getColor(R.color.text_voice_count_down_hint));
                                                countDownActive = false;
                                                switchVoiceState(pointerInside ? RecordState.CANCEL : RecordState.SEND, false);
                                                stopVoiceAnimation();
                                                VoiceManager.stopRecording();
                                                // Tells the release handler that recording and
                                                // animation are already stopped, so it only resets
                                                // the views and sends if the finger is over the
                                                // button.
                                                voiceCanceled = true;
                                            }
                                        });
                                        recordingHintText.setVisibility(View.VISIBLE);
                                        countDownText.setVisibility(View.VISIBLE);
                                        voiceHintText.setVisibility(View.GONE);
                                        // The pulse animator is assigned near the end of
                                        // onActivityCreated, after this listener is installed; it
                                        // is ready by the time a grant arrives during a touch.
                                        countDownAnimator.start();
                                        // This spring fades the "release to send" hint, and its
                                        // updates only apply while the state is SEND. The returned
                                        // Spring is not stored, so resetVoiceCountdown does not
                                        // stop it.
                                        ImageRequestFactory.buildImageRequest(new ImageRequestFactory.SpringListener() {
                                            @Override
                                            public void onUpdate(Spring spring) {
                                                if (recordState == RecordState.SEND) {
                                                    recordingHintText.setAlpha((float) spring.getCurrentValue());
                                                }
                                            }

                                            @Override
                                            public void onRest(Spring spring) {

                                            }
                                        });

                                    }

                                    @Override
                                    public void onDenied() {
                                        permissionDenied = true;
                                    }
                                }
                        );
                        return true;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // Without a grant for the current press, nothing was recorded, so the
                        // release is consumed and ignored.
                        if (permissionDenied) {
                            return true;
                        }
                        // The recorder already stopped at its maximum length, so only the views
                        // are put back.
                        if (voiceCanceled) {
                            countDownText.setVisibility(View.GONE);
                            recordingHintText.setVisibility(View.GONE);
                            voiceHintText.setVisibility(View.VISIBLE);
                            resetVoiceCountdown();
                            // Released over the button, so the recording is sent; a release in the
                            // cancel zone keeps the file but sends nothing.
                            if(!pointerInside){
                                sendVoiceMail();
                            }

                        } else {
                            // Normal release: the counter style and hint are reset, the pulse is
                            // stopped, and the recorder is stopped before the file is sent, so the
                            // file is complete when it is read.
                            countDownText.setVisibility(View.GONE);
                            countDownText.setTextColor(getResources().getColor(R.color.text_voice_count_down_hint));
                            countDownText.setBackground(null);
                            recordingHintText.setVisibility(View.GONE);
                            voiceHintText.setVisibility(View.VISIBLE);
                            resetVoiceCountdown();
                            stopVoiceAnimation();
                            VoiceManager.stopRecording();

                            if(!pointerInside){
                                sendVoiceMail();
                            }

                        }
                        return true;
                    // Coordinates are relative to the wrapper. With a 200 px wide button, an x of
                    // -10 or 210 counts as outside; the pointerInside guard makes sure the switch
                    // to CANCEL happens only once per exit and once per return.
                    case MotionEvent.ACTION_MOVE:
                        if(permissionDenied) {
                            break;
                        }
                        touchX = event.getX();
                        touchY = event.getY();

                        if (touchY > voiceButtonWrapper.getHeight() || touchX > voiceButtonWrapper.getWidth() || touchY < 0 || touchX < 0) {
                            if (!pointerInside) {
                                pointerInside = true;
                                switchVoiceState(RecordState.CANCEL, false);
                            }
                        } else {
                            if (pointerInside) {
                                pointerInside = false;
                                switchVoiceState(countDownActive ? RecordState.COUNTDOWN : RecordState.SEND, false);
                            }
                        }
                        break;
                }
                // MOVE events and other actions are not consumed here.
                return false;
            }
        });

        // Runs from 0 to 1 over 5000 ms and back again, repeating until cancelled; the update
        // listener turns this into a scale between 1.0 and 1.1.
        countDownAnimator = ValueAnimator.ofFloat(0, 1).setDuration(5000);
        countDownAnimator.setRepeatMode(ValueAnimator.REVERSE);
        countDownAnimator.setRepeatCount(ValueAnimator.INFINITE);
        countDownAnimator.addListener(new AnimatorListenerAdapter() {

            // Cancelling returns the icon to its normal size so it does not stay enlarged after
            // recording ends.
            @Override
            public void onAnimationCancel(Animator animation) {
                voiceButtonIcon.setScaleX(1F);
                voiceButtonIcon.setScaleY(1F);
            }
        });
        countDownAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Pulse the record button while recording
                float scale = 1F + (Float) animation.getAnimatedValue() / 10F;
                // For example, an animated value of 0.5 gives a scale of 1 + 0.5 / 10 = 1.05.
                voiceButtonIcon.setScaleX(scale);
                voiceButtonIcon.setScaleY(scale);
            }
        });


    }


    /**
     * Stores the Uri that the camera will write into, for onActivityResult case 2. If a
     * SecurityException is raised, it is swallowed and cameraUri keeps its previous value.
     */
    private void takePicture() {
        try {
            cameraUri = UploadManager.dispatchTakePictureIntent(ComposerFragment.this);
        } catch (SecurityException ignored) {

        }
    }

    /**
     * Works as a toggle: a second call closes an open panel. When the keyboard is up, the panel is
     * not shown here; onKeyboardDown shows it once the keyboard has closed, by checking
     * voiceDeferred.
     */
    private void startVoiceRecording() {
        try {
            if (voiceActive) {
                hideVoicePanel();
                return;
            }
            voiceActive = true;
            if (keyboardShown) {
                voiceDeferred = true;
                hideKeyboard();
            } else {
                showVoicePanel();
            }
        } catch (SecurityException ignored) {

        }
    }

    /**
     * Handles the permission request codes 2 (camera) and 4 (voice panel); code 5 from the record
     * button has no case here. If grantResults is empty, the loop finds no denial, so the action
     * still runs.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 2:
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                }
                takePicture();
                break;
            case 4:
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                }
                startVoiceRecording();
                break;

        }
    }

    /**
     * Label sent with the "Send Message" analytics event; any value outside EditMode throws.
     */
    public final String getModeName() {
        String name;
        switch (editMode) {
            case EditMode.NEW_EMAIL:
                name = "New email Mode";
                break;
            case EditMode.FORWARD:
                name = "Forward Mode";
                break;
            case EditMode.REPLY:
                name = "Reply Mode";
                break;
            case EditMode.REPLY_ALL:
                name = "Reply To All Mode";
                break;
            default:
                throw new IllegalArgumentException("Unexpected edit mode");
        }
        return name;
    }

    /**
     * Second analytics label: replies and forwards report "None", and new e-mails report whether
     * they were started from a contact.
     */
    public final String getComposeType() {
        boolean newEmail = EditMode.NEW_EMAIL == editMode;
        if (newEmail) {
            if (conversationActivity.composeFromContact) {
                return "From Contact";
            } else {
                return "Normal";
            }
        } else {
            return "None";
        }
    }

    /**
     * Switches to single-recipient reply, rebuilding draft recipients and the hint, and optionally
     * closes the keyboard.
     */
    public final void setReplyMode(boolean hideKeyboard) {
        setEditMode(EditMode.REPLY);
        if (hideKeyboard) {
            KeyboardUtils.hideKeyboard(getContext());
        }
    }

    public final void setReplyAllMode(boolean hideKeyboard) {
        setEditMode(EditMode.REPLY_ALL);
        if (hideKeyboard) {
            KeyboardUtils.hideKeyboard(getContext());
        }
    }

    /**
     * Opens the compose screen with an empty recipient list and the forward prefix added to the
     * synced subject. Request code 8 brings the chosen recipients and subject back to
     * onActivityResult, which then sets FORWARD mode.
     */
    public final void forwardMessage() {
        conversationActivity.syncSubjectFromThread();
        RecipientList list = new RecipientList();
        Intent intent = ComposeNewEmailActivity.createIntent(getActivity(), list, getString(R.string.forward_prefix) + conversationActivity.subject);
        startActivityForResult(intent, 8);
    }

    /**
     * True when the input has text or at least one attachment is pending.
     */
    private boolean hasContent() {
        return !TextUtils.isEmpty(messageInput.getText()) || !attachments.isEmpty();
    }

    /**
     * At half opacity and disabled whenever there is content, so a voice recording can only start
     * from an empty composer.
     */
    private void updateVoiceButton() {
        if (hasContent()) {
            voiceButton.setEnabled(false);
            voiceButton.setAlpha(0.5f);
        } else {
            voiceButton.setEnabled(true);
            voiceButton.setAlpha(1f);
        }
    }

    /**
     * Removes the keyboard watcher's layout listener, which was added in onActivityCreated, from
     * the content view.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        KeyboardUtils.KeyboardHeightWatcher keyboardHeightWatcher = keyboardWatcher;

        View contentView = keyboardHeightWatcher.activity.getWindow().getDecorView().findViewById(
                android.R.id.content);

        contentView.getViewTreeObserver().removeGlobalOnLayoutListener(keyboardHeightWatcher.layoutListener);
    }

    /**
     * Updates the hint only when the state changes, unless force is set. The single | evaluates
     * both sides but gives the same result as ||.
     */
    private void switchVoiceState(int state, boolean force) {
        if (force | state != recordState) {
            recordState = state;
            switch (recordState) {
                case RecordState.SEND:
                    recordingHintText.setText(R.string.voice_recording_hint_release_to_send);
                    recordingHintText.setTextColor(getResources().getColor(R.color.text_voice_hint));
                    resetVoiceCountdown();
                    break;
                // Cancel state: the hint turns red, any running spring is stopped, the cancel
                // views are shown, and a new spring animates them in.
                case RecordState.CANCEL:
                    recordingHintText.setText(R.string.voice_recording_hint_release_to_cancel);
                    recordingHintText.setTextColor(getResources().getColor(R.color.text_voice_hint_warning));
                    recordingHintText.setAlpha(1);
                    if (voiceSpring != null) {
                        voiceSpring.setAtRest();
                    }
                    cancelRecordingHint.setVisibility(View.VISIBLE);
                    countDownCancelText.setVisibility(View.VISIBLE);
                    voiceRecordingWarning.setVisibility(View.VISIBLE);

                    voiceSpring = ImageRequestFactory.buildImageRequest(new ImageRequestFactory.SpringListener() {
                        @Override
                        public void onUpdate(Spring spring) {
                            double value = spring.getCurrentValue();
                            float scale = (float) value;
                            // Negative values and NaN are clamped to 0, because !(scale > 0) is
                            // true for both.
                            if (!(scale > 0F)) {
                                scale = 0F;
                            }
                            innerCircle.setScaleX(scale);
                            innerCircle.setScaleY(scale);
                            // The outer ring is five times the inner circle, plus 1 while the
                            // spring heads to a non-zero end. A value of 0.2 with end 1 gives 2.0;
                            // the same value with end 0 gives 1.0. The countdown text slides from
                            // -200 px at value 0 to 0 px at value 1.
                            float outerScale = scale * 5F + (spring.getEndValue() != 0.0 ? 1F : 0F);
                            outerCircle.setScaleX(outerScale);
                            outerCircle.setScaleY(outerScale);
                            countDownCancelText.setTranslationY((float) ((value - 1.0) * 200.0));
                        }

                        @Override
                        public void onRest(Spring spring) {
                            // Clearing the field lets later calls know that no cancel animation is
                            // in progress.
                            voiceSpring = null;
                        }
                    });

                    break;
                case RecordState.COUNTDOWN:
                    // The hint is formatted with the stored countDown value, so it must be updated
                    // before this state is entered or forced.
                    recordingHintText.setText(getString(R.string.voice_recording_hint_counting_down, countDown));
                    recordingHintText.setTextColor(getResources().getColor(R.color.text_voice_hint_warning));
                    recordingHintText.setAlpha(1);
                    resetVoiceCountdown();
                    break;
            }
        }
    }

    /**
     * Hides the cancel-only views and puts any running cancel spring at rest with its value set
     * back to 0.
     */
    private void resetVoiceCountdown() {
        cancelRecordingHint.setVisibility(View.GONE);
        countDownCancelText.setVisibility(View.GONE);
        if (voiceSpring != null) {
            voiceSpring.setAtRest();
            voiceSpring.setCurrentValue(0.0);
        }
    }

    /**
     * Sends the recorded file as a voice message with an empty typed body. The file is added to
     * the pending attachments before composeMessage, which uses the first attachment to look up
     * the audio duration and then clears the list.
     */
    private void sendVoiceMail() {
        if (voiceFilePath == null) {
            return;
        }
        File file = new File(voiceFilePath);
        if (!file.exists()) {
            return;
        }

        // Same precondition as the send button: reply and forward modes need the current message
        // in order to quote it.
        if ((conversationActivity.getCurrentMessage() == null) && editMode != EditMode.NEW_EMAIL) {
            Logger.logWarning("cannot reference message to send!");
            return;
        }
        final String body = "";
        applyRecipients();

        Attachment voiceAttachment = new Attachment(Uri.fromFile(file));
        attachmentAdapter.addItem(voiceAttachment);
        Message message = composeMessage(body, true);

        conversationActivity.showConversationFragment();
        if (message != null) {
            // The voice analytics event is logged only when a message was actually built.
            CustomEvent customEvent = new CustomEvent("Send Message");
            customEvent.putCustomAttribute("Message Type", "Voice Mail");
            customEvent.putCustomAttribute("Success", 1);
            customEvent.putCustomAttribute("Mode", getModeName());
            customEvent.putCustomAttribute("Compose Type", getComposeType());
            Answers.getInstance().logCustom(customEvent);

            conversationActivity.appendMessage(message);

            sendMessage(message);
        }
    }

    /**
     * Cancels the pulse and also resets the scale directly, rather than relying on
     * onAnimationCancel alone.
     */
    final void stopVoiceAnimation() {
        countDownAnimator.cancel();
        voiceButtonIcon.setScaleX(1F);
        voiceButtonIcon.setScaleY(1F);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The root view takes focus so its key listener receives the back key; releasing back
        // while the voice panel is open closes the panel and consumes the key.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();

        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_UP) && (keyCode == KeyEvent.KEYCODE_BACK)) {
                    if (voiceActive) {
                        hideVoicePanel();
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /**
     * Swaps the attachment buttons for the voice panel and shows the record icon in its active
     * colour.
     */
    private void showVoicePanel() {
        voiceButton.setImageResource(R.drawable.attach_record_blue);
        expandPanel.setVisibility(View.GONE);
        voicePanel.setVisibility(View.VISIBLE);
    }

    /**
     * Reverses showVoicePanel and clears voiceActive, so the next press of the voice button opens
     * the panel again.
     */
    private void hideVoicePanel() {
        voiceButton.setImageResource(R.drawable.attach_record_gray);
        voicePanel.setVisibility(View.GONE);
        expandPanel.setVisibility(View.VISIBLE);
        voiceActive = false;
    }

    /**
     * Saves under the keys that onActivityCreated reads. The cast works because attachments is an
     * ArrayList, either created in the field initializer or restored from the bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("current_uri", cameraUri);
        outState.putParcelableArrayList("files", (ArrayList<? extends Parcelable>) attachments);
        outState.putInt("editMode", editMode);
        outState.putString("editText", messageInput.getText().toString());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results are handled. Code 2 is the camera, 3 and 9 are the choosers, and
        // 8 is the forward recipient picker.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // Picture taken with the camera
                case 2:
                    // With no stored Uri there is nothing to load, so the camera result is
                    // ignored.
                    if (cameraUri != null) {
                        Uri uri = UploadManager.handleCameraPicture(ComposerFragment.this, cameraUri);
                        Attachment attachment = new Attachment(uri);
                        attachmentAdapter.addItem(attachment);
                        attachmentList.setVisibility(View.VISIBLE);
                        updateAttachmentViews();
                    }
                    break;
                // Pictures or files picked from a chooser
                case 3:
                case 9:
                    // A multi-select result arrives as ClipData; a single pick arrives through
                    // getData. On KitKat and later, a persistable grant is taken so each Uri can
                    // still be read when the message is sent later.
                    if (data.getClipData() != null) {
                        ClipData uris = data.getClipData();
                        for (int i = 0; i < uris.getItemCount(); i++) {
                            Uri uri = uris.getItemAt(i).getUri();
                            if (isAdded() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                final int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
                                getActivity().getContentResolver().takePersistableUriPermission(uri, takeFlags);
                            }
                            Attachment attachment = new Attachment(uri);
                            attachmentAdapter.addItem(attachment);
                        }
                        // The strip is shown after adding items; updateAttachmentViews hides it
                        // again only when the list is empty.
                        attachmentList.setVisibility(View.VISIBLE);
                        updateAttachmentViews();
                    } else if (data.getData() != null) {
                        Uri uri = data.getData();
                        if (isAdded() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            final int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
                            getActivity().getContentResolver().takePersistableUriPermission(uri, takeFlags);
                        }
                        Attachment attachment = new Attachment(uri);
                        attachmentAdapter.addItem(attachment);
                        attachmentList.setVisibility(View.VISIBLE);
                        updateAttachmentViews();
                    }
                    break;
                // Recipients chosen for forwarding
                case 8: {
                    // Forwarding needs the message that is being forwarded; without it the picked
                    // recipients are dropped.
                    if (conversationActivity.getCurrentMessage() == null) {
                        return;
                    }
                    RecipientList selected = data.getParcelableExtra("selected_contact_list");
                    String subject = data.getStringExtra("subject");

                    // setEditMode always resets conversationActivity.useSavedRecipients to false, so
                    // useSavedRecipients must be set to true after this call, not before.
                    setEditMode(EditMode.FORWARD);
                    conversationActivity.useSavedRecipients = true;
                    conversationActivity.updateRecipients(selected, true);
                    conversationActivity.subject = subject;

                    final WeakDrawableSpan draweThreadForwardDrawablesSpan = new WeakDrawableSpan(getContext(), R.drawable.forward_gray);

                    SpannableString draweForwardSpannableString = new SpannableString("  " + (conversationActivity != null
                            ? conversationActivity.subject : getString(R.string.forward)));
                    // The icon span covers the first of the two leading spaces, so the icon
                    // appears before a space and then the subject.
                    draweForwardSpannableString.setSpan(draweThreadForwardDrawablesSpan, 0, 1,
                            Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                    messageInput.setHint(draweForwardSpannableString);
                    break;
                }
                default:
                    super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Builds a local, unsent Message from the current mode, the activity's recipients and the
     * pending attachments. It returns null after showing a snackbar when a reply or forward has no
     * sender or when there are no recipients. Only on success does it clear the input and the
     * attachment list, so the draft survives a rejected send.
     */
    private Message composeMessage(final String userBody, boolean voice) {
        final long messageId = MessageHelper.nextLocalMessageId();
        String signature = Session.getInstance().getCurrentUser().mSignature;
        signature = String.format(getString(R.string.signature_format), signature);

        String body;
        final Message message;
        final Contact replyTo;

        // In every mode except NEW_EMAIL this reads the current message, which callers check for
        // null before calling.
        if (editMode != EditMode.NEW_EMAIL) {
            message = conversationActivity.getCurrentMessage();
            replyTo = message.getSender();
        } else {
            message = null;
            replyTo = null;
        }

        switch (editMode) {

            case EditMode.FORWARD:
                if (replyTo != null) {
                    body = buildForwardBody(userBody, signature, message, replyTo);
                } else {
                    Util.getSnackBarWithCustomizeColor(rootView, R.string.missing_field).show();
                    return null;
                }
                break;
            case EditMode.REPLY:
            case EditMode.REPLY_ALL:
                if (replyTo != null) {
                    // Builds the quote header as "On <localized date and time> <name and address>
                    // wrote:", using the default DateFormat of the device.
                    String from = "On ";
                    Date sent = new Date(message.getDateMillis());
                    DateFormat format = DateFormat.getDateTimeInstance();
                    from += format.format(sent);
                    from += " ";
                    from += replyTo
                            .formatNameWithEmail(getResources());
                    from += " wrote:";
                    // A voice message's text comes from voice_body with the duration of the first
                    // attachment; otherwise the typed text is HTML-escaped before it goes into the
                    // template.
                    String quote = String.format(getString(R.string.reply_template_format), Html.escapeHtml(voice ? getString(R.string.voice_body, VoiceManager.getAudioDurationSeconds
                            (VoiceManager.resolveVoiceFilePath(attachments.get(0).mFileName)))
                            : userBody),
                            signature, from, message.mBody);
                    body = quote;
                } else {
                    Util.getSnackBarWithCustomizeColor(rootView, R.string.missing_field).show();
                    return null;
                }
                break;
            case EditMode.NEW_EMAIL:
                body = String.format(getString(R.string.new_email_template_format), Html.escapeHtml(voice ? getString(R.string.voice_body, VoiceManager.getAudioDurationSeconds
                                (VoiceManager.resolveVoiceFilePath(attachments.get(0).mFileName))) : userBody),
                        signature);
                break;
            default:
                throw new IllegalArgumentException("Unexpected edit mode");
        }
        RecipientList recipientList = conversationActivity.recipients;

        // Checked after the body is built but before anything is cleared, so a missing recipient
        // leaves the text and attachments in place.
        if (recipientList.getAllRecipients().isEmpty()) {
            Util.getSnackBarWithCustomizeColor(rootView, R.string.missing_receiver).show();
            return null;
        }
        messageInput.setText("");

        String threadId = conversationActivity.threadId;
        String subject = conversationActivity.subject;

        List<Attachment> userAttachments = new ArrayList<>();

        // A forward carries every file of the original message; a reply keeps only the original
        // files whose mEmbeddedIn differs from Attachment.EMBEDDED_IN_NA.
        if (message != null) {
            if (message.mFiles != null && !message.mFiles.isEmpty()) {
                if (EditMode.FORWARD == editMode) {
                    userAttachments.addAll(message.mFiles);
                } else {
                    for (Attachment temp : message.mFiles) {
                        if (temp.mEmbeddedIn != Attachment.EMBEDDED_IN_NA) {
                            userAttachments.add(temp);
                        }
                    }
                }
            }
        }

        // The new attachments are copied into userAttachments before the adapter is cleared, so
        // the message keeps them after the composer empties.
        userAttachments.addAll(attachments);
        AttachmentAdapter adapter = attachmentAdapter;
        adapter.items.clear();
        adapter.notifyDataSetChanged();
        updateAttachmentViews();

        UserSession session = Session.getInstance().getCurrentUser();

        // The message gets the session's sent label when there is one, and no labels otherwise.
        List<Label> labels;
        if (session.getSentTag() != null) {
            labels = Arrays.asList(session.getSentTag());
        } else {
            labels = new ArrayList<>();
        }

        Message tempMsg = new Message(messageId, null, session.mAccount.mAccountId,
                subject, labels, recipientList.mFromList,  recipientList.mToList,
                recipientList.mCcList, recipientList.mBccList,
                Util.getCurrentUnixTimeStamp(), threadId, userAttachments, userBody, body, userBody, false, true);

        Logger.logDebug("message: " + tempMsg);
        return tempMsg;
    }

    /**
     * Builds the forward header from the sender, the original date and subject, and the To and Cc
     * names. The formatted names are appended one after another with no separator added here. The
     * escaped user text, signature, header and original body then fill the forward template.
     */
    private String buildForwardBody(String userBody, String signature, Message message, Contact replyTo) {
        String from = replyTo
                .formatNameWithEmail(getResources());
        String sentTime = message.getFormattedDate();
        StringBuilder toBuilder = new StringBuilder();
        for (Contact contact : message.mContactList.mToList) {
            String formated = contact.formatNameWithEmail(getResources());
            toBuilder.append(formated);
        }

        StringBuilder ccBuilder = new StringBuilder();
        for (Contact contact : message.mContactList.mCcList) {
            String formated = contact.formatNameWithEmail(getResources());
            ccBuilder.append(formated);
        }

        String forwardHeader = String.format(getString(R.string.forward_header_format), from, sentTime, conversationActivity.subject,
                toBuilder.toString(), ccBuilder.toString());
        return String.format(getString(R.string.forwardTemplateFormat), Html.escapeHtml(userBody), signature, forwardHeader, message.mBody);
    }

    /**
     * Shows the pending count on the badge, or hides both the badge and the strip when nothing is
     * pending. It then refreshes the top group and the send and voice buttons, which all depend on
     * content or keyboard state.
     */
    private void updateAttachmentViews() {
        if (!attachments.isEmpty()) {
            attachmentIndicator.setText(Integer.toString(attachments.size()));
            attachmentIndicator.setVisibility(View.VISIBLE);
        } else {
            attachmentIndicator.setVisibility(View.GONE);
            attachmentList.setVisibility(View.GONE);
        }

        topButtonGroup.setVisibility(shouldShowTopGroup() ? View.VISIBLE : View.GONE);
        updateSendButton();
        updateVoiceButton();
    }

    /**
     * The top buttons show only when there is a message to reply to, the keyboard is down and the
     * input is empty.
     */
    private boolean shouldShowTopGroup() {
        if (conversationActivity.getCurrentMessage() == null) {
            return false;
        }
        if (keyboardShown) {
            return false;
        }
        if (!messageInput.getText().toString().isEmpty()) {
            return false;
        }
        return true;
    }

    /**
     * Called when a pending attachment is tapped; it removes that item and refreshes the counts
     * and buttons.
     */
    @Override
    public final void onAttachmentSelected(Attachment attachment) {
        AttachmentAdapter adapter = attachmentAdapter;
        adapter.items.remove(attachment);
        adapter.notifyDataSetChanged();
        updateAttachmentViews();
    }

    /**
     * Hands the message to MessageHelper. Each callback checks isAdded because it can arrive after
     * the fragment has left its activity. Every failure callback shows a snackbar and marks the
     * local copy as failed in the activity.
     */
    public final void sendMessage(final Message message) {
        MessageHelper.sendMessage(message, conversationActivity.thread, new MessageHelper.MessageSendCallback() {

            @Override
            public void onQueued() {
                if (isAdded()) {
                    Util.getSnackBarWithCustomizeColor(rootView, R.string.ref_msg_not_sent).show();
                    conversationActivity.markMessageFailed(message);
                }
            }

            @Override
            public void onBodyFetchFailed() {
                if (isAdded()) {
                    Util.getSnackBarWithCustomizeColor(rootView, R.string.network_error).show();
                    conversationActivity.markMessageFailed(message);
                }
            }

            @Override
            public void onUploadFailed() {
                if (isAdded()) {
                    Util.getSnackBarWithCustomizeColor(rootView, R.string.network_error).show();
                    conversationActivity.markMessageFailed(message);
                }
            }

            @Override
            public void onSent(Message sentMessage) {
                if (isAdded()) {
                    ConversationActivity activity = conversationActivity;
                    String accountId = Session.getInstance().getCurrentUser().mAccount.mAccountId;
                    MailThread thread;
                    // A conversation without a thread id gets its thread from the first sent
                    // message. The thread is stored in the activity and placed in a RESULT_OK
                    // intent, so the calling screen receives it.
                    if (TextUtils.isEmpty(activity.threadId)) {
                        // The first sent message creates the thread of a new conversation
                        ArrayList<Label> labels = new ArrayList<>();
                        thread = new MailThread(sentMessage.mThreadId, accountId, sentMessage.mSubject, sentMessage.mDate,
                                sentMessage.mDate, sentMessage.getRecipients(), sentMessage.mSnippet, labels,
                                activity.thread.mMessages, false, false, true, 0);
                        activity.thread = thread;
                        activity.threadId = thread.mThreadId;
                        activity.resultIntent = new Intent();
                        activity.resultIntent.putExtra("thread", thread);
                        activity.setResult(Activity.RESULT_OK, activity.resultIntent);
                        if (activity.conversationFragment != null) {
                            activity.conversationFragment.bindConversationInfo();
                        }
                    } else {
                        thread = activity.thread;
                    }
                    // Replace the local copy of the message with the sent one
                    Message localMessage = activity.findPendingMessage(sentMessage);
                    if (localMessage != null) {
                        // The same index is used in activity.messages and in the adapter's items,
                        // so both lists must keep the same order.
                        int index = activity.messages.indexOf(localMessage);
                        activity.messages.set(index, sentMessage);
                        if (activity.conversationFragment != null) {
                            ConversationFragment fragment = activity.conversationFragment;
                            if (fragment.messageAdapter != null) {
                                ConversationAdapter adapter = fragment.messageAdapter;
                                adapter.items.set(index, sentMessage);
                                adapter.notifyItemChanged(index);
                            }
                        }
                        activity.refreshMessageList();
                    }
                    // With the first message of a thread there is now something to reply to, so
                    // the top group may appear.
                    if (thread.mMessages.size() == 1) {
                        topButtonGroup.setVisibility(shouldShowTopGroup() ? View.VISIBLE : View.GONE);
                    }
                    SharedPreferencesManager.putBoolean("dirty_timeline", true);
                    // Moves a finished new e-mail or forward into reply-all for the new thread,
                    // and otherwise rebuilds recipients from the current message.
                    refreshEditMode();
                }
            }

            @Override
            public void onSendError(Throwable throwable) {
                if (isAdded()) {
                    Logger.logErrorWithThrowable("", throwable);
                    if (isAdded()) {
                        Util.getSnackBarWithCustomizeColor(rootView, R.string.network_error).show();
                    }
                    conversationActivity.markMessageFailed(message);
                }
            }
        });
    }

    /**
     * A new e-mail keeps whatever recipients the activity already holds; every other mode pushes
     * draftRecipients into the activity.
     */
    private void applyRecipients() {
        if (!isAdded()) {
            return;
        }
        if (editMode != EditMode.NEW_EMAIL) {
            conversationActivity.updateRecipients(draftRecipients, false);
        }
    }

    /**
     * Switches the mode and rebuilds draftRecipients, the left button icon and the input hint. It
     * needs a non-empty session from-list and a non-empty from-list on the source recipients,
     * since both are read at index 0. With no current message, the activity's recipients are the
     * source.
     */
    public final void setEditMode(int mode) {
        if (!isAdded()) {
            return;
        }
        conversationActivity.useSavedRecipients = false;
        editMode = mode;
        updateSendButton();

        draftRecipients = new RecipientList();
        Contact me = (Contact) Session.getInstance().getFromList().get(0);
        Message message = conversationActivity.getCurrentMessage();
        RecipientList recipients;
        if (message != null) {
            recipients = message.mContactList;
        } else {
            recipients = conversationActivity.recipients;
        }
        Contact replyTo = recipients.mFromList.get(0);

        switch (mode) {
            // If the original sender is the current user, the reply goes to the original To list
            // without the user, and the user is added back if they were in To; otherwise it goes
            // to the sender alone. For example, a message the user sent to A and to themselves
            // gives To: A and the user.
            case EditMode.REPLY:
                if (Session.getInstance().isMe(replyTo.mEmail)) {
                    draftRecipients.mToList.addAll(RecipientList.excludeParticipant(me, recipients.mToList));
                    if (recipients.containsInTo(me.mEmail)) {
                        draftRecipients.mToList.add(me);
                    }
                } else {
                    draftRecipients.mToList.add(replyTo);
                }

                leftButton.setImageResource(R.drawable.reply_all);
                String recipient = draftRecipients.getFirstRecipient() != null ? draftRecipients.getFirstRecipient().getDisplayName() : "";
                final WeakDrawableSpan draweReplyDrawablesSpan = new WeakDrawableSpan(getContext(), R.drawable.reply_gray);
                SpannableString draweReplySpannableString = new SpannableString(" " + getResources().getText(R.string.reply) + " "
                        + recipient);
                draweReplySpannableString.setSpan(draweReplyDrawablesSpan, 0, 1,
                        Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                messageInput.setHint(draweReplySpannableString);
                conversationActivity.syncSubjectFromThread();
                break;
            case EditMode.REPLY_ALL:
                // Addresses every unique participant except the user, and adds the user back only
                // when they sent the original and appear among its addresses.
                draftRecipients.mToList.addAll(RecipientList.excludeParticipant(me, recipients.getUniqueParticipants()));
                if (Session.getInstance().isMe(replyTo.mEmail) && recipients.containsEmail(me.mEmail)) {
                    draftRecipients.mToList.add(me);
                }
                leftButton.setImageResource(R.drawable.reply);
                final WeakDrawableSpan draweThreadReplyAllDrawablesSpan = new WeakDrawableSpan(getContext(), R.drawable.replyall_gray);
                SpannableString draweReplyAllSpannableString = new SpannableString("  " + getString(R.string.reply_to_all));
                draweReplyAllSpannableString.setSpan(draweThreadReplyAllDrawablesSpan, 0, 1,
                        Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                messageInput.setHint(draweReplyAllSpannableString);
                conversationActivity.syncSubjectFromThread();
                break;
            case EditMode.FORWARD:
                // Forward leaves draftRecipients empty; the recipients and the hint come from
                // onActivityResult case 8.
                leftButton.setImageResource(R.drawable.reply_all);
                break;
            case EditMode.NEW_EMAIL:
                leftButton.setImageResource(R.drawable.reply);
                messageInput.setHint(R.string.new_email);
                break;
            default:
                throw new IllegalArgumentException("Unexpected edit mode");
        }
    }

    /**
     * After a send, NEW_EMAIL and FORWARD become REPLY_ALL; reply modes are applied again so that
     * recipients and hint follow the new current message.
     */
    public final void refreshEditMode() {
        if (editMode == EditMode.NEW_EMAIL) {
            setEditMode(EditMode.REPLY_ALL);
        } else if (editMode == EditMode.FORWARD) {
            setEditMode(EditMode.REPLY_ALL);
        } else {
            setEditMode(editMode);
        }
    }

    /**
     * Puts the cursor in the message input and opens the keyboard (a new e-mail starts typing).
     */
    public final void showKeyboard() {
        if (!isAdded()) {
            return;
        }
        // Focus goes to the input first so the keyboard opens for that field.
        messageInput.requestFocus();
        KeyboardUtils.showKeyboard(getActivity(), messageInput);
    }

    public final void hideKeyboard() {
        if (!isAdded()) {
            return;
        }
        InputMethodManager inputManager =
                (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the soft input, and if the keyboard is still flagged as shown, also sends a
        // back-key release to the activity root view before the IME sees it.
        inputManager.hideSoftInputFromWindow(messageInput.getWindowToken(), 0);
        if (keyboardShown) {
            conversationActivity.rootView.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        }
    }

    /**
     * Blue and enabled when canSend is true, grey and disabled otherwise; it is called after every
     * text, attachment and mode change.
     */
    private void updateSendButton() {
        if (canSend()) {
            sendButton.setTextColor(getResources().getColor(R.color.send_button_blue));
            sendButton.setEnabled(true);
        } else {
            sendButton.setTextColor(getResources().getColor(R.color.send_button_gray));
            sendButton.setEnabled(false);
        }
    }


    public final boolean canSend() {
        // A forward can be sent with no text or new files, because its body and attachments come
        // from the original message.
        return hasContent() || EditMode.FORWARD == editMode;
    }

    /**
     * Integer mode constants. The value is saved in the instance-state bundle, so renumbering
     * would change which mode a restored fragment reads.
     */
    static final class EditMode {
        public static final int REPLY = 0;
        public static final int REPLY_ALL = 1;
        public static final int FORWARD = 2;
        public static final int NEW_EMAIL = 3;

        protected EditMode() {
        }
    }

    /**
     * States of the record hint. values returns a copy, so callers can't change the array inside.
     */
    static final class RecordState {
        public static final int SEND = 1;
        public static final int CANCEL = 2;
        public static final int COUNTDOWN = 3;
        private static final int[] ALL = new int[]{SEND, CANCEL, COUNTDOWN};

        public static int[] values() {
            return ALL.clone();
        }

        protected RecordState() {
        }
    }

    @Override
    public final boolean isWatching() {
        if (keyboardListener != null) {
            return keyboardListener.isWatching();
        }
        return true;
    }

    @Override
    public final void onKeyboardUp(int keyboardHeight) {
        Logger.logDebug("keyboardHeight: " + keyboardHeight);
        keyboardShown = true;
        updateAttachmentViews();
        if (keyboardListener != null) {
            keyboardListener.onKeyboardUp(keyboardHeight);
        }
    }

    @Override
    public final void onKeyboardDown(int keyboardHeight) {
        Logger.logDebug("keyboardHeight: " + keyboardHeight);
        keyboardShown = false;
        if (voiceDeferred) {
            voiceDeferred = false;
            showVoicePanel();
        }
        updateAttachmentViews();
        if (keyboardListener != null) {
            keyboardListener.onKeyboardDown(keyboardHeight);
        }
    }

    @Override
    public final void onRootHeightChanged(int keyboardHeight) {
        if (keyboardListener != null) {
            keyboardListener.onRootHeightChanged(keyboardHeight);
        }
    }
}
