/*
 * Holds one mail conversation: ids, subject, snippet, timestamps in seconds, participants, tags
 * and message ids, plus read, flagged and pinned state. It is Parcelable, so the constructor that
 * takes a Parcel must read fields in exactly the order writeToParcel writes them. The tag helpers
 * compare labels by id through Label.isSameLabel and check the thread against labels held by the
 * session's current user. Equality and hashing use the thread id only.
 */
package com.pelmezo.android.fullcloud.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelmezo.android.fullcloud.library.Session;
import com.pelmezo.android.fullcloud.library.Util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ConversationThread implements Parcelable {
    public final String mThreadId;
    public final String maccountId;
    public final String mSubject;

    /**
     * Seconds since the epoch; the date getters multiply by 1000 to get milliseconds.
     */
    public long mLastMessageTimestamp;
    public final long mFirstMessageTimestamp;
    public String mSnippet;
    public final List<Contact> mParticipants = new ArrayList<>();
    public final List<Label> mTags = new ArrayList<>();
    public final List<String> mMessageIdList = new ArrayList<>();
    public final int mVersion;
    /**
     * The main constructor does not set this, so it starts false there; it gets a value from the
     * Parcel constructor or by direct assignment.
     */
    public boolean mIsInInitialSync;
    public boolean mUnRead;
    boolean mFlagged;
    protected boolean mPinned;

    /**
     * Null participant or tag lists leave those lists empty, but messageIdList is added without a
     * check and must not be null. Elements are copied into the thread's own lists, so later
     * changes to the caller's lists do not show here.
     */
    public ConversationThread(String threadId, String accountId, String subject, long lastMessageTimestamp, long firstMessageTimestamp, List<Contact> receivers,
            String snippet, List<Label> tagList, boolean unRead, boolean flagged, boolean pinned, int version, List<String> messageIdList) {
        this.mThreadId = threadId;
        this.maccountId = accountId;
        this.mSubject = subject;
        this.mLastMessageTimestamp = lastMessageTimestamp;
        this.mFirstMessageTimestamp = firstMessageTimestamp;
        this.mSnippet = snippet;
        if (tagList != null) {
            this.mTags.addAll(tagList);
        }
        if (receivers != null) {
            this.mParticipants.addAll(receivers);
        }
        this.mUnRead = unRead;
        this.mFlagged = flagged;
        this.mPinned = pinned;
        this.mVersion = version;
        this.mMessageIdList.addAll(messageIdList);
    }

    /**
     * Order here must mirror writeToParcel field by field, including mIsInInitialSync read last; a
     * mismatch shifts every later read.
     */
    public ConversationThread(Parcel in) {
        mThreadId = in.readString();
        maccountId = in.readString();
        mSubject = in.readString();
        mLastMessageTimestamp = in.readLong();
        mFirstMessageTimestamp = in.readLong();
        in.readTypedList(mParticipants, Contact.CREATOR);
        mSnippet = in.readString();
        in.readTypedList(mTags, Label.CREATOR);
        mUnRead = in.readByte() != 0;
        mFlagged = in.readByte() != 0;
        mPinned = in.readByte() != 0;
        mVersion = in.readInt();
        in.readStringList(mMessageIdList);
        mIsInInitialSync = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(mThreadId);
        parcel.writeString(maccountId);
        parcel.writeString(mSubject);
        parcel.writeLong(mLastMessageTimestamp);
        parcel.writeLong(mFirstMessageTimestamp);
        parcel.writeTypedList(mParticipants);
        parcel.writeString(mSnippet);
        parcel.writeTypedList(mTags);
        parcel.writeByte((byte) (mUnRead ? 1 : 0));
        parcel.writeByte((byte) (mFlagged ? 1 : 0));
        parcel.writeByte((byte) (mPinned ? 1 : 0));
        parcel.writeInt(mVersion);
        parcel.writeStringList(mMessageIdList);
        parcel.writeByte((byte) (mIsInInitialSync ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<ConversationThread> CREATOR = new Parcelable.Creator<ConversationThread>() {
        @Override
        public ConversationThread createFromParcel(Parcel in) {
            return new ConversationThread(in);
        }

        @Override
        public ConversationThread[] newArray(int i) {
            return new ConversationThread[i];
        }
    };

    public final String getLastMessageDate() {
        Calendar calender = Calendar.getInstance();
        // For example, a timestamp of 90 becomes 90000 milliseconds before formatting.
        calender.setTimeInMillis(mLastMessageTimestamp * 1000);
        return Util.getDateString(calender.getTime());
    }

    public final String getLastMessageDateWithYear() {
        Date date = new Date(mLastMessageTimestamp * 1000);
        return Util.getDateStringWithYearForMessageBundle(date);
    }

    /**
     * Tests whether the thread carries the current user's trash tag; with no user or no trash tag
     * defined it answers false.
     */
    public final boolean hasCurrentUserTag() {
        UserSession usersession = Session.getInstance().getCurrentUser();
        if (usersession == null) {
            return false;
        }
        Label trashLabel = usersession.getTrashTag();
        if (trashLabel == null) {
            return false;
        }
        return containsTag(trashLabel);
    }

    /**
     * Tests for the current user's sent tag; no user gives false, but a user without a sent tag
     * gives true.
     */
    public final boolean hasCurrentUserAltTag() {
        UserSession usersession = Session.getInstance().getCurrentUser();
        if (usersession == null) {
            return false;
        }
        Label sentTag = usersession.getSentTag();
        if (sentTag == null) {
            return true;
        }
        return containsTag(sentTag);
    }

    /**
     * Same pattern with the inbox tag: no user gives false, and a user with no inbox tag gives
     * true.
     */
    public final boolean hasCurrentUserTagOrNone() {
        UserSession usersession = Session.getInstance().getCurrentUser();
        if (usersession == null) {
            return false;
        }
        Label alternativeTag = usersession.getInboxTag();
        if (alternativeTag == null) {
            return true;
        }
        return containsTag(alternativeTag);
    }

    /**
     * Returns a new list and leaves mTags unchanged; a null tag matches nothing, so every tag is
     * returned.
     */
    public final List<Label> getTagsExcept(Label tag) {
        List<Label> tagList = new ArrayList<>();
        for (Label currentTag : mTags) {
            if (!currentTag.isSameLabel(tag)) {
                tagList.add(currentTag);
            }
        }
        return tagList;
    }

    private boolean containsTag(Label tag) {
        for (Label currentTag : mTags) {
            if (currentTag.isSameLabel(tag)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Two threads are equal when their ids match, whatever their other fields; TextUtils.equals
     * also treats two null ids as equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        ConversationThread another = (ConversationThread) obj;
        return another != null && TextUtils.equals(mThreadId, another.mThreadId);
    }

    @Override
    public int hashCode() {
        return mThreadId.hashCode();
    }
}
