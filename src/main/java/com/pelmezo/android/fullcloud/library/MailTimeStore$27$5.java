/*
 * Predicate that returns true only for non-null mail threads; as a filter, it drops any null
 * thread from the stream.
 */
package com.pelmezo.android.fullcloud.library;

import com.pelmezo.android.fullcloud.model.MailThread;

import rx.functions.Func1;

class MailTimeStore$27$5 implements Func1<MailThread, Boolean> {
    final MailTimeStore$27 this$1;

    MailTimeStore$27$5(MailTimeStore$27 this$1) {
        this.this$1 = this$1;
    }

    @Override
    public Boolean call(MailThread thread) {
        return thread != null;
    }
}
