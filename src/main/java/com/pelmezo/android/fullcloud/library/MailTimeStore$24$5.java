/*
 * Turns an ab of ThreadRecord into an Observable through Observable.from, so later operators can
 * receive the records one at a time.
 */
package com.pelmezo.android.fullcloud.library;

import com.pelmezo.android.fullcloud.database.ThreadRecord;

import io.realm.ab;

import rx.Observable;
import rx.functions.Func1;

class MailTimeStore$24$5 implements Func1<ab<ThreadRecord>, Observable<ThreadRecord>> {
    final MailTimeStore$24 this$1;

    MailTimeStore$24$5(MailTimeStore$24 this$1) {
        this.this$1 = this$1;
    }

    @Override
    public Observable<ThreadRecord> call(ab<ThreadRecord> threadRecords) {
        return Observable.from(threadRecords);
    }
}
