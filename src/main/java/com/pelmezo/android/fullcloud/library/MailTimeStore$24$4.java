/*
 * Maps one ThreadRecord to a MailThread by delegating to the static ThreadRecord.toThread,
 * returning whatever that method builds.
 */
package com.pelmezo.android.fullcloud.library;

import com.pelmezo.android.fullcloud.database.ThreadRecord;
import com.pelmezo.android.fullcloud.model.MailThread;

import rx.functions.Func1;

class MailTimeStore$24$4 implements Func1<ThreadRecord, MailThread> {
    final MailTimeStore$24 this$1;

    MailTimeStore$24$4(MailTimeStore$24 this$1) {
        this.this$1 = this$1;
    }

    @Override
    public MailThread call(ThreadRecord threadRecord) {
        return ThreadRecord.toThread(threadRecord);
    }
}
