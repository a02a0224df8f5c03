/*
 * A Realm.Transaction whose body passes the MailThreadTable class to the realm's c method.
 * MailTimeStore$15$1 runs it only when the newest fetched thread beats the database's top thread.
 */
package com.pelmezo.android.fullcloud.library;

import com.pelmezo.android.fullcloud.db.MailThreadTable;

import io.realm.Realm;

class MailTimeStore$15$1$1 implements Realm.Transaction {
    final MailTimeStore$15$1 outer;

    MailTimeStore$15$1$1(MailTimeStore$15$1 this$2) {
        this.outer = this$2;
    }

    @Override
    public void execute(Realm realm) {
        realm.c(MailThreadTable.class);
    }
}
