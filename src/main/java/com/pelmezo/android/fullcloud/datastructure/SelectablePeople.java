/*
 * Extends Participant with To, Cc and Bcc selection flags and a newly-added flag for a recipient
 * picker. Its parcel form is the parent's fields followed by the four flags. Selection can be
 * seeded from a ContactList's recipient lists or copied from other entries with the same email
 * address.
 */
package com.pelmezo.android.fullcloud.datastructure;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.List;

public class SelectablePeople extends Participant implements Parcelable {

    public static final Parcelable.Creator<SelectablePeople> CREATOR = new Parcelable.Creator<SelectablePeople>() {
        @Override
        public SelectablePeople createFromParcel(Parcel source) {
            return new SelectablePeople(source);
        }

        @Override
        public SelectablePeople[] newArray(int size) {
            return new SelectablePeople[size];
        }
    };

    private boolean mToSelected;
    private boolean mCcSelected;
    private boolean mBccSelected;
    private boolean mNewlyAdded;

    public SelectablePeople(Participant person) {
        // Goes through the three-argument parent constructor, so the email is lowercased. Avatar
        // URL, contact flag, contact id and invited flag are not carried over and keep their
        // defaults.
        super(person.getName(), person.getEmail(), person.getDefaultBackgroundId());
        mToSelected = false;
        mCcSelected = false;
        mBccSelected = false;
        mNewlyAdded = false;
    }

    public SelectablePeople(Parcel in) {
        // The parent's fields come first in the parcel, then the four flags in the same order
        // writeToParcel appends them.
        super(in);
        mToSelected = (in.readByte() == 0 ? false : true);
        mCcSelected = (in.readByte() == 0 ? false : true);
        mBccSelected = (in.readByte() == 0 ? false : true);
        mNewlyAdded = (in.readByte() == 0 ? false : true);
    }

    @Override
    public void writeToParcel(Parcel out, int flag) {
        super.writeToParcel(out, flag);
        out.writeByte((byte) (mToSelected ? 1 : 0));
        out.writeByte((byte) (mCcSelected ? 1 : 0));
        out.writeByte((byte) (mBccSelected ? 1 : 0));
        out.writeByte((byte) (mNewlyAdded ? 1 : 0));
    }

    public boolean hasAnySelection() {
        // The newly-added flag does not count as a selection.
        return mToSelected || mCcSelected || mBccSelected;
    }

    public boolean isToSelected() {
        return mToSelected;
    }

    public boolean isCcSelected() {
        return mCcSelected;
    }

    public boolean isBccSelected() {
        return mBccSelected;
    }

    public boolean isNewlyAdded() {
        return mNewlyAdded;
    }

    public void setToSelected(boolean isTo) {
        mToSelected = isTo;
    }

    public void setCcSelected(boolean isCc) {
        mCcSelected = isCc;
    }

    public void setBccSelected(boolean isBcc) {
        mBccSelected = isBcc;
    }

    public void setNewlyAdded(boolean isNewlyAdded) {
        mNewlyAdded = isNewlyAdded;
    }

    /**
     * Only ever sets flags to true, so earlier selections survive. A null list leaves everything
     * unchanged. Matching is by exact, case-sensitive email across the To, Cc and Bcc lists
     * independently, so one address may end up selected in several fields.
     */
    public void syncSelection(ContactList contactListForHighlight) {
        if (contactListForHighlight != null) {
            for (Participant participant : contactListForHighlight.getToList()) {
                if (TextUtils.equals(participant.getEmail(), getEmail())) {
                    mToSelected = true;
                }
            }
            for (Participant participant : contactListForHighlight.getCcList()) {
                if (TextUtils.equals(participant.getEmail(), getEmail())) {
                    mCcSelected = true;
                }
            }
            for (Participant participant : contactListForHighlight.getBccList()) {
                if (TextUtils.equals(participant.getEmail(), getEmail())) {
                    mBccSelected = true;
                }
            }
        }
    }

    /**
     * Copies all three selection flags, including false values, from each source with an equal
     * email; with duplicates, the last match wins. The newly-added flag is not copied, and a null
     * list throws.
     */
    public void syncSelectionFrom(List<SelectablePeople> sources) {
        for (SelectablePeople selectablePeople : sources) {
            if (TextUtils.equals(selectablePeople.getEmail(), getEmail())) {
                mToSelected = selectablePeople.mToSelected;
                mCcSelected = selectablePeople.mCcSelected;
                mBccSelected = selectablePeople.mBccSelected;
            }
        }
    }
}
