/*
 * Realm entity for a contact keyed by email, with static converters to and from the Contact model;
 * fromContact derives the avatar id from the email and writes the record into the given Realm.
 */
package com.pelmezo.android.fullcloud.database;

import com.pelmezo.android.fullcloud.library.Util;
import com.pelmezo.android.fullcloud.model.Contact;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class ContactItemRecord extends RealmObject {
	private String name;
    /**
     * Email is the primary key, so saving a contact with an existing email overwrites that row's
     * name and avatar id.
     */
    @PrimaryKey
    private String email;
    private int avatarId;

    public static Contact toContact(ContactItemRecord record) {
        Contact contact = new Contact(record.getName(), record.getEmail(), record.getAvatarId());
        return contact;
    }

    public static ContactItemRecord fromContact(Contact contact, Realm realm) {
        ContactItemRecord record = new ContactItemRecord();
        record.setName(contact.mName);
        record.setEmail(contact.mEmail);
        record.setAvatarId(Util.getAvatarId(contact.mEmail));
        // Needs an open write transaction; the managed copy Realm returns is dropped, so the
        // caller gets the unmanaged instance built above.
        realm.copyToRealmOrUpdate(record);
        return record;
    }

	public ContactItemRecord() {
	}

    public String getEmail() {
        return email;
    }

    public void setAvatarId(int avatarId) {
        this.avatarId = avatarId;
    }

    public void setEmail(String email) {
        this.email = email;
    }

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

    public int getAvatarId() {
        return avatarId;
    }
}
