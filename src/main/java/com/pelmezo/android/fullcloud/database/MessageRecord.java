/*
 * Realm entity for one mail message keyed by a local numeric id, converting to and from the
 * Message model. Contacts are stored as four Gson JSON strings and attachments as a fifth, while
 * labels are kept as links to TagRecord rows. fromMessage resolves each label to an existing tag
 * row or creates one, then upserts the message; toMessage decodes the JSON and, for rows that only
 * carry the linked contact lists, rebuilds the contacts from those instead.
 */
package com.pelmezo.android.fullcloud.database;

import com.google.gson.reflect.TypeToken;
import com.pelmezo.android.fullcloud.library.Util;
import com.pelmezo.android.fullcloud.model.Attachment;
import com.pelmezo.android.fullcloud.model.Contact;
import com.pelmezo.android.fullcloud.model.Label;
import com.pelmezo.android.fullcloud.model.Message;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MessageRecord extends RealmObject {

  @PrimaryKey
  private long					localMessageId;
  private String messageId;
  private long date;
  private String subject;
  private String threadId;
  private String snippet;
  private String visibleBody;
  private String body;
  private boolean unread;
  /**
   * fromMessage never sets it, so its upsert writes the constructor's false over any stored value.
   */
  private boolean pending;
  private RealmList<TagRecord> tags;
  private String filesListString;

  @Deprecated
  private RealmList<ContactItemRecord> fromContacts;
  @Deprecated
  private RealmList<ContactItemRecord> toContacts;
  @Deprecated
  private RealmList<ContactItemRecord> ccContacts;
  @Deprecated
  private RealmList<ContactItemRecord> bccContacts;

  /**
   * Gson JSON of a List<Contact>, written by fromMessage and decoded by toMessage with the same
   * TypeToken type.
   */
  private String fromListString;
  private String toListString;
  private String ccListString;
  private String bccListString;

  public MessageRecord() {
    setPending(false);
  }

  public static Message toMessage(MessageRecord messageRecord) {
    // The anonymous TypeToken subclass keeps the generic List<Contact> type at runtime so Gson can
    // rebuild Contact elements rather than maps.
    Type dataType = new TypeToken<List<Contact>>() {
    }.getType();

    List<Contact> toList = Util.stringToList(messageRecord.getToListString(), dataType);
    List<Contact> ccList = Util.stringToList(messageRecord.getCcListString(), dataType);
    List<Contact> bccList = Util.stringToList(messageRecord.getBccListString(), dataType);

    List<Contact> fromList = Util.stringToList(messageRecord.getFromListString(), dataType);

    // fall back to the deprecated contact lists when no JSON lists are stored
    if ((fromList == null || fromList.isEmpty()) && messageRecord.getFromContacts() != null
        && !messageRecord.getFromContacts().isEmpty()) {
      // Only reached when the JSON from list is null or empty and the linked from list has
      // entries; the linked to, cc and bcc lists must then be non-null, and they replace whatever
      // their JSON decoded to. Example: a row with fromListString null and two linked from
      // contacts yields a two-entry from list built through ContactItemRecord.toContact.
      fromList = new ArrayList<>();
      RealmList<ContactItemRecord> items = messageRecord.getFromContacts();
      Iterator<ContactItemRecord> fromIterator = items.iterator();
      while (fromIterator.hasNext()) {
        fromList.add(ContactItemRecord.toContact(fromIterator.next()));
      }

      toList = new ArrayList<>();
      items = messageRecord.getToContacts();
      Iterator<ContactItemRecord> toIterator = items.iterator();
      while (toIterator.hasNext()) {
        toList.add(ContactItemRecord.toContact(toIterator.next()));
      }

      ccList = new ArrayList<>();
      items = messageRecord.getCcContacts();
      Iterator<ContactItemRecord> ccIterator = items.iterator();
      while (ccIterator.hasNext()) {
        ccList.add(ContactItemRecord.toContact(ccIterator.next()));
      }

      bccList = new ArrayList<>();
      items = messageRecord.getBccContacts();
      Iterator<ContactItemRecord> bccIterator = items.iterator();
      while (bccIterator.hasNext()) {
        bccList.add(ContactItemRecord.toContact(bccIterator.next()));
      }
    }

    // The tags list must be non-null; each linked TagRecord becomes a Label, in stored order.
    int count = messageRecord.getTags().size();
    List<Label> tags = new ArrayList<>();
    for (int i = 0; i < count; i++) {
      Label label = new Label(messageRecord.getTags().get(i));
      tags.add(label);
    }

    Type attachmentType = new TypeToken<List<Attachment>>() {
    }.getType();
    // Decoded with a separate List<Attachment> TypeToken, matching the type fromMessage encodes
    // with.
    List<Attachment> attachments = Util.stringToList(messageRecord.getFilesListString(), attachmentType);

    // Passes null and false for two constructor arguments this record does not store; the
    // remaining values come straight from the row.
    return new Message(
        messageRecord.getLocalId(),
        messageRecord.getMessageId(),
        null,
        messageRecord.getSubject(),
        tags,
        fromList,
        toList,
        ccList,
        bccList,
        messageRecord.getDate(),
        messageRecord.getThreadId(),
        attachments,
        messageRecord.getSnippet(),
        messageRecord.getBody(),
        messageRecord.getVisibleBody(),
        messageRecord.isUnread(),
        false
    );
  }

  /**
   * Writes only the JSON contact fields. The deprecated contact lists stay unset, so toMessage
   * reads this record's contacts from the JSON even when its from list is empty.
   * message.mTags must not be null. Null labels are skipped.
   */
  public static MessageRecord fromMessage(Message message, Realm realm) {
    // Built unmanaged so every field can be set before the single upsert below; pending stays at
    // the constructor's false.
    MessageRecord messageIdDb = new MessageRecord();
    messageIdDb.setLocalId(message.mLocalMessageId);
    messageIdDb.setMessageId(message.mMessageId);
    messageIdDb.setDate(message.mDate);
    messageIdDb.setBody(message.mBody);
    messageIdDb.setSnippet(message.mSnippet);
    messageIdDb.setSubject(message.mSubject);
    messageIdDb.setThreadId(message.mThreadId);
    messageIdDb.setUnread(message.mUnread);
    messageIdDb.setVisibleBody(message.mVisibleBody);

    // mContactList must be non-null; each of its four lists is encoded with the same List<Contact>
    // type toMessage decodes with.
    List<Contact> fromList = message.mContactList.mFromList;
    List<Contact> toList = message.mContactList.mToList;
    List<Contact> ccList = message.mContactList.mCcList;
    List<Contact> bccList = message.mContactList.mBccList;

    Type dataType = new TypeToken<List<Contact>>() {
    }.getType();
    messageIdDb.setFromListString(Util.listToString(fromList, dataType));
    messageIdDb.setToListString(Util.listToString(toList, dataType));
    messageIdDb.setCcListString(Util.listToString(ccList, dataType));
    messageIdDb.setBccListString(Util.listToString(bccList, dataType));

    List<Label> tags = message.mTags;
    RealmList<TagRecord> tagIdWList = new RealmList<>();
    for (Label tag: tags) {
      if (tag != null) {
        // Tags are looked up by id first so an existing row, with its stored name and account, is
        // linked rather than overwritten.
        TagRecord tagRecord = realm.where(TagRecord.class).equalTo(
            "id", tag.mId).findFirst();
        if (tagRecord == null) {
          // A new tag takes the message's account id before it is written, which also changes the
          // Label object inside message.mTags.
          tag.mAccountId = message.accountId;
          tagRecord = TagRecord.fromLabel(tag, realm);
        }
        tagIdWList.add(tagRecord);
      }
    }

    // Replaces the whole tag list; labels missing from message.mTags are unlinked from this
    // message, but their TagRecord rows remain.
    messageIdDb.setTags(tagIdWList);

    Type attachmentType = new TypeToken<List<Attachment>>() {
    }.getType();

    messageIdDb.setFilesListString(Util.listToString(message.mFiles, attachmentType));

    // Needs an open write transaction; it upserts by localMessageId, and the method returns the
    // unmanaged instance, not the managed copy Realm returns.
    realm.copyToRealmOrUpdate(messageIdDb);

    return messageIdDb;
  }

  public long getLocalId() {
    return localMessageId;
  }

  public void setLocalId(long localId) {
    this.localMessageId = localId;
  }

  /**
   * Takes a raw RealmList; callers should pass TagRecord elements, since getTags hands it back as
   * RealmList<TagRecord>.
   */
  public void setTags(RealmList tags) {
    this.tags = tags;
  }

  public void setMessageId(String messageId) {
    this.messageId = messageId;
  }

  public void setUnread(boolean unread) {
    this.unread = unread;
  }

  public String getMessageId() {
    return messageId;
  }

  public void setDate(long date) {
    this.date = date;
  }

  public void setSubject(String subject) {
    this.subject = subject;
  }

  public String getSubject() {
    return subject;
  }

  public void setThreadId(String threadId) {
    this.threadId = threadId;
  }

  public long getDate() {
    return date;
  }

  public void setSnippet(String snippet) {
    this.snippet = snippet;
  }

  public String getThreadId() {
    return threadId;
  }

  public void setBody(String body) {
    this.body = body;
  }

  public String getSnippet() {
    return snippet;
  }

  public void setVisibleBody(String visibleBody) {
    this.visibleBody = visibleBody;
  }

  public boolean isUnread() {
    return unread;
  }

  public void setFromListString(String fromListString) {
    this.fromListString = fromListString;
  }

  public String getBody() {
    return body;
  }

  public void setToListString(String toListString) {
    this.toListString = toListString;
  }

  public String getVisibleBody() {
    return visibleBody;
  }

  public void setCcListString(String ccListString) {
    this.ccListString = ccListString;
  }

  public void setBccListString(String bccListString) {
    this.bccListString = bccListString;
  }

  public boolean isPending() {
    return pending;
  }

  public void setPending(boolean pending) {
    this.pending = pending;
  }

  public RealmList<TagRecord> getTags() {
    return tags;
  }

  public void setFilesListString(String filesListString) {
    this.filesListString = filesListString;
  }

  public RealmList<ContactItemRecord> getFromContacts() {
    return fromContacts;
  }

  /**
   * Nulling a linked list makes the getter's list null or empty, so toMessage's fallback no longer
   * fires for this record.
   */
  public void clearFromContacts() {
    this.fromContacts = null;
  }

  public RealmList<ContactItemRecord> getToContacts() {
    return toContacts;
  }

  public void clearToContacts() {
    this.toContacts = null;
  }

  public RealmList<ContactItemRecord> getCcContacts() {
    return ccContacts;
  }

  public void clearCcContacts() {
    this.ccContacts = null;
  }

  public RealmList<ContactItemRecord> getBccContacts() {
    return bccContacts;
  }

  public void clearBccContacts() {
    this.bccContacts = null;
  }

  public String getFromListString() {
    return fromListString;
  }

  public String getToListString() {
    return toListString;
  }

  public String getCcListString() {
    return ccListString;
  }

  public String getBccListString() {
    return bccListString;
  }

  public String getFilesListString() {
    return filesListString;
  }
}
