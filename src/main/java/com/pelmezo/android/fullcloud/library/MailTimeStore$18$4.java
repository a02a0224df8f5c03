/*
 * Maps one MailThreadTable row to a MailThread model through MailThreadTable.toMailThread. It
 * takes exactly the element type that MailTimeStore$18$5 emits.
 */
package com.pelmezo.android.fullcloud.library;

import com.pelmezo.android.fullcloud.model.MailThread;
import com.pelmezo.android.fullcloud.db.MailThreadTable;

import rx.functions.Func1;

class MailTimeStore$18$4 implements Func1<MailThreadTable, MailThread> {
    final MailTimeStore$18 outer;

    MailTimeStore$18$4(MailTimeStore$18 this$1) {
        this.outer = this$1;
    }

    @Override
    public MailThread call(MailThreadTable mailThreadTable) {
        return MailThreadTable.toMailThread(mailThreadTable);
    }
}
