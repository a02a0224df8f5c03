package com.pelmezo.android.fullcloud.messaging;

import com.pelmezo.android.fullcloud.model.Message;
import com.pelmezo.android.fullcloud.util.Logger;

import rx.functions.Action1;

/**
 * Runs once the failed state is stored. It only logs the local id, and the returned message is
 * ignored.
 */
final class FailedUpdateLogAction implements Action1<Message> {
    final MessageSendFailureCallback outer;

    FailedUpdateLogAction(final MessageSendFailureCallback outer) {
        this.outer = outer;
    }

    @Override
    public void call(Message storedMessage) {
        Logger.logDebug("message failed to send update in DB: " + outer.message.mLocalMessageId);
    }
}
