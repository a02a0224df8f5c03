/*
 * A Realm.Transaction whose body passes the MailThreadTable class to the realm's c method, inside
 * whichever write transaction runs it.
 */
package com.pelmezo.android.fullcloud.library;

import com.pelmezo.android.fullcloud.db.MailThreadTable;

import io.realm.Realm;

class MailTimeStore$14$1$1 implements Realm.Transaction {
    final MailTimeStore$14$1 outer;

    MailTimeStore$14$1$1(MailTimeStore$14$1 this$2) {
        this.outer = this$2;
    }

    @Override
    public void execute(Realm realm) {
        realm.c(MailThreadTable.class);
    }
}
