/*
 * Event pairing a contact with whether it is now selected; the constructor sets both once.
 */
package com.pelmezo.android.fullcloud.event;

import com.pelmezo.android.fullcloud.model.Contact;

public final class ContactSelectedEvent extends BaseEvent {
    public Contact contact;
    public boolean selected;

    public ContactSelectedEvent(Contact contact, boolean selected) {
        this.contact = contact;
        this.selected = selected;
    }
}
