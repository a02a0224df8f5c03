/*
 * An Rx action that passes the captured account id and the delta response's cursor to
 * DataStore.updateLatestCursor, and then calls e on the returned value.
 */
package com.pelmezo.android.fullcloud.library;

import com.pelmezo.android.fullcloud.sync.delta.DeltaResponse;

import rx.functions.Action0;

class MailTimeStore$21$1 implements Action0 {
    final MailTimeStore$21 outer;
    final DeltaResponse val$deltas;

    MailTimeStore$21$1(MailTimeStore$21 this$1, DeltaResponse nylasDelta) {
        this.outer = this$1;
        this.val$deltas = nylasDelta;
    }

    @Override
    public void call() {
        DataStore.getInstance().updateLatestCursor(this.outer.val$accountId, this.val$deltas.cursor).e();
    }
}
