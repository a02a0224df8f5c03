/*
 * Event holding one mail thread in a field visible only within this package.
 */
package com.pelmezo.android.fullcloud.event;

import com.pelmezo.android.fullcloud.model.MailThread;

public final class GroupEvent extends BaseEvent {
    MailThread group;

    public GroupEvent(MailThread group) {
        this.group = group;
    }
}
