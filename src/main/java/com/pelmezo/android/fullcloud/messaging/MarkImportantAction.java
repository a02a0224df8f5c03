/*
 * Runs once the stored thread comes back after a successful send. It posts a GroupToggleEvent
 * under the key "important" carrying that thread and the flag. The success callback passes true
 * only for a thread created by that send, so existing threads get false.
 */
package com.pelmezo.android.fullcloud.messaging;

import com.pelmezo.android.fullcloud.event.GroupToggleEvent;
import com.pelmezo.android.fullcloud.bus.BusProvider;
import com.pelmezo.android.fullcloud.model.MailThread;

import rx.functions.Action1;

final class MarkImportantAction implements Action1<MailThread> {
    final MessageSendSuccessCallback outer;
    final boolean important;

    MarkImportantAction(final MessageSendSuccessCallback outer, boolean important) {
        this.outer = outer;
        this.important = important;
    }

    @Override
    public void call(MailThread updatedThread) {
        //If the thread is a new thread then set it as important
        BusProvider.post2("important", new GroupToggleEvent(updatedThread, important));
    }
}
