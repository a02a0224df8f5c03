/*
 * Turns a RealmResults of MailThreadTable rows into an Observable that emits each row separately,
 * in the results' iteration order. The following steps can then map and collect individual rows.
 */
package com.pelmezo.android.fullcloud.library;

import com.pelmezo.android.fullcloud.db.MailThreadTable;

import io.realm.RealmResults;

import rx.Observable;
import rx.functions.Func1;

class MailTimeStore$19$5 implements Func1<RealmResults<MailThreadTable>, Observable<MailThreadTable>> {
    final MailTimeStore$19 outer;

    MailTimeStore$19$5(MailTimeStore$19 this$1) {
        this.outer = this$1;
    }

    @Override
    public Observable<MailThreadTable> call(RealmResults<MailThreadTable> mailThreadTables) {
        return Observable.from(mailThreadTables);
    }
}
