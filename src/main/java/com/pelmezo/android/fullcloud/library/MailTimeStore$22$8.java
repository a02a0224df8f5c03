/*
 * Passes deltas of type thread, contact, folder or label, the four types that MailTimeStore$22$7
 * acts on. Any other type is filtered out before it.
 */
package com.pelmezo.android.fullcloud.library;

import com.pelmezo.android.fullcloud.sync.delta.Delta;

import rx.functions.Func1;

class MailTimeStore$22$8 implements Func1<Delta, Boolean> {
    final MailTimeStore$22 outer;

    MailTimeStore$22$8(MailTimeStore$22 this$1) {
        this.outer = this$1;
    }

    @Override
    public Boolean call(Delta deltaObject) {
        return deltaObject.type.equals("thread") || deltaObject.type.equals("contact") || deltaObject.type.equals("folder") || deltaObject.type.equals("label");
    }
}
