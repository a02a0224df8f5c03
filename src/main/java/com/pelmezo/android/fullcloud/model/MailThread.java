/*
 * Conversation thread that also holds its full message list. The constructor derives the parent's
 * message ID list from the messages. The Parcel methods append the messages and a pinned byte
 * after the parent's fields, and updateSnippet picks the preview text from the last message.
 * copyThread returns a plain ConversationThread built from the same fields, without the messages.
 */
package com.pelmezo.android.fullcloud.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelmezo.android.fullcloud.messaging.MessageHelper;
import com.pelmezo.android.fullcloud.util.Logger;
import com.pelmezo.android.fullcloud.util.VoiceManager;

import java.util.ArrayList;
import java.util.List;

public class MailThread extends ConversationThread implements Parcelable {

    public MailThread(String threadId, String accountId, String subject, long lastEmailTimestamp, long firsetMessageTimestamp, List<Contact> contacts, String summary, List<Label> tags, List<Message> messages, boolean reading, boolean flagged, boolean pinned, int version) {
        // extractMessageIds runs before mMessages is set and needs a non-null list; a null list
        // throws NullPointerException.
        super(threadId, accountId, subject, lastEmailTimestamp, firsetMessageTimestamp, contacts, summary, tags, reading, flagged, pinned, version, extractMessageIds(messages));
        this.mMessages = messages;
    }

    public MailThread(Parcel in) {
        super(in);
        mMessages = new ArrayList<>();
        // Parent fields come first, then messages, then the pinned byte, the same order
        // writeToParcel writes them.
        in.readTypedList(mMessages, Message.CREATOR);
        mPinned = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeTypedList(mMessages);
        dest.writeByte(mPinned ? (byte) 1 : (byte) 0);
    }

    public static final Creator<MailThread> CREATOR = new Creator<MailThread>() {
        @Override
        public MailThread createFromParcel(Parcel source) {
            return new MailThread(source);
        }

        @Override
        public MailThread[] newArray(int size) {
            return new MailThread[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * getLastMessage takes the final element as the last message.
     */
    public List<Message> mMessages;

    public final Message getLastMessage() {
        if (mMessages.size() > 0) {
            return mMessages.get(mMessages.size() - 1);
        }

        return null;
    }

    public final int getMessageCount() {
        return mMessages.size();
    }


    public final void updateSnippet(Message lastMessage) {
        // Falls through in order: the message's own snippet, then the voice-message text, then an
        // attachment count, then noContentText. Example: an empty snippet, not a voice message,
        // flagged as missing its snippet, with three visible files, formats attachmentCountFormat
        // with 3. A null message, or one matching none of the cases, ends at noContentText.
        if (null != lastMessage) {
            if (!TextUtils.isEmpty(lastMessage.mSnippet)) {
                mSnippet = lastMessage.mSnippet;
                return;
            } else {
                if (VoiceManager.isValidVoiceMessage(lastMessage)) {
                    mSnippet = MessageHelper.voiceMailText;
                    return;
                } else if (MessageHelper.isSnippetMissing(lastMessage)) {
                    mSnippet = String.format(MessageHelper.attachmentCountFormat, lastMessage.getVisibleFiles().size());
                    return;
                }
            }
        } else {
            Logger.logWarning("message not found!");
        }

        mSnippet = MessageHelper.noContentText;
    }

    public final void markAsRead() {
        mPinned = false;
    }

    public final boolean isUnread() {
        return mPinned;
    }

    /**
     * The conversation toolbar's sub-line: the participants' names, comma separated.
     */
    public final String getMetaInfo() {
        StringBuilder info = new StringBuilder();
        // Example: participants with display names Ann and Bob give "Ann, Bob"; no participants
        // give an empty string.
        for (Contact contact : mParticipants) {
            if (info.length() > 0) {
                info.append(", ");
            }
            info.append(contact.getDisplayName());
        }
        return info.toString();
    }

    public final ConversationThread copyThread() {
        // Passes the fields in the parent constructor's order; mMessages is not carried over.
        return new ConversationThread(mThreadId, maccountId, mSubject, mLastMessageTimestamp, mFirstMessageTimestamp, mParticipants, mSnippet, mTags, mUnRead, mFlagged, mPinned, mVersion, mMessageIdList);
    }

    private static List<String> extractMessageIds(List<Message> messages) {
        List<String> mids = new ArrayList<>();

        for (Message msg : messages) {
            mids.add(msg.mMessageId);
        }

        return mids;
    }
}
