/*
 * Error handler for storing a successfully sent message: it prints the stack trace and reports it
 * to Crashlytics. The caller has already received onSent by then.
 */
package com.pelmezo.android.fullcloud.messaging;

import com.crashlytics.android.Crashlytics;

import rx.functions.Action1;

final class LogSendErrorAction implements Action1<Throwable> {
    final MessageSendSuccessCallback outer;

    LogSendErrorAction(final MessageSendSuccessCallback outer) {
        this.outer = outer;
    }

    @Override
    public void call(Throwable throwable) {
        throwable.printStackTrace();
        Crashlytics.logException(throwable);
    }
}
