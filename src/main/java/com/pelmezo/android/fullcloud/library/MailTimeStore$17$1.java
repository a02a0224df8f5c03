/*
 * A Realm.Transaction that builds a MailThreadTable query from the accountId field and the
 * enclosing object's captured account id, then chains the query's d and b calls.
 */
package com.pelmezo.android.fullcloud.library;

import com.pelmezo.android.fullcloud.db.MailThreadTable;

import io.realm.Realm;

class MailTimeStore$17$1 implements Realm.Transaction {
    final MailTimeStore$17 outer;

    MailTimeStore$17$1(MailTimeStore$17 this$1) {
        this.outer = this$1;
    }

    @Override
    public void execute(Realm realm) {
        realm.where(MailThreadTable.class).a("accountId", this.outer.val$accountId).d().b();
    }
}
