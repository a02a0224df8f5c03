/*
 * Error handler for storing a message's failed-send state: it prints the stack trace and reports
 * the throwable to Crashlytics.
 */
package com.pelmezo.android.fullcloud.messaging;

import com.crashlytics.android.Crashlytics;

import rx.functions.Action1;

final class CrashLogAction implements Action1<Throwable> {
    final MessageSendFailureCallback outer;

    CrashLogAction(final MessageSendFailureCallback messageSendFailureCallback) {
        this.outer = messageSendFailureCallback;
    }

    @Override
    public void call(Throwable throwable) {
        throwable.printStackTrace();
        Crashlytics.logException(throwable);
    }
}
