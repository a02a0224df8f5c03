/*
 * Holds the signed-in user's session and passes it between components as a Parcelable. It carries
 * the access token, account details, user contact, push token, signature, notification level and
 * the account's canonical labels. Lookup helpers find the inbox, sent, trash and archive labels by
 * name in mCanonicalTags, and hasRequiredTags checks that the first three exist. Two sessions are
 * equal when their account ids match.
 */
package com.pelmezo.android.fullcloud.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelmezo.android.fullcloud.Mailtime;
import com.pelmezo.android.fullcloud.library.Util;
import com.mojing.android.R;

import java.util.ArrayList;
import java.util.List;

public class UserSession implements Parcelable {
    /**
     * Notification levels stored in mNotificationSettings; new sessions default to
     * ALL_NOTIFICATION.
     */
    public static final int NO_NOTIFICATION = 0;
    public static final int IMPORTANT_NOTIFICATION = 1;
    public static final int ALL_NOTIFICATION = 2;

    public String mAccessToken;
    public AccountInfo mAccount;

    public Contact mUser;

    public String mGcmToken;
    // signature
    public String mSignature;
    // notification
    public int mNotificationSettings = ALL_NOTIFICATION;
    public List<Label> mCanonicalTags = new ArrayList<>();
    /**
     * Starts at the time the session object is created and is replaced by the parceled value when
     * restored.
     */
    private long mOldestSentThreadCursor = Util.getCurrentUnixTimeStamp();
    private String mMdtToken;

    public UserSession() {
        // Needs the application instance to be available, since the default signature comes from
        // its string resources.
        mSignature = Mailtime.getInstance().getString(R.string.default_signature);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof UserSession) {
            // Both sessions must have a non-null account with a non-null id, or this throws.
            return ((UserSession) obj).mAccount.mAccountId.equals(mAccount.mAccountId);
        }
        return false;
    }

    public boolean isFolderAccount(){
        if(TextUtils.equals(mAccount.mOrganizationUnit,"folder")){
            return true;
        }
        return false;
    }

    /**
     * Fails when any of the inbox, sent or trash labels is missing; the archive label is not
     * required.
     */
    public final boolean hasRequiredTags() {
        return getInboxTag() != null && getSentTag() != null && getTrashTag() != null;
    }

    public final Label getTrashTag() {
        for (Label tag : mCanonicalTags) {
            if (TextUtils.equals(tag.mName, "trash")) {
                return tag;
            }
        }
        return null;
    }

    public final Label getSentTag() {
        for (Label tag : mCanonicalTags) {
            if (TextUtils.equals(tag.mName, "sent")) {
                return tag;
            }
        }
        return null;
    }

    public final Label getInboxTag() {
        for (Label tag : mCanonicalTags) {
            if (TextUtils.equals(tag.mName, "inbox")) {
                return tag;
            }
        }
        return null;
    }

    public final Label getArchiveTag() {
        // Returns the first label in list order named either "archive" or "all", so list order
        // decides which wins when both exist.
        for (Label tag : mCanonicalTags) {
            if (TextUtils.equals(tag.mName, "archive")) {
                return tag;
            } else if (TextUtils.equals(tag.mName, "all")) {
                return tag;
            }
        }
        return null;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads fields in the order writeToParcel writes them. readTypedList fills the list already
     * created by the field initializer, which runs before this body. The default signature lookup
     * is not performed on this path.
     */
    public UserSession(Parcel input) {
        mAccessToken = input.readString();
        mAccount = input.readParcelable(AccountInfo.class.getClassLoader());
        mUser = input.readParcelable(Contact.class.getClassLoader());
        mGcmToken = input.readString();
        mSignature = input.readString();
        mNotificationSettings = input.readInt();
        input.readTypedList(mCanonicalTags, Label.CREATOR);
        mOldestSentThreadCursor = input.readLong();
        mMdtToken = input.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mAccessToken);
        dest.writeParcelable(mAccount, flags);
        dest.writeParcelable(mUser, flags);
        dest.writeString(mGcmToken);
        dest.writeString(mSignature);
        dest.writeInt(mNotificationSettings);
        dest.writeTypedList(mCanonicalTags);
        dest.writeLong(mOldestSentThreadCursor);
        dest.writeString(mMdtToken);
    }

    public static final Creator<UserSession> CREATOR = new Creator() {
        public UserSession createFromParcel(Parcel in) {
            return new UserSession(in);
        }

        public UserSession[] newArray(int size) {
            return new UserSession[size];
        }
    };
}
