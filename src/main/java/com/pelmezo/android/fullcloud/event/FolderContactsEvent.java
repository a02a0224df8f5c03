/*
 * Event bundling a folder label, a name and a list of mail threads. The constructor takes them in
 * the order folder, name, then list.
 */
package com.pelmezo.android.fullcloud.event;

import com.pelmezo.android.fullcloud.model.Label;
import com.pelmezo.android.fullcloud.model.MailThread;

import java.util.List;

public final class FolderContactsEvent extends BaseEvent {
    public Label folder;
    public List<MailThread> contacts;
    public String name;

    public FolderContactsEvent(Label folder, String name, List<MailThread> contacts) {
        this.folder = folder;
        this.name = name;
        this.contacts = contacts;
    }
}
