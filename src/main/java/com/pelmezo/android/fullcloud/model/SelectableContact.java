/*
 * Adds To, Cc and Bcc selection flags and a newly-added flag to a Contact for recipient pickers,
 * and parcels them after the Contact fields. Selection can be set from a RecipientList's three
 * lists or copied from a matching entry in another list.
 */
package com.pelmezo.android.fullcloud.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.List;

public final class SelectableContact extends Contact implements Parcelable {
    public boolean mToSelected = false;
    public boolean mCcSelected = false;
    public boolean mBccSelected = false;
    public boolean mNewlyAdded = false;

    public SelectableContact(Contact c) {
        // Copies only name, email and avatar id. The Contact constructor used lower-cases the
        // email. Avatar URL, contact id and invited state are not carried over.
        super(c.mName, c.mEmail, c.avatarId);
    }

    public SelectableContact(Parcel input) {
        super(input);
        mToSelected = input.readByte() != 0;
        mCcSelected = input.readByte() != 0;
        mBccSelected = input.readByte() != 0;
        mNewlyAdded = input.readByte() != 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // The four flags follow the Contact fields, in the order the Parcel constructor reads
        // them.
        super.writeToParcel(dest, flags);
        dest.writeByte((byte) (mToSelected ? 1 : 0));
        dest.writeByte((byte) (mCcSelected ? 1 : 0));
        dest.writeByte((byte) (mBccSelected ? 1 : 0));
        dest.writeByte((byte) (mNewlyAdded ? 1 : 0));
    }

    public static final Creator<SelectableContact> CREATOR
            = new Creator() {
        public SelectableContact createFromParcel(Parcel in) {
            return new SelectableContact(in);
        }

        public SelectableContact[] newArray(int size) {
            return new SelectableContact[size];
        }
    };

    public final boolean isSelected() {
        return mToSelected || mCcSelected || mBccSelected;
    }

    /**
     * Marks this contact as selected in each recipient list that contains its
     * email address.
     */
    public final void markSelectionFrom(RecipientList recipientList) {
        // Only ever sets flags to true, so a flag already set stays set; a null list changes
        // nothing.
        if (recipientList != null) {
            for (Contact contact : recipientList.mToList) {
                if (TextUtils.equals(contact.mEmail, mEmail)) {
                    mToSelected = true;
                }
            }
            for (Contact contact : recipientList.mCcList) {
                if (TextUtils.equals(contact.mEmail, mEmail)) {
                    mCcSelected = true;
                }
            }
            for (Contact contact : recipientList.mBccList) {
                if (TextUtils.equals(contact.mEmail, mEmail)) {
                    mBccSelected = true;
                }
            }
        }
    }

    /**
     * Copies the selection state from the entry with the same email address in
     * the given list.
     */
    public final void copySelectionFrom(List<SelectableContact> selectedContactList) {
        // Every entry with the same email overwrites the flags, so the last match wins; with no
        // match the current flags are kept. mNewlyAdded is never copied.
        for (SelectableContact selectedContact : selectedContactList) {
            if (TextUtils.equals(selectedContact.mEmail, mEmail)) {
                mToSelected = selectedContact.mToSelected;
                mCcSelected = selectedContact.mCcSelected;
                mBccSelected = selectedContact.mBccSelected;
            }
        }
    }
}
