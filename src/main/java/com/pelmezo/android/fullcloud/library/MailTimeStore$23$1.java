/*
 * Receives a list of mail threads, logs its size at debug level, and passes the same list to the
 * DataStore singleton's insertThreads.
 */
package com.pelmezo.android.fullcloud.library;

import com.pelmezo.android.fullcloud.model.MailThread;
import com.pelmezo.android.fullcloud.util.Logger;

import java.util.List;

import rx.functions.Action1;

class MailTimeStore$23$1 implements Action1<List<MailThread>> {
    final MailTimeStore$23 this$1;

    MailTimeStore$23$1(MailTimeStore$23 this$1) {
        this.this$1 = this$1;
    }

    @Override
    public void call(List<MailThread> mailThreads) {
        // The size is read before the insert, so a null list fails here and nothing is inserted.
        Logger.logDebug("!!! - API size: " + mailThreads.size());
        DataStore.getInstance().insertThreads(mailThreads);
    }
}
