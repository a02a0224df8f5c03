/*
 * Holds a mail thread's summary for list display: ids, subject, snippet, timestamps in seconds,
 * participants, tags, message ids and status flags. It parcels these in a fixed field order. Tag
 * checks compare the thread's tags with the session current user's trash, sent and inbox tags
 * using Tag.matches. Identity is the thread id alone.
 */
package com.pelmezo.android.fullcloud.datastructure;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelmezo.android.fullcloud.library.Session;
import com.pelmezo.android.fullcloud.library.Util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ShortMailThread implements Parcelable {

    private final String mThreadId;
    private final String maccountId;
    private final long mFirstMessageTimestamp;
    private long mLastMessageTimestamp;
    /**
     * The collection fields are final and filled in place by the constructors. Their getters
     * return these same lists, so callers' edits change the thread.
     */
    private final List<String> mMessageIdList = new ArrayList<String>();

    private boolean mUnRead;
    private final String mSubject;
    private final List<Participant> mParticipants = new ArrayList<Participant>();
    private String mSnippet;
    private final List<Tag> mTags = new ArrayList<Tag>();
    private boolean mStarred;
    protected boolean mFlagged;
    private final int mVersion;
    private boolean mIsInInitialSync;

    public static final Parcelable.Creator<ShortMailThread> CREATOR = new Parcelable.Creator<ShortMailThread>() {
        @Override
        public ShortMailThread createFromParcel(Parcel source) {
            return new ShortMailThread(source);
        }

        @Override
        public ShortMailThread[] newArray(int size) {
            return new ShortMailThread[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order here must mirror writeToParcel exactly. It differs from the constructor's
     * argument order but has to match only the writer.
     */
    public ShortMailThread(Parcel in) {
        mThreadId = in.readString();
        maccountId = in.readString();
        mSubject = in.readString();
        mLastMessageTimestamp = in.readLong();
        mFirstMessageTimestamp = in.readLong();
        in.readTypedList(mParticipants, Participant.CREATOR);
        mSnippet = in.readString();
        in.readTypedList(mTags, Tag.CREATOR);
        mUnRead = (in.readByte() == 0 ? false : true);
        mStarred = (in.readByte() == 0 ? false : true);
        mFlagged = (in.readByte() == 0 ? false : true);
        mVersion = in.readInt();
        in.readStringList(mMessageIdList);
        mIsInInitialSync = (in.readByte() == 0 ? false : true);
    }

    /**
     * tagList and participantList may be null and then leave the lists empty, but messageIdList
     * must not be null. The initial-sync flag is not a parameter and starts as false.
     */
    public ShortMailThread(String threadId, String accountId, String subject,
            long lastMessageTimestamp,
            long firstMessageTimestamp, List<Participant> participantList, String snippet,
            List<Tag> tagList, boolean unread, boolean starred, boolean flagged, int version, List<String> messageIdList) {
        mThreadId = threadId;
        maccountId = accountId;
        mSubject = subject;
        mLastMessageTimestamp = lastMessageTimestamp;
        mFirstMessageTimestamp = firstMessageTimestamp;
        mSnippet = snippet;
        if (tagList != null) {
            mTags.addAll(tagList);
        }
        if (participantList != null) {
            mParticipants.addAll(participantList);
        }
        mUnRead = unread;
        mStarred = starred;
        mFlagged = flagged;
        mVersion = version;
        mMessageIdList.addAll(messageIdList);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mThreadId);
        dest.writeString(maccountId);
        dest.writeString(mSubject);
        dest.writeLong(mLastMessageTimestamp);
        dest.writeLong(mFirstMessageTimestamp);
        dest.writeTypedList(mParticipants);
        dest.writeString(mSnippet);
        dest.writeTypedList(mTags);
        dest.writeByte((byte) (mUnRead ? 1 : 0));
        dest.writeByte((byte) (mStarred ? 1 : 0));
        dest.writeByte((byte) (mFlagged ? 1 : 0));
        dest.writeInt(mVersion);
        dest.writeStringList(mMessageIdList);
        dest.writeByte((byte) (mIsInInitialSync ? 1 : 0));
    }

    public String getSubject() {
        return mSubject;
    }

    public String getSnippet() {
        return mSnippet;
    }

    public String getThreadId() {
        return mThreadId;
    }

    public String getDateString() {
        Calendar defaultCal = Calendar.getInstance();
        // Timestamps are stored in seconds and scaled to milliseconds; for example, 1000 becomes
        // 1,000,000 ms.
        defaultCal.setTimeInMillis(mLastMessageTimestamp * 1000);
        return Util.getDateString(defaultCal.getTime());
    }

    public String getDateStringWithYear() {
        return Util.getDateStringWithYearForMessageBundle(new Date(mLastMessageTimestamp * 1000));
    }

    public List<Participant> getParticipants() {
        return mParticipants;
    }

    public boolean isUnread() {
        return mUnRead;
    }

    public void setUnread(boolean unread) {
        mUnRead = unread;
    }

    public String getAccountId() {
        return maccountId;
    }

    public List<Tag> getTags() {
        return mTags;
    }

    public long getFirstMessageTimestamp() {
        return mFirstMessageTimestamp;
    }

    public long getLastMessageTimestamp() {
        return mLastMessageTimestamp;
    }

    public int getVersion() {
        return mVersion;
    }

    public boolean hasCurrentUserTag() {
        // Returns false when the current user has no trash tag; otherwise reports whether any
        // thread tag matches it.
        Tag trash = Session.getInstance().getCurrentUser().getTrashTag();
        if (trash == null) {
            return false;
        }
        return hasTag(trash);
    }

    public boolean matchesUserPrimaryTag() {
        // Returns false with no current user and true when that user has no sent tag. Otherwise it
        // requires a thread tag matching the sent tag.
        MailTimeUser currentUser = Session.getInstance().getCurrentUser();
        if (currentUser == null) {
            return false;
        }
        Tag inbox = currentUser.getSentTag();
        if (inbox == null) {
            return true;
        }
        return hasTag(inbox);
    }

    public boolean matchesUserSecondaryTag() {
        // Returns true when the current user has no inbox tag. Unlike matchesUserPrimaryTag, it
        // does not check for a missing current user.
        Tag inbox = Session.getInstance().getCurrentUser().getInboxTag();
        if (inbox == null) {
            return true;
        }
        return hasTag(inbox);
    }

    public List<Tag> getTagsExcept(Tag except) {
        // Builds a new list in the original order, leaving mTags untouched.
        List<Tag> result = new ArrayList<Tag>();
        for (Tag tag : mTags) {
            if (!tag.matches(except)) {
                result.add(tag);
            }
        }
        return result;
    }

    private boolean hasTag(Tag tag) {
        for (Tag t : mTags) {
            if (t.matches(tag)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // The exact class must match, so a subclass instance never equals a plain thread with the
        // same id.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        ShortMailThread other = (ShortMailThread) obj;
        return other != null && TextUtils.equals(mThreadId, other.mThreadId);
    }

    @Override
    public int hashCode() {
        // Assumes a non-null thread id; equals treats two null ids as equal, but this line would
        // throw for them.
        return mThreadId.hashCode();
    }

    public void setLastMessageTimestamp(long lastMessageTimestamp) {
        mLastMessageTimestamp = lastMessageTimestamp;
    }

    public void setSnippet(String snippet) {
        mSnippet = snippet;
    }

    public boolean isStarred() {
        return mStarred;
    }

    public List<String> getMessageIds() {
        return mMessageIdList;
    }

    public boolean isInInitialSync() {
        return mIsInInitialSync;
    }

    public void setInInitialSync(boolean isInInitialSync) {
        this.mIsInInitialSync = isInInitialSync;
    }
}
