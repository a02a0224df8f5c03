/*
 * Extends the short thread summary with the full message list and keeps the summary fields in step
 * as messages arrive. The constructor derives the message ids from the given messages before
 * calling ShortMailThread, and addMessage updates the timestamp, participants, snippet and ids
 * along with the list. The Parcel code handles the superclass state first, then the messages, then
 * the flagged byte, in the same order on both sides.
 */
package com.pelmezo.android.fullcloud.datastructure;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelmezo.android.fullcloud.helper.ImagePreviewChecker;
import com.pelmezo.android.fullcloud.util.Logger;
import com.pelmezo.android.fullcloud.util.MessageClassifier;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ExpandedMailThread extends ShortMailThread implements Parcelable {

    public static final Creator<ExpandedMailThread> CREATOR = new Creator<ExpandedMailThread>() {

        @Override
        public ExpandedMailThread createFromParcel(Parcel source) {
            return new ExpandedMailThread(source);
        }

        @Override
        public ExpandedMailThread[] newArray(int size) {
            return new ExpandedMailThread[size];
        }
        
    };

    private List<Message> mMessages;
    
    /**
     * @param participants - the participants of the thread
     */
    public ExpandedMailThread(String threadId, String accountId,
            String subject, long lastMessageTimestamp,
            long firstMessageTimestamp, List<Participant> participants,
            String snippet,
            List<Tag> tags, List<Message> messages, boolean unread,
            boolean starred, boolean flagged, int version) {
        // The ids are computed before super runs, so messages must not be null; a null list throws
        // a NullPointerException inside extractMessageIds.
        super(threadId, accountId, subject, lastMessageTimestamp,
                firstMessageTimestamp,
                participants, snippet, tags, unread, starred, flagged, version,
                extractMessageIds(messages));
        this.mMessages = messages;
    }

    public ExpandedMailThread(Parcel source) {
        super(source);
        mMessages = new ArrayList<Message>();
        source.readTypedList(mMessages, Message.CREATOR);
        // Read last to match the final byte that writeToParcel writes; a 0 byte means false and
        // any other byte means true.
        this.mFlagged = source.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        
        dest.writeTypedList(mMessages);
        dest.writeByte((byte) (this.mFlagged ? 1 : 0));
    }

    public Message getLastMessage() {
        if (mMessages.size() > 0) {
            return mMessages.get(mMessages.size() - 1);
        }
        return null;
    }
 
    public int getMessageCount() {
        return mMessages.size();
    }

    public void addMessage(Message message) {
        // Takes the new message's date unconditionally, even if it is older than the current last
        // timestamp.
        setLastMessageTimestamp(message.getDate());
        
        // update the participants
        // and count the new participants as well
        Set<String> emails = new HashSet<>();
        // Seeded with the existing emails so a recipient is added only when HashSet.add reports a
        // new address; for participants a and b and recipients b and c, only c is appended.
        for (Participant mailThreadParticipant : getParticipants()) {
            emails.add(mailThreadParticipant.getEmail());
        }

        for (Participant p : message.getRecipients()) {
            if (emails.add(p.getEmail())) {
                // Mutates the list returned by getParticipants in place, so that list must be
                // mutable.
                getParticipants().add(p);
            }
        }

        // update snippet from the new message object
        // unless the last message is an image preview
        if ( ( mMessages.isEmpty() ) || !ImagePreviewChecker.isImagePreview(mMessages.get(mMessages.size() - 1)) )
        {
            // The check runs before the append below, so it looks at the previous last message; a
            // message added right after an image preview keeps the existing snippet.
            updateSnippet(message);
        }

        // update messages
        mMessages.add(message);
        // Keeps the superclass id list parallel to mMessages by modifying the getter's list in
        // place.
        getMessageIds().add(message.getMessageId());
    }

    /**
     * Chooses the snippet in priority order: the message's own non-empty snippet, then the image
     * placeholder for image-only messages, then the attachment format filled with the count of
     * displayable files, then the empty placeholder.
     */
    public void updateSnippet(Message message) {
        if ( message != null ) {
            if (!TextUtils.isEmpty(message.getSnippet())) {
                setSnippet(message.getSnippet());
            } else if (MessageClassifier.isImageOnly(message)) {
                setSnippet(ImagePreviewChecker.IMAGE_SNIPPET);
            } else if (ImagePreviewChecker.hasAttachments(message)) {
                int cnt = message.getFilesForDisplay().size();
                setSnippet(String.format(ImagePreviewChecker.ATTACHMENT_SNIPPET_FORMAT, cnt));
            } else {
                setSnippet(ImagePreviewChecker.EMPTY_SNIPPET);
            }
        } else {
            // A null message is logged and resets the snippet to the empty placeholder instead of
            // throwing.
            Logger.debug("message not found!");
            setSnippet(ImagePreviewChecker.EMPTY_SNIPPET);
        }
    }

    public List<Message> getMessages() {
        return mMessages;
    }

    public void setMessages(List<Message> messages) {
        // Replaces the list without touching the message ids or the snippet.
        this.mMessages = messages;
    }

    public void setFlagged(boolean flagged) {
        this.mFlagged  = flagged;
    }

    public boolean isFlagged() {
        return mFlagged;
    }

    /**
     * Rebuilds a plain summary from the current getter values; the messages carry over only as
     * their ids from getMessageIds.
     */
    public ShortMailThread toShortMailThread() {
        ShortMailThread shortMailThread = new ShortMailThread(getThreadId(), getAccountId(), getSubject(), getLastMessageTimestamp(),
                getFirstMessageTimestamp(), 
                getParticipants(), getSnippet(), getTags(), isUnread(), isStarred(), isFlagged()
                , getVersion(), getMessageIds());
        return shortMailThread;
    }

    public static List<String> extractMessageIds(List<Message> messages) {
        List<String> list = new ArrayList<String>();
        for (Message msg : messages) {
            list.add(msg.getMessageId());
        }
        return list;
    }

}
