/*
 * Parcelable holder for one mail account's identity and sync status. The constructor defaults a
 * missing sync progress to initial sync, and isInitialSync tests for that value. writeToParcel and
 * the Parcel constructor move the seven strings in one fixed order.
 */
package com.pelmezo.android.fullcloud.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class AccountInfo implements Parcelable {
    public static final String SYNC_PROGRESS_IN_INITIAL_SYNC = "initial";
    public static final String SYNC_PROGRESS_INITIAL_SYNC_COMPLETED = "poll";
    private static final String TOPIC_PREFIX = "email";
    public final String mAccountId;
    public final String mEmailAddress;
    public final String mProvider;
    public final String mOrganizationUnit;
    public String mName;
    public String mSyncState;
    /**
     * Compared only against SYNC_PROGRESS_IN_INITIAL_SYNC here; any other string, including the
     * completed value, makes isInitialSync false.
     */
    public String mSyncProgress;
    private final char[] hexArray = "0123456789abcdef".toCharArray();

    public AccountInfo(String accountId, String emailAddress, String provider, String organizationUnit, String name, String syncState, String accountProgress) {
        this.mAccountId = accountId;
        this.mEmailAddress = emailAddress;
        this.mProvider = provider;
        this.mOrganizationUnit = organizationUnit;
        this.mName = name;
        this.mSyncState = syncState;
        // A null progress becomes "initial", the same text as SYNC_PROGRESS_IN_INITIAL_SYNC, so an
        // account with no reported progress counts as still in initial sync.
        this.mSyncProgress = accountProgress == null ? "initial" : accountProgress;
    }

    protected AccountInfo(Parcel in) {
        // Reads must follow the exact order writeToParcel uses; adding or reordering a field in
        // one place but not the other shifts every later value.
        this.mAccountId = in.readString();
        this.mEmailAddress = in.readString();
        this.mProvider = in.readString();
        this.mOrganizationUnit = in.readString();
        this.mName = in.readString();
        this.mSyncState = in.readString();
        this.mSyncProgress = in.readString();
    }

    public static final Creator<AccountInfo> CREATOR = new Creator<AccountInfo>() {
        public AccountInfo createFromParcel(Parcel source) {
            return new AccountInfo(source);
        }

        public AccountInfo[] newArray(int size) {
            return new AccountInfo[size];
        }
    };

    public final boolean isInitialSync() {
        return TextUtils.equals(SYNC_PROGRESS_IN_INITIAL_SYNC, this.mSyncProgress);
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.mAccountId);
        dest.writeString(this.mEmailAddress);
        dest.writeString(this.mProvider);
        dest.writeString(this.mOrganizationUnit);
        dest.writeString(this.mName);
        dest.writeString(this.mSyncState);
        dest.writeString(this.mSyncProgress);
    }
}
