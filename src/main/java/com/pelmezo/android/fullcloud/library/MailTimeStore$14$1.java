/*
 * A Realm.Transaction whose body calls the realm's l method, with no arguments, inside the
 * transaction that runs it.
 */
package com.pelmezo.android.fullcloud.library;

import io.realm.Realm;

class MailTimeStore$14$1 implements Realm.Transaction {
    final MailTimeStore$14 outer;

    MailTimeStore$14$1(MailTimeStore$14 this$1) {
        this.outer = this$1;
    }

    @Override
    public void execute(Realm realm) {
        realm.l();
    }
}
