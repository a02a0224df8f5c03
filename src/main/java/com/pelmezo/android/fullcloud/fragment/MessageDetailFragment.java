/*
 * Shows one e-mail message from the conversation held by the hosting ConversationActivity, with
 * its header, participants, attachment rows, HTML body in a web view, and toolbar actions. When
 * the activity is created it first binds the copy of the message already in the activity's message
 * list, then asks MailTimeStore for the message and its body and binds again with the fetched
 * body; the loaded flag keeps a later cached bind from overwriting the fetched one. Archive,
 * delete and move-to do not move anything here: they put the thread id and target label into the
 * activity's result and finish it. The up and down arrows step through the thread with wraparound.
 * A download-complete receiver, registered in onActivityCreated and unregistered in onDestroy,
 * reloads the body and refreshes the attachment icons.
 */
package com.pelmezo.android.fullcloud.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.pelmezo.android.fullcloud.ComposeNewEmailActivity;
import com.pelmezo.android.fullcloud.ContactProfileActivity;
import com.pelmezo.android.fullcloud.ConversationActivity;
import com.pelmezo.android.fullcloud.fragment.dialog.InputDialogBuilder;
import com.pelmezo.android.fullcloud.library.DataStore;
import com.pelmezo.android.fullcloud.library.MailTimeStore;
import com.pelmezo.android.fullcloud.library.Session;
import com.pelmezo.android.fullcloud.library.Util;
import com.pelmezo.android.fullcloud.messaging.AttachmentDownloader;
import com.pelmezo.android.fullcloud.messaging.MessageHelper;
import com.pelmezo.android.fullcloud.model.Attachment;
import com.pelmezo.android.fullcloud.model.Contact;
import com.pelmezo.android.fullcloud.model.Label;
import com.pelmezo.android.fullcloud.model.MailThread;
import com.pelmezo.android.fullcloud.model.Message;
import com.pelmezo.android.fullcloud.model.RecipientList;
import com.pelmezo.android.fullcloud.model.Message;
import com.pelmezo.android.fullcloud.ui.FlowLayout;
import com.pelmezo.android.fullcloud.ui.MailtimeWebView;
import com.pelmezo.android.fullcloud.ui.MessageParticipantLinearLayout;
import com.pelmezo.android.fullcloud.util.ActivityUtil;
import com.pelmezo.android.fullcloud.util.AttachmentUtils;
import com.pelmezo.android.fullcloud.util.Logger;
import com.pelmezo.android.fullcloud.network.NetworkCallback;
import com.mojing.android.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Needs a ConversationActivity as host. It is also the click listener for the toolbar's overflow
 * popup menu.
 */
public final class MessageDetailFragment extends ResumableFragment implements PopupMenu.OnMenuItemClickListener {
    /**
     * Optional listener, null-checked before each use; it is told after arrow navigation and when
     * the fragment detaches.
     */
    public DetailCallbacks callbacks;
    /**
     * The message on screen. It is replaced first by the cached copy, then by the store's result,
     * then by the copy with the fetched body. The toolbar listeners read it when clicked, not when
     * they are set.
     */
    public Message message;
    /**
     * Kept for snackbars and for finding the recipient FlowLayouts on every bind.
     */
    View rootView;
    /**
     * Set in onActivityCreated; onDestroy relies on it to unregister the receiver.
     */
    private ConversationActivity activity;
    /**
     * Passed as the second argument of each participant binding. The edit-mode factory sets it to
     * true.
     */
    private boolean important;
    private Toolbar toolbar;
    private ImageView arrowUpButton;
    private ImageView arrowDownButton;
    private ImageView archiveButton;
    private ImageView deleteButton;
    private ImageView moreButton;
    private TextView pageCounter;
    private TextView titleView, timeView;
    private MessageParticipantLinearLayout fromView;
    private LinearLayout toSection, ccSection, bccSection;
    private MailtimeWebView webView;
    private View attachmentLayout;
    private LinearLayout attachmentsLayout;
    private TextView attachmentCount;
    private ScrollView scrollView;
    /**
     * Snapshot of the activity's thread from the last bind, used only for the message count.
     */
    private MailThread conversation;
    private String downloadCompleteAction = DownloadManager.ACTION_DOWNLOAD_COMPLETE;
    /**
     * Matches only DownloadManager completion broadcasts.
     */
    private IntentFilter downloadFilter = new IntentFilter(downloadCompleteAction);
    /**
     * Reacts to any finished download, not only this message's. It reloads the body so inline
     * images resolve against the attachment directory, then updates the icon of each attachment
     * row from whether its file is now on disk.
     */
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // reload the body and refresh the attachment icons once a download finishes
            String action = intent.getAction();
            intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L);
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                AttachmentDownloader.removeCompletedDownloads();
                // The broadcast can arrive while the fragment is detached, when getActivity() is
                // null.
                if (null != webView && null != getActivity()) {
                    webView.loadDataWithBaseURL("file://" + AttachmentUtils.attachmentDirectory(),
                            getBodyHtml(), "text/html", "UTF-8", null);
                }
                // Only rows built by bindAttachments carry an Attachment tag, so children without
                // one are skipped. Unlike bindAttachments, the state here depends only on the file
                // existing, also for images.
                int count = attachmentsLayout.getChildCount();
                for (int i = 0; i < count; i++) {
                    View v = attachmentsLayout.getChildAt(i);
                    Attachment attachment = (Attachment) v.getTag();
                    if (null != attachment) {
                        ImageView iconView = (ImageView) v.findViewById(R.id.attachment_image);
                        String path = AttachmentUtils
                                .attachmentPath(attachment.mFileName);
                        iconView.setImageResource(AttachmentUtils.fileIconRes(
                                attachment.getContentType(),
                                new File(path).exists() ? AttachmentUtils.AttachmentState.EXISTS
                                        : AttachmentUtils.AttachmentState.NOT_FOUND));
                    }
                }
            }
        }
    };
    /**
     * Id of the last requested message; loadMessageById updates it, so it follows arrow
     * navigation.
     */
    public String messageId;
    /**
     * Is -1 when the fragment was built without an edit_mode argument.
     */
    private int editMode;
    /**
     * Reset only in onCreate, so if the view is recreated, onActivityCreated runs again but does
     * not reapply the compose mode.
     */
    private boolean editModeHandled;
    /**
     * False after a bind from the cached copy and true after a bind with the fetched body. It also
     * makes getBodyHtml fall back to the visible body when the fetched body is empty.
     */
    private boolean loaded = false;

    /**
     * Arguments go into the Bundle so they survive recreation of the fragment; onCreate reads them
     * back.
     */
    public static MessageDetailFragment newInstance(String messageId, boolean important) {
        MessageDetailFragment fragment = new MessageDetailFragment();

        Bundle args = new Bundle();
        args.putString("message_id", messageId);
        args.putBoolean("important", important);
        fragment.setArguments(args);

        return fragment;
    }

    public static MessageDetailFragment newInstance(String messageId, int editMode) {
        // The edit-mode variant always marks the message important and adds edit_mode for
        // onActivityCreated.
        MessageDetailFragment fragment = newInstance(messageId, true);
        fragment.getArguments().putInt("edit_mode", editMode);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        messageId = getArguments().getString("message_id");
        important = getArguments().getBoolean("important");
        editMode = getArguments().getInt("edit_mode", -1);
        editModeHandled = false;
    }

    /**
     * Only looks up views here. Binding waits for onActivityCreated because it needs the host
     * activity's thread and message list.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_message_detail, container, false);
        toolbar = (Toolbar) rootView.findViewById(R.id.email_detail_toolbar);
        arrowUpButton = (ImageView) toolbar.findViewById(R.id.arrow_up);
        arrowDownButton = (ImageView) toolbar.findViewById(R.id.arrow_down);
        archiveButton = (ImageView) toolbar.findViewById(R.id.action_archive);
        deleteButton = (ImageView) toolbar.findViewById(R.id.action_delete);
        moreButton = (ImageView) toolbar.findViewById(R.id.more);
        pageCounter = (TextView) toolbar.findViewById(R.id.emailDetail);
        scrollView = (ScrollView) rootView.findViewById(R.id.scroll_view);
        titleView = (TextView) scrollView.findViewById(R.id.message_title);
        timeView = (TextView) scrollView.findViewById(R.id.message_time);
        fromView = (MessageParticipantLinearLayout) scrollView.findViewById(R.id.message_from);
        toSection = (LinearLayout) scrollView.findViewById(R.id.message_to_section);
        ccSection = (LinearLayout) scrollView.findViewById(R.id.message_ccs_section);
        bccSection = (LinearLayout) scrollView.findViewById(R.id.message_bccs_section);
        webView = (MailtimeWebView) scrollView.findViewById(R.id.web_view);
        attachmentLayout = scrollView.findViewById(R.id.attachment_layout);
        attachmentsLayout = (LinearLayout) scrollView.findViewById(R.id.attachments_linear_layout);
        attachmentCount = (TextView) scrollView.findViewById(R.id.attachment_count);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Any host other than ConversationActivity fails here with a ClassCastException.
        activity = (ConversationActivity) getActivity();

        // register receiver
        activity.registerReceiver(downloadReceiver, downloadFilter);

        toolbar.setNavigationIcon(R.drawable.arrow_back_white);
        // Back navigation acts only while the fragment is added. For an unread thread it removes
        // the fragment tagged "emailDetail" and pops the back stack, so the activity stays open;
        // otherwise it finishes the activity.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAdded()) {
                    if (activity.thread.isUnread()) {
                        // Committing a transaction after the activity has saved its state throws
                        // IllegalStateException, so this runs only while the activity is active.
                        if (ActivityUtil.isActivityActive(getActivity())) {
                            FragmentManager fragmentManager = activity.getSupportFragmentManager();
                            fragmentManager.beginTransaction()
                                    .remove(fragmentManager.findFragmentByTag("emailDetail")).commit();
                            fragmentManager.popBackStack();
                        }
                    } else {
                        activity.finish();
                    }
                }
            }
        });

        // Item clicks from the popup go to onMenuItemClick.
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popupMenu = new PopupMenu(getActivity(), v);
                popupMenu.setOnMenuItemClickListener(MessageDetailFragment.this);
                popupMenu.getMenuInflater().inflate(R.menu.menu_message_detail_more,
                        popupMenu.getMenu());
                popupMenu.show();
            }
        });

        // The editor is opened at most once per onCreate. Without an edit_mode argument (-1),
        // setComposeMode(1, false) is used.
        if (!editModeHandled) {
            editModeHandled = true;
            if (editMode != -1) {
                Logger.logDebug("editMode: " + editMode);
                ((ConversationActivity) getActivity()).setComposeMode(editMode, true);
            } else {
                ((ConversationActivity) getActivity()).setComposeMode(1, false);
            }
        }
        // Order matters: the cached copy is shown at once, then the network fetch rebinds with the
        // full body. If the id is not in the activity's list, only the fetch fills the screen.
        loadMessage(messageId);
        loadMessageById(activity, messageId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        activity.unregisterReceiver(downloadReceiver);
    }

    /**
     * Linear search of the activity's list by id; the first match wins. With no match, message
     * stays as it was and nothing is bound.
     */
    private void loadMessage(String messageId) {

        final ConversationActivity activity = (ConversationActivity) getActivity();
        Message targetMessage = null;
        for (Message message : activity.messages) {
            if (TextUtils.equals(message.mMessageId, messageId)) {
                targetMessage = message;
                break;
            }
        }
        if (null != targetMessage) {
            message = targetMessage;
            bindMessage(activity, false);
        }
    }


    /**
     * Image attachments open the activity's viewer at the attachment's index in getVisibleFiles();
     * indexOf gives -1 if the attachment is not in that list. Other types start a visible download
     * through openAttachment.
     */
    private View.OnClickListener createOnImageClickListener(final ConversationActivity activity,
                                                            final Message message,
                                                            final Attachment attachment) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MessageHelper.isImageAttachment(attachment)) {
                    if (null != activity) {
                        activity.onMessageAction(message.getVisibleFiles().indexOf(attachment),
                                message);
                    }
                } else {
                    openAttachment(attachment, false);
                }
            }
        };
    }

    /**
     * Only the action code is read. Code 0 composes a new mail to the participant with request
     * code 1, and onActivityResult handles the reply. Code 1 opens the contact profile. Other
     * codes do nothing.
     */
    private InputDialogBuilder.ActionListener createParticipantListener(final Contact participant) {
        return new InputDialogBuilder.ActionListener() {
            @Override
            public void onAction(int what, int action, String text) {
                switch (action) {
                    case 0:
                        RecipientList recipientList = new RecipientList(participant);
                        startActivityForResult(
                                ComposeNewEmailActivity.createIntent(getActivity(),
                                        recipientList, null),
                                1);
                        break;
                    case 1:
                        startActivity(ContactProfileActivity
                                .createIntent(getActivity(), participant));
                        break;
                }
            }
        };
    }

    /**
     * An empty list hides the whole section. Otherwise the container is emptied first so repeated
     * binds do not duplicate chips. The flag is true when the participant is the signed-in user or
     * the fragment is important.
     */
    private void bindParticipants(List<Contact> participants, LinearLayout ll, FlowLayout container,
                                  ConversationActivity activity) {
        if (participants.size() > 0) {
            ll.setVisibility(View.VISIBLE);
            container.removeAllViews();
            for (Contact participant : participants) {
                MessageParticipantLinearLayout participantView =
                        new MessageParticipantLinearLayout(activity);
                participantView.setLayoutParams(new FlowLayout.FlowLayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                participantView.bindParticipant(participant,
                        TextUtils.equals(participant.mEmail,
                                Session.getInstance().getCurrentUser().mAccount.mEmailAddress)
                                || important,
                        createParticipantListener(participant), getFragmentManager());
                container.addView(participantView);
            }
        } else {
            ll.setVisibility(View.GONE);
        }
    }

    /**
     * Guard example: the cached bind (false) runs while loaded is false and leaves it false; the
     * fetched bind (true) runs and sets it true; any later cached bind returns at once. Fetched
     * binds always run, so navigation can replace the message.
     */
    private void bindMessage(final ConversationActivity activity, boolean isFetchedBody) {
        if (loaded && !isFetchedBody) return;
        loaded = isFetchedBody;

        int msgPos = -1;
        conversation = activity.thread;
        // Counts from getMessageCount() rather than the list size; a null thread gives 0, but that
        // case returns below anyway.
        final int messageCount = this.conversation != null ? this.conversation.getMessageCount() : 0;
        // find the index of the shown message within the thread
        final String msgId = this.message.mMessageId;
        if (activity.thread != null && activity.thread.mMessages != null) {
            for (Message msg : activity.thread.mMessages) {
                if (TextUtils.equals(msgId, msg.mMessageId)) {
                    // indexOf finds the first equal element in the list, which gives the message's
                    // position in the thread.
                    msgPos = activity.thread.mMessages.indexOf(msg);
                    break;
                }
            }
        } else {
            return;
        }
        // If the message is not in the thread, nothing is bound and the buttons keep their earlier
        // listeners.
        if (msgPos == -1) return;
        final int position = msgPos;
        // The listeners capture the position at bind time. Each rebind after navigation installs
        // new ones with the new position.
        arrowUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String id = activity.thread.mMessages
                        .get((position - 1 + messageCount) % messageCount).mMessageId;
                loadMessageById(activity, id);
                if (callbacks != null) callbacks.onNavigated();
            }
        });
        arrowDownButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String id = activity.thread.mMessages
                        .get((position + 1) % messageCount).mMessageId;
                loadMessageById(activity, id);
                if (callbacks != null) callbacks.onNavigated();
            }
        });

        // Gives the caller the thread id, the account's archive tag and a toast text through the
        // activity result, then closes. With an empty thread id the click does nothing.
        archiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String threadId = message.mThreadId;
                if (!TextUtils.isEmpty(threadId)) {
                    Intent data = new Intent();
                    data.putExtra("threadId", threadId);
                    data.putExtra("tag", Session.getInstance().getCurrentUser().getArchiveTag());
                    data.putExtra("move_folder_message", getString(R.string.archived, 1));
                    getActivity().setResult(Activity.RESULT_OK, data);
                    getActivity().finish();
                }
            }
        });

        // Same result as archive, but with the trash tag and the deleted text.
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String threadId = message.mThreadId;
                if (!TextUtils.isEmpty(threadId)) {

                    Intent data = new Intent();
                    data.putExtra("threadId", threadId);
                    data.putExtra("tag", Session.getInstance().getCurrentUser().getTrashTag());
                    data.putExtra("move_folder_message", getString(R.string.deleted, 1));
                    getActivity().setResult(Activity.RESULT_OK, data);
                    getActivity().finish();

                }
            }
        });

        // One-based display, for example msgPos 2 in a 5-message thread shows "3 of 5".
        pageCounter.setText((msgPos + 1) + " of " + messageCount);
        titleView.setText(this.message.mSubject);
        timeView.setText(this.message.getFormattedDate());

        // bind participants, to addr, cc and bcc
        if (null != this.message.getSender()) {
            fromView.bindParticipant(this.message.getSender(), important,
                    createParticipantListener(this.message.getSender()),
                    getFragmentManager());
        }

        // The FlowLayouts are looked up on each bind through rootView; they are not cached in
        // fields.
        FlowLayout tosLayout = (FlowLayout) rootView.findViewById(R.id.message_tos);
        bindParticipants(this.message.mContactList.mToList, toSection, tosLayout, activity);

        FlowLayout ccsLayout = (FlowLayout) rootView.findViewById(R.id.message_ccs);
        bindParticipants(this.message.mContactList.mCcList, ccSection, ccsLayout, activity);

        FlowLayout bccsLayout = (FlowLayout) rootView.findViewById(R.id.message_bccs);
        bindParticipants(this.message.mContactList.mBccList, bccSection, bccsLayout, activity);

        // bind attachments, if there are any
        bindAttachments(this.message, activity);

        // show body
        webView.loadDataWithBaseURL("file://" + AttachmentUtils.attachmentDirectory(),
                getBodyHtml(), "text/html", "UTF-8", null);

    }

    /**
     * Falls back to mVisibleBody only after a fetched bind whose body is empty, for example after
     * a 404 cleared it. Before that, even an empty body goes through Message.inlineImages.
     */
    private String getBodyHtml() {
        final String bodyToShow;
        boolean showVisibleBody = TextUtils.isEmpty(message.mBody) && loaded ? true : false;
        if (showVisibleBody) {
            bodyToShow = message.mVisibleBody;
        } else {
            bodyToShow = Message.inlineImages(message);
        }
        Logger.logDebug("!!! - bodyToShow: " + bodyToShow);
        return bodyToShow;
    }

    /**
     * Rebuilds the rows on every call. Attachments without a content id become tappable rows and
     * are counted. Those with a content id are treated as inline and downloaded in the background
     * if needed. When the fragment is not added, the layout is left cleared and the section's
     * visibility is not changed.
     */
    private void bindAttachments(Message message, final ConversationActivity activity) {
        attachmentsLayout.removeAllViews();
        int attachmentCount = 0;
        if (isAdded()) {
            LayoutInflater inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            for (final Attachment attachment : message.mFiles) {
                if (TextUtils.isEmpty(attachment.mContentId)) {
                    /**
                     * show icon on bottom
                     */
                    attachmentCount++;

                    String contentType = attachment.getContentType();
                    View itemContainer = inflater.inflate(R.layout.mail_attachment_detail_item,
                            attachmentsLayout, false);
                    ImageView iconView = (ImageView) itemContainer
                            .findViewById(R.id.attachment_image);
                    String path = AttachmentUtils.attachmentPath(attachment.mFileName);
                    /**
                     * pick the icon by whether the file is available
                     */
                    AttachmentUtils.AttachmentState state =
                            !new File(path).exists() && !MessageHelper.isImageAttachment(attachment) ?
                                    AttachmentUtils.AttachmentState.NOT_FOUND
                                    : AttachmentUtils.AttachmentState.EXISTS;
                    iconView.setImageResource(AttachmentUtils.fileIconRes(contentType, state));


                    /**
                     * set title view
                     */
                    TextView titleView = (TextView) itemContainer
                            .findViewById(R.id.attachment_title);
                    SpannableString spanString = new SpannableString(attachment.mFileName);
                    // Underlines the whole file name so it reads as a link.
                    spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);
                    titleView.setText(spanString);

                    /**
                     * set size View
                     */
                    TextView sizeView = (TextView) itemContainer
                            .findViewById(R.id.attachment_size);
                    sizeView.setText(getString(R.string.parenthesis, attachment.getSizeLabel()));
                    itemContainer.setOnClickListener(createOnImageClickListener(activity, message, attachment));
                    // The download receiver reads this tag back to refresh the icon.
                    itemContainer.setTag(attachment);
                    attachmentsLayout.addView(itemContainer);
                } else {
                    // inline attachment: download it if it is not pending and not on disk yet
                    if (!AttachmentDownloader.isDownloadPending(attachment)) {
                        // Inline files are looked up under mMailFileId + mFileName, while listed
                        // rows use mFileName alone.
                        File attachmentFile = new File(AttachmentUtils.attachmentPath(
                                attachment.mMailFileId + attachment.mFileName));
                        if (!attachmentFile.exists()) {
                            openAttachment(attachment, true);
                        }
                    }
                }
            }
            // The count drives both the visibility of the section and the plural label, for
            // example 2 rows give the plural string with 2.
            if (0 != attachmentCount) {
                attachmentLayout.setVisibility(View.VISIBLE);
                if (isAdded()) {
                    this.attachmentCount.setText(getActivity().getResources().getQuantityString(
                            R.plurals.num_of_attachment, attachmentCount, attachmentCount));
                }
            } else {
                attachmentLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Does nothing if the fragment is not added. Needs mounted external storage. Inline
     * attachments go to a temp file with no message to the user; user-requested downloads go to a
     * file, and only they show a toast when storage is missing.
     */
    private void openAttachment(Attachment attachment, boolean inline) {
        if (isAdded()) {
            if (AttachmentDownloader.isExternalStorageMounted()) {
                if (inline) {
                    Logger.logDebug("downloading inline attachments!!! - cid: " +
                            attachment.mContentId + ", fileName: " + attachment.mFileName);
                    AttachmentDownloader.downloadToTempFile(getActivity(), attachment);
                } else {
                    AttachmentDownloader.downloadToFile(getActivity(), attachment);
                }
            } else {
                if (!inline) Toast.makeText(getActivity(), R.string.external_storage_not_mounted,
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Works in two stages. getMessageAsync delivers the message through the callback; then
     * fetchMessageBody runs on the io scheduler and is observed on the main thread, where the
     * fetched copy is bound with isFetchedBody true.
     */
    private void loadMessageById(final ConversationActivity activity, String messageId) {
        NetworkCallback nCallback = new NetworkCallback() {
            @Override
            public void onSuccess(Object data) {
                final String accountId = Session.getInstance().getCurrentUser().mAccount.mAccountId;
                final Message msg = (Message) data;
                // Replaced before the body arrives, so the toolbar actions already use the new
                // message's thread id.
                MessageDetailFragment.this.message = msg;
                MailTimeStore.getInstance().fetchMessageBody(accountId, msg)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<Message>() {
                            @Override
                            public void call(Message fetched) {
                                message = fetched;
                                Logger.logDebug("body = " + message.mBody);
                                bindMessage(activity, true);
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                throwable.printStackTrace();
                                if (throwable instanceof retrofit2.HttpException
                                        && 404 == ((retrofit2.HttpException) throwable).code()) {
                                    /**
                                     * not found on the server: clear the stored body
                                     */
                                    message.mBody = "";
                                    DataStore.getInstance().updateMessageAsync(message);
                                } else {
                                    if (isAdded()) {
                                        Util.getSnackBarWithCustomizeColor(rootView, R.string.network_error).show();
                                    }
                                }
                            }
                        });
            }

            @Override
            public void onError(final Exception exception) {
                if (isAdded()) {
                    Util.getSnackBarWithCustomizeColor(rootView, R.string.network_error).show();
                }
            }
        };

        // Updated before the request, so it reflects the latest navigation even if responses
        // arrive out of order.
        this.messageId = messageId;
        MailTimeStore.getInstance().getMessageAsync(messageId, nCallback);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        if (callbacks != null) callbacks.onDetached();
    }

    /**
     * Move-to loads the labels the thread can move to and shows a picker. Participants is
     * delegated to the activity. Unknown ids return false so they get default handling.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_move_to:
                final String threadId = message.mThreadId;
                if (!TextUtils.isEmpty(threadId)) {
                    final List<MailThread> mMessages = new ArrayList<>();
                    // Holds the activity's thread for the move.
                    mMessages.add(activity.thread);

                    final String accountId = Session.getInstance().getCurrentUser()
                            .mAccount.mAccountId;

                    // Only the observation is moved to the main thread; where the loading runs is
                    // left to loadTagMoveTo. toList() turns the label stream into one list for the
                    // adapter.
                    DataStore.getInstance().loadTagMoveTo(accountId, activity.tag)
                            .toList()
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Action1<List<Label>>() {
                                @Override
                                public void call(final List<Label> labels) {
                                    // The labels can arrive after the fragment detached or the
                                    // activity stopped, and a dialog must not be built for a dead
                                    // window.
                                    if (!isAdded() || !ActivityUtil.isActivityActive((Activity) getActivity())) {
                                        return;
                                    }
                                    final ArrayAdapter<Label> adapter = new ArrayAdapter<>(getContext(), R.layout.listview_item_dialog, labels);
                                    Context ctx = getContext();
                                    AlertDialog.Builder builder = new AlertDialog.Builder(ctx, R.style.MailtimeAlertDialog);
                                    builder.setTitle(R.string.move_to);
                                    builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Picking a label returns it like archive and delete
                                            // do, with a moved-to text that names the label.
                                            Label tag = adapter.getItem(which);
                                            Intent data = new Intent();
                                            data.putExtra("threadId", threadId);
                                            data.putExtra("tag", tag);
                                            data.putExtra("move_folder_message", getString(R.string.moved_to, 1, tag.mDisplayName));
                                            getActivity().setResult(Activity.RESULT_OK, data);
                                            getActivity().finish();
                                        }
                                    });
                                    builder.setNegativeButton(R.string.cancel, null);
                                    AlertDialog dialog = builder.create();
                                    // Checked again right before showing, since the state can
                                    // change while the dialog is built.
                                    if (isAdded() && ActivityUtil.isActivityActive((Activity) getActivity()))
                                        dialog.show();
                                }
                            }, new Action1<Throwable>() {
                                @Override
                                public void call(Throwable throwable) {
                                    throwable.printStackTrace();
                                    // Load failures are only logged and reported; no dialog
                                    // appears.
                                    Crashlytics.logException(throwable);
                                }
                            });
                }
                return true;
            case R.id.action_participants:
                activity.showParticipants();
                return true;
            default:
                return false;
        }
    }

    /**
     * Request 1 comes from composing to a participant. On success it opens a conversation with the
     * returned subject and recipients for the current account. Other results go to the default
     * handling.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The new e-mail to a participant (request 1) opens its own conversation.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            startActivity(ConversationActivity.createIntent(getActivity(), data.getStringExtra("subject"),
                    (RecipientList) data.getParcelableExtra("selected_contact_list"), false, null,
                    Session.getInstance().getCurrentUser().mAccount.mAccountId, true, true));
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Implemented by whoever sets callbacks; each method is called only when callbacks is
     * non-null.
     */
    public interface DetailCallbacks {
        void onNavigated();

        void onDetached();
    }
}
