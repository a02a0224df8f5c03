/*
 * Holds the same fields as the folder contacts event: a folder label, a name and a list of mail
 * threads. It is a separate type so the bus can route it separately.
 */
package com.pelmezo.android.fullcloud.event;

import com.pelmezo.android.fullcloud.model.Label;
import com.pelmezo.android.fullcloud.model.MailThread;

import java.util.List;

public final class FolderLoadedEvent extends BaseEvent {
    public Label folder;
    public List<MailThread> contacts;
    public String name;

    public FolderLoadedEvent(Label folder, String name, List<MailThread> contacts) {
        this.folder = folder;
        this.name = name;
        this.contacts = contacts;
    }
}
