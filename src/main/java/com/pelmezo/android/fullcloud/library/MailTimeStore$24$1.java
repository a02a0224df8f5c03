/*
 * Relays each list of mail threads it receives to the Subscriber captured at construction by
 * calling its onNext with the list unchanged.
 */
package com.pelmezo.android.fullcloud.library;

import com.pelmezo.android.fullcloud.model.MailThread;

import java.util.List;

import rx.Subscriber;
import rx.functions.Action1;

class MailTimeStore$24$1 implements Action1<List<MailThread>> {
    /**
     * Fixed for the life of this action, so every call emits to this same subscriber.
     */
    final Subscriber f$subscriber;
    final MailTimeStore$24 this$1;

    MailTimeStore$24$1(MailTimeStore$24 this$1, Subscriber subscriber) {
        this.this$1 = this$1;
        this.f$subscriber = subscriber;
    }

    @Override
    public void call(List<MailThread> mailThreads) {
        this.f$subscriber.onNext(mailThreads);
    }
}
