/*
 * Flat-map step that logs the size of the incoming list of threads, then returns the Observable
 * from DataStore.updateThreadsAndReload. It passes the user, label and important flag of the
 * enclosing MailTimeStore$30 and its own initial last-message time.
 */
package com.pelmezo.android.fullcloud.library;

import com.pelmezo.android.fullcloud.model.MailThread;
import com.pelmezo.android.fullcloud.model.UserSession;
import com.pelmezo.android.fullcloud.model.Label;
import com.pelmezo.android.fullcloud.util.Logger;

import java.util.List;

import rx.Observable;
import rx.functions.Func1;

class MailTimeStore$30$2 implements Func1<List<MailThread>, Observable<List<MailThread>>> {
    /**
     * Captured at construction and never changed, so each call uses this same time.
     */
    final long f$initialLastMessageTime;
    final MailTimeStore$30 this$1;

    MailTimeStore$30$2(MailTimeStore$30 this$1, long initialLastMessageTime) {
        this.this$1 = this$1;
        this.f$initialLastMessageTime = initialLastMessageTime;
    }

    @Override
    public Observable<List<MailThread>> call(List<MailThread> threads) {
        Logger.logDebug("!!! - API size: " + threads.size());
        // Downstream receives this Observable in place of the input list.
        return DataStore.getInstance().updateThreadsAndReload(threads, (UserSession) (Object) this.this$1.val$user,
                (Label) (Object) this.this$1.val$tag, this.this$1.val$important, this.f$initialLastMessageTime);
    }
}
