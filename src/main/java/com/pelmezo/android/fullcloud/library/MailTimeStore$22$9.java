/*
 * An Rx action with an empty body. Invoking it with any Delta has no effect at all.
 */
package com.pelmezo.android.fullcloud.library;

import com.pelmezo.android.fullcloud.sync.delta.Delta;

import rx.functions.Action1;

class MailTimeStore$22$9 implements Action1<Delta> {
    final MailTimeStore$22 outer;

    MailTimeStore$22$9(MailTimeStore$22 this$1) {
        this.outer = this$1;
    }

    @Override
    public void call(Delta deltaObject) {
    }
}
