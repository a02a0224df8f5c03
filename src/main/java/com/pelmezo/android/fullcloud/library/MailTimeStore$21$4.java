/*
 * A filter that passes only non-null MailThread values, so a null produced by an earlier mapping
 * step never reaches later operators.
 */
package com.pelmezo.android.fullcloud.library;

import com.pelmezo.android.fullcloud.model.MailThread;

import rx.functions.Func1;

class MailTimeStore$21$4 implements Func1<MailThread, Boolean> {
    final MailTimeStore$21 outer;

    MailTimeStore$21$4(MailTimeStore$21 this$1) {
        this.outer = this$1;
    }

    @Override
    public Boolean call(MailThread mailThread) {
        return mailThread != null;
    }
}
