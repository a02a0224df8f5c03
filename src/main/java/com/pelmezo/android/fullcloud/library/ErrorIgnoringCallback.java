/*
 * RxJava error action that discards any Throwable it receives; the stored DeltasHandler is not
 * read.
 */
package com.pelmezo.android.fullcloud.library;

import rx.functions.Action1;

class ErrorIgnoringCallback implements Action1<Throwable> {
    final DeltasHandler owner;

    ErrorIgnoringCallback(DeltasHandler owner) {
        this.owner = owner;
    }

    @Override
    public void call(Throwable throwable) {

    }
}
