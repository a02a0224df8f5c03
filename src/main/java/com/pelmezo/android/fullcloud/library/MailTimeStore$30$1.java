/*
 * Flat-map step that logs the size of a list of threads fetched from the API and returns the
 * Observable that DataStore.updateThreadsAndReload gives back. The user, label and important flag
 * are read from the enclosing MailTimeStore$30, while the initial last-message time is captured
 * per instance.
 */
package com.pelmezo.android.fullcloud.library;

import com.pelmezo.android.fullcloud.model.MailThread;
import com.pelmezo.android.fullcloud.model.UserSession;
import com.pelmezo.android.fullcloud.model.Label;
import com.pelmezo.android.fullcloud.util.Logger;

import java.util.List;

import rx.Observable;
import rx.functions.Func1;

class MailTimeStore$30$1 implements Func1<List<MailThread>, Observable<List<MailThread>>> {
    /**
     * Set once at construction and passed unchanged to every updateThreadsAndReload call made by
     * this instance.
     */
    final long f$initialLastMessageTime;
    final MailTimeStore$30 this$1;

    MailTimeStore$30$1(MailTimeStore$30 this$1, long initialLastMessageTime) {
        this.this$1 = this$1;
        this.f$initialLastMessageTime = initialLastMessageTime;
    }

    @Override
    public Observable<List<MailThread>> call(List<MailThread> threads) {
        Logger.logDebug("!!! - API size: " + threads.size());
        // The returned Observable replaces the input list downstream.
        return DataStore.getInstance().updateThreadsAndReload(threads, (UserSession) (Object) this.this$1.val$user,
                (Label) (Object) this.this$1.val$tag, this.this$1.val$important, this.f$initialLastMessageTime);
    }
}
