/*
 * Parcelable list of important contacts for one user session, plus a set of their email addresses
 * for quick membership checks. The list and set are filled together at construction and after
 * unparceling. toggleImportantContact then keeps the list ordered with the most recently touched
 * contact last.
 */
package com.pelmezo.android.fullcloud.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class ContactList implements Parcelable {
    public final List<Contact> mContacts;
    /**
     * Rebuilt from mContacts rather than parceled; toggleImportantContact only adds to it and
     * never removes.
     */
    public final Set<String> mContactSet;
    public UserSession mContactsOwner;

    public ContactList(List<Contact> contacts, UserSession contactsOwner) {
        mContacts = new ArrayList<>();
        mContactSet = new HashSet<>();

        if (contacts != null) {
            // Reverses the caller's list in place before copying, so the caller's list also ends
            // up reversed.
            Collections.reverse(contacts);

            mContacts.addAll(contacts);
            for (Contact contact : mContacts) {
                mContactSet.add(contact.mEmail);
            }
        }

        this.mContactsOwner = contactsOwner;
    }

    protected ContactList(Parcel in) {
        mContacts = new ArrayList<>();
        mContactSet = new HashSet<>();

        // Contacts are read before the owner, matching writeToParcel; the address set is then
        // derived from them.
        in.readTypedList(mContacts, Contact.CREATOR);
        mContactsOwner = in.readParcelable(UserSession.class.getClassLoader());

        for (Contact contact : mContacts) {
            mContactSet.add(contact.mEmail);
        }
    }

    public static final Creator<ContactList> CREATOR = new Creator<ContactList>() {
        @Override
        public ContactList createFromParcel(Parcel in) {
            return new ContactList(in);
        }

        @Override
        public ContactList[] newArray(int size) {
            return new ContactList[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(mContacts);
        dest.writeParcelable(mContactsOwner, flags);
    }

    public final void toggleImportantContact(Contact contact) {
        // A known address is moved: the first contact with that email is removed and the passed
        // contact appended, so the entry ends up last and takes the new object's fields.
        if (mContactSet.contains(contact.mEmail)) { // existed
            Contact existedContact = null;

            for (Contact member : mContacts) {
                if (TextUtils.equals(member.mEmail, contact.mEmail)) {
                    existedContact = member;
                    break;
                }
            }

            if (existedContact != null) {
                mContacts.remove(existedContact);
            }
        } else { // new added
            // Only new addresses log the analytics event and join the address set.
            final CustomEvent customEvent = new CustomEvent("Add Important Contact");
            Answers.getInstance().logCustom(customEvent);
            mContactSet.add(contact.mEmail);
        }


        mContacts.add(contact); // always put at the end
    }
}
