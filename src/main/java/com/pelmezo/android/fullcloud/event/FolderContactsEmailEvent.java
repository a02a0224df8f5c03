/*
 * Event bundling a folder label, a name, an email and a list of mail threads. The constructor
 * takes the list before the email, which differs from the field order.
 */
package com.pelmezo.android.fullcloud.event;

import com.pelmezo.android.fullcloud.model.Label;
import com.pelmezo.android.fullcloud.model.MailThread;

import java.util.List;

public final class FolderContactsEmailEvent extends BaseEvent {
    public Label folder;
    public String name;
    public String email;
    public List<MailThread> contacts;

    public FolderContactsEmailEvent(Label folder, String name, List<MailThread> contacts, String email) {
        this.folder = folder;
        this.name = name;
        this.contacts = contacts;
        this.email = email;
    }
}
