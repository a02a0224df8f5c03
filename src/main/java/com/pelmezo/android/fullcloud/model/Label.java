/*
 * Describes a mail label or folder, built from server JSON through the Gson field names, from a
 * stored TagRecord, or from a Parcel. Labels are identified by mId alone, and isSameLabel ignores
 * name and display name. The constants hold the system folder names that isSystemFolder checks and
 * the "label" and "folder" unit values.
 */
package com.pelmezo.android.fullcloud.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.pelmezo.android.fullcloud.database.TagRecord;

public class Label implements Parcelable {

    public static final String UNIT_LABEL = "label";
    public static final String UNIT_FOLDER = "folder";
    public static final String INBOX = "inbox";
    public static final String ARCHIVE = "archive";
    public static final String TRASH = "trash";
    public static final String IMPORTANT = "important";
    public static final String SENT = "sent";
    public static final String ALL = "all";
    public static final String DRAFT = "draft";
    @SerializedName("name")
    public final String mName;
    @SerializedName("id")
    public final String mId;
    @SerializedName("display_name")
    public final String mDisplayName;
    @SerializedName("object")
    public final String mObject;
    @SerializedName("account_id")
    public String mAccountId;

    public Label(String name, String id, String displayName, String unit, String currentAccountId) {
        this.mName = name;
        this.mId = id;
        this.mDisplayName = displayName;
        this.mObject = unit;
        this.mAccountId = currentAccountId;
    }

    public Label(TagRecord tag) {
        this.mName = tag.getName();
        this.mId = tag.getId();
        this.mDisplayName = tag.getDisplayName();
        this.mObject = tag.getObject();
        this.mAccountId = tag.getAccountId();
    }

    /**
     * Reads the five strings in the same order writeToParcel writes them.
     */
    public Label(Parcel in) {
        mName = in.readString();
        mId = in.readString();
        mDisplayName = in.readString();
        mObject = in.readString();
        mAccountId = in.readString();
    }

    @Override
    public void writeToParcel(Parcel out, int i) {
        out.writeString(mName);
        out.writeString(mId);
        out.writeString(mDisplayName);
        out.writeString(mObject);
        out.writeString(mAccountId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Label> CREATOR = new Parcelable.Creator<Label>() {
        @Override
        public Label createFromParcel(Parcel in) {
            return new Label(in);
        }

        @Override
        public Label[] newArray(int i) {
            return new Label[i];
        }
    };

    /**
     * A null argument gives false; two labels whose ids are both null count as the same.
     */
    public final boolean isSameLabel(Label tag) {
        if (tag == null) {
            return false;
        }
        return TextUtils.equals(tag.mId, mId);
    }

    /**
     * Case-insensitive, so "Inbox" matches; draft and important are not in the set. A null name
     * throws.
     */
    public static boolean isSystemFolder(String name) {
        return name.equalsIgnoreCase(INBOX) || name.equalsIgnoreCase(TRASH) || name.equalsIgnoreCase(ARCHIVE) || name.equalsIgnoreCase(SENT)
                || name.equalsIgnoreCase(ALL);
    }

    @Override
    public String toString() {
        return mDisplayName.toUpperCase();
    }
}
