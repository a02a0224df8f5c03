/*
 * Error handler for the send request. It removes the message from the pending list, sets
 * failToSend so hasFailed reports it, and stores the failed state asynchronously. The result of
 * that store is handled on the main thread by FailedUpdateLogAction or CrashLogAction. The caller
 * gets onSendError at once, without waiting for the store.
 */
package com.pelmezo.android.fullcloud.messaging;

import com.pelmezo.android.fullcloud.library.DataStore;
import com.pelmezo.android.fullcloud.model.MailThread;
import com.pelmezo.android.fullcloud.model.Message;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

final class MessageSendFailureCallback implements Action1<Throwable> {
    final Message message;
    final MailThread thread;
    final MessageHelper.MessageSendCallback callback;

    MessageSendFailureCallback(final Message message,
                                      final MailThread thread,
                                      final MessageHelper.MessageSendCallback callback) {
        this.message = message;
        this.thread = thread;
        this.callback = callback;
    }

    @Override
    public void call(Throwable throwable) {
        MessageHelper.removePending(message);
        message.failToSend = true;

        DataStore.getInstance().markMessageFailedToSend(message, thread)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new FailedUpdateLogAction(this),
                   new CrashLogAction(this));

        if (callback != null) {
            callback.onSendError(throwable);
        }
    }
}
