/*
 * Summarises one message for display: ids, subject, the from/to/cc/bcc ContactList, a
 * seconds-based date, files, snippet, unread flag and tags. A message with an empty server message
 * id counts as a draft, and that decides which files are displayable. Sender checks compare the
 * first from-list entry with the session's current user.
 */
package com.pelmezo.android.fullcloud.datastructure;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelmezo.android.fullcloud.library.Session;
import com.pelmezo.android.fullcloud.library.Util;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ShortMessage implements Parcelable {
    private long mLocalMessageId;
    private final String mMessageId; //null for draft
    private final String mSubject;
    private ContactList mContactList;
    private final long mDate;
    private final String mThreadId;
    private final List<MailFile> mFiles = new ArrayList<MailFile>();
    private final String mSnippet;
    private boolean mUnread;
    private final List<Tag> mTags = new ArrayList<Tag>();
    /**
     * Not written to the parcel, so a message rebuilt from a parcel starts with this as false.
     */
    private boolean failToSend = false;

    public static final Parcelable.Creator<ShortMessage> CREATOR = new Parcelable.Creator<ShortMessage>() {
        @Override
        public ShortMessage createFromParcel(Parcel source) {
            return new ShortMessage(source);
        }

        @Override
        public ShortMessage[] newArray(int size) {
            return new ShortMessage[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads fields in the same order writeToParcel writes them. The ContactList is read with its
     * own class loader because it is written as a general Parcelable.
     */
    public ShortMessage(Parcel in) {
        mLocalMessageId = in.readLong();
        mMessageId = in.readString();
        mSubject = in.readString();
        mContactList = in.readParcelable(ContactList.class.getClassLoader());
        mDate = in.readLong();
        mThreadId = in.readString();
        in.readTypedList(mFiles, MailFile.CREATOR);
        mSnippet = in.readString();
        mUnread = (in.readByte() == 0 ? false : true);
        in.readTypedList(mTags, Tag.CREATOR);
    }

    public ShortMessage(
            long localMessageId,
            String messageId,
            String subject,
            List<Tag> tags,
            List<Participant> fromList,
            List<Participant> toList,
            List<Participant> ccList,
            List<Participant> bccList,
            long date,
            String threadId,
            List<MailFile> fileList,
            String snippet,
            boolean unread) {
        mLocalMessageId = localMessageId;
        mMessageId = messageId;
        mSubject = subject;
        // The four participant lists are wrapped into one ContactList. fileList and tags must not
        // be null, since their contents are copied with addAll.
        mContactList = new ContactList(fromList, toList, ccList, bccList);
        mDate = date;
        mThreadId = threadId;
        mFiles.addAll(fileList);
        mSnippet = snippet;
        mUnread = unread;
        mTags.addAll(tags);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mLocalMessageId);
        dest.writeString(mMessageId);
        dest.writeString(mSubject);
        dest.writeParcelable(mContactList, flags);
        dest.writeLong(mDate);
        dest.writeString(mThreadId);
        dest.writeTypedList(mFiles);
        dest.writeString(mSnippet);
        dest.writeByte((byte) (mUnread ? 1 : 0));
        dest.writeTypedList(mTags);
    }

    public String getMessageId() {
        return mMessageId;
    }

    public String getSubject() {
        return mSubject;
    }

    public ContactList getContactList() {
        return mContactList;
    }

    public void setContactList(ContactList contacts) {
        mContactList = contacts;
    }

    public long getDate() {
        return mDate;
    }

    public String getDateString() {
        Calendar defaultCal = Calendar.getInstance();
        defaultCal.setTimeInMillis(getDateMillis());
        return Util.getDateStringForMessageBundle(defaultCal.getTime());
    }

    public String getDateTimeString() {
        // Uses the default locale's date-and-time format.
        return DateFormat.getDateTimeInstance().format(new Date(getDateMillis()));
    }

    public long getDateMillis() {
        // mDate holds seconds; for example, 1700000000 becomes 1700000000000 ms.
        return mDate * 1000;
    }

    public String getThreadId() {
        return mThreadId;
    }

    public List<MailFile> getFiles() {
        return mFiles;
    }

    public List<MailFile> getFilesForDisplay() {
        List<MailFile> displayFileList = new ArrayList<MailFile>();
        // Draft status is computed once and passed to each file, which decides whether it shows.
        boolean isDraft = TextUtils.isEmpty(getMessageId());
        if (mFiles != null) {
            for (MailFile file : mFiles) {
                if (file.isDisplayable(isDraft)) {
                    displayFileList.add(file);
                }
            }
        }
        return displayFileList;
    }

    public String getSnippet() {
        return mSnippet;
    }

    public Participant getFirstParticipant() {
        // Returns null rather than throwing when the from list is empty.
        return !mContactList.getFromList().isEmpty() ? (Participant) mContactList.getFromList().get(0) : null;
    }

    public Participant getFromParticipant() {
        return getFirstParticipant();
    }

    public List<Participant> getRecipients() {
        return mContactList.getFromAndRecipients();
    }

    public boolean isFromOtherUser() {
        String currentUserMailAddress = Session.getInstance().getCurrentUser().getEmail();
        // An empty from list counts as another user's message. Otherwise the first sender's email
        // is compared case-sensitively with the current user's.
        if (!mContactList.getFromList().isEmpty()) {
            return !TextUtils.equals(currentUserMailAddress, ((Participant) mContactList.getFromList().get(0))
                    .getEmail());
        }
        return true;
    }

    public boolean isDraft() {
        return TextUtils.isEmpty(mMessageId);
    }

    public boolean isUnread() {
        return mUnread;
    }

    public MailFile getFileById(String cid) {
        // Returns the first file whose content id equals cid, or null. A null cid matches a file
        // whose content id is also null.
        for (MailFile file : mFiles) {
            if (TextUtils.equals(file.getContentId(), cid)) {
                return file;
            }
        }
        return null;
    }

    public List<Tag> getTags() {
        return mTags;
    }

    public boolean isFailedToSend() {
        return failToSend;
    }

    public void setFailToSend(boolean failToSend) {
        this.failToSend = failToSend;
    }

    public long getLocalMessageId() {
        return mLocalMessageId;
    }

    public void setLocalMessageId(long localMessageId) {
        this.mLocalMessageId = localMessageId;
    }
}
