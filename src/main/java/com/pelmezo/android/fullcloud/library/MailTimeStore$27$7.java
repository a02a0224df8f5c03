/*
 * Predicate over ChangeEvent that accepts an event only when its objectType is one of thread,
 * message, contact, folder or label.
 */
package com.pelmezo.android.fullcloud.library;

import com.pelmezo.android.fullcloud.parser.response.ChangeEvent;

import rx.functions.Func1;

class MailTimeStore$27$7 implements Func1<ChangeEvent, Boolean> {
    final MailTimeStore$27 this$1;

    MailTimeStore$27$7(MailTimeStore$27 this$1) {
        this.this$1 = this$1;
    }

    @Override
    public Boolean call(ChangeEvent change) {
        // The null check runs first, so a missing objectType yields false instead of throwing;
        // equals is case-sensitive, so "Thread" is rejected.
        return change.objectType != null && (change.objectType.equals("thread") || change.objectType.equals("message")
                || change.objectType.equals("contact") || change.objectType.equals("folder") || change.objectType.equals("label"));
    }
}
