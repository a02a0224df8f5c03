/*
 * RxJava completion action that does nothing; the stored DeltasHandler is not read.
 */
package com.pelmezo.android.fullcloud.library;

import rx.functions.Action0;

class NoOpAction implements Action0 {
    final DeltasHandler owner;

    NoOpAction(DeltasHandler owner) {
        this.owner = owner;
    }

    @Override
    public void call() {

    }
}
