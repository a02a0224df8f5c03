/*
 * A Boolean predicate over a RealmResults of MailThreadTable rows that returns whatever the
 * results' d method gives, for use as an Rx filter.
 */
package com.pelmezo.android.fullcloud.library;

import com.pelmezo.android.fullcloud.db.MailThreadTable;

import io.realm.RealmResults;

import rx.functions.Func1;

class MailTimeStore$18$6 implements Func1<RealmResults<MailThreadTable>, Boolean> {
    final MailTimeStore$18 outer;

    MailTimeStore$18$6(MailTimeStore$18 this$1) {
        this.outer = this$1;
    }

    @Override
    public Boolean call(RealmResults<MailThreadTable> mailThreadTables) {
        return mailThreadTables.d();
    }
}
