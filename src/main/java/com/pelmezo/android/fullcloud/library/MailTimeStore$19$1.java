/*
 * An Rx action that forwards each emitted list of MailThread models to the captured subscriber's
 * onNext. It passes the same list reference it receives, with no copying or filtering.
 */
package com.pelmezo.android.fullcloud.library;

import com.pelmezo.android.fullcloud.model.MailThread;

import java.util.List;

import rx.Subscriber;
import rx.functions.Action1;

class MailTimeStore$19$1 implements Action1<List<MailThread>> {
    final MailTimeStore$19 outer;
    final Subscriber val$subscriber;

    MailTimeStore$19$1(MailTimeStore$19 this$1, Subscriber subscriber) {
        this.outer = this$1;
        this.val$subscriber = subscriber;
    }

    @Override
    public void call(List<MailThread> mailThreads) {
        this.val$subscriber.onNext(mailThreads);
    }
}
