/*
 * Event reporting that a mail thread was switched on or off, as given by enabled.
 */
package com.pelmezo.android.fullcloud.event;

import com.pelmezo.android.fullcloud.model.MailThread;

public final class GroupToggleEvent extends BaseEvent {
    public MailThread group;
    public boolean enabled;

    public GroupToggleEvent(MailThread group, boolean enabled) {
        this.group = group;
        this.enabled = enabled;
    }
}
