/*
 * Realm transaction that looks up a ContactRecord through realm.b with the participant's email and
 * the accountId passed to a(), ending in e(). When that gives null, it creates a record with
 * ContactRecord.fromContact; otherwise it updates the found record with updateFromContact.
 */
package com.pelmezo.android.fullcloud.library;

import com.pelmezo.android.fullcloud.database.ContactRecord;
import com.pelmezo.android.fullcloud.model.Contact;

import io.realm.Realm;

class MailTimeStore$5$1 implements Realm.Transaction {
    final MailTimeStore$5 this$1;

    MailTimeStore$5$1(MailTimeStore$5 this$1) {
        this.this$1 = this$1;
    }

    @Override
    public void execute(Realm realm) {
        ContactRecord record = (ContactRecord) realm.b(ContactRecord.class).a("email", ((Contact) (Object) this.this$1.val$participant).mEmail).a("accountId", this.this$1.val$accountId).e();
        // Null means no record came back, so one is built in this realm; the early return keeps
        // the update below from running on null.
        if (record == null) {
            ContactRecord.fromContact((Contact) (Object) this.this$1.val$participant, this.this$1.val$accountId, realm);
            return;
        }
        record.updateFromContact((Contact) (Object) this.this$1.val$participant, this.this$1.val$accountId);
    }
}
