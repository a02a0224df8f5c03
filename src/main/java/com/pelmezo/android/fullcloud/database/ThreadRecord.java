/*
 * Stores one mail thread as a Realm object keyed by threadId and converts between it and the
 * MailThread model. fromThread builds an unmanaged record and links its participants and tags to
 * existing ContactItemRecord and TagRecord rows, found by email or id, creating only the missing
 * ones. It then writes the record with copyToRealmOrUpdate, so it must run inside a write
 * transaction. toThread rebuilds a MailThread from the deprecated messagesJson string, while
 * toThreadWithMessages takes messages from separate MessageRecord results. The three async helpers
 * each start an AsyncTask that opens and closes its own default Realm on a background thread.
 */
package com.pelmezo.android.fullcloud.database;

import com.google.gson.reflect.TypeToken;
import com.pelmezo.android.fullcloud.library.Util;
import com.pelmezo.android.fullcloud.model.Contact;
import com.pelmezo.android.fullcloud.model.ConversationThread;
import com.pelmezo.android.fullcloud.model.Label;
import com.pelmezo.android.fullcloud.model.MailThread;
import com.pelmezo.android.fullcloud.model.Message;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Thread model to map with realm database objects.
 */
public class ThreadRecord extends RealmObject {

    /**
     * Primary key: copyToRealmOrUpdate replaces the stored row whose threadId matches instead of
     * adding a second one, and every async task looks threads up by this field.
     */
    @PrimaryKey
    private String threadId;

    private String accountId;

    private String subject;

    private long firstMessageTimestamp;

    /**
     * SaveThreadTask rewrites a stored thread when the incoming lastMessageTimestamp is greater
     * than this value.
     */
    private long lastMessageTimestamp;

    private String snippet;

    /**
     * Links to shared ContactItemRecord rows, reused by email across threads rather than copied
     * into each thread.
     */
    private RealmList<ContactItemRecord> participants;

    /**
     * Links to shared TagRecord rows matched by tag id; UpdateThreadTask clears and refills this
     * list in place.
     */
    private RealmList<TagRecord> tags;

    /**
     * SaveThreadTask compares this with the incoming thread's version; a higher incoming value
     * forces a rewrite even when the timestamps match.
     */
    private int version;

    /**
     * The thread's messages serialized as one JSON array string, written by fromThread and read
     * back by toThread.
     */
    @Deprecated
    private String messagesJson;

    /**
     * Exposed through getIsImportant, not isImportant(), which reads the separate important field;
     * ClearStarredTask sets this one to false.
     */
    private boolean isImportant;

    private boolean unread;

    private boolean important;

    /**
     * Copied to and from MailThread.mIsInInitialSync.
     */
    private boolean initialSync;


    @Deprecated
    public static List<Message> fromJsonMessages(String messagesJson) {
        // The anonymous TypeToken subclass keeps the generic List<Message> type that erasure would
        // drop, so Util can rebuild typed Message objects.
        Type type = new TypeToken<List<Message>>() {
        }.getType();
        return Util.stringToList(messagesJson, type);
    }

    @Deprecated
    public static String toJsonMessages(List<Message> messages) {
        Type type = new TypeToken<List<Message>>() {
        }.getType();
        return Util.listToString(messages, type);
    }

    /**
     * Converts the Thread Object to a MailThread
     *
     * @param record ThreadRecord which is the database object
     * @return MailThread converted from ThreadRecord
     */
    @Deprecated
    public static MailThread toThread(ThreadRecord record) {
        Type type = new TypeToken<List<Message>>() {
        }.getType();

        // Each participant link is turned back into a Contact in stored order; an empty link list
        // gives an empty participants list, not null.
        RealmList<ContactItemRecord> participantList = record.getParticipants();
        int size = participantList.size();
        List<Contact> participants = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            ContactItemRecord contactItemRecord = participantList.get(i);
            Contact contact = ContactItemRecord.toContact(contactItemRecord);
            participants.add(contact);
        }

        // Tags become Label objects built directly from each TagRecord, keeping their stored
        // order.
        RealmList<TagRecord> tagItemRecords = record.getTags();
        int tagSize = tagItemRecords.size();
        List<Label> accounts = new ArrayList<>();
        for (int i = 0; i < tagSize; i++) {
            TagRecord tagRecord = tagItemRecords.get(i);
            Label label = new Label(tagRecord);
            accounts.add(label);
        }

        // Messages come only from the deprecated JSON string, not from MessageRecord rows.
        List<Message> messages = Util.stringToList(record.getMessagesJson(), type);
        // The starred argument is always false here, and the importance argument comes from the
        // isImportant field.
        MailThread thread = new MailThread(record.getThreadId(), record.getAccountId(), record.getSubject(),
                record.getLastMessageTimestamp(), record.getFirstMessageTimestamp(), participants, record.getSnippet(),
                accounts, messages, record.isUnread(), false, record.getIsImportant(), record.getVersion());
        // Set after construction because the constructor call takes no initial-sync argument.
        thread.mIsInInitialSync = record.isInitialSync();
        return thread;
    }

    public static MailThread toThreadWithMessages(ThreadRecord record, RealmResults<MessageRecord> realmMessages) {
        Type type = new TypeToken<List<Message>>() {
        }.getType();

        RealmList<ContactItemRecord> participantList = record.getParticipants();
        int size = participantList.size();
        List<Contact> participants = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            ContactItemRecord contactItemRecord = participantList.get(i);
            Contact contact = ContactItemRecord.toContact(contactItemRecord);
            participants.add(contact);
        }

        RealmList<TagRecord> tagItemRecords = record.getTags();
        int tagSize = tagItemRecords.size();
        List<Label> accounts = new ArrayList<>();
        for (int i = 0; i < tagSize; i++) {
            TagRecord tagRecord = tagItemRecords.get(i);
            Label label = new Label(tagRecord);
            accounts.add(label);
        }

        List<Message> messages = new ArrayList<>();
        // A null realmMessages gives a thread with an empty message list instead of failing;
        // MessageRecords are converted in the results' iteration order.
        if(realmMessages != null) {
            for (MessageRecord messageRecord : realmMessages) {
                messages.add(MessageRecord.toMessage(messageRecord));
            }
        }

        // Built like toThread, differing only in where the messages come from.
        MailThread thread = new MailThread(record.getThreadId(), record.getAccountId(), record.getSubject(),
                record.getLastMessageTimestamp(), record.getFirstMessageTimestamp(), participants, record.getSnippet(),
                accounts, messages, record.isUnread(), false, record.getIsImportant(), record.getVersion());
        thread.mIsInInitialSync = record.isInitialSync();
        return thread;
    }

    /**
     * Converts the MailThread Object to a ThreadRecord which is the database object
     *
     * @param thread MailThread that needs to be saved
     * @param realm  Realm instance running on the background thread
     * @return MailThread converted to ThreadRecord
     */
    public static ThreadRecord fromThread(MailThread thread, Realm realm) {
        // Without a primary key the record can't be stored, so nothing is written and null is
        // returned; SaveThreadTask ignores the return value.
        if (thread.mThreadId == null) return null;

        ThreadRecord record = new ThreadRecord();
        record.setThreadId(thread.mThreadId);
        record.setAccountId(thread.maccountId);
        record.setSubject(thread.mSubject);
        record.setFirstMessageTimestamp(thread.mFirstMessageTimestamp);
        record.setLastMessageTimestamp(thread.mLastMessageTimestamp);
        record.setSnippet(thread.mSnippet);

        List<Contact> participantList = thread.mParticipants;
        RealmList<ContactItemRecord> participantRecords = new RealmList<>();
        for (Contact contact : participantList) {
            // Contacts are matched by email; an existing row is linked unchanged, so a different
            // name on the incoming contact does not update it.
            ContactItemRecord oldContactRecord = realm.where(ContactItemRecord.class).equalTo("email", contact.mEmail).findFirst();
            ContactItemRecord contactRecord;
            if (oldContactRecord == null) {
                // Only contacts with no stored row go through ContactItemRecord.fromContact, using
                // the same realm.
                contactRecord = ContactItemRecord.fromContact(contact, realm);
            } else {
                contactRecord = oldContactRecord;
            }
            participantRecords.add(contactRecord);
        }
        record.setParticipants(participantRecords);

        List<Label> accountList = thread.mTags;
        RealmList<TagRecord> tagRecords = new RealmList<>();
        for (Label label : accountList) {
            // Null labels are skipped, so the stored tag list can be shorter than thread.mTags.
            if (label != null) {
                TagRecord oldTagRecord = realm.where(TagRecord.class).equalTo("id", label.mId).findFirst();
                TagRecord tagRecord;
                if (oldTagRecord == null) {
                    // A new tag gets the thread's account id before it is created; this also
                    // changes the caller's Label object.
                    label.mAccountId = thread.maccountId;
                    tagRecord = TagRecord.fromLabel(label, realm);
                } else {
                    tagRecord = oldTagRecord;
                }
                tagRecords.add(tagRecord);
            }
        }
        record.setTags(tagRecords);

        Type type = new TypeToken<List<Message>>() {
        }.getType();
        // The full message list is still serialized into messagesJson, which toThread reads back.
        record.setMessagesJson(Util.listToString(thread.mMessages, type));
        record.setVersion(thread.mVersion);
        record.setIsImportant(thread.isUnread());
        record.setUnread(thread.mUnRead);
        record.setInitialSync(thread.mIsInInitialSync);

        // Inserts the record or replaces the row with the same threadId. The unmanaged object
        // built here is returned, not the managed copy, so later changes to the returned record
        // are not saved.
        realm.copyToRealmOrUpdate(record);

        return record;

    }


    /**
     * Saves a MailThread Object asynchronously to the realm database
     * Updates the thread if one exists with the same thread id
     *
     * @param thread MailThread that needs to be saved
     */
    public static void saveAsync(final MailThread thread) {
        // SaveThreadTask writes only if no thread with this id is stored or the incoming one is
        // newer. For example, with stored version 3 and timestamp 100, an incoming thread with
        // version 3 and timestamp 100 is skipped, while version 4 is saved.
        new SaveThreadTask(thread).execute();
    }

    /**
     * Updates the thread when some aspects of the thread are changed
     * It updates the mUnread, mTags and mVersion parameters of a stored thread
     *
     * @param conversation Thread that needs to be updated
     */
    public static void updateAsync(final ConversationThread conversation) {
        // Does nothing if no thread with conversation.mThreadId is stored yet; only version,
        // unread and tags change.
        new UpdateThreadTask(conversation).execute();
    }

    /**
     * Clears the starred tag in a particular thread specified by the threadId
     *
     * @param threadId String threadId of the thread to be updated
     */
    public static void clearStarredAsync(final String threadId) {
        // Sets the stored isImportant flag to false; a thread that isn't stored is left alone.
        new ClearStarredTask(threadId).execute();
    }

    /**
     * Realm needs a public no-argument constructor to create instances of the model.
     */
    public ThreadRecord() {
    }

    public String getThreadId() {
        return threadId;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setFirstMessageTimestamp(long firstMessageTimestamp) {
        this.firstMessageTimestamp = firstMessageTimestamp;
    }

    public void setParticipants(RealmList participants) {
        this.participants = participants;
    }

    public void setIsImportant(boolean isImportant) {
        this.isImportant = isImportant;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setLastMessageTimestamp(long lastMessageTimestamp) {
        this.lastMessageTimestamp = lastMessageTimestamp;
    }

    public void setTags(RealmList tags) {
        this.tags = tags;
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
    }

    public String getSubject() {
        return subject;
    }

    public void setThreadId(String threadId) {
        this.threadId = threadId;
    }

    public void setImportant(boolean important) {
        this.important = important;
    }

    public long getFirstMessageTimestamp() {
        return firstMessageTimestamp;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public void setInitialSync(boolean initialSync) {
        this.initialSync = initialSync;
    }

    public long getLastMessageTimestamp() {
        return lastMessageTimestamp;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public RealmList<ContactItemRecord> getParticipants() {
        return participants;
    }

    public void setMessagesJson(String messagesJson) {
        this.messagesJson = messagesJson;
    }

    public RealmList<TagRecord> getTags() {
        return tags;
    }

    public String getMessagesJson() {
        return messagesJson;
    }

    public int getVersion() {
        return version;
    }

    public boolean getIsImportant() {
        return isImportant;
    }

    public boolean isUnread() {
        return unread;
    }

    public boolean isImportant() {
        return important;
    }

    public boolean isInitialSync() {
        return initialSync;
    }
}
