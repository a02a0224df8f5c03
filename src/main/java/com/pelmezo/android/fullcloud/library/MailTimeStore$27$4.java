/*
 * Compares two mail threads by mLastMessageTimestamp so that the later timestamp comes first.
 */
package com.pelmezo.android.fullcloud.library;

import com.pelmezo.android.fullcloud.model.MailThread;

import rx.functions.Func2;

class MailTimeStore$27$4 implements Func2<MailThread, MailThread, Integer> {
    final MailTimeStore$27 this$1;

    MailTimeStore$27$4(MailTimeStore$27 this$1) {
        this.this$1 = this$1;
    }

    @Override
    public Integer call(MailThread mc1, MailThread mc2) {
        // Arguments are swapped: mc1 at 200 and mc2 at 100 gives Long.compare(100, 200) = -1, so
        // mc1 sorts first; equal timestamps give 0.
        return Long.compare(mc2.mLastMessageTimestamp, mc1.mLastMessageTimestamp);
    }
}
