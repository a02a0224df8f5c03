/*
 * Holds one mail message: ids, subject, sender and recipient lists in a RecipientList, a date in
 * seconds, snippet, attachments, tags and unread state. It is Parcelable, and the Parcel
 * constructor reads fields in the order writeToParcel writes them, which differs from the main
 * constructor's argument order. The helper methods read the attachments and contact lists and
 * compare the sender with the session's current user.
 */
package com.pelmezo.android.fullcloud.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelmezo.android.fullcloud.library.Session;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Message2 implements Parcelable {
    public long mLocalMessageId;
    /**
     * An empty or null value marks the message as a draft in getVisibleFiles.
     */
    public final String mMessageId;
    public final String mSubject;
    public RecipientList mContactList;
    public final long mDate;
    public final String mThreadId;
    public final String mSnippet;
    public final List<Attachment> mFiles = new ArrayList<>();
    public final List<Label> mTags = new ArrayList<>();
    public boolean mUnread;
    public boolean failToSend = false;

    /**
     * files and tagList are added without null checks and must not be null.
     */
    public Message2(long localMessageId, String messageId, String subject, List<Label> tagList, List<Contact> fromList,
            List<Contact> toList, List<Contact> ccList, List<Contact> bccList, long date, String threadId,
            List<Attachment> files, String snippet, boolean isUnread) {
        this.mLocalMessageId = localMessageId;
        this.mMessageId = messageId;
        this.mSubject = subject;
        this.mContactList = new RecipientList(fromList, toList, ccList, bccList);
        this.mDate = date;
        this.mThreadId = threadId;
        this.mFiles.addAll(files);
        this.mSnippet = snippet;
        this.mUnread = isUnread;
        this.mTags.addAll(tagList);
    }

    public Message2(Parcel in) {
        mLocalMessageId = in.readLong();
        mMessageId = in.readString();
        mSubject = in.readString();
        mContactList = in.readParcelable(RecipientList.class.getClassLoader());
        mDate = in.readLong();
        mThreadId = in.readString();
        in.readTypedList(mFiles, Attachment.CREATOR);
        mSnippet = in.readString();
        mUnread = in.readByte() != 0;
        in.readTypedList(mTags, Label.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(mLocalMessageId);
        parcel.writeString(mMessageId);
        parcel.writeString(mSubject);
        parcel.writeParcelable(mContactList, i);
        parcel.writeLong(mDate);
        parcel.writeString(mThreadId);
        parcel.writeTypedList(mFiles);
        parcel.writeString(mSnippet);
        parcel.writeByte((byte) (mUnread ? 1 : 0));
        parcel.writeTypedList(mTags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Message2> CREATOR = new Parcelable.Creator<Message2>() {
        @Override
        public Message2 createFromParcel(Parcel in) {
            return new Message2(in);
        }

        @Override
        public Message2[] newArray(int i) {
            return new Message2[i];
        }
    };

    public final String getFormattedDate() {
        Date msgDate = new Date(getDateMillis());
        return DateFormat.getDateTimeInstance().format(msgDate);
    }

    /**
     * Converts the stored seconds to milliseconds, so 90 gives 90000.
     */
    public final long getDateMillis() {
        return mDate * 1000;
    }

    /**
     * Drafts hide inline attachments, while other messages hide attachments whose mEmbeddedIn is
     * "thread". The result is a new list.
     */
    public final List<Attachment> getVisibleFiles() {
        boolean isDraft = TextUtils.isEmpty(mMessageId);
        List<Attachment> files = new ArrayList<>();

        if (mFiles != null) {
            for (Attachment file : mFiles) {
                if (isDraft) {
                    if (!file.mInlineAttachment) {
                        files.add(file);
                    }
                } else if (!TextUtils.equals("thread", file.mEmbeddedIn)) {
                    files.add(file);
                }
            }
        }
        return files;
    }

    /**
     * The first entry of the from list, or null when that list is empty.
     */
    public final Contact getSender() {
        if (!mContactList.mFromList.isEmpty()) {
            return mContactList.mFromList.get(0);
        }
        return null;
    }

    public final List<Contact> getRecipients() {
        return mContactList.getUniqueParticipants();
    }

    /**
     * Compares the first sender's address with the current user's account address, so the session
     * must have a current user. An empty from list counts as sent by another account.
     */
    public final boolean isSentByOtherAccount() {
        String login = Session.getInstance().getCurrentUser().mAccount.mEmailAddress;
        if (!mContactList.mFromList.isEmpty()) {
            return !TextUtils.equals(login, mContactList.mFromList.get(0).mEmail);
        }
        return true;
    }

    /**
     * Returns the first attachment with a matching content id, or null when none matches; a null
     * id matches an attachment with no content id.
     */
    public final Attachment findFileByContentId(String contentId) {
        for (Attachment attachment : mFiles) {
            if (TextUtils.equals(attachment.mContentId, contentId)) {
                return attachment;
            }
        }
        return null;
    }
}
