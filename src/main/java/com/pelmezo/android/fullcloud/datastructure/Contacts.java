/*
 * Keeps an ordered list of contacts for one owning user alongside a set of their emails used for
 * quick membership checks. Adding a known email moves its entry to the end, so the list ends with
 * the latest additions. The persisting methods mirror changes into MailTimeStore under the owner's
 * account id, and each mutating method here updates the list and the set together.
 */
package com.pelmezo.android.fullcloud.datastructure;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.pelmezo.android.fullcloud.library.MailTimeStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Contacts implements Parcelable {
    /**
     * Order matters: the latest added contact sits at the end.
     */
    private final List<Participant> mContacts = new ArrayList<>();
    private final Set<String> mContactSet = new HashSet<>();
    private MailTimeUser mContactsOwner;

    public static final Creator<Contacts> CREATOR = new Creator<Contacts>() {
        @Override
        public Contacts createFromParcel(Parcel in) {
            return new Contacts(in);
        }

        @Override
        public Contacts[] newArray(int size) {
            return new Contacts[size];
        }
    };

    /**
     * The owner is read after the list, matching writeToParcel; the email set is not parcelled, so
     * it is rebuilt from the list.
     */
    protected Contacts(Parcel in) {
        in.readTypedList(mContacts, Participant.CREATOR);
        mContactsOwner = in.readParcelable(MailTimeUser.class.getClassLoader());
        for (Participant p : mContacts) {
            mContactSet.add(p.getEmail());
        }
    }

    /**
     * The given list is reversed in place before copying, so the caller's list is left reversed
     * too; a null list gives empty contacts.
     */
    public Contacts(List<Participant> contacts, MailTimeUser account) {
        if (contacts != null) {
            Collections.reverse(contacts);
            mContacts.addAll(contacts);

            for (Participant p : mContacts) {
                mContactSet.add(p.getEmail());
            }
        }
        mContactsOwner = account;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(mContacts);
        dest.writeParcelable(mContactsOwner, flags);
    }

    /**
     * A known email replaces its old entry and moves to the end without an analytics event; a new
     * email logs an "Add Important Contact" event and joins the set first.
     */
    public void addContact(Participant contact) {
        if (mContactSet.contains(contact.getEmail())) {
            Participant actionPerson = null;
            for (Participant p : mContacts) {
                if (TextUtils.equals(p.getEmail(), contact.getEmail())) {
                    actionPerson = p;
                    break;
                }
            }
            if (actionPerson != null) {
                mContacts.remove(actionPerson);
            }
        } else {
            Answers.getInstance().logCustom(new CustomEvent("Add Important Contact"));
            mContactSet.add(contact.getEmail());
        }
        mContacts.add(contact);
    }

    /**
     * The in-memory update comes first, then the store; mContactsOwner must be non-null here.
     */
    public void addContactAndPersist(final Participant contact) {
        addContact(contact);
        MailTimeStore.getInstance().addContactToDB(contact, mContactsOwner.getAccountId());
    }

    /**
     * Matches by contact id, not email, and returns the first hit or null.
     */
    public Participant findContact(String contactId) {
        if (mContacts != null) {
            for (int i = 0; i < mContacts.size(); ++i) {
                if (TextUtils.equals(mContacts.get(i).getContactId(), contactId)) {
                    return mContacts.get(i);
                }
            }
        }
        return null;
    }

    /**
     * Removes from the store, the list and the email set; an unknown id changes nothing and
     * returns null.
     */
    public Participant removeContact(String contactId) {
        Participant actionUser = findContact(contactId);
        if (actionUser != null) {
            MailTimeStore.getInstance().removeContactFromDB(actionUser, mContactsOwner.getAccountId());
            mContacts.remove(actionUser);
            mContactSet.remove(actionUser.getEmail());

            return actionUser;
        }
        return null;
    }

    /**
     * Works by email, unlike removeContact, which works by contact id; an email not in the set
     * changes nothing.
     */
    public void deleteContact(Participant contact) {
        if (mContactSet.contains(contact.getEmail())) {
            mContactSet.remove(contact.getEmail());
            Participant actionUser = null;
            for (int i = 0; i < mContacts.size(); ++i) {
                if (TextUtils.equals(mContacts.get(i).getEmail(), contact.getEmail())) {
                    actionUser = mContacts.get(i);
                    break;
                }
            }

            MailTimeStore.getInstance().removeContactFromDB(actionUser, mContactsOwner.getAccountId());
            if (actionUser != null) {
                mContacts.remove(actionUser);
            }
        }
    }

    /**
     * Clears memory only; the store is not touched.
     */
    public void clear() {
        mContacts.clear();
        mContactSet.clear();
    }

    public Set<String> getContactSet() {
        return mContactSet;
    }

    public List<Participant> getContacts() {
        return mContacts;
    }
}
