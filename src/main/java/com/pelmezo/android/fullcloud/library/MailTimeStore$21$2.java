/*
 * An Rx action that wraps each list of MailThread models in a MailThreadListEvent and posts it on
 * the bus returned by BusProvider.getBus. Every subscriber to that event receives the same list.
 */
package com.pelmezo.android.fullcloud.library;

import com.pelmezo.android.fullcloud.bus.BusProvider;
import com.pelmezo.android.fullcloud.model.MailThread;
import com.pelmezo.android.fullcloud.eventbus.event.MailThreadListEvent;

import java.util.List;

import rx.functions.Action1;

class MailTimeStore$21$2 implements Action1<List<MailThread>> {
    final MailTimeStore$21 outer;

    MailTimeStore$21$2(MailTimeStore$21 this$1) {
        this.outer = this$1;
    }

    @Override
    public void call(List<MailThread> mailThreads) {
        BusProvider.getBus().post(new MailThreadListEvent(mailThreads));
    }
}
