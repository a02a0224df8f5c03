/*
 * Models one mail participant whose identity is its email address: equality and hash use only the
 * email, so instances with the same address match whatever their names. Instances are built from a
 * parcel, a selectable entry, contact info, or a name, email and background id. Display helpers
 * derive a name, initials, label and image URL from the stored name and email. They consult the
 * session's current user for the display name and the email policy for whether an avatar is
 * wanted.
 */
package com.pelmezo.android.fullcloud.datastructure;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelmezo.android.fullcloud.library.Session;
import com.pelmezo.android.fullcloud.library.Util;
import com.pelmezo.android.fullcloud.util.AvatarUrls;
import com.pelmezo.android.fullcloud.util.EmailPolicy;
import com.mojing.android.R;

public class Participant implements Parcelable {
    private String mName;
    private final String mEmail;
    @Deprecated
    private final int mDefaultBackgroundId;
    private String mAvatarUrl;
    private boolean mIsContact;
    private String contactId;
    private boolean mInvited = false;

    public static final Parcelable.Creator<Participant> CREATOR = new Parcelable.Creator<Participant>() {
        @Override
        public Participant createFromParcel(Parcel source) {
            return new Participant(source);
        }

        @Override
        public Participant[] newArray(int size) {
            return new Participant[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing either order alone
     * misreads every later field. contactId is not part of the parcel, so a copy rebuilt here has
     * a null contact id.
     */
    public Participant(Parcel in) {
        mName = in.readString();
        mEmail = in.readString();
        mDefaultBackgroundId = in.readInt();
        mAvatarUrl = in.readString();
        mIsContact = (in.readByte() == 0 ? false : true);
        mInvited = (in.readByte() == 0 ? false : true);
    }

    public Participant(SelectablePeople people) {
        mName = people.getName();
        mEmail = people.getEmail();
        mDefaultBackgroundId = people.getDefaultBackgroundId();
        mIsContact = true;
    }

    public Participant(ContactInfo contactInfo) {
        this.contactId = contactInfo.getContactId();
        this.mName = TextUtils.isEmpty(contactInfo.getName()) ?
                contactInfo.getEmail().substring(0, contactInfo.getEmail().indexOf("@"))
                : contactInfo.getName();
        this.mEmail = contactInfo.getEmail();
        this.mAvatarUrl = contactInfo.getAvatarUrl();
        this.mIsContact = true;
        this.mDefaultBackgroundId = Util.getAvatarId(mEmail);
        this.mInvited = contactInfo.isInvited();
    }

    public Participant(String name, String email, int defaultBackgroundId) {
        mName = name;
        // Only this constructor lowercases the email, and a null email throws here. Equality
        // elsewhere is case-sensitive, so instances built by the other constructors can differ
        // from these only by case.
        mEmail = email.toLowerCase();
        mDefaultBackgroundId = defaultBackgroundId;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mName);
        dest.writeString(mEmail);
        dest.writeInt(mDefaultBackgroundId);
        dest.writeString(mAvatarUrl);
        dest.writeByte((byte) (mIsContact ? 1 : 0));
        dest.writeByte((byte) (mInvited ? 1 : 0));
    }

    public String getName() {
        return mName;
    }

    public String getEmail() {
        return mEmail;
    }

    public static Participant create(String mailAddress, String userName) {
        return new Participant(userName, mailAddress, Util.getAvatarId(mailAddress));
    }

    // The display name associated to the participant.
    // If has name, just return the name.
    // If has no name and the email is in valid format, it's the string before "@" in the email
    // address.
    public String getDisplayName() {
        if (TextUtils.equals(Session.getInstance().getCurrentUser().getEmail(), mEmail)) {
            String displayName = Session.getInstance().getCurrentUser()
                    .getDisplayName();
            if (!TextUtils.isEmpty(displayName)) {
                return displayName;
            }
        }

        if (TextUtils.isEmpty(mName) || TextUtils.getTrimmedLength(mName) == 0) {
            if (!Util.isValidEmailAddress(mEmail)) {
                return mEmail;
            }
            return mEmail.substring(0, mEmail.indexOf("@"));
        }

        return mName.trim();
    }

    // The name associated to the participant.
    // If has name, just return the name.
    // If has no name it's email address.
    public String getNameOrEmail() {
        if (TextUtils.isEmpty(mName) || TextUtils.getTrimmedLength(mName) == 0) {
            return mEmail;
        }
        return mName.trim();
    }

    public boolean isCurrentUser() {
        return TextUtils.equals(Session.getInstance().getCurrentUser().getEmail(), mEmail);
    }

    @Override
    public boolean equals(Object obj) {
        // TextUtils.equals treats two null emails as equal. The comparison is case-sensitive.
        return obj != null && (obj instanceof Participant) &&
                TextUtils.equals(((Participant) obj).getEmail(), mEmail);
    }

    @Override
    public int hashCode() {
        return mEmail == null ? 0 : mEmail.hashCode();
    }

    public String getLabel(Resources resources) {
        return String.format(resources.getString(R.string.email_name_format), getDisplayName(),
                getEmail());
    }

    public boolean hasAvatar() {
        return ensureAvatarUrl(EmailPolicy.prefersAvatar(mEmail));
    }

    /**
     * When an avatar is required, a missing URL is built from the email once and cached in
     * mAvatarUrl, and the result reports whether one now exists. When it is not required, this
     * returns true and leaves the URL untouched.
     */
    public boolean ensureAvatarUrl(boolean requiredAvatar) {
        if (requiredAvatar) {
            if (TextUtils.isEmpty(mAvatarUrl)) {
                mAvatarUrl = AvatarUrls.fromEmail(mEmail);
            }
            return !TextUtils.isEmpty(mAvatarUrl);
        }

        return true;
    }

    public String getAvatarUrl() {
        return mAvatarUrl;
    }

    public String getPhotoUrl() {
        return getPhotoUrl(EmailPolicy.prefersAvatar(mEmail));
    }

    // Without an avatar, falls back to the logo of the email's domain.
    public String getPhotoUrl(boolean requireAvatar) {
        if (requireAvatar) {
            // Returns only the stored URL, which stays null until ensureAvatarUrl or hasAvatar has
            // filled it or a constructor supplied one.
            return mAvatarUrl;
        } else {
            return getLogoUrl();
        }
    }

    public String getLogoUrl() {
        return 2 == mEmail.split("@").length ? "https://logo.clearbit.com/" + mEmail.split("@")[1] : null;
    }

    public void setName(String name) {
        mName = name;
    }

    public int getDefaultBackgroundId() {
        return mDefaultBackgroundId;
    }

    @Override
    public String toString() {
        return "mName: " + mName + ", mEmail: " + mEmail;
    }

    public String getInitials() {
        // A null name is treated as empty. Splitting on runs of spaces keeps a leading empty part,
        // so " Ann" yields "".
        String[] parts = (mName == null ? "" : mName).split(" +");
        StringBuilder initials = new StringBuilder();

        // Takes up to two uppercase initials from the first two words, skipping a second word that
        // does not start with a letter: "mary ann smith" gives "MA", "Ann 3rd" gives "A". A
        // non-empty name whose first word does not start with a letter, such as "42 Street", gives
        // "". Only an empty or null name falls back to the first letter of the email.
        if ((parts.length > 0) && (parts[0].length() > 0) && Character.isLetter(parts[0].charAt(0))) {
            for (int i = 0; i < 2; i++) {
                if ((i < parts.length) && (parts[i].length() > 0) && Character.isLetter(parts[i]
                        .charAt(0))) {
                    initials.append(Character.toUpperCase(parts[i].charAt(0)));
                }
            }
        } else if (!TextUtils.isEmpty(mName)) {
            return "";
        } else {
            initials.append(Character.toUpperCase(mEmail.charAt(0)));
        }
        return initials.toString();
    }

    public String getContactId() {
        return contactId;
    }

    public boolean isInvited() {
        return mInvited;
    }

    public void setInvited(boolean invited) {
        this.mInvited = invited;
    }
}
