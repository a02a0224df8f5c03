/*
 * Realm transaction like MailTimeStore$6$1 but passing only the accountId through a() before
 * calling d() and b(), with no email argument.
 */
package com.pelmezo.android.fullcloud.library;

import com.pelmezo.android.fullcloud.database.ContactRecord;

import io.realm.Realm;

class MailTimeStore$7$1 implements Realm.Transaction {
    final MailTimeStore$7 this$1;

    MailTimeStore$7$1(MailTimeStore$7 this$1) {
        this.this$1 = this$1;
    }

    @Override
    public void execute(Realm realm) {
        realm.b(ContactRecord.class).a("accountId", this.this$1.val$accountId).d().b();
    }
}
