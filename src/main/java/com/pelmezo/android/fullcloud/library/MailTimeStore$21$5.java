/*
 * Maps each Delta to a MailThread by calling handleThread on the deltas handler captured by the
 * enclosing MailTimeStore$21. Any filtering of the results happens in other steps.
 */
package com.pelmezo.android.fullcloud.library;

import com.pelmezo.android.fullcloud.model.MailThread;
import com.pelmezo.android.fullcloud.sync.delta.Delta;

import rx.functions.Func1;

class MailTimeStore$21$5 implements Func1<Delta, MailThread> {
    final MailTimeStore$21 outer;

    MailTimeStore$21$5(MailTimeStore$21 this$1) {
        this.outer = this$1;
    }

    @Override
    public MailThread call(Delta deltaObject) {
        return this.outer.val$deltasHandler.handleThread(deltaObject);
    }
}
