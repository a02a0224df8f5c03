/*
 * Stores mail threads, messages, tags and per-account sync cursors in the default Realm, and
 * offers most operations as RxJava Observables. Each Observable built here passes through
 * applySchedulers. Its work therefore starts only on subscription, and it runs on the one
 * looper-backed HandlerThread that the singleton constructor starts. A few methods
 * (updateServerMessages, insertThreads, deleteThread, listAllThreads) subscribe to their own
 * Observable and ignore what it emits. Every operation opens its own Realm, runs queries or a
 * transaction, and turns records into model objects through ThreadRecord, MessageRecord and
 * TagRecord before emitting. A thread's messages are held in two places: a JSON list on its
 * ThreadRecord and separate MessageRecord rows keyed by threadId, messageId and localMessageId,
 * and the write paths update both.
 */
package com.pelmezo.android.fullcloud.library;

import android.os.HandlerThread;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.google.gson.reflect.TypeToken;
import com.pelmezo.android.fullcloud.database.AccountIdRecord;
import com.pelmezo.android.fullcloud.database.ContactItemRecord;
import com.pelmezo.android.fullcloud.database.MessageRecord;
import com.pelmezo.android.fullcloud.database.TagRecord;
import com.pelmezo.android.fullcloud.database.ThreadRecord;
import com.pelmezo.android.fullcloud.messaging.MessageHelper;
import com.pelmezo.android.fullcloud.model.AccountInfo;
import com.pelmezo.android.fullcloud.model.Contact;
import com.pelmezo.android.fullcloud.model.Label;
import com.pelmezo.android.fullcloud.model.MailThread;
import com.pelmezo.android.fullcloud.model.Message;
import com.pelmezo.android.fullcloud.model.UserSession;
import com.pelmezo.android.fullcloud.util.Logger;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class DataStore {

    /**
     * Lazily created single instance. getInstance is synchronized, so concurrent first calls still
     * build only one DataStore and therefore only one HandlerThread.
     */
    private static DataStore mInstance;
    /**
     * Thread whose Looper backs the scheduler in applySchedulers. It is started in the constructor
     * and never stopped here, so every subscription to this class's Observables is queued on the
     * same thread and runs one after another.
     */
    private HandlerThread ioThread;

    public static synchronized DataStore getInstance() {
        if (mInstance == null) {
            mInstance = new DataStore();
        }
        return mInstance;
    }

    /**
     * Starts the HandlerThread at construction, so applySchedulers can always get a Looper from
     * it.
     */
    private DataStore() {
        if (ioThread == null) {
            ioThread = new HandlerThread("com.pelmezo.thread.realm");
            ioThread.start();
        }
    }

    /**
     * Adds a newly written message to its thread's stored JSON list and to MessageRecord, then
     * emits the same message object. The insertion point keeps failed messages at the end:
     * scanning back from the end, it moves in front of each consecutive failed message. Example:
     * with states [ok, ok, failed, failed] the scan stops at i=2, the index ends at 2, and the new
     * message goes between the sent messages and the failed ones. The snippet comes from the last
     * element, which can be a failed message and not the new one.
     */
    public Observable<Message> insertMessage(final Message messageToSend, final MailThread thread) {
        return Observable.create(new Observable.OnSubscribe<Message>() {
            @Override
            public void call(Subscriber<? super Message> subscriber) {
                // Each subscription opens its own Realm on the I/O thread and closes it after the
                // transaction, before emitting. What is emitted is the caller's model object, not
                // a managed record.
                Realm realm = Realm.getDefaultInstance();
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        // A null message leaves the transaction empty. The outer call still goes
                        // on to emit null and complete.
                        if (messageToSend == null) {
                            Logger.logErrorToFile("message not found!");
                            return;
                        }

                        // The thread is looked up by the id on the MailThread argument, not by the
                        // message's mThreadId.
                        ThreadRecord threadDb = realm.where(ThreadRecord.class)
                                .equalTo("threadId", thread.mThreadId)
                                .findFirst();

                        if (threadDb != null) {
                            List<Message> messages = ThreadRecord.fromJsonMessages(threadDb.getMessagesJson());

                            // Starting at size means the message is appended when the list is
                            // empty or does not end with failed messages.
                            int indexToInsertMessage = messages.size();
                            for (int i = messages.size(); i > 0; i--  ) {
                                if (MessageHelper.hasFailed(messages.get(i - 1))) {
                                    indexToInsertMessage = i-1;
                                } else {
                                    break;
                                }
                            }

                            messages.add(indexToInsertMessage, messageToSend);
                            threadDb.setMessagesJson(ThreadRecord.toJsonMessages(messages));
                            threadDb.setSnippet(messages.get(messages.size() - 1).mSnippet);

                            // Writes the changed record back by primary key inside the open
                            // transaction. copyToRealmOrUpdate needs ThreadRecord to have a
                            // primary key.
                            realm.copyToRealmOrUpdate(threadDb);
                        }

                        // For a thread model whose mVersion is 0, the message's tags are added to
                        // the model's tags and the model is written through
                        // ThreadRecord.fromThread. This runs whether or not a stored record was
                        // found above.
                        if (thread.mVersion == 0) {
                            thread.mTags.addAll(messageToSend.mTags);
                            ThreadRecord.fromThread(thread, realm);
                        }

                        // Every non-null message is also written as its own MessageRecord, so both
                        // the thread JSON and the message table hold it.
                        MessageRecord.fromMessage(messageToSend, realm);
                    }
                });
                realm.close();

                subscriber.onNext(messageToSend);
                subscriber.onCompleted();
            }
        }).compose(this.<Message>applySchedulers());
    }

    /**
     * Records the result of a send. The local copy of sentMessage in the thread JSON, matched with
     * MessageHelper.isSameMessage, is replaced; if there is none, the message is inserted ahead of
     * the failed messages at the end. Snippet and last timestamp are then refreshed from the last
     * element, and for records with version 0 the message's tags are attached to the thread. After
     * the transaction the thread is read back and emitted through ThreadRecord.toThread. If no
     * record exists, the MailThread that was passed in is emitted instead.
     */
    public Observable<MailThread> updateMessage(final Message sentMessage, final Message serverMessage, final MailThread thread) {
        return Observable.create(new Observable.OnSubscribe<MailThread>() {
            @Override
            public void call(Subscriber<? super MailThread> subscriber) {

                final Realm realm = Realm.getDefaultInstance();
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        if (sentMessage == null) {
                            Logger.logErrorToFile("message not found!");
                            return;
                        }

                        // Looked up by the message's own mThreadId.
                        ThreadRecord threadDb = realm.where(ThreadRecord.class)
                                .equalTo("threadId", sentMessage.mThreadId)
                                .findFirst();

                        if (threadDb != null) {
                            List<Message> messages = ThreadRecord.fromJsonMessages(threadDb.getMessagesJson());

                            Message localMatchingMessage = null;
                            // The backward scan finds the matching message and, while it walks a
                            // run of failed messages at the end, lowers the insertion index. The
                            // i+1 test stops the lowering once a message that has not failed
                            // breaks the run. Example: [failed, ok, ok, failed, failed] with no
                            // match gives 5, then 4 at i=4, then 3 at i=3; at i=0 the index stays
                            // 3 because 3 is not 0+1. A match breaks out before the failed test
                            // for that position is made.
                            int indexToInsertMessage = messages.size();
                            if (messages != null) {
                                for (int i = messages.size() - 1; i >= 0; i--) {
                                    Message currentMessage = messages.get(i);

                                    if (MessageHelper.isSameMessage(currentMessage, sentMessage)) {
                                        localMatchingMessage = currentMessage;
                                        break;
                                    }

                                    if (MessageHelper.hasFailed(currentMessage) && indexToInsertMessage == i+1) {
                                        indexToInsertMessage = i;
                                    }
                                }
                            }

                            if (localMatchingMessage == null) {
                                // No local copy was found: the message goes in ahead of the failed
                                // messages at the end, or is appended.
                                messages.add(indexToInsertMessage, sentMessage);
                            } else {
                                // The replacement keeps the matched message's position in the
                                // list; indexOf finds that element again.
                                messages.set(messages.indexOf(localMatchingMessage), sentMessage);
                            }

                            threadDb.setMessagesJson(ThreadRecord.toJsonMessages(messages));

                            // update thread information (snippet,....)
                            Message tempThread = messages.get(messages.size() - 1);
                            // The thread model's snippet and last-message timestamp follow
                            // whichever message is now last. They are then copied onto the record
                            // so model and record agree.
                            thread.updateSnippet(tempThread);
                            thread.mLastMessageTimestamp = tempThread.mDate;
                            threadDb.setSnippet(thread.mSnippet);
                            threadDb.setLastMessageTimestamp(thread.mLastMessageTimestamp);

                            // Tags are merged only into records with version 0. Each non-null
                            // label is looked up by id. A label not stored yet is created with the
                            // thread record's account id, so it belongs to the same account as the
                            // thread.
                            if (threadDb.getVersion() == 0) {
                                List<Label> tags = sentMessage.mTags;
                                RealmList<TagRecord> tagsRealmList = new RealmList<>();
                                for (Label mTag : tags) {
                                    if (mTag != null) {
                                        TagRecord tagDb = realm.where(TagRecord.class)
                                                .equalTo("id", mTag.mId)
                                                .findFirst();
                                        if (tagDb == null) {
                                            mTag.mAccountId = threadDb.getAccountId();
                                            tagDb = TagRecord.fromLabel(mTag, realm);
                                        }

                                        tagsRealmList.add(tagDb);
                                    }
                                }

                                // Appends to the record's existing tag list when there is one;
                                // otherwise the new list becomes the thread's tags.
                                if (threadDb.getTags() != null) {
                                    threadDb.getTags().addAll(tagsRealmList);
                                } else {
                                    threadDb.setTags(tagsRealmList);
                                }
                            }

                            realm.copyToRealmOrUpdate(threadDb);
                        } else if (thread.mVersion == 0){
                            thread.mTags.addAll(sentMessage.mTags);
                            ThreadRecord.fromThread(thread, realm);
                        }

                        // The message row is written whether or not a thread record exists.
                        MessageRecord.fromMessage(sentMessage, realm);
                    }
                });

                // This runs after executeTransaction returns, so the query sees the committed
                // state. The record is converted before close because managed objects can't be
                // read after their Realm closes.
                ThreadRecord threadDb = realm.where(ThreadRecord.class)
                        .equalTo("threadId", sentMessage.mThreadId)
                        .findFirst();
                subscriber.onNext(threadDb != null ? ThreadRecord.toThread(threadDb) : thread);
                realm.close();

                subscriber.onCompleted();
            }
        }).compose(this.<MailThread>applySchedulers());
    }

    /**
     * Moves a message whose send failed to the end of its thread's JSON list. A copy matched by
     * MessageHelper.isSameMessage is removed first and the message is then appended, so it ends up
     * last. Example: [m, a, b] with m failing becomes [a, b, m'], and [a, b] with no match becomes
     * [a, b, m']. The snippet then comes from the failed message, and its MessageRecord row is
     * written with the new state.
     */
    public Observable<Message> markMessageFailedToSend(final Message messageToSend, final MailThread thread) {
        return Observable.create(new Observable.OnSubscribe<Message>() {
            @Override
            public void call(Subscriber<? super Message> subscriber) {

                final Realm realm = Realm.getDefaultInstance();
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        if (messageToSend == null) {
                            Logger.logErrorToFile("message not found!");
                            return;
                        }

                        // Looked up by the message's own mThreadId.
                        ThreadRecord threadDb = realm.where(ThreadRecord.class)
                                .equalTo("threadId", messageToSend.mThreadId)
                                .findFirst();

                        if (threadDb != null) {
                            List<Message> messages = ThreadRecord.fromJsonMessages(threadDb.getMessagesJson());

                            Message localMatchingMessage = null;
                            if (messages != null) {
                                for (int i = messages.size() - 1; i >= 0; i--) {
                                    Message currentMessage = messages.get(i);

                                    if (MessageHelper.isSameMessage(currentMessage, messageToSend)) {
                                        localMatchingMessage = currentMessage;
                                        break;
                                    }
                                }
                            }

                            if (localMatchingMessage != null) {
                                // Removing the old copy first keeps two entries for the same
                                // message out of the list.
                                messages.remove(messages.indexOf(localMatchingMessage));
                            }

                            messages.add(messageToSend);

                            threadDb.setMessagesJson(ThreadRecord.toJsonMessages(messages));
                            // The list is never empty here because a message was just appended, so
                            // reading the last index can't fail.
                            threadDb.setSnippet(messages.get(messages.size() - 1).mSnippet);

                            realm.copyToRealmOrUpdate(threadDb);
                        }

                        MessageRecord.fromMessage(messageToSend, realm);
                    }
                });

                realm.close();

                subscriber.onNext(messageToSend);
                subscriber.onCompleted();
            }
        }).compose(this.<Message>applySchedulers());
    }

    /**
     * Removes a message from its thread. The matched entry is dropped from the thread JSON, the
     * snippet is recomputed and the record saved, and every MessageRecord whose localMessageId
     * equals the message's local id is deleted. When no thread record exists, nothing is deleted,
     * not even the MessageRecord, yet the message is still emitted.
     */
    public Observable<Message> deleteMessage(final Message messageToDelete, final MailThread thread) {
        return Observable.create(new Observable.OnSubscribe<Message>() {
            @Override
            public void call(Subscriber<? super Message> subscriber) {

                final Realm realm = Realm.getDefaultInstance();
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        if (messageToDelete == null) {
                            Logger.logErrorToFile("message not found!");
                            return;
                        }

                        ThreadRecord threadDb = realm.where(ThreadRecord.class)
                                .equalTo("threadId", thread.mThreadId)
                                .findFirst();

                        if (threadDb != null) {
                            List<Message> messages = ThreadRecord.fromJsonMessages(threadDb.getMessagesJson());

                            Message localMatchingMessage = null;
                            if (messages != null) {
                                for (int i = messages.size() - 1; i >= 0; i--) {
                                    Message currentMessage = messages.get(i);

                                    if (MessageHelper.isSameMessage(currentMessage, messageToDelete)) {
                                        localMatchingMessage = currentMessage;
                                        break;
                                    }
                                }
                            }

                            if (localMatchingMessage != null) {
                                messages.remove(localMatchingMessage);
                            }

                            threadDb.setMessagesJson(ThreadRecord.toJsonMessages(messages));
                            // An empty list gets an empty snippet. Reading index size()-1 of an
                            // empty list would throw IndexOutOfBoundsException.
                            threadDb.setSnippet(messages.isEmpty() ? "" : messages.get(messages.size() - 1).mSnippet);

                            realm.copyToRealmOrUpdate(threadDb);

                            // Deletion is keyed on localMessageId rather than messageId, so
                            // messages stored without a server id are removed too.
                            realm.where(MessageRecord.class)
                                    .equalTo("localMessageId", Long.valueOf(messageToDelete.mLocalMessageId))
                                    .findAll()
                                    .deleteAllFromRealm();
                        }
                    }
                });
                realm.close();

                subscriber.onNext(messageToDelete);
                subscriber.onCompleted();
            }
        }).compose(this.<Message>applySchedulers());
    }

    /**
     * Wraps updateMessageAsync so the write runs on the I/O thread, then emits the same message.
     * If the subscriber has already unsubscribed, the write still happens but nothing is emitted.
     */
    public Observable<Message> updateMessage(final Message message) {
        return Observable.create(new Observable.OnSubscribe<Message>() {
            @Override
            public void call(Subscriber<? super Message> subscriber) {
                updateMessageAsync(message);
                if (!subscriber.isUnsubscribed()) {
                    subscriber.onNext(message);
                    subscriber.onCompleted();
                }
            }
        }).compose(this.<Message>applySchedulers());
    }

    /**
     * Writes one message through MessageRecord.fromMessage in its own transaction and logs the
     * resulting local id. It runs synchronously on whichever thread calls it; updateMessage is the
     * wrapper that moves it onto the I/O thread.
     */
    public void updateMessageAsync(final Message message) {
        final Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                MessageRecord messageDb = MessageRecord.fromMessage(message, realm);
                Logger.logDebug("localId: " + messageDb.getLocalId());
            }
        });
        realm.close();
    }

    /**
     * Brings one thread's MessageRecord rows in line with a server message list, starting at once
     * because it subscribes itself; errors are only printed. Stored rows are split by whether they
     * have a messageId. Each server message with an id then either takes the local id of the
     * stored row with the same messageId, or is taken off MessageHelper's pending set when its own
     * local id matches a local-only row, or gets a fresh local id; then it is written. Stored rows
     * whose id the server list does not contain are deleted.
     */
    public void updateServerMessages(final List<Message> messages, final String threadId) {
        Observable.create(new Observable.OnSubscribe<Object>() {
            @Override
            public void call(Subscriber<? super Object> subscriber) {
                Realm realm = Realm.getDefaultInstance();
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        // keys - messageId
                        RealmResults<MessageRecord> messagesDb = realm.where(MessageRecord.class).equalTo("threadId", threadId).findAll();

                        // Entries are removed from this map as server messages claim them. What is
                        // left after the loop is the set of stored rows with ids that the server
                        // did not send, and those are deleted below.
                        Map<String, MessageRecord> messagesDbHashMap = new HashMap<>();
                        // Local-only rows, keyed by local id. They are only looked up, never
                        // deleted here.
                        Map<Long, MessageRecord> localMessagesDbHashMap = new HashMap<>();
                        if (messagesDb != null) {
                            for (MessageRecord currentMessage : messagesDb) {
                                if (!TextUtils.isEmpty(currentMessage.getMessageId())) {
                                    messagesDbHashMap.put(currentMessage.getMessageId(), currentMessage);
                                } else {
                                    localMessagesDbHashMap.put(currentMessage.getLocalId(), currentMessage);
                                }
                            }
                        }

                        // add server messages to DB, update local entries with same id
                        if (messages != null) {
                            for (Message currentMessage : messages) {
                                // Server messages without a messageId are skipped: they are
                                // neither written nor used to claim a stored row.
                                if (!TextUtils.isEmpty(currentMessage.mMessageId)) {
                                    if (messagesDbHashMap.containsKey(currentMessage.mMessageId)) {
                                        // Reusing the stored row's local id keeps the message's
                                        // local identity the same across syncs.
                                        currentMessage.mLocalMessageId = messagesDbHashMap.get(currentMessage.mMessageId).getLocalId();
                                        messagesDbHashMap.remove(currentMessage.mMessageId);
                                    } else if ((currentMessage.mLocalMessageId >= 0)
                                            && localMessagesDbHashMap.containsKey(currentMessage.mLocalMessageId)) {

                                        // Reached when a local-only row has the same non-negative
                                        // local id as this server message. The message is taken
                                        // off MessageHelper's pending set and written with that
                                        // local id kept.
                                        Logger.logDebug("unsync message found!!! - id: " + currentMessage.mLocalMessageId);

                                        MessageHelper.removePending(currentMessage);
                                    } else {
                                        // A server message that matches no stored row gets the
                                        // next local id from MessageHelper before it is written.
                                        currentMessage.mLocalMessageId = MessageHelper.nextLocalMessageId();
                                    }

                                    MessageRecord.fromMessage(currentMessage, realm);
                                }
                            }
                        }

                        // delete entries
                        if (messagesDb!= null && !messagesDbHashMap.isEmpty()) {
                            // Each row left in the map was stored with a non-empty messageId, so
                            // each query below is bound to that id.
                            Collection<MessageRecord> messagesToDelete = messagesDbHashMap.values();
                            for (MessageRecord currentMessageToDelete : messagesToDelete) {
                                realm.where(MessageRecord.class).equalTo("messageId", currentMessageToDelete.getMessageId()).findAll().deleteAllFromRealm();
                            }
                        }
                    }
                });
                realm.close();
            }
        }).compose(this.<Object>applySchedulers()).subscribe(new Action1<Object>() {
            // Nothing is ever emitted, because the OnSubscribe never calls onNext or onCompleted;
            // only the error handler can run.
            @Override
            public void call(Object o) {

            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable error) {
                error.printStackTrace();
            }
        });
    }

    /**
     * Stores the server messages that the thread does not have yet and emits them as one list.
     * Known ids are the messageIds of the thread's MessageRecord rows. Each incoming message with
     * a non-empty id not among them gets a fresh local id, is written, and is put at the front of
     * thread.mMessages. The thread record is written again when anything new arrived or when the
     * account's mSyncProgress is "poll". onNext and onCompleted are called inside
     * executeTransaction, so unless the caller adds observeOn, observers run before the commit.
     */
    public Observable<List<Message>> updateServerMessagesAndThread(final MailThread thread, final List<Message> messages) {
        return Observable.create(new Observable.OnSubscribe<List<Message>>() {
            @Override
            public void call(final Subscriber<? super List<Message>> subscriber) {
                Realm realm = Realm.getDefaultInstance();
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        if (messages != null) {
                            List<String> messageIds = new ArrayList<>();
                            // Queried by the model's mThreadId. Rows stored without a messageId
                            // add null entries to messageIds, which the isEmpty check below keeps
                            // out of the comparison.
                            RealmResults<MessageRecord> messagesDb = realm.where(MessageRecord.class).equalTo("threadId", thread.mThreadId).findAll();
                            for (MessageRecord messageRecord : messagesDb) {
                                messageIds.add(messageRecord.getMessageId());
                            }

                            List<Message> pendingMessages = new ArrayList<>();
                            for (Message message : messages) {
                                if (!TextUtils.isEmpty(message.mMessageId) && !messageIds.contains(message.mMessageId)) {
                                    message.mLocalMessageId = MessageHelper.nextLocalMessageId();
                                    MessageRecord.fromMessage(message, realm);

                                    if (thread.mMessages == null)
                                        thread.mMessages = new ArrayList<>();
                                    // Index 0 puts each new message at the front, so several new
                                    // messages end up in the model in reverse of their input
                                    // order. Example: new [x, y] on old [a] gives [y, x, a].
                                    thread.mMessages.add(0, message);
                                    pendingMessages.add(message);
                                }
                            }

                            // The session for the thread's account must exist, because its
                            // mAccount is dereferenced without a check.
                            AccountInfo account = Session.getInstance().getUserByAccountId(thread.maccountId).mAccount;
                            if (pendingMessages.size() > 0 ||
                                    TextUtils.equals("poll", account.mSyncProgress)) {
                                // The thread takes the account's current initial-sync state before
                                // it is written.
                                thread.mIsInInitialSync = account.isInitialSync();
                                ThreadRecord.fromThread(thread, realm);
                            }

                            if (!subscriber.isUnsubscribed()) {
                                subscriber.onNext(pendingMessages);
                            }
                        }

                        // onCompleted is sent even when messages is null; in that case nothing was
                        // written or emitted.
                        if (!subscriber.isUnsubscribed()) {
                            subscriber.onCompleted();
                        }
                    }
                });
                realm.close();
            }
        }).compose(this.<List<Message>>applySchedulers());
    }

    /**
     * Replaces the body of the MessageRecord with the given messageId and emits the converted
     * message. The transaction is opened by hand rather than through executeTransaction, so each
     * exit path commits before it closes. A missing record is reported with onError after the
     * empty transaction has been committed.
     */
    public Observable<Message> updateMessageBody(final String messageId, final String body) {
        return Observable.create(new Observable.OnSubscribe<Message>() {
            @Override
            public void call(Subscriber<? super Message> subscriber) {
                final Realm realm = Realm.getDefaultInstance();
                realm.beginTransaction();
                MessageRecord messageRecord = realm.where(MessageRecord.class)
                        .equalTo("messageId", messageId)
                        .findFirst();

                if (messageRecord == null) {
                    subscriber.onError(new Throwable("message not found"));
                    realm.commitTransaction();
                    realm.close();
                    return;
                }

                messageRecord.setBody(body);
                realm.commitTransaction();
                // Converted after the commit but before close, because the record can't be read
                // once its Realm is closed.
                final Message updatedMessage = MessageRecord.toMessage(messageRecord);
                realm.close();

                if (!subscriber.isUnsubscribed()) {
                    if (messageRecord == null) {
                        subscriber.onError(new Throwable("message not found"));
                    }

                    subscriber.onNext(updatedMessage);
                    subscriber.onCompleted();
                }
            }
        }).compose(this.<Message>applySchedulers());
    }

    /**
     * Writes each label through TagRecord.fromLabel in one transaction and emits the same list
     * back.
     */
    public Observable<List<Label>> insertTags(final List<Label> tags) {
        return Observable.create(new Observable.OnSubscribe<List<Label>>() {
            @Override
            public void call(Subscriber<? super List<Label>> subscriber) {

                final Realm realm = Realm.getDefaultInstance();
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        for (Label tag : tags) {
                            TagRecord.fromLabel(tag, realm);
                        }
                    }
                });
                realm.close();

                subscriber.onNext(tags);
                subscriber.onCompleted();
            }
        }).compose(this.<List<Label>>applySchedulers());
    }

    /**
     * Deletes the tag that matches both the object field and the id, synchronously on the caller's
     * thread. It returns the label converted before deletion, or null when no record matches.
     */
    public Label deleteTag(final String tagId, final String obj) {
        final Realm realm = Realm.getDefaultInstance();
        TagRecord record = realm.where(TagRecord.class).equalTo("object", obj).equalTo("id", tagId).findFirst();
        if (record == null) {
            return null;
        }
        // Converted first because the managed record becomes invalid once deleted.
        final Label cachedValue = TagRecord.toLabel(record);

        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                realm.where(TagRecord.class).equalTo("object", obj).equalTo("id", tagId).findAll().deleteAllFromRealm();
            }
        });
        realm.close();

        return cachedValue;
    }

    /**
     * Finds the first tag of the account whose name or displayName contains the given text,
     * ignoring case, and emits it; with no match it signals onError. It is a substring match: a
     * search for "box" can return a tag named inbox or one named outbox, whichever Realm finds
     * first.
     */
    public Observable<Label> getTag(final String accountId, final String name) {
        return Observable.create(new Observable.OnSubscribe<Label>() {
            @Override
            public void call(Subscriber<? super Label> subscriber) {
                Realm realm = Realm.getDefaultInstance();

                // The begin/end group makes the OR apply only to the two name conditions, so
                // accountId must match in both branches.
                TagRecord record = realm.where(TagRecord.class)
                        .equalTo("accountId", accountId)
                        .beginGroup().contains("name", name, Case.INSENSITIVE).or()
                        .contains("displayName", name, Case.INSENSITIVE).endGroup()
                        .findFirst();

                if (record == null) {
                    subscriber.onError(new Throwable("Tag " + name + " not found"));
                    return;
                }

                subscriber.onNext(TagRecord.toLabel(record));
                subscriber.onCompleted();

                realm.close();
            }
        }).compose(this.<Label>applySchedulers());
    }

    /**
     * Emits each tag of the account as a Label, then completes. RealmResults.asObservable needs a
     * Looper, which the I/O HandlerThread supplies. filter on isLoaded plus first takes only the
     * first loaded snapshot, so later changes to the tag table are not emitted and the inner
     * subscription ends after one pass.
     */
    public Observable<Label> loadAllTags(final String accountId) {
        return Observable.create(new Observable.OnSubscribe<Label>() {
            @Override
            public void call(final Subscriber<? super Label> subscriber) {

                final Realm realm = Realm.getDefaultInstance();
                realm.where(TagRecord.class)
                        .equalTo("accountId", accountId)
                        .findAll()
                        .asObservable()
                        .filter(new Func1<RealmResults<TagRecord>, Boolean>() {
                            @Override
                            public Boolean call(RealmResults<TagRecord> tagRecords) {
                                return tagRecords.isLoaded();
                            }
                        })
                        .first()
                        .flatMap(new Func1<RealmResults<TagRecord>, Observable<TagRecord>>() {
                            @Override
                            public Observable<TagRecord> call(RealmResults<TagRecord> tagRecords) {
                                return Observable.from(tagRecords);
                            }
                        })
                        .subscribe(new Action1<TagRecord>() {
                            @Override
                            public void call(TagRecord tag) {
                                // Each record is turned into a Label on the Realm's own thread,
                                // before the results go out of use.
                                subscriber.onNext(new Label(tag));
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable error) {
                                // Errors from the Realm pipeline are forwarded to the outer
                                // subscriber unchanged.
                                subscriber.onError(error);
                            }
                        }, new Action0() {
                            @Override
                            public void call() {
                                subscriber.onCompleted();
                            }
                        });
            }
        }).compose(this.<Label>applySchedulers());
    }

    /**
     * Builds the targets for a move: all of the account's tags except the current one (as judged
     * by Label.isSameLabel) and those whose mName is draft, trash, archive, important or all. The
     * name comparisons are case-sensitive and need a non-null mName on every tag.
     */
    public Observable<Label> loadTagMoveTo(final String accountId, final Label currentTag) {
        return loadAllTags(accountId).filter(new Func1<Label, Boolean>() {
            @Override
            public Boolean call(Label tag) {
                return !tag.isSameLabel(currentTag)
                        && !tag.mName.equals("draft")
                        && !tag.mName.equals("trash")
                        && !tag.mName.equals("archive")
                        && !tag.mName.equals("important")
                        && !tag.mName.equals("all");
            }
        });
    }

    /**
     * Same as loadAllTags, but restricted to records whose defaultFlag is false (no system folders).
     */
    public Observable<Label> loadSubTags(final String accountId) {
        return Observable.create(new Observable.OnSubscribe<Label>() {
            @Override
            public void call(final Subscriber<? super Label> subscriber) {

                final Realm realm = Realm.getDefaultInstance();
                // The same one-pass snapshot pattern as loadAllTags, with defaultFlag == false
                // added to the accountId condition.
                realm.where(TagRecord.class)
                        .equalTo("accountId", accountId)
                        .equalTo("defaultFlag", false)
                        .findAll()
                        .asObservable()
                        .filter(new Func1<RealmResults<TagRecord>, Boolean>() {
                            @Override
                            public Boolean call(RealmResults<TagRecord> tagRecords) {
                                return tagRecords.isLoaded();
                            }
                        })
                        .first()
                        .flatMap(new Func1<RealmResults<TagRecord>, Observable<TagRecord>>() {
                            @Override
                            public Observable<TagRecord> call(RealmResults<TagRecord> tagRecords) {
                                return Observable.from(tagRecords);
                            }
                        })
                        .subscribe(new Action1<TagRecord>() {
                            @Override
                            public void call(TagRecord tag) {
                                subscriber.onNext(new Label(tag));
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable error) {
                                subscriber.onError(error);
                            }
                        }, new Action0() {
                            @Override
                            public void call() {
                                subscriber.onCompleted();
                            }
                        });

            }
        }).compose(this.<Label>applySchedulers());
    }

    /**
     * Writes each message of a thread model to MessageRecord after picking its local id. It must
     * be called inside a write transaction on the given Realm, as insertThreads and
     * updateThreadsAndReload do. A stored row with the same messageId gives its local id.
     * Otherwise, a positive local id that belongs to a row without a messageId marks a pending
     * message: it is taken off the pending set and keeps its id. Any other message gets
     * MessageHelper.nextLocalMessageId().
     */
    public void insertOrUpdateMessageDbInThread(final MailThread thread, final Realm realm) {
        if (thread.mMessages != null) {
            for (Message currentMessage : thread.mMessages) {
                RealmResults<MessageRecord> oldMessages = realm.where(MessageRecord.class)
                        .equalTo("messageId", currentMessage.mMessageId)
                        .findAll();

                if (oldMessages.isEmpty()) {
                    boolean oldMessageFound = false;
                    // Only positive local ids are matched against local-only rows, so a message
                    // whose local id is 0 or below always gets a new id on this path.
                    if (currentMessage.mLocalMessageId > 0) {
                        RealmQuery<MessageRecord> oldMessagesQuery = realm.where(MessageRecord.class)
                                .equalTo("localMessageId", Long.valueOf(currentMessage.mLocalMessageId));
                        // additional condition: a local-only record, without a messageId
                        oldMessagesQuery = oldMessagesQuery.isNull("messageId");

                        if (!oldMessagesQuery.findAll().isEmpty()) {
                            oldMessageFound = true;
                            MessageHelper.removePending(currentMessage);
                        }
                    }

                    if (!oldMessageFound) {
                        currentMessage.mLocalMessageId = MessageHelper.nextLocalMessageId();
                    }
                } else {
                    // oldMessages is not empty here. If several rows share the messageId, the
                    // first one's local id is used.
                    currentMessage.mLocalMessageId = oldMessages.first().getLocalId();
                }

                MessageRecord.fromMessage(currentMessage, realm);
            }
        }
    }

    /**
     * Writes a batch of thread models and their messages in one transaction; it starts at once
     * because it subscribes itself. The account comes from the first thread, and every thread in
     * the batch is marked with that account's initial-sync state. Each thread's snippet is
     * refreshed from its last message before its record is written.
     */
    public void insertThreads(final List<MailThread> threads) {
        Observable.create(new Observable.OnSubscribe<MailThread>() {
            @Override
            public void call(Subscriber<? super MailThread> subscriber) {
                Realm realm = Realm.getDefaultInstance();
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        // A null or empty list returns from the transaction without writing
                        // anything, which also means threads.get(0) is never read.
                        if (threads == null || threads.isEmpty()) {
                            return;
                        }

                        UserSession session = Session.getInstance().getUserByAccountId(threads.get(0).maccountId);
                        boolean isInitialSync = session.mAccount.isInitialSync();

                        for (MailThread thread : threads) {
                            thread.updateSnippet(thread.getLastMessage());

                            thread.mIsInInitialSync = isInitialSync;
                            ThreadRecord.fromThread(thread, realm);

                            // Messages are written after their thread, inside the same
                            // transaction, through the shared local-id rules.
                            insertOrUpdateMessageDbInThread(thread, realm);
                        }
                    }
                });

                realm.close();
            }
        }).compose(this.<MailThread>applySchedulers()).subscribe();
    }

    /**
     * Saves the given threads and their messages. Still inside the same transaction, it then
     * queries the account's threads for the given view and emits them as one list, newest first.
     * For the tag named inbox, the view is threads tagged with the user's inbox or sent tag whose
     * isImportant equals the flag. Any other tag matches by its id alone, and isImportant is then
     * ignored. With no matching thread, only onCompleted is sent.
     */
    public Observable<List<MailThread>> updateThreadsAndReload(
            final List<MailThread> threads,
            final UserSession user,
            final Label tag,
            final boolean isImportant,
            final long after) {

        return Observable.create(new Observable.OnSubscribe<List<MailThread>>() {
            @Override
            public void call(final Subscriber<? super List<MailThread>> subscriber) {
                Realm realm = Realm.getDefaultInstance();
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        Logger.logDebug("Updating DB!!!");

                        for (MailThread thread : threads) {
                            thread.updateSnippet(thread.getLastMessage());

                            ThreadRecord.fromThread(thread, realm);
                            insertOrUpdateMessageDbInThread(thread, realm);
                        }

                        Realm realm2 = Realm.getDefaultInstance();
                        RealmQuery<ThreadRecord> query = realm2.where(ThreadRecord.class).equalTo("accountId", user.mAccount.mAccountId);
                        // inbox is matched by the label's mName, and the view then also includes
                        // threads in the sent tag.
                        if (tag.mName.equals("inbox")) {
                            query = query.beginGroup().equalTo("tags.id", user.getInboxTag().mId)
                                    .or().equalTo("tags.id", user.getSentTag().mId).endGroup()
                                    .equalTo("isImportant", isImportant);
                        } else {
                            query = query.equalTo("tags.id", tag.mId);
                        }

                        // 0 counts as a bound here, so a negative value turns the filter off.
                        // Example: after = 0 keeps every thread whose timestamp is 0 or more.
                        if (after >= 0) {
                            // timestamp condition on the integer column of the thread table
                            query = query.greaterThanOrEqualTo("lastMessageTimestamp", after);
                        }

                        RealmResults<ThreadRecord> threadDB = query.findAllSorted("lastMessageTimestamp", Sort.DESCENDING);

                        if (!threadDB.isEmpty()) {
                            List<MailThread> outputList = new ArrayList<>();
                            for (ThreadRecord threadRecord : threadDB) {
                                outputList.add(ThreadRecord.toThread(threadRecord));
                            }

                            Logger.logDebug("!!! - updated DB size: " + outputList.size());

                            // onNext and onCompleted are sent from inside the transaction, before
                            // it commits.
                            if (!subscriber.isUnsubscribed()) {
                                subscriber.onNext(outputList);
                                subscriber.onCompleted();
                            }
                        } else {
                            subscriber.onCompleted();
                        }
                    }
                });

                realm.close();
            }
        }).compose(this.<List<MailThread>>applySchedulers());
    }

    /**
     * Emits the single most recent thread for the same inbox-or-tag view as
     * updateThreadsAndReload, with no time bound. It emits null when the view is empty, so
     * subscribers must handle a null thread.
     */
    public Observable<MailThread> loadLatestThread(final UserSession user, final Label tag, final boolean isImportant) {
        return Observable.create(new Observable.OnSubscribe<MailThread>() {
            @Override
            public void call(Subscriber<? super MailThread> subscriber) {
                Realm realm = Realm.getDefaultInstance();
                RealmQuery<ThreadRecord> query = realm.where(ThreadRecord.class).equalTo("accountId", user.mAccount.mAccountId);

                if (tag.mName.equals("inbox")) {
                    query = query.beginGroup().equalTo("tags.id", user.getInboxTag().mId)
                            .or().equalTo("tags.id", user.getSentTag().mId).endGroup()
                            .equalTo("isImportant", isImportant);
                } else {
                    query = query.equalTo("tags.id", tag.mId);
                }

                RealmResults<ThreadRecord> threadDB = query.findAllSorted("lastMessageTimestamp", Sort.DESCENDING);

                if (!threadDB.isEmpty()){
                    MailThread thread = ThreadRecord.toThread(threadDB.first());

                    subscriber.onNext(thread);
                    subscriber.onCompleted();
                } else {
                    subscriber.onNext(null);
                    subscriber.onCompleted();
                }
            }
        }).compose(this.<MailThread>applySchedulers());
    }

    /**
     * Inbox overload that caps the result at 50 threads.
     */
    public Observable<List<MailThread>> loadThreads(final UserSession user, final boolean importantFilterApplied, final long timeStamp) {
        return loadThreads(user, importantFilterApplied, timeStamp, 50);
    }

    /**
     * Loads one page of the inbox view: threads of the account tagged inbox or sent with the given
     * isImportant value, newest first. A positive timeStamp works as a paging cursor, returning
     * only threads strictly older than it. Example: with limit 50 and threads at times 900 down to
     * 1, a call with 0 returns 900..851, and a call with 851 then returns 850..801.
     */
    public Observable<List<MailThread>> loadThreads(final UserSession user, final boolean isImportant, final long timeStamp, final int limit) {
        Logger.logDebug("Loading from DB!!!");

        Logger.logDebug("user's = " + user + "tag = " + user.mCanonicalTags.size());
        // Session must have a current user here, or this logging line throws.
        Logger.logDebug("user's = " + user + "tag = " + Session.getInstance().getCurrentUser().mCanonicalTags.size());

        return Observable.create(new Observable.OnSubscribe<List<MailThread>>() {
            @Override
            public void call(Subscriber<? super List<MailThread>> subscriber) {
                final Realm realm = Realm.getDefaultInstance();
                RealmQuery<ThreadRecord> query = realm.where(ThreadRecord.class).equalTo("accountId", user.mAccount.mAccountId);

                query = query.beginGroup().equalTo("tags.id", user.getInboxTag().mId)
                            .or().equalTo("tags.id", user.getSentTag().mId).endGroup()
                            .equalTo("isImportant", isImportant);

                if (timeStamp > 0) {
                    query = query.lessThan("lastMessageTimestamp", timeStamp);
                }

                RealmResults<ThreadRecord> threadDB = query.findAllSorted("lastMessageTimestamp", Sort.DESCENDING);

                if (!threadDB.isEmpty()) {
                    List<MailThread> outputList = new ArrayList<>();
                    for (ThreadRecord threadRecord : threadDB) {
                        outputList.add(ThreadRecord.toThread(threadRecord));
                        // The limit is checked after adding, so a limit of 0 or less still yields
                        // one thread.
                        if (outputList.size() >= limit) {
                            break;
                        }
                    }

                    Logger.logDebug("!!! - DB size: " + outputList.size());

                    subscriber.onNext(outputList);
                    subscriber.onCompleted();
                } else {
                    // An empty result completes with no onNext, so a subscriber waiting for a list
                    // receives nothing.
                    subscriber.onCompleted();
                }
            }
        }).compose(this.<List<MailThread>>applySchedulers());
    }

    /**
     * Loads every thread of the account that has the given tag id, newest first. A positive
     * timeStamp keeps only threads older than it. Unlike the inbox overload, there is no limit and
     * no isImportant filter.
     */
    public Observable<List<MailThread>> loadThreads(final UserSession user, final Label tag, final long timeStamp) {
        Logger.logDebug("Loading from DB!!!");

        return Observable.create(new Observable.OnSubscribe<List<MailThread>>() {
            @Override
            public void call(Subscriber<? super List<MailThread>> subscriber) {
                final Realm realm = Realm.getDefaultInstance();
                RealmQuery<ThreadRecord> query = realm.where(ThreadRecord.class).equalTo("accountId", user.mAccount.mAccountId)
                        .equalTo("tags.id", tag.mId);
                if (timeStamp > 0) {
                    query = query.lessThan("lastMessageTimestamp", timeStamp);
                }
                RealmResults<ThreadRecord> threadDB = query.findAllSorted("lastMessageTimestamp", Sort.DESCENDING);

                if (!threadDB.isEmpty()){
                    List<MailThread> threadList = new ArrayList<>();
                    for (ThreadRecord threadRecord : threadDB ) {
                        threadList.add(ThreadRecord.toThread(threadRecord));
                    }

                    Logger.logDebug("!!! - DB size: " + threadList.size());
                    if (!subscriber.isUnsubscribed()) {
                        subscriber.onNext(threadList);
                        subscriber.onCompleted();
                    }
                } else {
                    subscriber.onCompleted();
                }
            }
        }).compose(this.<List<MailThread>>applySchedulers());
    }

    /**
     * Synchronous check, on the caller's thread, for a ThreadRecord with the given id.
     */
    public boolean threadExists(final String threadId) {
        Realm realm = Realm.getDefaultInstance();
        ThreadRecord threadDb = realm.where(ThreadRecord.class).equalTo("threadId", threadId).findFirst();
        if (threadDb != null)
            return true;
        else
            return false;
    }

    /**
     * Saves a thread model. When the model comes from the server, failed messages stored locally
     * are merged in first. Every stored message that MessageHelper.hasFailed accepts is appended
     * to the model's mMessages, and the newest of them by mDate sets the snippet. For a server
     * model, the initial-sync flag stays true only if both model and record are true. The model is
     * then written through ThreadRecord.fromThread and emitted as the same object.
     */
    public Observable<MailThread> updateThread(MailThread mailThread, final boolean isThreadFromServer) {
        final MailThread expandedMailThread = mailThread;

        return Observable.create(new Observable.OnSubscribe<MailThread>() {
            @Override
            public void call(Subscriber<? super MailThread> subscriber) {
                /**
                 *  prepare thread - cross reference messages in thread with messages in DB
                 */
                final Realm realm = Realm.getDefaultInstance();
                ThreadRecord threadRecord = realm.where(ThreadRecord.class).equalTo("threadId", expandedMailThread.mThreadId).findFirst();
                if (threadRecord != null) {
                    Type type = new TypeToken<List<Message>>() {}.getType();
                    // The TypeToken captures List<Message> as a full generic Type, which Gson
                    // needs to build typed elements despite erasure.
                    List<Message> oldMessageList = Util.stringToList(threadRecord.getMessagesJson(), type);
                    if (isThreadFromServer) {

                        if (oldMessageList != null) {
                            // find failed messages from old list to add to new list
                            Message mostRecentFailedMessage = null;
                            for (Message m : oldMessageList) {
                                if (MessageHelper.hasFailed(m)) {
                                    // Failed messages go after the server's messages, in their
                                    // stored order. expandedMailThread.mMessages must not be null
                                    // here.
                                    expandedMailThread.mMessages.add(m);

                                    // Keeps the failed message with the largest mDate; on equal
                                    // dates the earlier one in the list wins. Example: failed
                                    // dates 10, 30, 30 make the first message dated 30 the snippet
                                    // source.
                                    if ((mostRecentFailedMessage != null)
                                            && (m.mDate <= mostRecentFailedMessage.mDate))
                                        continue;
                                    else
                                        mostRecentFailedMessage = m;
                                }
                            }

                            // update thread information from most recent failed message
                            if (mostRecentFailedMessage != null)
                                expandedMailThread.updateSnippet(mostRecentFailedMessage);
                        }

                        // The AND keeps a stored false: a server copy can't put a thread that has
                        // left initial sync back into it.
                        expandedMailThread.mIsInInitialSync = expandedMailThread.mIsInInitialSync
                                && threadRecord.isInitialSync();
                    }
                }

                // The write runs whether or not a record was found, so a thread not stored yet is
                // written here as well.
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        ThreadRecord.fromThread(expandedMailThread, realm);
                    }
                });

                realm.close();

                if (!subscriber.isUnsubscribed()) {
                    subscriber.onNext(expandedMailThread);

                    Logger.logDebug(expandedMailThread.mSubject);
                    subscriber.onCompleted();
                }
            }
        }).compose(this.<MailThread>applySchedulers());
    }

    /**
     * Deletes every ThreadRecord with the given id on the I/O thread and subscribes itself.
     * MessageRecord rows of the thread are not touched.
     */
    public void deleteThread(final String threadId) {
        Observable.create(new Observable.OnSubscribe<Object>() {
            @Override
            public void call(Subscriber<? super Object> subscriber) {
                Realm realm = Realm.getDefaultInstance();
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        realm.where(ThreadRecord.class).equalTo("threadId", threadId).findAll().deleteAllFromRealm();
                    }
                });
                realm.close();
            }
        }).compose(this.<Object>applySchedulers()).subscribe();
    }

    /**
     * Emits the stored thread with the given id, built by ThreadRecord.toThreadWithMessages
     * together with all its MessageRecord rows sorted by date, oldest first. Only the first loaded
     * snapshot of the thread query is used. If the id matches nothing, there is no onNext and the
     * completion callback completes the subscriber. Errors are printed and reported through
     * Crashlytics but not passed on, so the subscriber never gets onError from this method.
     */
    public Observable<MailThread> loadThread(final String threadId) {

        return Observable.create(new Observable.OnSubscribe<MailThread>() {
            @Override
            public void call(final Subscriber<? super MailThread> subscriber) {
                final Realm realm = Realm.getDefaultInstance();

                realm.where(ThreadRecord.class)
                .equalTo("threadId", threadId)
                .findAll()
                .asObservable()
                .filter(new Func1<RealmResults<ThreadRecord>, Boolean>() {
                    @Override
                    public Boolean call(RealmResults<ThreadRecord> threadRecords) {
                        return threadRecords.isLoaded();
                    }
                })
                .first()
                .flatMap(new Func1<RealmResults<ThreadRecord>, Observable<MailThread>>() {
                    @Override
                    public Observable<MailThread> call(RealmResults<ThreadRecord> threadRecords) {
                        // Uses the Realm from the outer call. It runs synchronously inside flatMap
                        // on the I/O thread, so it reads the same state as the thread query.
                        RealmResults<MessageRecord> messages = realm.where(MessageRecord.class)
                                .equalTo("threadId", threadId)
                                .findAllSorted("date", Sort.ASCENDING);

                        List<MailThread> eThread = new ArrayList<>();

                        if (threadRecords != null) {
                            for (ThreadRecord currentRecord : threadRecords) {
                                eThread.add(ThreadRecord.toThreadWithMessages(currentRecord, messages));
                            }
                        }

                        return Observable.from(eThread);
                    }
                })
                .subscribe(new Action1<MailThread>() {
                    @Override
                    public void call(MailThread thread) {
                        // mMessages must not be null, because isEmpty is called on it. An empty
                        // list is logged as the word null.
                        Logger.logDebug("threadDB message list: "
                                + (thread.mMessages.isEmpty() ? "null" : thread.mMessages.size()));
                        Logger.logDebug("thread subject: " + thread.mSubject);

                        subscriber.onNext(thread);
                        subscriber.onCompleted();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable error) {
                        error.printStackTrace();
                        Crashlytics.logException(error);
                    }
                }, new Action0() {
                    @Override
                    public void call() {
                        if (!subscriber.isUnsubscribed()) {
                            subscriber.onCompleted();
                        }
                    }
                });
            }
        }).compose(this.<MailThread>applySchedulers());
    }

    /**
     * Emits the message with the given server messageId, or calls onError when none is stored.
     * onCompleted follows in both cases.
     */
    public Observable<Message> loadMessage(final String messageId) {
        return Observable.create(new Observable.OnSubscribe<Message>() {
            @Override
            public void call(Subscriber<? super Message> subscriber) {
                Realm realm = Realm.getDefaultInstance();
                MessageRecord messageDb = realm.where(MessageRecord.class)
                        .equalTo("messageId", messageId)
                        .findFirst();
                if (messageDb == null) {
                    subscriber.onError(new Throwable("not found"));
                } else {
                    subscriber.onNext(MessageRecord.toMessage(messageDb));
                }
                subscriber.onCompleted();
                realm.close();
            }
        }).compose(this.<Message>applySchedulers());
    }

    /**
     * Emits the thread's MessageRecord rows whose messageId equals one of the ids in
     * thread.mMessages, using an OR group of equality conditions. Example: ids [a, b, c] give
     * threadId == t AND (messageId == a OR messageId == b OR messageId == c). The ids are
     * collected when loadMessages is called, not on subscription.
     */
    @Deprecated
    public Observable<Message> loadMessages(final MailThread thread) {
        final String[] messageIds = new String[thread.mMessages.size()];
        int i = 0;
        for (Message message : thread.mMessages) {
            messageIds[i] = message.mMessageId;
            i++;
        }

        return Observable.create(new Observable.OnSubscribe<Message>() {
            @Override
            public void call(final Subscriber<? super Message> subscriber) {

                Realm realm = Realm.getDefaultInstance();
                RealmQuery<MessageRecord> query = realm.where(MessageRecord.class).equalTo("threadId", thread.mThreadId);
                RealmQuery<MessageRecord> subQuery;
                String[] values = messageIds;
                Case casing = Case.SENSITIVE;
                // A thread with no messages gives an empty array and throws
                // IllegalArgumentException on subscription, because an empty OR group can't be
                // built.
                if (values == null || values.length == 0) {
                    throw new IllegalArgumentException("Non-empty 'values' must be provided.");
                } else {
                    subQuery = query.beginGroup().equalTo("messageId", values[0], casing);
                    for (int i = 1; i < values.length; i++ ) {
                        subQuery = subQuery.or().equalTo("messageId", values[i], casing);
                    }
                }
                // Closing the group after the loop puts every id condition inside one parenthesis,
                // ANDed with the threadId condition.
                query = subQuery.endGroup();


                // No first() here: each later change to the matching rows emits the whole result
                // set again.
                query.findAll().asObservable()
                        .flatMap(new Func1<RealmResults<MessageRecord>, Observable<MessageRecord>>() {
                            @Override
                            public Observable<MessageRecord> call(RealmResults<MessageRecord> messageRecords) {
                                Logger.logDebug("messages loaded from MessageDB: "
                                        + (messageRecords != null ? messageRecords.size() : 0));

                                return Observable.from(messageRecords);
                            }
                        })
                        .subscribe(new Action1<MessageRecord>() {
                            @Override
                            public void call(MessageRecord messageDb) {
                                // A row with an empty tag list signals onError rather than being
                                // skipped.
                                if (messageDb.getTags().isEmpty()) {
                                    subscriber.onError(new Throwable("not found"));
                                    return;
                                }

                                TagRecord tag = messageDb.getTags().first();
                                if ( tag != null) {
                                    subscriber.onNext(MessageRecord.toMessage(messageDb));
                                } else {
                                    subscriber.onError(new Throwable("not found"));
                                }
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable error) {
                                error.printStackTrace();
                                Crashlytics.logException(error);
                            }
                        });
            }
        }).compose(this.<Message>applySchedulers());
    }

    /**
     * Emits the cursor stored for the account, read from the displayName field of its
     * AccountIdRecord, which updateLatestCursor writes. An account with no record yields an empty
     * string.
     */
    public Observable<String> getNylasCursorId(final String accountId) {
        return Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {

                final Realm realm = Realm.getDefaultInstance();
                AccountIdRecord result = realm.where(AccountIdRecord.class)
                        .equalTo("accountId", accountId)
                        .findFirst();

                if (result == null) {
                    subscriber.onNext("");
                } else {
                    subscriber.onNext(result.getDisplayName());
                }

                subscriber.onCompleted();
            }
        }).compose(this.<String>applySchedulers());
    }

    /**
     * Stores cursorId as the displayName of the account's AccountIdRecord, inserting it or
     * replacing it by primary key, and emits the stored value.
     */
    public Observable<String> updateLatestCursor(final String accountId,
                                         final String cursorId) {

        Logger.logDebug("updating cursor = " + cursorId + " for account = " + accountId);

        return Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {

                final Realm realm = Realm.getDefaultInstance();
                final AccountIdRecord newAccountIdRecord = new AccountIdRecord();
                newAccountIdRecord.setAccountId(accountId);
                newAccountIdRecord.setDisplayName(cursorId);

                realm.beginTransaction();
                // copyToRealmOrUpdate returns the managed record, which is read below before the
                // Realm closes.
                AccountIdRecord resultRecord = realm.copyToRealmOrUpdate(newAccountIdRecord);
                realm.commitTransaction();

                if (!subscriber.isUnsubscribed()) {
                    subscriber.onNext(resultRecord.getDisplayName());
                    subscriber.onCompleted();
                }

                realm.close();
            }
        }).compose(this.<String>applySchedulers());
    }

    /**
     * Applies only subscribeOn. The work in each OnSubscribe, and so each Realm call, runs on the
     * ioThread looper, and emissions reach observers on that same thread unless callers add
     * observeOn. Keeping all Realm access on one looper thread keeps each Realm instance on the
     * thread that opened it and gives RealmResults.asObservable the Looper it needs.
     */
    private <T> Observable.Transformer<T, T> applySchedulers() {
        return new Observable.Transformer<T, T>() {
            @Override
            public Observable<T> call(Observable<T> observable) {
                return observable.subscribeOn(AndroidSchedulers.from(ioThread.getLooper()));
            }
        };
    }

    /**
     * Logs the subject and first tag name of each thread of the account, using the same one-pass
     * snapshot pattern as loadAllTags. It subscribes itself and emits nothing.
     */
    public void listAllThreads(final String accountId) {
        Observable.create(new Observable.OnSubscribe<MailThread>() {
            @Override
            public void call(final Subscriber<? super MailThread> subscriber) {
                final Realm realm = Realm.getDefaultInstance();

                realm.where(ThreadRecord.class)
                        .equalTo("accountId", accountId)
                        .findAll()
                        .asObservable()
                        .filter(new Func1<RealmResults<ThreadRecord>, Boolean>() {
                            @Override
                            public Boolean call(RealmResults<ThreadRecord> threadRecords) {
                                return threadRecords.isLoaded();
                            }
                        })
                        .first()
                        .flatMap(new Func1<RealmResults<ThreadRecord>, Observable<ThreadRecord>>() {
                            @Override
                            public Observable<ThreadRecord> call(RealmResults<ThreadRecord> threadRecords) {
                                return Observable.from(threadRecords);
                            }
                        })
                        .subscribe(new Action1<ThreadRecord>() {
                            @Override
                            public void call(ThreadRecord thread) {
                                Logger.logDebug("thread subject: " + thread.getSubject());
                                TagRecord tag = thread.getTags().first();
                                if (tag != null) {
                                    Logger.logDebug("tag: " + thread.getTags().first().getName());
                                }

                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable error) {
                                error.printStackTrace();
                                Crashlytics.logException(error);
                            }
                        });
            }
        }).compose(this.<MailThread>applySchedulers()).subscribe();
    }

    /**
     * Turns the contact lists of every MessageRecord into JSON strings in one transaction and
     * reports progress as count/size after each record. Example: 4 records emit 0.25, 0.5, 0.75
     * and 1.0. With zero records the loop never divides, and only onCompleted follows.
     * observeOn(Schedulers.io()) delivers progress and completion on an I/O pool thread, so
     * observers don't run inside the transaction.
     */
    public Observable<Float> migrateMessages() {
        return Observable.create(new Observable.OnSubscribe<Float>() {
            @Override
            public void call(final Subscriber<? super Float> subscriber) {
                final Realm realm = Realm.getDefaultInstance();

                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        RealmResults<MessageRecord> messages = realm.where(MessageRecord.class)
                                .findAll();

                        // The List<Contact> type is built once and passed to every migrateMessage
                        // call.
                        Type type = new TypeToken<List<Contact>>() {}.getType();

                        int count = 0;
                        int size = messages.size();
                        for(MessageRecord message: messages) {
                            count++;
                            migrateMessage(realm, message, type);
                            if (!subscriber.isUnsubscribed()) {
                                subscriber.onNext( (float)count/size );
                            }
                        }

                        if (!subscriber.isUnsubscribed()) {
                            subscriber.onCompleted();
                        }
                    }
                });
                realm.close();
            }
        }).compose(this.<Float>applySchedulers()).observeOn(Schedulers.io());
    }

    /**
     * Moves each of the to, cc, bcc and from contact lists of one record from ContactItemRecord
     * links to a JSON string made by Util.listToString with the given type, then clears the links.
     * A list is migrated only while its string field is empty, so a list whose string is already
     * set is left alone. It must be called inside a write transaction.
     */
    final void migrateMessage(Realm realm, MessageRecord messageRecord, Type type) {

        // A null from-contacts list returns before any list is touched, including to, cc and bcc.
        if (messageRecord.getFromContacts() == null) {
            return;
        }

        // to contacts
        if (TextUtils.isEmpty(messageRecord.getToListString())) {
            RealmList<ContactItemRecord> contactsDb = messageRecord.getToContacts();

            List<Contact> contactList = new ArrayList<>();
            if (contactsDb != null) {
                for (ContactItemRecord contactDb : contactsDb) {
                    contactList.add(ContactItemRecord.toContact(contactDb));
                }

                // The links are cleared only after each contact has been converted, because the
                // contacts are read through them.
                messageRecord.clearToContacts();
            }
            // When the link list is null, an empty contact list is still serialized and stored.
            String listString = Util.listToString(contactList, type);

            messageRecord.setToListString(listString);
        }

        // cc contacts
        if (TextUtils.isEmpty(messageRecord.getCcListString())) {
            RealmList<ContactItemRecord> contactsDb = messageRecord.getCcContacts();
            List<Contact> contactList = new ArrayList<>();
            if (contactsDb != null) {
                for (ContactItemRecord contactDb : contactsDb) {
                    contactList.add(ContactItemRecord.toContact(contactDb));
                }
                messageRecord.clearCcContacts();
            }
            String listString = Util.listToString(contactList, type);
            messageRecord.setCcListString(listString);
        }

        // bcc contacts
        if (TextUtils.isEmpty(messageRecord.getBccListString())) {
            RealmList<ContactItemRecord> contactsDb = messageRecord.getBccContacts();
            List<Contact> contactList = new ArrayList<>();
            if (contactsDb != null) {
                for (ContactItemRecord contactDb : contactsDb) {
                    contactList.add(ContactItemRecord.toContact(contactDb));
                }
                messageRecord.clearBccContacts();
            }
            String listString = Util.listToString(contactList, type);
            messageRecord.setBccListString(listString);
        }

        // from contacts
        if (TextUtils.isEmpty(messageRecord.getFromListString())) {
            RealmList<ContactItemRecord> contactsDb = messageRecord.getFromContacts();
            List<Contact> contactList = new ArrayList<>();
            if (contactsDb != null) {
                for (ContactItemRecord contactDb : contactsDb) {
                    contactList.add(ContactItemRecord.toContact(contactDb));
                }
                messageRecord.clearFromContacts();
            }
            String listString = Util.listToString(contactList, type);
            messageRecord.setFromListString(listString);
        }

        realm.copyToRealmOrUpdate(messageRecord);
    }

    /**
     * Counts how often each participant email appears in the account's most recent important
     * inbox-or-sent threads, then emits the counts sorted by
     * Util.entriesSortedByValuesInDescendingOrders. Only the first limit threads, newest first,
     * are counted. Example: with limit 2, threads with participants [a, b] and [a, c] give a=2,
     * b=1 and c=1. An empty view completes without emitting.
     */
    public Observable<SortedSet<Map.Entry<String, Integer>>> loadRecentContacts(final UserSession user, final int limit) {
        Logger.logDebug("user's = " + user + "tag = " + user.mCanonicalTags.size());
        Logger.logDebug("user's = " + user + "tag = " + Session.getInstance().getCurrentUser().mCanonicalTags.size());

        return Observable.create(new Observable.OnSubscribe<SortedSet<Map.Entry<String, Integer>>>() {
            @Override
            public void call(Subscriber<? super SortedSet<Map.Entry<String, Integer>>> subscriber) {
                final Realm realm = Realm.getDefaultInstance();
                RealmQuery<ThreadRecord> query = realm.where(ThreadRecord.class).equalTo("accountId", user.mAccount.mAccountId);

                query = query.beginGroup().equalTo("tags.id", user.getInboxTag().mId)
                        .or().equalTo("tags.id", user.getSentTag().mId).endGroup()
                        .equalTo("isImportant", true);

                RealmResults<ThreadRecord> threadDB = query.findAllSorted("lastMessageTimestamp", Sort.DESCENDING);

                if (!threadDB.isEmpty()) {
                    // for each thread - go through its participants and tally their addresses
                    int iterator = 0;

                    Map<String, Integer> contactFrequencyMap = new HashMap<>();
                    for (ThreadRecord threadRecord : threadDB) {
                        // The counter goes up before a thread is processed, so limit threads are
                        // read when that many exist. A limit of 0 reads none but still emits an
                        // empty result.
                        if (iterator < limit) {
                            iterator++;
                        } else {
                            break;
                        }

                        RealmList<ContactItemRecord> recipientListDb = threadRecord.getParticipants();

                        for (int i = 0; i < recipientListDb.size(); i++) {
                            Contact recipient = ContactItemRecord.toContact(recipientListDb.get(i));

                            String email = recipient.mEmail;
                            // Participants are keyed by mEmail only, so one address seen under
                            // different display names counts as one contact. A null email is
                            // counted under a null key, which HashMap allows.
                            if (contactFrequencyMap.containsKey(email)) {
                                contactFrequencyMap.put(email, contactFrequencyMap.get(email) + 1);
                            } else {
                                contactFrequencyMap.put(email, 1);
                            }
                        }
                    }

                    subscriber.onNext(Util.entriesSortedByValuesInDescendingOrders(contactFrequencyMap));
                    subscriber.onCompleted();
                } else {
                    subscriber.onCompleted();
                }
            }
        }).compose(this.<SortedSet<Map.Entry<String, Integer>>>applySchedulers());
    }
}
