/*
 * Represents a mail contact identified by email address, with an optional display name and avatar,
 * and passes it between components as a Parcelable. Helpers derive a display name, initials and an
 * avatar URL from those fields. The avatar choice depends on whether ContactSyncManager reports
 * the address as synced. Equality rests only on the email address.
 */
package com.pelmezo.android.fullcloud.model;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelmezo.android.fullcloud.util.ContactNameCache;
import com.pelmezo.android.fullcloud.util.ContactSyncManager;
import com.pelmezo.android.fullcloud.network.OkHttpClients;
import com.pelmezo.android.fullcloud.library.Session;
import com.pelmezo.android.fullcloud.library.Util;
import com.mojing.android.R;

public class Contact implements Parcelable {
    public String contactId;
    /** Display name. */
    public String mName;
    public final String mEmail;

    @Deprecated
    final int avatarId;
    public String mAvatarUrl;
    private boolean mIsContact;
    private boolean mInvited = false;

    /**
     * Reads fields in the order writeToParcel writes them; contactId is not written, so a restored
     * contact has a null contactId.
     */
    public Contact(Parcel input) {
        mName = input.readString();
        mEmail = input.readString();
        avatarId = input.readInt();
        mAvatarUrl = input.readString();
        mIsContact = input.readByte() != 0;
        mInvited = input.readByte() != 0;
    }

    public Contact(final UserProfile c) {
        contactId = c.id;
        mName = TextUtils.isEmpty(c.name) ? c.email.substring(0, c.email.indexOf("@")) : c.name;
        mEmail = c.email;
        mAvatarUrl = c.avatarUrl;
        mIsContact = true;
        avatarId = Util.getAvatarId(mEmail);
        mInvited = c.selected;
    }

    public Contact(final SelectableContact c) {
        mName = c.mName;
        mEmail = c.mEmail;
        avatarId = c.avatarId;
        mIsContact = true;
    }

    public static Contact ofContact(String email, String name) {
        return new Contact(name, email, Util.getAvatarId(email));
    }

    /**
     * The email is lower-cased here, so contacts built through this constructor or ofContact
     * compare equal regardless of address case; a null email throws.
     */
    public Contact(String name, String email, final int avatarId) {
        mName = name;
        mEmail = email.toLowerCase();
        this.avatarId = avatarId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mName);
        dest.writeString(mEmail);
        dest.writeInt(avatarId);
        dest.writeString(mAvatarUrl);
        dest.writeByte((byte) (mIsContact ? 1 : 0));
        dest.writeByte((byte) (mInvited ? 1 : 0));
    }

    public static final Creator<Contact> CREATOR = new Creator() {
        public Contact createFromParcel(Parcel in) {
            return new Contact(in);
        }

        public Contact[] newArray(int size) {
            return new Contact[size];
        }
    };

    /**
     * Display name, or the local part of the email address if name is not
     * available.
     */
    public final String getDisplayName() {
        // Blank or whitespace-only names fall back to the email: a valid address yields its local
        // part, anything else is returned whole.
        if (TextUtils.isEmpty(mName) || TextUtils.getTrimmedLength(mName) == 0) {
            if (!Util.isValidEmailAddress(mEmail)) {
                return mEmail;
            } else {
                return mEmail.substring(0, mEmail.indexOf("@"));
            }
        }
        return mName.trim();
    }

    /**
     * Display name, or the email address if name is not available.
     */
    public final String getNameOrEmail() {
        return (TextUtils.isEmpty(mName) || TextUtils.getTrimmedLength(mName) == 0) ? mEmail
                : mName.trim();
    }

    /**
     * @return true if this contact is a representation of the current user.
     */
    public final boolean isCurrentUser() {
        // Exact string comparison against the signed-in account's address, so the result depends
        // on both sides using the same case.
        return TextUtils.equals(Session.getInstance().getCurrentUser().mAccount.mEmailAddress, mEmail);
    }

    @Override
    public boolean equals(Object o) {
        // Compares only email addresses, so two contacts with different names but the same address
        // are equal.
        return o != null && o instanceof Contact
                && TextUtils.equals(((Contact) o).mEmail, mEmail);
    }

    /** Formats the display name and email address with the email_name_format string. */
    public final String formatNameWithEmail(Resources res) {
        return String.format(res.getString(R.string.email_name_format), getDisplayName(), mEmail);
    }

    public final boolean isAvatarAllowed() {
        return hasAvatar(ContactSyncManager.isSynced(mEmail));
    }

    /**
     * For a synced address, a missing avatar URL is filled from ContactNameCache and kept in
     * mAvatarUrl, so later calls reuse it. Unsynced contacts always report true.
     */
    public final boolean hasAvatar(boolean isSync) {
        if (isSync) {
            if (TextUtils.isEmpty(mAvatarUrl)) {
                mAvatarUrl = ContactNameCache.getCachedName(mEmail);
            }
            return !TextUtils.isEmpty(mAvatarUrl);
        }
        return true;
    }

    public final String getAllowedAvatarUrl() {
        return getAvatarUrl(ContactSyncManager.isSynced(mEmail));
    }

    public final String getAvatarUrl(boolean isSync) {
        if (isSync) return this.mAvatarUrl;
        // standby strategy
        if (2 == mEmail.split("@").length) {
            return OkHttpClients.backendUrl("https://logo.clearbit.com/" + mEmail.split("@")[1]);
        }
        return null;
    }

    @Override
    public String toString() {
        return "mName: " + mName + ", mEmail: " + mEmail;
    }

    public final String getInitials() {
        String initials = "";
        // Splits the name on runs of spaces and takes the upper-cased first letter of the first
        // two words, skipping a second word that does not start with a letter: "mary ann smith"
        // gives "MA".
        String[] split = mName == null ? new String[0] : mName.split(" +");
        StringBuilder sb = new StringBuilder();
        // If the first word does not start with a letter, the result is empty unless the name is
        // null or empty. " Ann" is one such case, since its leading space yields an empty first
        // element. A null or empty name uses the upper-cased first character of the email instead.
        if (split.length > 0 && split[0].length() > 0 && Character.isLetter(split[0].charAt(0))) {
            for (int i = 0; i < 2; i++) {
                if (i < split.length && split[i].length() > 0 && Character.isLetter(split[i].charAt(0))) {
                    sb.append(Character.toUpperCase(split[i].charAt(0)));
                }
            }
            initials = sb.toString();
        } else {
            if (TextUtils.isEmpty(mName)) {
                initials = sb.append(Character.toUpperCase(mEmail.charAt(0))).toString();
            }
        }
        return initials;
    }

    public boolean isInvited() {
        return mInvited;
    }

    public void markInvited(){
        mInvited = true;
    }
}
