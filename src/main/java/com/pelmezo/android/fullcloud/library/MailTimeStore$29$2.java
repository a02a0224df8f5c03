/*
 * Logs the size of a received list of mail threads at debug level and passes that list to
 * DataStore's insertThreads.
 */
package com.pelmezo.android.fullcloud.library;

import com.pelmezo.android.fullcloud.model.MailThread;
import com.pelmezo.android.fullcloud.util.Logger;

import java.util.List;

import rx.functions.Action1;

class MailTimeStore$29$2 implements Action1<List<MailThread>> {
    final MailTimeStore$29 this$1;

    MailTimeStore$29$2(MailTimeStore$29 this$1) {
        this.this$1 = this$1;
    }

    @Override
    public void call(List<MailThread> mailThreads) {
        // A null list fails on this size() call, before insertThreads runs.
        Logger.logDebug("!!! - API size: " + mailThreads.size());
        DataStore.getInstance().insertThreads(mailThreads);
    }
}
