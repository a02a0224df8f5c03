/*
 * Realm entity storing contacts tagged with an account id, with converters to the Contact model.
 * toContact goes through a UserProfile, carrying invited into its selected flag and contactId into
 * its id. fromContact creates a managed row, so every setter writes straight into the Realm, while
 * updateFromContact refreshes an existing row in place.
 */
package com.pelmezo.android.fullcloud.database;

import com.pelmezo.android.fullcloud.library.Util;
import com.pelmezo.android.fullcloud.model.Contact;
import com.pelmezo.android.fullcloud.model.UserProfile;

import io.realm.Realm;
import io.realm.RealmObject;

/**
 * No primary key is declared, so repeated fromContact calls for one contact add new rows;
 * updateFromContact is the way to change an existing one.
 */
public class ContactRecord extends RealmObject {
	private String            name;
    private String email;
    private String accountId;
    private int avatarId;
    private String contactId;
    private String avatarUrl;
    private boolean invited;

    public static Contact toContact(ContactRecord record) {
        UserProfile u = new UserProfile();
        u.email = record.getEmail();
        u.name = record.getName();
        u.avatarUrl = record.getAvatarUrl();
        u.accountId = record.getAccountId();
        u.id = record.getContactId();
        u.selected = record.isInvited();
        Contact contact = new Contact(u);
        return contact;
    }

    public static ContactRecord fromContact(Contact c, String accountId, Realm realm) {
        // createObject needs an open write transaction on realm, and the row exists before any
        // field is set.
        ContactRecord record = realm.createObject(ContactRecord.class);
        record.setName(c.mName);
        record.setEmail(c.mEmail);
        record.setAccountId(accountId);
        record.setAvatarUrl(c.mAvatarUrl);
        record.setAvatarId(Util.getAvatarId(c.mEmail));
        record.setContactId(c.contactId);
        record.setInvited(c.isInvited());
        return record;
    }

    /**
     * Leaves contactId and invited untouched, so a row's invite state survives a refresh, while
     * the avatar id is recomputed from the new email; call inside a write transaction when this
     * record is managed.
     */
    public void updateFromContact(Contact c, String accountId) {
        setName(c.mName);
        setEmail(c.mEmail);
        setAccountId(accountId);
        setAvatarUrl(c.mAvatarUrl);
        setAvatarId(Util.getAvatarId(c.mEmail));
    }

	public ContactRecord() {
	}

    public int getAvatarId() {
        return avatarId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public void setAvatarId(int avatarId) {
        this.avatarId = avatarId;
    }

    public void setInvited(boolean invited) {
        this.invited = invited;
    }

    public String getEmail() {
        return email;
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

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getContactId() {
        return contactId;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public boolean isInvited() {
        return invited;
    }
}
