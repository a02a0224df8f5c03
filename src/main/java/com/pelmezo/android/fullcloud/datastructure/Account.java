/*
 * Value object for one mail account: fixed id, address, provider and organization unit, plus a
 * mutable display name and a sync state. The sync progress string decides isInitialSync and
 * isSyncCompleted, and the object moves between components as a Parcelable.
 */
package com.pelmezo.android.fullcloud.datastructure;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class Account implements Parcelable {
    /**
     * Progress values compared by isInitialSync and isSyncCompleted; any other progress value
     * makes both return false.
     */
    public static final String SYNC_PROGRESS_IN_INITIAL_SYNC = "initial";
    public static final String SYNC_PROGRESS_INITIAL_SYNC_COMPLETED = "poll";
    private static final String TOPIC_PREFIX = "email";
    private final String mAccountId;
    private final String mEmailAddress;
    private final String mProvider;
    private final String mOrganizationUnit;
    private String mName;
    private String mSyncState;
    private String mSyncProgress;
    public static final Creator<Account> CREATOR = new Creator<Account>() {
        @Override
        public Account createFromParcel(Parcel in) {
            return new Account(in);
        }

        @Override
        public Account[] newArray(int size) {
            return new Account[size];
        }
    };
    private final char[] hexArray = "0123456789abcdef".toCharArray();

    /**
     * A null syncProgress is stored as the initial-sync value, so a new account counts as still in
     * its first sync.
     */
    public Account(String accountId, String emailAddress, String provider, String organizationUnit, String name, String syncState, String syncProgress) {
        mAccountId = accountId;
        mEmailAddress = emailAddress;
        mProvider = provider;
        mOrganizationUnit = organizationUnit;
        mName = name;
        mSyncState = syncState;
        if (syncProgress == null) {
            mSyncProgress = SYNC_PROGRESS_IN_INITIAL_SYNC;
        } else {
            mSyncProgress = syncProgress;
        }
    }

    public String getAccountId() {
        return mAccountId;
    }

    /**
     * Reads fields in the exact order writeToParcel writes them; the null default of the public
     * constructor is not applied here, so the progress comes back just as it was written.
     */
    protected Account(Parcel in) {
        mAccountId = in.readString();
        mEmailAddress = in.readString();
        mProvider = in.readString();
        mOrganizationUnit = in.readString();
        mName = in.readString();
        mSyncState = in.readString();
        mSyncProgress = in.readString();
    }

    /**
     * Returns the same value as getAccountId.
     */
    public String getId() {
        return mAccountId;
    }

    public String getEmailAddress() {
        return mEmailAddress;
    }

    public String getProvider() {
        return mProvider;
    }

    public String getOrganizationUnit() {
        return mOrganizationUnit;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getSyncState() {
        return mSyncState;
    }

    public boolean isInitialSync() {
        return TextUtils.equals(SYNC_PROGRESS_IN_INITIAL_SYNC, mSyncProgress);
    }

    public boolean isSyncCompleted() {
        return TextUtils.equals(SYNC_PROGRESS_INITIAL_SYNC_COMPLETED, mSyncProgress);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order here must match the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mAccountId);
        dest.writeString(mEmailAddress);
        dest.writeString(mProvider);
        dest.writeString(mOrganizationUnit);
        dest.writeString(mName);
        dest.writeString(mSyncState);
        dest.writeString(mSyncProgress);
    }
}
