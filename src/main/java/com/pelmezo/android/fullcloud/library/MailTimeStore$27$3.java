/*
 * Wraps a list of mail threads in a new GroupListEvent and posts it on the bus returned by
 * BusProvider.getBus().
 */
package com.pelmezo.android.fullcloud.library;

import com.pelmezo.android.fullcloud.bus.BusProvider;
import com.pelmezo.android.fullcloud.event.GroupListEvent;
import com.pelmezo.android.fullcloud.model.MailThread;

import java.util.List;

import rx.functions.Action1;

class MailTimeStore$27$3 implements Action1<List<MailThread>> {
    final MailTimeStore$27 this$1;

    MailTimeStore$27$3(MailTimeStore$27 this$1) {
        this.this$1 = this$1;
    }

    @Override
    public void call(List<MailThread> mailThreads) {
        // A new event is built on each call, so every posted list arrives in its own event object.
        GroupListEvent event = new GroupListEvent(mailThreads);
        BusProvider.getBus().post(event);
    }
}
