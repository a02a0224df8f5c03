/*
 * Sets a Reference's value to the email captured at construction, hands it to
 * Session.updateMDTToken, and returns the same object so the stream carries it onward.
 */
package com.pelmezo.android.fullcloud.library;

import com.pelmezo.android.fullcloud.parser.response.Reference;
import com.pelmezo.android.fullcloud.util.Logger;

import rx.functions.Func1;

class MailTimeStore$38 implements Func1<Reference, Reference> {
    final String f$email;
    final MailTimeStore this$0;

    MailTimeStore$38(MailTimeStore this$0, String email) {
        this.this$0 = this$0;
        this.f$email = email;
    }

    @Override
    public Reference call(Reference reference) {
        Logger.logDebug("API called!!! - email: " + this.f$email);
        // The reference is changed in place, so any other holder of it also sees the email as its
        // value.
        reference.value = this.f$email;
        Session.getInstance().updateMDTToken(reference);
        return reference;
    }
}
