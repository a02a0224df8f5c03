/*
 * A comparison function that orders threads newest first by returning the second thread's
 * timestamp minus the first's, cast to int. Example: timestamps 100 and 300 give 200, so 300 sorts
 * first.
 */
package com.pelmezo.android.fullcloud.library;

import com.pelmezo.android.fullcloud.model.MailThread;

import rx.functions.Func2;

class MailTimeStore$21$3 implements Func2<MailThread, MailThread, Integer> {
    final MailTimeStore$21 outer;

    MailTimeStore$21$3(MailTimeStore$21 this$1) {
        this.outer = this$1;
    }

    @Override
    public Integer call(MailThread mailThread1, MailThread mailThread2) {
        return (int) (mailThread2.mLastMessageTimestamp - mailThread1.mLastMessageTimestamp);
    }
}
