/*
 * Realm transaction that calls realm.b on ContactRecord, passes the participant's email and then
 * the accountId through a(), and calls d() and then b() on the result.
 */
package com.pelmezo.android.fullcloud.library;

import com.pelmezo.android.fullcloud.database.ContactRecord;
import com.pelmezo.android.fullcloud.model.Contact;

import io.realm.Realm;

class MailTimeStore$6$1 implements Realm.Transaction {
    final MailTimeStore$6 this$1;

    MailTimeStore$6$1(MailTimeStore$6 this$1) {
        this.this$1 = this$1;
    }

    @Override
    public void execute(Realm realm) {
        realm.b(ContactRecord.class).a("email", ((Contact) (Object) this.this$1.val$participant).mEmail).a("accountId", this.this$1.val$accountId).d().b();
    }
}
