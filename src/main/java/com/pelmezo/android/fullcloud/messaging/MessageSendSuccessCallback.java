/*
 * Handles the server's copy of a sent message. It gives that copy the local id, clears its failure
 * flag, adds the sent tag when no tags came back, and removes the original from the pending list.
 * A thread without an id gets a new MailThread built from the copy. Storing runs asynchronously
 * with MarkImportantAction following it, while onSent is delivered at once.
 */
package com.pelmezo.android.fullcloud.messaging;

import android.text.TextUtils;

import com.pelmezo.android.fullcloud.library.DataStore;
import com.pelmezo.android.fullcloud.library.Session;
import com.pelmezo.android.fullcloud.model.Label;
import com.pelmezo.android.fullcloud.model.MailThread;
import com.pelmezo.android.fullcloud.model.Message;

import java.util.ArrayList;
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

final class MessageSendSuccessCallback implements Action1<Message> {
    final Message message;
    final MailThread thread;
    final MessageHelper.MessageSendCallback callback;

    MessageSendSuccessCallback(Message message,
                                      MailThread thread,
                                      MessageHelper.MessageSendCallback messageSendCallback) {
        this.message = message;
        this.thread = thread;
        this.callback = messageSendCallback;
    }


    @Override
    public void call(Message newMessage) {
        // The local id is copied so the store can pair the server copy with the local record
        // passed alongside it.
        newMessage.mLocalMessageId = message.mLocalMessageId;
        newMessage.failToSend = false;
        if (newMessage.mTags.size() == 0) {
            newMessage.mTags.add(Session.getInstance().getCurrentUser().getSentTag()); //if its a new email / thread (no tags in the return object then default this to the SENT tag)
        }
        MessageHelper.removePending(message);
        MailThread updatedThread = thread;
        // An empty thread id means this message started the conversation. thread must be non-null
        // here, since its id is read.
        boolean isNewThread = TextUtils.isEmpty(thread.mThreadId);
        if (isNewThread) {
            List<Label> labelList = new ArrayList<>();
            labelList.addAll(newMessage.mTags);
            List<Message> messageList = new ArrayList<>();
            messageList.add(newMessage);
            // The new thread takes the server copy's thread id, subject, recipients, snippet and
            // tags, uses the message date for both dates, and holds this message as its only
            // entry.
            updatedThread = new MailThread(newMessage.mThreadId,
                    Session.getInstance().getCurrentUser().mAccount.mAccountId,
                    newMessage.mSubject,
                    newMessage.mDate,
                    newMessage.mDate,
                    newMessage.getRecipients(),
                    newMessage.mSnippet,
                    labelList,
                    messageList,
                    false,
                    false,
                    true,
                    0);
        }

        // MarkImportantAction receives isNewThread and runs on the main thread after the store
        // completes; onSent below does not wait for it.
        DataStore.getInstance().updateMessage(newMessage, message, updatedThread)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new MarkImportantAction(this, isNewThread),
               new LogSendErrorAction(this));

        if (callback != null) {
            callback.onSent(newMessage);
        }
    }
}
