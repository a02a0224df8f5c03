/*
 * Runs one mail conversation screen, swapping a conversation list, a single-message detail, a
 * participants list and an image preview in the R.id.container slot, while a composer fragment
 * found by R.id.composer stays alongside. onCreate reads the launch extras, then fetches the
 * thread over the network when launched from a notification, loads it from the local store when a
 * thread id is given, or leaves a draft thread to be built on resume. Each path ends in
 * setupComposer and points the shared messages field at the thread's message list. The fields
 * thread, messages, recipients and subject are shared with the fragments, and refreshMessageList
 * copies messages into the list adapter whenever a message, a download or the Wi-Fi state changes.
 * Local broadcasts for new messages and Wi-Fi changes, and the system download-complete broadcast,
 * are registered in onCreate and removed in onDestroy.
 */
package com.pelmezo.android.fullcloud;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.pelmezo.android.fullcloud.adapter.ConversationAdapter;
import com.pelmezo.android.fullcloud.database.ThreadRecord;
import com.pelmezo.android.fullcloud.fragment.ComposerFragment;
import com.pelmezo.android.fullcloud.fragment.ConversationFragment;
import com.pelmezo.android.fullcloud.fragment.ImagePreviewFragment;
import com.pelmezo.android.fullcloud.fragment.MessageDetailFragment;
import com.pelmezo.android.fullcloud.fragment.ParticipantsFragment;
import com.pelmezo.android.fullcloud.fragment.dialog.InputDialogBuilder;
import com.pelmezo.android.fullcloud.messaging.AttachmentDownloader;
import com.pelmezo.android.fullcloud.messaging.MessageHelper;
import com.pelmezo.android.fullcloud.messaging.PermissionHelper;
import com.pelmezo.android.fullcloud.model.Attachment;
import com.pelmezo.android.fullcloud.model.Contact;
import com.pelmezo.android.fullcloud.model.Label;
import com.pelmezo.android.fullcloud.model.MailThread;
import com.pelmezo.android.fullcloud.model.Message;
import com.pelmezo.android.fullcloud.model.Message2;
import com.pelmezo.android.fullcloud.model.RecipientList;
import com.pelmezo.android.fullcloud.network.MessageRequest;
import com.pelmezo.android.fullcloud.network.NetworkCallback;
import com.pelmezo.android.fullcloud.network.ThreadRequest;
import com.pelmezo.android.fullcloud.library.DataStore;
import com.pelmezo.android.fullcloud.library.MailTimeStore;
import com.pelmezo.android.fullcloud.library.Session;
import com.pelmezo.android.fullcloud.library.SharedPreferencesManager;
import com.pelmezo.android.fullcloud.library.Util;
import com.pelmezo.android.fullcloud.util.ActivityUtil;
import com.pelmezo.android.fullcloud.util.AttachmentUtils;
import com.pelmezo.android.fullcloud.util.KeyboardUtils;
import com.pelmezo.android.fullcloud.util.Logger;
import com.mojing.android.R;

import io.realm.Realm;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Receives callbacks from the permission system, the swipe-to-refresh widget (whose onRefresh does
 * nothing here), the input dialog used to rename the subject, the conversation list and the
 * message detail fragment.
 */
public class ConversationActivity extends SplashActivity2 implements ActivityCompat.OnRequestPermissionsResultCallback,
        SwipeRefreshLayout.OnRefreshListener, InputDialogBuilder.ActionListener, ConversationFragment.MessageListener,
        MessageDetailFragment.DetailCallbacks {

    /**
     * Packs every launch option under the extra keys that onCreate reads back. onCreate reads
     * "accountId" only when "from_notification" is true, reads "contacts" only when "threadId" is
     * empty, and reads "subject" in both of those cases.
     */
    public static Intent createIntent(Context context, String subject, RecipientList recipients,
                                      boolean fromNotification, String threadId, String accountId,
                                      boolean isImportant, boolean isComposeAction, boolean isComposeFromContact) {
        Intent intent = new Intent(context, ConversationActivity.class);
        intent.putExtra("subject", subject);
        intent.putExtra("contacts", recipients);
        intent.putExtra("from_notification", fromNotification);
        intent.putExtra("threadId", threadId);
        intent.putExtra("accountId", accountId);
        intent.putExtra("isImportant", isImportant);
        intent.putExtra("isComposeAction", isComposeAction);
        intent.putExtra("isComposeFromContact", isComposeFromContact);
        return intent;
    }

    /**
     * Same as the full builder, with isComposeFromContact passed as false.
     */
    public static Intent createIntent(Context context, String subject, RecipientList recipients,
                                      boolean fromNotification, String threadId, String accountId,
                                      boolean isImportant, boolean isComposeAction) {
        return createIntent(context, subject, recipients, fromNotification, threadId, accountId, isImportant, isComposeAction, false);
    }

    /**
     * Opens an existing thread by id with no tag, by passing a null tag.
     */
    public static Intent createIntent(Context context, String threadId) {
        return createIntent(context, threadId, null);
    }

    /**
     * Carries only the thread id and the tag, so onCreate sees from_notification as false and
     * loads the thread from the local store. onRestoreInstanceState also uses this builder to
     * relaunch the screen.
     */
    public static Intent createIntent(Context context, String threadId, Label tag) {
        return new Intent(context, ConversationActivity.class).putExtra("threadId", threadId).putExtra("tag", tag);
    }

    /**
     * Main-thread Realm opened in onCreate, passed to Session.initUserByAccountId by
     * ensureSession, and closed in onDestroy.
     */
    private Realm realm;
    public View rootView;
    public ComposerFragment composerFragment;
    public ConversationFragment conversationFragment;
    /**
     * Usually looked up again by the "emailDetail" tag before use, since the fragment manager may
     * hold an instance created earlier; getCurrentMessage uses it to decide which message counts
     * as current.
     */
    MessageDetailFragment detailFragment;
    private ParticipantsFragment participantsFragment;
    private ImagePreviewFragment imagePreviewFragment;

    public String subject;            // subject of conversation
    /**
     * Null until a load finishes or a draft is built; the notification path sets a placeholder
     * with no messages right away and replaces it when the network reply comes in.
     */
    public MailThread thread;
    public String threadId;
    /**
     * Set from the intent only on the notification path; otherwise onCreate falls back to the
     * account of the current session user.
     */
    private String accountId;
    public Label tag;
    /**
     * Recipients for the composer and the participants list; taken from the last message of a
     * loaded thread, or from the "contacts" extra for a new mail.
     */
    public RecipientList recipients;
    /**
     * MessageList will be displayed if it is initialized as true
     */
    boolean showConversation;
    public boolean composeFromContact;
    public boolean composeAction;
    public boolean fromNotification;
    /**
     * After a thread loads this is normally the same list object as thread.mMessages, so messages
     * added to the thread are seen here and by refreshMessageList without copying.
     */
    public List<Message> messages = new ArrayList<>();

    /**
     * Both are created in onCreate and registered with LocalBroadcastManager.
     */
    private BroadcastReceiver newMessageReceiver, wifiReceiver;

    /**
     * Looks up the finished download by its id in DownloadManager and logs its title when it
     * succeeded. The list is redrawn whatever the status, and also when the cursor has no row, so
     * an attachment's row updates after a failed download too.
     */
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            DownloadManager.Query q = new DownloadManager.Query();
            q.setFilterById(extras.getLong(DownloadManager.EXTRA_DOWNLOAD_ID));
            DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            Cursor cursor = manager.query(q);
            if (cursor.moveToFirst()) {
                int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                if (status == DownloadManager.STATUS_SUCCESSFUL) {
                    Logger.logDebug("file downloaded - "+cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_TITLE)));
                }
            }
            refreshMessageList();
        }
    };

    /**
     * When true, showParticipants shows the recipients field instead of the contacts of the
     * current message.
     */
    public boolean useSavedRecipients = false;
    /**
     * When set, onBackPressed hands it back to the caller with RESULT_OK and finishes.
     */
    public Intent resultIntent = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reacts only to new-message broadcasts for the signed-in account and for the thread on
        // screen.
        newMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String message  = intent.getStringExtra("message");
                String accountId = intent.getStringExtra("accountId");
                // Reads the current user's account directly, so a signed-in user must exist when
                // such a broadcast arrives.
                boolean isMyAccount = TextUtils.equals(accountId, Session.getInstance().getCurrentUser().mAccount.mAccountId);
                String threadId = intent.getStringExtra("threadId");
                // TextUtils.equals treats two nulls as equal, so with no thread loaded a broadcast
                // that also lacks a threadId still counts as a match.
                boolean equalThread = TextUtils.equals(threadId, (thread != null) ? thread.mThreadId : null);
                if(isMyAccount && equalThread) {
                    Log.d("robin", "Got message: " + message);
                    // Fetches the message only while a conversation list exists; fetchNewMessage
                    // then skips ids that are already in messages.
                    if (conversationFragment != null) {
                        String messageId = intent.getStringExtra("messageId");
                        fetchNewMessage(messageId);
                    }
                }
            }
        };

        // Any Wi-Fi state broadcast only redraws the list from the messages already held.
        wifiReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                ConversationActivity.this.refreshMessageList();
            }
        };

        // Status-bar color can only be set on API 21 and later; it uses a darkened shade of the
        // app's blue.
        if(Build.VERSION.SDK_INT >= 21) {
            int statusBarColor = ActivityUtil.darkenColor(getResources().getColor(R.color.mailtime_blue));
            getWindow().setStatusBarColor(statusBarColor);
        }

        // These two actions arrive through LocalBroadcastManager, so only broadcasts sent inside
        // the app's own process reach these receivers.
        LocalBroadcastManager.getInstance(this).registerReceiver(newMessageReceiver, new IntentFilter("com.pelmezo.intent.newMsg"));
        LocalBroadcastManager.getInstance(this).registerReceiver(wifiReceiver, new IntentFilter("com.pelmezo.intent.wifiStateChanged"));

        final Intent intent = getIntent();

        threadId = intent.getStringExtra("threadId");
        Logger.logDebug("mThreadId: " + threadId);
        tag = intent.getParcelableExtra("tag");
        fromNotification = intent.getBooleanExtra("from_notification", false);
        composeAction = intent.getBooleanExtra("isComposeAction", false);
        composeFromContact = intent.getBooleanExtra("isComposeFromContact", false);


        // Notification launch: clears the "notification_in_queue" counter, sets a placeholder
        // thread with empty tag and message lists so that thread is not null, and fetches the real
        // thread from the network.
        if(fromNotification) {
            ArrayList<Label> tags = new ArrayList<>();
            ArrayList<Message> messages = new ArrayList<>();
            SharedPreferencesManager.putInt("notification_in_queue", 0);
            accountId = intent.getStringExtra("accountId");
            subject = intent.getStringExtra("subject");
            final String threadId = this.threadId;
            thread = new MailThread(threadId, accountId, subject, 0, 0, null, null, tags, messages, false, false, false, 0);
            // Indeterminate dialog titled with the subject; it is dismissed on both success and
            // error.
            final ProgressDialog dialog = ProgressDialog.show(this, "Loading Thread", subject, true);
            NetworkCallback callback = new NetworkCallback() {
                @Override
                public void onSuccess(Object data) {
                    // The network reply replaces the placeholder, and recipients come from its
                    // last message.
                    MailThread updatedThread = (MailThread) data;
                    ConversationActivity.this.thread = updatedThread;
                    recipients = ConversationActivity.this.thread.getLastMessage().mContactList;

                    // Realm instances are tied to the thread that opened them, so the background
                    // task opens its own instance, writes the thread inside a transaction and
                    // closes it afterwards.
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            final Realm realm = Realm.getDefaultInstance();
                            realm.executeTransaction(new Realm.Transaction() {
                                @Override
                                public void execute(Realm transactionRealm) {
                                    ThreadRecord.fromThread(ConversationActivity.this.thread, realm);
                                }
                            });

                            realm.close();
                            return null;
                        }
                    }.execute();

                    // This runs right away and does not wait for the background Realm write to
                    // finish. A thread not yet in the store gets its chat list here.
                    ensureConversationFragment();
                    // Sets up the composer, points messages at the fetched thread and starts
                    // loading the last message's body.
                    onThreadLoaded();
                    dialog.dismiss();
                }

                @Override
                public void onError(Exception e) {
                    Logger.logDebugWithThrowable("", e);
                    // On error the placeholder thread stays in place and a snackbar on rootView
                    // reports the invalid thread id.
                    Util.getSnackBarWithCustomizeColor(rootView, R.string.invalid_thread_id).show();
                    dialog.dismiss();
                }
            };
            new ThreadRequest(threadId, callback).addToQueue();
        }

        // Opened before ensureSession, which passes this instance to Session.
        realm = Realm.getDefaultInstance();
        // On the notification path accountId came from the intent; otherwise the current account
        // is used, and ensureSession below relies on this value already being set.
        if (TextUtils.isEmpty(accountId)) {
            accountId = Session.getInstance().getCurrentUser().mAccount.mAccountId;
        }

        ensureSession();

        // This branch also runs on notification launches, since they carry a thread id, so the
        // local load and the network request both run and whichever callback comes last sets
        // thread.
        if (!TextUtils.isEmpty(threadId)) {

            String threadId = this.threadId;
            /*
             * Init thread from local DB
             */
            if (!TextUtils.isEmpty(threadId)) {
                // Loads the thread from the local store; results are delivered on the main thread,
                // after onCreate has returned and the layout exists.
                MailTimeStore.getInstance()
                        .loadThread(threadId)
                        .compose(bindToLifecycle())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1() {
                            @Override
                            public void call(Object data) {
                                // A null result means the thread is not stored locally, and the
                                // else branch below builds an empty draft thread instead.
                                MailThread mailThread = (MailThread) data;

                                Logger.logDebug("");
                                ConversationActivity.this.thread = mailThread;
                                if (ConversationActivity.this.thread != null) {  // thread exists in the local DB
                                    Message2 lastMessage = ConversationActivity.this.thread.getLastMessage();
                                    ConversationActivity.this.subject = thread.mSubject;
                                    // When thread.isUnread() returns true the conversation list is
                                    // shown; otherwise the detail of the last message opens
                                    // directly.
                                    showConversation = ConversationActivity.this.thread.isUnread();
                                    // On notification launches recipients stay null here, because
                                    // the network callback sets them from its own copy of the
                                    // thread.
                                    recipients = fromNotification ? null : lastMessage.mContactList;
                                    messages = ConversationActivity.this.thread.mMessages;

                                    if (ConversationActivity.this.showConversation) {
                                        ensureConversationFragment();
                                    } else {
                                        // Opens the last message's detail with a second argument
                                        // of false and without adding to the back stack, so Back
                                        // leaves the screen instead of returning to a list.
                                        final String messageId = ConversationActivity.this.thread.getLastMessage().mMessageId;
                                        // An existing fragment under the "emailDetail" tag is
                                        // reused, and then no transaction is committed.
                                        detailFragment = (MessageDetailFragment) getSupportFragmentManager().findFragmentByTag("emailDetail");
                                        if (detailFragment == null) {
                                            detailFragment = MessageDetailFragment.newInstance(messageId, false);
                                            detailFragment.callbacks = ConversationActivity.this;

                                            // ActivityUtil.isActivityActive guards the commit so
                                            // that no fragment transaction is committed while the
                                            // activity is not active.
                                            if (!detailFragment.isAdded() && ActivityUtil.isActivityActive(ConversationActivity.this)) {
                                                getSupportFragmentManager().beginTransaction()
                                                        .replace(R.id.container, detailFragment, "emailDetail")
                                                        .commit();
                                            }
                                        }
                                    }

                                    onThreadLoaded();
                                } else {
                                    initDraftThread();
                                }

                                // Threads still in their initial sync get further messages loaded
                                // separately and put in front of the ones already held.
                                if (mailThread != null && mailThread.mIsInInitialSync) {
                                    MailTimeStore.getInstance()
                                            .loadUnsyncMessage(mailThread)
                                            .observeOn(AndroidSchedulers.mainThread())
                                            .subscribe(new Action1() {
                                                @Override
                                                public void call(Object data) {
                                                    // Each returned message is inserted at index 0 in
                                                    // turn, so the returned order is reversed: with [x]
                                                    // already held and [a, b, c] returned, the list
                                                    // becomes [c, b, a, x].
                                                    List list = (List) data;

                                                    if (ConversationActivity.this.thread != null) {
                                                        if (ConversationActivity.this.thread.mMessages == null) {
                                                            ConversationActivity.this.thread.mMessages = new ArrayList<>();
                                                        }
                                                        for (Message m : (List<Message>) list) {
                                                            ConversationActivity.this.thread.mMessages.add(0, m);
                                                        }
                                                        // The sync flag is copied again from the account, so
                                                        // the thread stops counting as syncing once the
                                                        // account reports that its sync has finished.
                                                        ConversationActivity.this.thread.mIsInInitialSync = Session.getInstance().getCurrentUser().mAccount.isInitialSync();
                                                    }
                                                    // The conversation fragment gets the same returned
                                                    // list to show in front of its rows.
                                                    if (conversationFragment != null && list != null) {
                                                        conversationFragment.prependMessages(list);
                                                    }
                                                }
                                            }, new Action1() {
                                                // Errors from this extra load are dropped, and
                                                // nothing happens on completion.
                                                @Override
                                                public void call(Object o) {

                                                }
                                            }, new Action0() {
                                                @Override
                                                public void call() {

                                                }
                                            });
                                }
                            }
                        }, new Action1() {
                            // A failed local load is only printed.
                            @Override
                            public void call(Object throwable) {

                                ((Throwable) throwable).printStackTrace();
                            }
                        }, new Action0() {
                            @Override
                            public void call() {
                                Logger.logDebug("");
                            }
                        })
                ;
            }
        } else {
            // No thread id means a new mail: recipients and subject come from the intent, the list
            // view is wanted, and onResume builds the draft thread because thread is still null.
            recipients = intent.getParcelableExtra("contacts");
            subject = intent.getStringExtra("subject");
            showConversation = true;
        }

        // The system download-complete broadcast is registered on the activity itself, not through
        // LocalBroadcastManager, and is unregistered in onDestroy.
        registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        // The layout is inflated last; the main-thread callbacks above, and setupComposer's lookup
        // of R.id.composer, run only after onCreate returns.
        setContentView(R.layout.activity_conversation);
        rootView = findViewById(R.id.conversation);
    }

    /**
     * Codes 2 and 4 belong to the composer and are forwarded to it. Code 8 is the storage
     * permission asked for before an attachment download in onMessageAction.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 2 || requestCode == 4) {
            if (composerFragment != null) {
                composerFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        } else if (requestCode == 8) {
            // Any result other than PERMISSION_GRANTED cancels the download and only redraws the
            // list.
            boolean allGranted = true;
            for(int result: grantResults) {
                if(result != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }

            if(!allGranted) {
                refreshMessageList();
            } else {
                // The attachment was saved in AttachmentDownloader before the request, because the
                // permission result does not carry it.
                Attachment attachment = AttachmentDownloader.getCurrentAttachment();
                startAttachmentDownload(attachment);
            }
        }
    }


    /**
     * Builds a thread with a null id from the current subject and recipients, and gives the field
     * messages the same new list, so appended messages show in both.
     */
    final void initDraftThread() {
        final ArrayList<Label> tags = new ArrayList<>();
        final ArrayList<Message> messages = new ArrayList<>();
        thread = new MailThread(null, accountId, subject, 0, 0, recipients != null ? recipients.getAllRecipients() : null,
                null, tags, messages, false, false, false, 0);
        ConversationActivity.this.messages = messages;

        // The list fragment is added only when showConversation was set; the composer is set up in
        // every case.
        if (showConversation) {
            ensureConversationFragment();
        }
        setupComposer();
    }

    /**
     * Instead of restoring state, relaunches a fresh screen for the saved thread, or goes to
     * MainActivity when there was none, using FLAG_ACTIVITY_CLEAR_TOP, then finishes this
     * instance.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        threadId = savedInstanceState.getString("threadId");
        tag = savedInstanceState.getParcelable("tag");

        Intent destIntent;
        if (TextUtils.isEmpty(threadId)) {
            destIntent = new Intent(this, MainActivity.class);
        } else {
            destIntent = ConversationActivity.createIntent(this, threadId, tag);
        }
        destIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        startActivity(destIntent);
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-binds the session user in case another account became current while the screen was in
        // the background.
        ensureSession();

        // The first resume without a threadId builds the draft thread, with a new empty message list.
        if (TextUtils.isEmpty(threadId) && thread == null) {
            initDraftThread();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("threadId", threadId);
        outState.putParcelable("tag", tag);
    }

    /**
     * Closes the Realm and removes all three receivers before the superclass teardown.
     */
    @Override
    protected void onDestroy() {

        if (realm != null) {
            realm.close();
        }
        unregisterReceiver(downloadReceiver);

        LocalBroadcastManager.getInstance(this).unregisterReceiver(newMessageReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(wifiReceiver);

        super.onDestroy();
    }

    @Override
    public void onRefresh() {
    }

    /**
     * Messages without an id have not been sent yet and cannot be opened. The detail is added to
     * the back stack, so Back returns to the list.
     */
    @Override
    public void onMessageOpened(Message message) {

        if (message.mMessageId == null) {
            return;
        }

        // A detail fragment already held under the "emailDetail" tag is reused as it is; only a
        // newly created one gets this message's id.
        detailFragment = (MessageDetailFragment) getSupportFragmentManager().findFragmentByTag("emailDetail");
        if (detailFragment == null) {
            detailFragment = MessageDetailFragment.newInstance(message.mMessageId, true);
            detailFragment.callbacks = ConversationActivity.this;
        }

        if (!detailFragment.isAdded() && ActivityUtil.isActivityActive(this)) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, detailFragment, "emailDetail")
                    .addToBackStack(null)
                    .commit();
        }
        if (composerFragment != null) {
            composerFragment.hideKeyboard();
        }
    }

    /**
     * Shows a menu of actions for the message. Messages without an id are ignored.
     */
    @Override
    public void onMessageReply(final Message message) {
        if (message.mMessageId == null) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MailtimeAlertDialog);
        final List<String> itemList = Arrays.asList(getResources().getStringArray(R.array.message_long_click_dialog));
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.listview_item_dialog, itemList);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

                // Maps the picked menu title to an action type: Reply gives 0, Forward gives 2 and
                // any other title gives 1, the same numbering that setComposeMode uses for reply,
                // reply-all and forward.
                String title = adapter.getItem(id);
                int actionType = 1;
                if (title.equals(getString(R.string.reply))) {
                    actionType = 0;
                } else if (title.equals(getString(R.string.forward))) {
                    actionType = 2;
                }

                detailFragment = (MessageDetailFragment) getSupportFragmentManager().findFragmentByTag("emailDetail");
                if (detailFragment == null) {
                    detailFragment = MessageDetailFragment.newInstance(message.mMessageId, actionType);
                    detailFragment.callbacks = ConversationActivity.this;
                }

                if (!detailFragment.isAdded() && ActivityUtil.isActivityActive(ConversationActivity.this)) {
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.container, detailFragment, "emailDetail")
                            .addToBackStack(null)
                            .commit();
                }
                if (composerFragment != null) {
                    composerFragment.hideKeyboard();
                }
            }
        });
        // The dialog is shown only while the activity is active.
        if (ActivityUtil.isActivityActive(this)) {
            builder.show();
        }
    }

    /**
     * Returns true only when a storage permission request was started for a missing file; every
     * other path returns false.
     */
    @Override
    public boolean onMessageAction(int index, Message message) {

        message.getVisibleFiles();
        // A tap outside the attachment list (index -1 or too large) does nothing.
        if(index >= 0 && message.getVisibleFiles().size() > index) {
            final Attachment attachment = (Attachment) message.getVisibleFiles().get(index);
            if (MessageHelper.isImageAttachment(attachment)) {
                imagePreviewFragment = (ImagePreviewFragment) getSupportFragmentManager().findFragmentByTag("imagePreview");
                if (imagePreviewFragment == null) {
                    imagePreviewFragment = ImagePreviewFragment.newInstance2();
                }

                // Finds the message's position in the list, first by equals and then by matching
                // message id; the preview fragment uses it as its section.
                int section = messages.indexOf(message);
                if (section < 0) {
                    // Can't find the section with the message
                    for (int i = 0; i < messages.size(); i++) {
                        if (TextUtils.equals(message.mMessageId, messages.get(i).mMessageId)) {
                            section = i;
                            break;
                        }
                    }
                }
                // When the message is not found in messages, the preview opens at section 0 and
                // image 0.
                if (section >= 0 && index >= 0) {
                    imagePreviewFragment.targetIndex = index;
                    imagePreviewFragment.targetSection = section;
                } else {
                    imagePreviewFragment.targetIndex = 0;
                    imagePreviewFragment.targetSection = 0;
                }
                // The preview replaces the container content and hides the composer, and Back
                // returns to the previous view.
                if (ActivityUtil.isActivityActive(this)) {
                    getSupportFragmentManager()
                            .beginTransaction()
                            .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                            .replace(R.id.container, imagePreviewFragment, "imagePreview")
                            .hide(composerFragment)
                            .addToBackStack(null)
                            .commit();
                }
                if (composerFragment != null) {
                    composerFragment.hideKeyboard();
                }
            } else {

                // Non-image attachments live at a path built from their file name; the content Uri
                // is built through the FileProvider authority "<package>.provider" before the
                // file's existence is checked.
                String filePath = AttachmentUtils.attachmentPath(attachment.mFileName);
                final File file = new File(filePath);
                Uri path = FileProvider.getUriForFile(ConversationActivity.this, getApplicationContext().getPackageName() + ".provider", file);

                // For a missing file the attachment is remembered and WRITE_EXTERNAL_STORAGE is
                // requested with code 8; the download starts from the callback here or from
                // onRequestPermissionsResult.
                if (!file.exists()) {
                    AttachmentDownloader.setCurrentAttachment(attachment);
                    PermissionHelper.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            8, new PermissionHelper.PermissionResultCallback() {
                                @Override
                                public void onAllGranted() {
                                    startAttachmentDownload(attachment);
                                }

                                @Override
                                public void onDenied() {
                                    refreshMessageList();
                                }
                            });
                    return true;
                } else {
                    // An existing file is opened with a viewer chosen by its extension's MIME
                    // type, with read access granted on the Uri; when no app can handle it the
                    // exception is only printed.
                    String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(AttachmentUtils.fileExtension(filePath));
                    Intent shareIntent = new Intent(Intent.ACTION_VIEW);
                    shareIntent.setDataAndType(path, mimeType);
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    try {
                        startActivity(shareIntent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return false;
    }


    /**
     * Downloads only when external storage is mounted; otherwise it redraws the list and shows a
     * toast. Completion comes back through downloadReceiver.
     */
    private void startAttachmentDownload(Attachment attachment) {
        if (AttachmentDownloader.isExternalStorageMounted()) {
            AttachmentDownloader.downloadAttachment(ConversationActivity.this, attachment);
        } else {
            refreshMessageList();
            Toast.makeText(ConversationActivity.this, R.string.external_storage_not_mounted,
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onListTouchUp() {

        if (composerFragment != null) {
            composerFragment.hideKeyboard();
        }
    }

    /**
     * Despite the callback's name, the dialog asks whether to resend the message: the positive
     * button sends it again through the composer, and the negative one deletes it.
     */
    @Override
    public void onMessageDelete(final Message message) {

        final AlertDialog dialog = new AlertDialog.Builder(ConversationActivity.this, R.style.MailtimeAlertDialog)
                .setMessage(R.string.resend_dialog_message)
                .setPositiveButton(R.string.resend_dialog_positive_btn, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        if (composerFragment != null) {
                            composerFragment.sendMessage(message);
                        }
                    }
                })
                .setNegativeButton(R.string.resend_dialog_negative_btn, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The message is removed from thread.mMessages before the list is redrawn,
                        // so its row disappears right away while the delete in the store runs
                        // asynchronously; store errors are printed and sent to Crashlytics.
                        thread.mMessages.remove(message);
                        refreshMessageList();
                        DataStore.getInstance().deleteMessage(message, thread)
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Action1() {
                                    @Override
                                    public void call(Object o) {

                                    }
                                }, new Action1() {
                                    @Override
                                    public void call(Object throwable) {
                                        ((Throwable) throwable).printStackTrace();
                                        Crashlytics.logException((Throwable) throwable);
                                    }
                                });

                    }
                })
                .create();
        // Dialog buttons exist only once the dialog is shown, so the red color for the negative
        // button is applied in the show listener.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog1) {
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.mailtime_red));
            }
        });
        if (ActivityUtil.isActivityActive(this)) {
            dialog.show();
        }
    }


    @Override
    public void onBackPressed() {

        // The superclass handles Back first, for example by popping a fragment; if a result intent
        // is set, it is then reported and the activity finishes.
        super.onBackPressed();

        if(resultIntent!=null){

            setResult(RESULT_OK, resultIntent);
            finish();
        }
    }

    /**
     * Stores the new recipients and passes them to the participants list; the composer's draft
     * recipients change only when isDraft is true.
     */
    public void updateRecipients(RecipientList recipients, boolean isDraft) {

        this.recipients = recipients;
        if (participantsFragment != null) {
            participantsFragment.setRecipients(recipients);
        }
        if (composerFragment != null) {
            if (isDraft) {
                composerFragment.draftRecipients = recipients;
            }
        }
    }

    /**
     * Sets reply-all mode on the composer without animation; onNavigated below does the same.
     */
    @Override
    public void onDetached() {
        Logger.logDebug("");
        if (composerFragment != null) {
            composerFragment.setReplyAllMode(false);
        }
    }

    @Override
    public void onNavigated() {
        Logger.logDebug("");
        if (composerFragment != null) {
            composerFragment.setReplyAllMode(false);
        }
    }

    /**
     * Only action type 1 with RESULT_OK and a non-empty result renames the subject and updates the
     * toolbar title; other results are ignored.
     */
    @Override
    public void onAction(int actionType, int resultCode, String result) {

        if (actionType == 1 && resultCode == Activity.RESULT_OK) {
            if (!TextUtils.isEmpty(result)) {
                subject = result;
                if (conversationFragment != null) {
                    ((TextView) conversationFragment.toolbar.findViewById(R.id.conversation_title)).setText(subject);
                }
            }
        }
    }

    /**
     * Adds a message that was just sent or received to the thread, to the list on screen and to
     * the store.
     */
    public final void appendMessage(Message message) {

        thread.mLastMessageTimestamp = message.mDate;

        // Participants are de-duplicated by email: with participants a@ and b@ and recipients b@
        // and c@, only c@ is added.
        Set<String> set = new HashSet<>();
        for (Contact contact : thread.mParticipants) {
            set.add(contact.mEmail);
        }

        for (Contact contact : message.getRecipients()) {
            if (set.add(contact.mEmail)) {
                thread.mParticipants.add(contact);
            }
        }

        // The snippet is updated when the thread has no messages or its last message did not fail
        // to send.
        if (thread.mMessages.isEmpty() || !MessageHelper.hasFailed(thread.mMessages.get(thread.mMessages.size() - 1))) {
            thread.updateSnippet(message);
        }
        thread.mMessages.add(message);
        thread.mMessageIdList.add(message.mMessageId);


        /*
         * Conversation fragment maybe not inited
         */

        if (conversationFragment != null) {
            // Rows are added to the adapter directly and the list scrolls to the new last row;
            // this is skipped until the fragment has its adapter and list.
            if (conversationFragment.messageAdapter != null && conversationFragment.messageList != null) {
                ConversationAdapter adapter = conversationFragment.messageAdapter;
                adapter.items.add(message);
                adapter.notifyItemInserted(adapter.getItemCount() - 1);
                conversationFragment.messageList.smoothScrollToPosition(conversationFragment.messageAdapter.getItemCount() - 1);
                conversationFragment.bindConversationInfo();
            }
        }

        if (composerFragment != null) {
            composerFragment.refreshEditMode();
        }

        // composeAction is a one-time flag: the first appended message clears it and rebinds the
        // conversation info.
        if (conversationFragment != null && composeAction) {
            composeAction = false;
            conversationFragment.bindConversationInfo();
        }

        // Persists the message and thread asynchronously; failures are printed and sent to
        // Crashlytics.
        DataStore.getInstance().insertMessage(message, thread)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1() {
                    @Override
                    public void call(Object o) {
                    }
                }, new Action1() {
                    @Override
                    public void call(Object throwable) {
                        ((Throwable) throwable).printStackTrace();
                        Crashlytics.logException((Throwable) throwable);
                    }
                });

        // A message with an id but no body starts a fetch of the last message's body.
        if (message.mBody == null && !TextUtils.isEmpty(message.mMessageId)) {
            loadLastMessageBody();
        }
    }


    /**
     * Scans from the newest message back for one with no id yet, that is, not yet confirmed as
     * sent, which MessageHelper.isSameMessage matches; returns null when none matches.
     */
    public final Message findPendingMessage(Message message) {

        for (int i = messages.size() - 1; i >= 0; i--) {
            Message message1 = messages.get(i);
            if (TextUtils.isEmpty(message1.mMessageId) && MessageHelper.isSameMessage(message1, message)) {
                return message1;
            }
        }
        return null;
    }

    /**
     * Marks the message only if messages contains it, and posts the redraw to the UI thread so
     * this can be called from a background thread.
     */
    public final void markMessageFailed(Message message) {

        if (messages.indexOf(message) >= 0) {
            message.failToSend = true;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshMessageList();
                }
            });
        }
    }

    /**
     * Removes a shown detail fragment and pops the back stack, then puts the conversation list in
     * the container. executePendingTransactions makes the list fragment attached by the time this
     * method returns.
     */
    public final void showConversationFragment() {

        detailFragment = (MessageDetailFragment) getSupportFragmentManager().findFragmentByTag("emailDetail");
        if (detailFragment != null && detailFragment.isAdded() && ActivityUtil.isActivityActive(this)) {
            getSupportFragmentManager().beginTransaction()
                    .remove(detailFragment)
                    .commit();
            getSupportFragmentManager().popBackStack();
        }

        conversationFragment = ((ConversationFragment) getSupportFragmentManager().findFragmentByTag("conversionFragment"));
        if (conversationFragment == null) {
            conversationFragment = ConversationFragment.newInstance();
        }
        if (!conversationFragment.isAdded() && ActivityUtil.isActivityActive(this)) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, conversationFragment, "conversionFragment")
                    .commit();
            getSupportFragmentManager().executePendingTransactions();
        }
    }

    /**
     * With no detail shown, returns the newest message, or null for an empty list. With a detail
     * shown, returns the detail's loaded message or the message whose id matches the detail's id,
     * and null when neither exists.
     */
    public final Message getCurrentMessage() {

        if (detailFragment == null || !detailFragment.isAdded()) {
            if (messages.isEmpty()) {
                return null;
            } else {
                return messages.get(messages.size() - 1);
            }
        } else {
            if (detailFragment.message != null) {
                return detailFragment.message;
            }

            for (Message message : messages) {
                if (TextUtils.equals(message.mMessageId, detailFragment.messageId)) {
                    return message;
                }
            }
        }

        return null;
    }

    /**
     * Ignores ids already in messages, so a repeated broadcast does not add the message twice.
     * Otherwise it fetches the message and appends it; a failed fetch is only logged.
     */
    public final void fetchNewMessage(final String messageId) {

        for (Message message : messages) {
            if (TextUtils.equals(message.mMessageId, messageId)) {
                return;
            }
        }
        NetworkCallback callback = new NetworkCallback() {
            @Override
            public void onSuccess(Object data) {
                Message message = (Message) data;
                ConversationActivity.this.appendMessage(message);
            }

            @Override
            public void onError(Exception e) {
                Log.d("notification", "this message: " + messageId + " does not exist!");
            }
        };
        new MessageRequest(messageId, callback).addToQueue();
    }

    /**
     * Chooses which recipients to list: the saved ones when useSavedRecipients is set or no
     * current message exists, otherwise the current message's contacts.
     */
    public final void showParticipants() {

        RecipientList currentRecipients;
        if (useSavedRecipients) {
            currentRecipients = recipients;
        } else if (getCurrentMessage() == null) {
            currentRecipients = recipients;
        } else {
            currentRecipients = getCurrentMessage().mContactList;
        }
        // When thread is null the multiple flag defaults to true; otherwise it is the result of
        // thread.isUnread().
        boolean multiple = thread != null ? thread.isUnread() : true;

        // The fragment is kept across calls; later calls only update its recipients.
        if (participantsFragment == null) {
            participantsFragment = ParticipantsFragment.newInstance(currentRecipients, multiple);
        } else {
            participantsFragment.setRecipients(currentRecipients);
        }

        if (!participantsFragment.isAdded() && ActivityUtil.isActivityActive(this)) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .hide(composerFragment)
                    .replace(R.id.container, participantsFragment, "participants")
                    .addToBackStack(null)
                    .commit();

            if (composerFragment != null) {
                composerFragment.hideKeyboard();
            }
        }
    }

    /**
     * Mode 0 sets reply, 1 sets reply-all and 2 forwards the current message; any other value, or
     * a missing composer, does nothing.
     */
    public final void setComposeMode(int mode, boolean animation) {
        if (composerFragment == null) {
            return;
        }

        if (mode == 0) {
            composerFragment.setReplyMode(animation);
        } else if (mode == 1) {
            composerFragment.setReplyAllMode(animation);
        } else if (mode == 2) {
            composerFragment.forwardMessage();
        }
    }

    /**
     * Finds the conversation fragment, or creates and shows it if none exists yet
     */
    final void ensureConversationFragment() {

        // Unlike showConversationFragment, this neither removes a detail fragment nor executes the
        // transaction at once, and an existing fragment under the tag is kept without being added
        // again.
        conversationFragment = ((ConversationFragment) getSupportFragmentManager().findFragmentByTag("conversionFragment"));
        if (conversationFragment == null) {
            conversationFragment = ConversationFragment.newInstance();
            if (!conversationFragment.isAdded() && ActivityUtil.isActivityActive(this)) {
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, conversationFragment, "conversionFragment")
                        .commit();
            }
        }
    }

    /**
     * Sets up the composer first, then points messages at the thread's messages only when there
     * are some, so an empty thread leaves messages unchanged.
     */
    final void onThreadLoaded() {

        setupComposer();
        if (thread != null && thread.mMessages != null && !thread.mMessages.isEmpty()) {
            messages = thread.mMessages;

            if (conversationFragment != null) {
                // Jumps to the newest message without animation.
                conversationFragment.scrollToBottom(false);
            }
        }

        loadLastMessageBody();
    }

    /**
     * The composer comes from the layout by id, so it must exist there; its keyboard listener
     * keeps the list at the bottom when the keyboard opens and shifts it when the root view's
     * height changes.
     */
    private void setupComposer() {

        composerFragment = (ComposerFragment) getSupportFragmentManager().findFragmentById(R.id.composer);
        composerFragment.keyboardListener = new KeyboardUtils.KeyboardListener() {
            @Override
            public void onKeyboardUp(int keyboardHeight) {
                if (conversationFragment != null) {
                    conversationFragment.scrollToBottom(true);
                }
            }

            @Override
            public void onKeyboardDown(int dif) {
            }

            @Override
            public void onRootHeightChanged(int dif) {
                if (conversationFragment != null) {
                    if (conversationFragment.messageList != null) {
                        conversationFragment.messageList.scrollBy(0, dif);
                    }
                }
            }

            @Override
            public boolean isWatching() {
                return true;
            }
        };
        // The compose flag from the intent marks a send as pending, and the keyboard then opens
        // 400 ms later.
        composerFragment.sendPending = composeAction;
        if (composerFragment.sendPending) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    composerFragment.showKeyboard();
                }
            }, 400L);
        }
        // On notification launches the composer gets this activity as its owner and edit mode 1;
        // otherwise its current edit mode is applied again, unless the composer's own activity
        // came from a notification.
        if (fromNotification) {
            composerFragment.conversationActivity = (ConversationActivity) composerFragment.getActivity();
            composerFragment.editMode = 1;
            composerFragment.setEditMode(composerFragment.editMode);
        } else if (!composerFragment.conversationActivity.fromNotification)
            composerFragment.setEditMode(composerFragment.editMode);
    }

    /**
     * Fetches a body only for the thread's last message, and only when it has an id but a null
     * body. The result is set in memory on the main thread.
     */
    public final void loadLastMessageBody() {
        if (thread == null || thread.mMessages == null || thread.mMessages.isEmpty()) {
            return;
        }

        final Message lastMessage = thread.getLastMessage();
        if (lastMessage != null && lastMessage.mBody == null && !TextUtils.isEmpty(lastMessage.mMessageId)) {
            MailTimeStore.getInstance()
                    .fetchMessageBody(Session.getInstance().getCurrentUser().mAccount.mAccountId, lastMessage)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1() {
                        @Override
                        public void call(Object message) {
                            Message resultMessage = (Message) message;
                            Logger.logDebug("body = " + resultMessage.mBody);
                            lastMessage.mBody = resultMessage.mBody;
                        }
                    }, new Action1() {
                        @Override
                        public void call(Object throwable) {
                            ((Throwable) throwable).printStackTrace();
                            // a missing message body on the server is stored as empty
                            if (throwable instanceof retrofit2.HttpException
                                    && 404 == ((retrofit2.HttpException) throwable).code()) {
                                lastMessage.mBody = "";
                                // Because the fetch runs only for a null body, storing "" keeps
                                // later calls from fetching it again, and the update in the store
                                // keeps that across restarts.
                                DataStore.getInstance().updateMessageAsync(lastMessage);
                            }
                        }
                    });
        }
    }


    /**
     * Copies messages into the adapter's list position by position and then trims the extra rows:
     * with 5 rows and 3 messages, rows 0 to 2 are overwritten and index 3 is removed twice,
     * leaving 3. Nothing happens while the fragment or its adapter is missing.
     */
    public final void refreshMessageList() {

        if (conversationFragment != null) {
            List newMessages = messages;
            if (conversationFragment.messageAdapter != null) {
                ConversationAdapter adapter = conversationFragment.messageAdapter;
                // overwrite the adapter's list in place with the current messages
                for (int i = 0; i < newMessages.size(); i++) {
                    if (i < adapter.items.size()) {
                        ((List) adapter.items).set(i, newMessages.get(i));
                    } else {
                        ((List) adapter.items).add(newMessages.get(i));
                    }
                }
                while (adapter.items.size() > newMessages.size()) {
                    adapter.items.remove(newMessages.size());
                }
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Copies the thread's subject into the subject field; it does nothing while no thread is
     * loaded.
     */
    public final void syncSubjectFromThread() {

        if (thread != null) {
            subject = thread.mSubject;
        }
    }

    /**
     * Re-initialises the session user when none exists or the current one belongs to another
     * account. It uses the main-thread Realm, so onCreate must open it before calling this.
     */
    private void ensureSession() {

        if (Session.getInstance().getCurrentUser() == null
                || !TextUtils.equals(Session.getInstance().getCurrentUser().mAccount.mAccountId, accountId)) {
            Session.getInstance().initUserByAccountId(accountId, realm);
        }
    }
}
