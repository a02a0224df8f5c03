/*
 * Keeps thread deltas except deletions. Example: thread with modify passes, thread with delete
 * fails, and contact fails. A null type or event throws NullPointerException.
 */
package com.pelmezo.android.fullcloud.library;

import com.pelmezo.android.fullcloud.sync.delta.Delta;

import rx.functions.Func1;

class MailTimeStore$21$6 implements Func1<Delta, Boolean> {
    final MailTimeStore$21 outer;

    MailTimeStore$21$6(MailTimeStore$21 this$1) {
        this.outer = this$1;
    }

    @Override
    public Boolean call(Delta deltaObject) {
        return deltaObject.type.equals("thread") && !deltaObject.event.equals("delete");
    }
}
