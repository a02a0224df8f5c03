/*
 * Event carrying a list of mail threads; the constructor keeps the given reference rather than a
 * copy.
 */
package com.pelmezo.android.fullcloud.event;

import com.pelmezo.android.fullcloud.model.MailThread;

import java.util.List;

public final class GroupListEvent extends BaseEvent {
    public List<MailThread> groups;

    public GroupListEvent(List<MailThread> groups) {
        this.groups = groups;
    }
}
