/*
 * Keeps the app's mail data in one place. It reads and writes threads, messages, contacts and tags
 * in the default Realm database and pulls changes from the remote mail API, then merges the two. A
 * lazily created singleton holds two kinds of shared state: per-account timestamp cursors that
 * bound later thread-list database queries, and a set of in-flight request tags that stops the
 * same initial sync from starting twice. Callback-style methods do their Realm work in AsyncTasks
 * and call back from onPostExecute on the main thread. Observable-style methods chain API
 * responses into DataStore writes, and the delta sync posts bus events and then moves the stored
 * cursor forward. Registered users and the selected user position are kept in shared preferences.
 */
package com.pelmezo.android.fullcloud.library;

import android.os.AsyncTask;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.reflect.TypeToken;
import com.pelmezo.android.fullcloud.event.ContactSelectedEvent;
import com.pelmezo.android.fullcloud.event.FolderToggleEvent;
import com.pelmezo.android.fullcloud.event.GroupEvent;
import com.pelmezo.android.fullcloud.event.GroupListEvent;
import com.pelmezo.android.fullcloud.bus.BusProvider;
import com.pelmezo.android.fullcloud.database.ContactRecord;
import com.pelmezo.android.fullcloud.database.MessageRecord;
import com.pelmezo.android.fullcloud.database.TagRecord;
import com.pelmezo.android.fullcloud.database.ThreadRecord;
import com.pelmezo.android.fullcloud.messaging.MessageHelper;
import com.pelmezo.android.fullcloud.model.AccountInfo;
import com.pelmezo.android.fullcloud.model.Contact;
import com.pelmezo.android.fullcloud.model.ConversationThread;
import com.pelmezo.android.fullcloud.model.Label;
import com.pelmezo.android.fullcloud.model.MailThread;
import com.pelmezo.android.fullcloud.model.Message;
import com.pelmezo.android.fullcloud.model.UserSession;
import com.pelmezo.android.fullcloud.network.ErrorUtils;
import com.pelmezo.android.fullcloud.network.MessageRequest;
import com.pelmezo.android.fullcloud.network.NetworkCallback;
import com.pelmezo.android.fullcloud.network.RequestTag;
import com.pelmezo.android.fullcloud.network.ThreadListRequest;
import com.pelmezo.android.fullcloud.network.retrofit.MailtimeAPIManager;
import com.pelmezo.android.fullcloud.network.retrofit.response.GeneralError;
import com.pelmezo.android.fullcloud.parser.response.ChangeEvent;
import com.pelmezo.android.fullcloud.parser.response.CursorInfo;
import com.pelmezo.android.fullcloud.parser.response.DeltaPage;
import com.pelmezo.android.fullcloud.parser.response.Reference;
import com.pelmezo.android.fullcloud.util.ContactNameCache;
import com.pelmezo.android.fullcloud.util.ContactSyncManager;
import com.pelmezo.android.fullcloud.util.Logger;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.concurrent.CopyOnWriteArraySet;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.functions.Func2;
import rx.schedulers.Schedulers;

/**
 * Reached only through getInstance; the private constructor builds the cursor map from the users
 * saved in preferences and starts the search thread.
 */
public class MailTimeStore {

    /**
     * Realm field name for the owning account, used in the contact, tag and thread filters; the
     * search and list queries further down spell the same field as a literal "accountId".
     */
    public static final String ACCOUNT_ID = "accountId";

    /**
     * Written only inside the synchronized getInstance, so the first caller creates the single
     * instance and later callers reuse it.
     */
    public static volatile MailTimeStore sMailtimeStore;

    /**
     * Maps an account id to a list of THREAD_LIST_UI_COUNT cursors, indexed by the list type
     * constants 0 to 3. The constructor and onAccountAdded fill it, and every cursor accessor
     * calls get(accountId) without a null check, so an account must be registered here before its
     * list is queried.
     */
    private Map<String, List<DBTimestampCursor>> mDBTimestampCursorList = new HashMap<>();

    /**
     * Tags of initial syncs still running; syncInitialMails adds a tag on the calling thread and
     * removes it from network or AsyncTask callbacks, and the copy-on-write set tolerates that mix
     * of threads.
     */
    Set<RequestTag> mOngoingRequest = new CopyOnWriteArraySet<>();

    public static final int IMPORTANT_LIST_UI = 0;
    public static final int ALL_LIST_UI = 1;
    public static final int ARCHIVE_LIST_UI = 2;
    public static final int TRASH_LIST_UI = 3;
    public static final int HISTORY_LIST_UI = 4;
    /**
     * The value 4 sizes the cursor list, so only indices 0 to 3 have a slot; HISTORY_LIST_UI,
     * which is also 4, has no cursor of its own.
     */
    public static final int THREAD_LIST_UI_COUNT = 4;

    /**
     * Its looper is the scheduler that applySchedulers uses for searchThreadsAsync, so Realm
     * search subscriptions run on this one background thread; it is started once in the
     * constructor.
     */
    private HandlerThread mSearchThread;

    /**
     * A mutable start and end timestamp for one thread list. Later reads use the end value as an
     * upper bound, and updateDBTimeStamp and resetDBTimeStamp are the only places that change it.
     */
    private class DBTimestampCursor {

        private long mStartTimestamp;
        private long mEndTimestamp;

        DBTimestampCursor(long start, long end) {
            mStartTimestamp = start;
            mEndTimestamp = end;
        }

        public long getStartTimestamp() {
            return mStartTimestamp;
        }

        public void setStartTimestamp(long startTimestamp) {
            mStartTimestamp = startTimestamp;
        }

        public long getEndTimestamp() {
            return mEndTimestamp;
        }

        public void setEndTimestamp(long endTimestamp) {
            mEndTimestamp = endTimestamp;
        }
    }

    /**
     * The synchronized check-then-create means two threads calling at once still get the same
     * instance.
     */
    public static synchronized MailTimeStore getInstance() {

        if (sMailtimeStore == null)
            sMailtimeStore = new MailTimeStore();

        return sMailtimeStore;
    }

    /**
     * Every saved user gets THREAD_LIST_UI_COUNT cursors with start and end both set to the
     * current time. The first time-bounded query with lessThan(end) therefore returns all stored
     * threads older than the moment the store was built. A null user list leaves the map empty.
     */
    private MailTimeStore() {
        long timestamp = Util.getCurrentUnixTimeStamp();
        List<UserSession> users = getRegisteredUsers();
        if (users != null) {
            for (UserSession userSession: users) {
                mDBTimestampCursorList.put(userSession.mAccount.mAccountId, new ArrayList<DBTimestampCursor>());
                for (int i = 0; i < THREAD_LIST_UI_COUNT; i++) {
                    // All four cursors share the single timestamp taken above, so every list of
                    // every account starts from the same moment.
                    mDBTimestampCursorList.get(userSession.mAccount.mAccountId).add(new DBTimestampCursor(timestamp, timestamp));
                }
            }
        }

        // The search thread must be running before searchThreadsAsync asks for its looper.
        mSearchThread = new HandlerThread("com.pelmezo.thread.search");
        mSearchThread.start();
    }

    public void moveMessage(String oldThreadId, String newThreadId) {
    }

    /**
     * Upserts a thread's messages in one Realm transaction on an AsyncTask. A message that is
     * already stored for the same thread keeps its local id, and any other message gets a fresh id
     * from MessageHelper. For example, with stored ids B and D and an incoming list B, C, B keeps
     * its old local id and C gets a new one. The passed Message objects are changed in place
     * because mLocalMessageId is written on them.
     */
    public void saveThreadMessageGroup(final String threadId, final List<Message> messageList) {
        new AsyncTask<Void, Integer, Long>() {
            @Override
            protected Long doInBackground(Void... params) {
                Realm realm = Realm.getDefaultInstance();
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        // Messages already stored for this thread keep their local id
                        RealmResults<MessageRecord> mList = realm.where(MessageRecord.class).equalTo("threadId", threadId).findAll();
                        for (Message message : messageList) {
                            boolean isOldMessage = false;
                            // The scan runs over every stored record of the thread without
                            // breaking, so if two records share a message id, the local id of the
                            // last one found wins.
                            for (MessageRecord record : mList) {
                                if (TextUtils.equals(record.getMessageId(), message.mMessageId)) {
                                    message.mLocalMessageId = record.getLocalId();
                                    isOldMessage = true;
                                }
                            }
                            if (!isOldMessage) {
                                message.mLocalMessageId = MessageHelper.nextLocalMessageId();
                            }
                            // The record is built from the message after its local id is settled,
                            // so copyToRealmOrUpdate overwrites an existing record instead of
                            // adding a second one for the same message.
                            realm.copyToRealmOrUpdate(MessageRecord.fromMessage(message, realm));
                        }
                    }
                });
                // This Realm instance was opened on the background thread, so it has to be closed
                // here on that same thread once the transaction is done.
                realm.close();
                return null;
            }
        }.execute();
    }

    /**
     * Runs on whatever thread owns the passed realm, and the caller keeps ownership and closes it.
     * It returns null when no record has that message id; otherwise it returns the record
     * converted by MessageRecord.toMessage.
     */
    public Message getMessageSync(String messageId, Realm realm) {
        MessageRecord messageRecord = (MessageRecord) realm.where(MessageRecord.class).equalTo("messageId", messageId).findFirst();

        if (messageRecord == null) {
            return null;
        }
        return MessageRecord.toMessage(messageRecord);
    }

    /**
     * Looks in the database first and falls back to the network. The lookup runs on a background
     * thread, and the choice is made in onPostExecute on the main thread: a stored message goes
     * straight to callback.onSuccess, and a missing one queues a MessageRequest that gets the same
     * callback, so the caller's callback gets the network result instead.
     */
    public void getMessageAsync(final String messageId, final NetworkCallback<Message> callback) {
        new AsyncTask<Void, Void, Message>() {
            @Override
            protected Message doInBackground(Void... params) {
                Realm realm = Realm.getDefaultInstance();
                MessageRecord messageRecord =
                        (MessageRecord) realm.where(MessageRecord.class).equalTo("messageId", messageId).findFirst();
                Message message = null;
                if (messageRecord != null) {
                    // The record is converted before realm.close below, because a managed record
                    // cannot be read once its realm is closed.
                    message = MessageRecord.toMessage(messageRecord);
                }
                realm.close();
                return message;
            }

            @Override
            protected void onPostExecute(Message message) {
                super.onPostExecute(message);
                if (message != null) {
                    callback.onSuccess(message);
                } else {
                    MessageRequest messageRequest = new MessageRequest(messageId, callback);
                    messageRequest.addToQueue();
                }
            }
        }.execute();
    }

    /**
     * Downloads only the body text with the account's basic auth token, writes it into the passed
     * message and returns DataStore's update observable. The caller's Message is changed in place.
     * No scheduler is set here, so the subscriber decides where the request runs.
     */
    public Observable<Message> fetchMessageBody(final String accountId, final Message message) {
        return MailtimeAPIManager.getInstance().service
                .getMessageBody(Util.getBasicAuthToken(accountId), message.mMessageId)
                .flatMap(new Func1<String, Observable<Message>>() {
                    @Override
                    public Observable<Message> call(String messageBody) {
                        // update Realm, set body
                        message.mBody = messageBody;
                        return DataStore.getInstance().updateMessage(message);
                    }
                });
    }

    /**
     * Like fetchMessageBody, but it fetches the whole message and copies both the body and the
     * contact list onto the passed message before DataStore stores it.
     */
    public Observable<Message> reloadMessage(final String accountId, final Message message) {
        return MailtimeAPIManager.getInstance().service
                .getMessage(Util.getBasicAuthToken(accountId), message.mMessageId)
                .flatMap(new Func1<Message, Observable<Message>>() {
                    @Override
                    public Observable<Message> call(Message msg) {
                        // update Realm, set body
                        message.mBody = msg.mBody;
                        message.mContactList = msg.mContactList;
                        return DataStore.getInstance().updateMessage(message);
                    }
                });
    }

    /**
     * Fetches the messages of the expanded thread that come before its first loaded message, drops
     * any copy of that first message, collects the rest into one list and hands it with the thread
     * to DataStore.updateServerMessagesAndThread. The thread must hold at least one message,
     * because get(0) is read before anything is requested.
     */
    public Observable<List<Message>> loadUnsyncMessage(final MailThread expandedMailThread) {
        final Message firstMessage = expandedMailThread.mMessages.get(0);
        return MailtimeAPIManager.getInstance().service
                .fetchMessagesInThreadBefore(Util.getBasicAuthToken(expandedMailThread.maccountId), expandedMailThread.mThreadId, firstMessage.mDate)
                .flatMap(new Func1<List<Message>, Observable<Message>>() {
                    @Override
                    public Observable<Message> call(List<Message> messages) {
                        return Observable.from(messages);
                    }
                })
                .filter(new Func1<Message, Boolean>() {
                    @Override
                    public Boolean call(Message message) {
                        // The request is bounded by the first message's date, and this filter
                        // removes a returned message with the same id, so the message the thread
                        // already has is not passed on again.
                        return !TextUtils.equals(message.mMessageId, firstMessage.mMessageId);
                    }
                })
                .toList()
                .flatMap(new Func1<List<Message>, Observable<List<Message>>>() {
                    @Override
                    public Observable<List<Message>> call(List<Message> messages) {
                        return DataStore.getInstance().updateServerMessagesAndThread(expandedMailThread, messages);
                    }
                }).subscribeOn(Schedulers.io());
    }

    /**
     * Reads every contact record of one account synchronously on the caller's realm and thread and
     * converts each one to a Contact. An account with no contacts gives an empty list, not null.
     */
    public List<Contact> getAllContactsFromDB(String accountId, Realm realm) {
        RealmResults<ContactRecord> contactRecordlist =
                realm.where(ContactRecord.class).equalTo(ACCOUNT_ID, accountId).findAll();
        List<Contact> contactList = new ArrayList<>();
        for (int i = 0; i < contactRecordlist.size(); i++) {
            ContactRecord contactRecord = (ContactRecord) contactRecordlist.get(i);
            Contact contact = ContactRecord.toContact(contactRecord);
            contactList.add(contact);
        }
        Logger.logDebug("contacts loaded from DB!!! - accountId: " + accountId);
        return contactList;
    }

    /**
     * Upserts by email plus account id in one transaction: a matching record is updated from the
     * contact, and otherwise a new record is created in the same realm through
     * ContactRecord.fromContact.
     */
    public void addContactToDB(final Contact contact, final String accountId) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                Realm realm = Realm.getDefaultInstance();
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        ContactRecord contactRecord = (ContactRecord) realm.where(ContactRecord.class)
                                .equalTo("email", contact.mEmail)
                                .equalTo(ACCOUNT_ID, accountId)
                                .findFirst();
                        if (contactRecord != null) {
                            contactRecord.updateFromContact(contact, accountId);
                        } else {
                            ContactRecord.fromContact(contact, accountId, realm);
                        }
                    }
                });
                realm.close();
                return null;
            }
        }.execute();
    }

    /**
     * Deletes every record with this email in this account, so duplicates go too; when nothing
     * matches, the empty result deletes nothing.
     */
    public void removeContactFromDB(final Contact contact, final String accountId) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                Realm realm = Realm.getDefaultInstance();
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        RealmResults<ContactRecord> contactRecordList = realm.where(ContactRecord.class)
                                .equalTo("email", contact.mEmail)
                                .equalTo(ACCOUNT_ID, accountId).findAll();
                        contactRecordList.deleteAllFromRealm();
                    }
                });
                realm.close();
                return null;
            }
        }.execute();
    }

    /**
     * Deletes only this account's contact records; contacts of other accounts stay.
     */
    public void clearContactsInDB(final String accountId) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                Realm realm = Realm.getDefaultInstance();
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        RealmResults<ContactRecord> contactRecordList = realm.where(ContactRecord.class)
                                .equalTo(ACCOUNT_ID, accountId).findAll();
                        contactRecordList.deleteAllFromRealm();
                    }
                });
                realm.close();
                return null;
            }
        }.execute();
    }

    /**
     * For each email, all of the account's records with that address are flagged as invited. An
     * address with no record becomes a new contact whose name is the text before the first "@",
     * and it is stored, added to the session, marked synced and cached by name. For example,
     * "ann@host" gives the name "ann". An address without "@" uses the whole string as the name.
     */
    public void markContactsInvited(final List<String> emails, final String accountId) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                Realm realm = Realm.getDefaultInstance();
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        for (String email : emails) {
                            RealmResults<ContactRecord> records = realm.where(ContactRecord.class)
                                    .equalTo("email", email)
                                    .equalTo(ACCOUNT_ID, accountId)
                                    .findAll();
                            // create a new object in DB
                            if (records == null || records.isEmpty()) {
                                // split("@")[0] never fails, because even an empty string splits
                                // into one element.
                                Contact contact = Contact.ofContact(email, email.split("@")[0]);
                                contact.markInvited();
                                ContactRecord.fromContact(contact, accountId, realm);
                                // These session and cache updates run inside the Realm transaction
                                // on the background thread, before the transaction commits.
                                Session.getInstance().addContact(contact, accountId);
                                ContactSyncManager.markSynced(contact);
                                ContactNameCache.cacheName(contact);
                            } else {
                                for (ContactRecord record : records) {
                                    record.setInvited(true);
                                }
                            }
                        }
                    }
                });
                realm.close();
                return null;
            }
        }.execute();
    }

    /**
     * Removes only the given account's tag records.
     */
    public void clearTagsInDB(final String accountId) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                Realm realm = Realm.getDefaultInstance();
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        RealmResults<TagRecord> tagRecordList = realm.where(TagRecord.class)
                                .equalTo(ACCOUNT_ID, accountId).findAll();
                        tagRecordList.deleteAllFromRealm();
                    }
                });
                realm.close();
                return null;
            }
        }.execute();
    }

    /**
     * realm.deleteAll removes every object of every model class in the default Realm, for all
     * accounts, on a background task.
     */
    public void clearDB() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                Realm realm = Realm.getDefaultInstance();
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        realm.deleteAll();
                    }
                });
                realm.close();
                return null;
            }
        }.execute();
    }

    /**
     * The list is serialized under the key "user_list" with a Gson type token, so
     * getRegisteredUsers must read it back with the same key and type.
     */
    public void saveUserList(List<UserSession> userSessionList) {
        SharedPreferencesManager.putList("user_list", userSessionList,
                new TypeToken<List<UserSession>>() {} .getType());
    }

    /**
     * Can return null before any list was saved. The constructor checks for that, while
     * stopSharingAllData and getAllMDTTokens iterate the result directly.
     */
    public List<UserSession> getRegisteredUsers() {
        return (List<UserSession>) SharedPreferencesManager.getList("user_list",  new
                TypeToken<List<UserSession>>() {} .getType());
    }

    public void saveCurrentUserPosition(int position) {
        SharedPreferencesManager.putInt("current_user_id", position);
    }

    /**
     * A stored negative position is clamped to 0, and a missing key also gives 0.
     */
    public int getCurrentUserPosition() {
        int position = SharedPreferencesManager.getInt("current_user_id", 0);
        if (position < 0) return 0;
        return position;
    }

    /**
     * Removes the given account's ThreadRecords in one transaction; their messages and other
     * accounts' threads are untouched.
     */
    public void clearMessageThreadCache(final String accountId) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                Realm realm = Realm.getDefaultInstance();
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        RealmResults<ThreadRecord> results = realm.where(ThreadRecord.class)
                                .equalTo(ACCOUNT_ID, accountId).findAll();
                        results.deleteAllFromRealm();
                    }
                });
                realm.close();
                return null;
            }
        }.execute();
    }

    /**
     * Finds threads whose participant emails contain both strings as substrings, newest first,
     * across every account because no account filter is applied. Each record is converted on the
     * background thread before the realm closes, and the callback always gets a non-null list,
     * which may be empty, on the main thread.
     */
    public void getThreadsContainTwo(final String sender, final String receiver, final NetworkCallback<List<MailThread>> callback) {
        new AsyncTask<Void, Void, List<MailThread>>() {
            @Override
            protected List<MailThread> doInBackground(Void... params) {
                Realm realm = Realm.getDefaultInstance();
                List<MailThread> mailThreads = null;
                List<ThreadRecord> threadRecords = realm.where(ThreadRecord.class)
                        .contains("participants.email", sender)
                        .contains("participants.email", receiver)
                        .findAllSorted("lastMessageTimestamp", Sort.DESCENDING);

                mailThreads = new ArrayList<>();
                for (int i = 0; i < threadRecords.size(); i++) {
                    MailThread mailThread = ThreadRecord.toThread(threadRecords.get(i));
                    mailThreads.add(mailThread);
                }
                realm.close();
                return mailThreads;
            }

            @Override
            protected void onPostExecute(List<MailThread> mailThreads) {
                super.onPostExecute(mailThreads);
                callback.onSuccess(mailThreads);
            }
        }.execute();
    }

    /**
     * Refreshes a list from the server while making sure only one such sync per tag runs at a
     * time. Two ThreadListRequests for the inbox and sent labels share tempCallback, which merges
     * their results. On success the merged threads are saved in the background and the list is
     * then read back from the database, so the caller gets a database page, not the raw response.
     * If the tag is already in flight, the callback gets an empty list right away.
     */
    public void syncInitialMails(final String accountId, final int listType,
                                 final MailThread topExpandedMailThreadFromDB, final NetworkCallback<List<MailThread>> callback) {
        Logger.logDebug("syncing from server...");
        // createRequestTag takes the account id from the current user, not from the accountId
        // argument, so the duplicate check is per current user and list type.
        final RequestTag requestTag = createRequestTag(listType, "initial");
        if (!mOngoingRequest.contains(requestTag)) {
            mOngoingRequest.add(requestTag);
            // Holds the completion logic; tempCallback calls it once both requests are in, or once
            // on the first error.
            final NetworkCallback generalCallback = new NetworkCallback<List<MailThread>>() {
                @Override
                public void onSuccess(final List<MailThread> mailThreads) {
                    if (!mailThreads.isEmpty()) {
                        new AsyncTask<Void, Integer, Long>() {
                            @Override
                            protected Long doInBackground(Void... params) {
                                Realm realm = Realm.getDefaultInstance();
                                // The last element of the merged response is compared with the top
                                // thread that was stored before. If that last thread is newer,
                                // every ThreadRecord of every account is deleted before saving,
                                // since the delete has no filter. With a null top thread, as
                                // getInitialThreads passes, nothing is deleted.
                                ConversationThread lastThread = mailThreads.get(mailThreads.size() -1);
                                if (topExpandedMailThreadFromDB != null &&
                                        lastThread.mLastMessageTimestamp > topExpandedMailThreadFromDB.mLastMessageTimestamp) {
                                    realm.executeTransaction(new Realm.Transaction() {
                                        @Override
                                        public void execute(Realm realm) {
                                            realm.delete(ThreadRecord.class);
                                        }
                                    });
                                }
                                if (mailThreads!= null && !mailThreads.isEmpty()) {
                                    // The account is taken from the first thread, and its
                                    // initial-sync flag is copied onto every saved thread.
                                    UserSession userSession = Session.getInstance().getUserByAccountId(mailThreads.get(0).maccountId);
                                    boolean isInitSync = userSession.mAccount.isInitialSync();
                                    for (MailThread mailThread : mailThreads) {
                                        // The snippet is refreshed from the thread's own last
                                        // message before ThreadRecord.saveAsync, so the stored
                                        // snippet matches the stored messages.
                                        mailThread.updateSnippet(mailThread.getLastMessage());
                                        mailThread.mIsInInitialSync = isInitSync;
                                        ThreadRecord.saveAsync(mailThread);
                                    }
                                }
                                realm.close();
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Long aLong) {
                                super.onPostExecute(aLong);
                                // The tag is released before the database reload starts, so a new
                                // sync of the same tag may begin while the reload is still
                                // running.
                                mOngoingRequest.remove(requestTag);
                                // The reload goes through the same getInitialThreadsFromDB query
                                // and 50-thread cap as a plain database read, and it also moves
                                // this list's cursor.
                                new LoadInitialThreadFromDBAndReturnTask(accountId, listType, callback).execute();
                            }
                        }.execute();
                    } else {
                        // An empty merged response saves nothing and is passed through unchanged.
                        mOngoingRequest.remove(requestTag);
                        callback.onSuccess(mailThreads);
                    }
                }

                @Override
                public void onError(Exception exception) {
                    // On failure the tag is released first, so a retry can start a new sync.
                    mOngoingRequest.remove(requestTag);
                    callback.onError(exception);
                }
            };

            // Collects the threads of both requests; it is only touched by tempCallback.
            final List<MailThread> response = new ArrayList<>();
            // [0]: responses still pending, [1]: only the first error is passed on
            final int[] responsesNumber = {2, 2};
            // Example: the first request returns 30 threads, the pending count drops from 2 to 1,
            // the second returns 20, the count reaches 0 and generalCallback gets all 50. An error
            // does not lower the pending count, so once either request fails,
            // generalCallback.onSuccess is not reached for this sync.
            NetworkCallback tempCallback = new NetworkCallback<List<MailThread>>() {
                @Override
                public void onSuccess(List<MailThread> result) {
                    if (null != result) {
                        response.addAll(result);
                    }
                    --responsesNumber[0];
                    if (0 == responsesNumber[0]) {
                        generalCallback.onSuccess(response);
                    }
                }

                @Override
                public void onError(Exception exception) {
                    // The post-decrement compares the old value: the first error sees 2 and is
                    // forwarded, and any later error sees 1 or less and is dropped.
                    if (responsesNumber[1]-- == 2) {
                        generalCallback.onError(exception);
                    }
                }
            };

            // Both requests use this account's inbox and sent labels and differ only in the
            // boolean flag, so the merged list holds the results of both variants.
            UserSession userSession = Session.getInstance().getUserByAccountId(accountId);
            ThreadListRequest threadListRequest1 = new ThreadListRequest(
                    new Label[] {userSession.getInboxTag(), userSession.getSentTag()}, false, tempCallback
            );
            threadListRequest1.addToQueue();
            ThreadListRequest threadListRequest2 = new ThreadListRequest(
                    new Label[] {userSession.getInboxTag(), userSession.getSentTag()}, true, tempCallback
            );
            threadListRequest2.addToQueue();
        } else {
            // A duplicate call does not wait for the running sync; it reports success with no
            // threads.
            callback.onSuccess(new ArrayList<MailThread>());
        }
    }

    /**
     * Reads the first page of a list from the database on a background thread, delivers it on the
     * main thread, and then moves the list's cursor to the page's bounds. For example, a page with
     * timestamps from 1000 down to 400 sets start to 1000 and end to 400, so later time-bounded
     * queries with lessThan(end) only see threads older than 400.
     */
    class LoadInitialThreadFromDBAndReturnTask extends AsyncTask<Void, Integer, List<MailThread>> {

        private String mAccountId;

        private int mListType;

        private NetworkCallback<List<MailThread>> mCallBack;

        LoadInitialThreadFromDBAndReturnTask(String accountId, int listType, NetworkCallback<List<MailThread>> callback) {
            mAccountId = accountId;
            mListType = listType;
            mCallBack = callback;
        }

        @Override
        protected List<MailThread> doInBackground(Void... params) {
            Realm realm = Realm.getDefaultInstance();
            // The helper gets this task's own realm and converts the records before the close
            // below, so the returned threads do not depend on the closed realm.
            List<MailThread> mailThreads = getInitialThreadsFromDB(mAccountId, mListType, realm);
            realm.close();
            return mailThreads;
        }

        @Override
        protected void onPostExecute(List<MailThread> mailThreads) {
            super.onPostExecute(mailThreads);
            // The callback runs before the cursor moves, and an empty page leaves the cursor
            // untouched.
            mCallBack.onSuccess(mailThreads);
            if (!mailThreads.isEmpty()) {
                Log.d("tester", "update:" + mailThreads.get(mailThreads.size() - 1).mLastMessageTimestamp);
                updateDBTimeStamp(mAccountId, mListType, mailThreads.get(0).mLastMessageTimestamp, mailThreads.get(mailThreads.size() - 1).mLastMessageTimestamp);
            }
        }
    }

    /**
     * Shows stored threads first. If the database gives any for this list, they go to the callback
     * and only the cursor's end moves to the oldest one's timestamp; start is passed as -1, which
     * updateDBTimeStamp leaves unchanged. An empty result starts syncInitialMails with no stored
     * top thread, so that sync never wipes records.
     */
    public void getInitialThreads(final String accountId, final int listType, final NetworkCallback<List<MailThread>> callback) {

        new AsyncTask<Void, Integer, List<MailThread>>() {
            @Override
            protected List<MailThread> doInBackground(Void... params) {
                Realm realm = Realm.getDefaultInstance();
                List<MailThread> mailThreads = getInitialThreadsFromDB(accountId, listType, realm);
                Logger.logDebug("list from db size = " + mailThreads.size());
                realm.close();
                return mailThreads;
            }

            @Override
            protected void onPostExecute(List<MailThread> mailThreads) {
                super.onPostExecute(mailThreads);
                if (!mailThreads.isEmpty()) {
                    callback.onSuccess(mailThreads);
                    MailThread mailThread = mailThreads.get(0);
                    updateDBTimeStamp(accountId, listType, -1, mailThreads.get(mailThreads.size() - 1).mLastMessageTimestamp);
                } else {
                    syncInitialMails(accountId, listType, null, callback);
                }
            }
        }.execute();
    }

    /**
     * Searches one account's threads by substring in subject, snippet, participant email or name,
     * and the stored messages JSON, newest first, and returns copies of the converted threads on
     * the main thread. An empty search string is passed straight to contains.
     */
    public void searchLocalThreads(final String searchString, final NetworkCallback<List<ConversationThread>> responseListCallback, final String accountId) {
        new AsyncTask<Void, Void, List<ConversationThread>>() {

            @Override
            protected List<ConversationThread> doInBackground(Void... params) {
                List<ThreadRecord> responseList;
                List<ConversationThread> mailThreads = new ArrayList<>();

                Realm realm = Realm.getDefaultInstance();
                // Unlike searchThreadsAsync, no Case.INSENSITIVE is passed here.
                responseList = realm.where(ThreadRecord.class)
                        .equalTo("accountId", accountId)
                        .beginGroup()
                        .contains("subject", searchString)
                        .or()
                        .contains("snippet", searchString)
                        .or()
                        .contains("participants.email", searchString)
                        .or()
                        .contains("participants.name", searchString)
                        .or()
                        .contains("messagesJson", searchString)
                        .endGroup()
                        .findAllSorted("lastMessageTimestamp", Sort.DESCENDING);
                for (int i = 0; i < responseList.size(); i++) {
                    MailThread found = ThreadRecord.toThread(responseList.get(i));
                    // copyThread makes a separate copy of the converted thread, and that copy is
                    // what goes into the result list.
                    mailThreads.add(found.copyThread());
                }
                realm.close();
                return mailThreads;
            }

            @Override
            protected void onPostExecute(List<ConversationThread> mailThreads) {
                super.onPostExecute(mailThreads);
                responseListCallback.onSuccess(mailThreads);
            }
        }.execute();
    }

    /**
     * Builds a cold Observable. On subscribe it opens a Realm on the search thread, runs the
     * case-insensitive form of the same five-field search, takes the first loaded result set,
     * converts each record and emits all of them as one list on the main thread. The realm is
     * closed on completion or error. Each subscription runs the query again with its own realm.
     */
    public Observable<List<MailThread>> searchThreadsAsync(final String searchString, final String accountId) {
        return Observable.create(new Observable.OnSubscribe<List<MailThread>>() {

            @Override
            public void call(final Subscriber<? super List<MailThread>> subscriber) {
                final Realm realm = Realm.getDefaultInstance();

                realm.where(ThreadRecord.class)
                            .equalTo("accountId", accountId)
                            .beginGroup()
                            .contains("subject", searchString, Case.INSENSITIVE)
                            .or()
                            .contains("snippet", searchString, Case.INSENSITIVE)
                            .or()
                            .contains("participants.email", searchString, Case.INSENSITIVE)
                            .or()
                            .contains("participants.name", searchString, Case.INSENSITIVE)
                            .or()
                            .contains("messagesJson", searchString, Case.INSENSITIVE)
                            .endGroup()
                            .findAllSorted("lastMessageTimestamp", Sort.DESCENDING)
                            .asObservable()
                            .filter(new Func1<RealmResults<ThreadRecord>, Boolean>() {
                                @Override
                                public Boolean call(RealmResults<ThreadRecord> realmResults) {
                                    // Only a loaded result set passes, and first() then ends the
                                    // stream after that one emission. Later database changes are
                                    // ignored, and the inner stream completes, which lets the
                                    // realm close.
                                    return realmResults.isLoaded();
                                }
                            })
                            .first()
                            .flatMap(new Func1<RealmResults<ThreadRecord>, Observable<ThreadRecord>>() {
                                @Override
                                public Observable<ThreadRecord> call(RealmResults<ThreadRecord> records) {
                                    return Observable.from(records);
                                }
                            })
                            .map(new Func1<ThreadRecord, MailThread>() {
                                @Override
                                public MailThread call(ThreadRecord threadRecord) {
                                    // Records are converted while the realm is still open; the
                                    // close only happens in the terminal handlers below.
                                    return ThreadRecord.toThread(threadRecord);
                                }
                            })
                            .toList()
                            .subscribe(new Action1<List<MailThread>>() {
                                @Override
                                public void call(List<MailThread> mailThreads) {
                                    // onNext carries the whole list once, and the outer
                                    // subscriber's completion comes from the action below.
                                    subscriber.onNext(mailThreads);
                                }
                            }, new Action1<Throwable>() {
                                @Override
                                public void call(Throwable throwable) {
                                    // The realm is closed before the error is forwarded, so a
                                    // failing query does not keep the instance open.
                                    realm.close();
                                    subscriber.onError(throwable);
                                }
                            }, new Action0() {
                                @Override
                                public void call() {
                                    // The success path closes the realm after the list was emitted
                                    // and then completes the outer subscriber.
                                    realm.close();
                                    subscriber.onCompleted();
                                }
                            });
            }
        }).compose(this.<List<MailThread>>applySchedulers());
    }

    /**
     * Subscription work runs on the search thread's looper, and results are delivered on the main
     * thread. Calling it needs mSearchThread to be started, which the constructor does.
     */
    private <T> Observable.Transformer<T, T> applySchedulers() {
        return new Observable.Transformer<T, T>() {
            @Override
            public Observable<T> call(Observable<T> observable) {
                return observable
                        .subscribeOn(AndroidSchedulers.from(mSearchThread.getLooper()))
                        .observeOn(AndroidSchedulers.mainThread());
            }
        };
    }

    /**
     * Moves every account's cursors back to start and end both set to now, so the next
     * time-bounded query starts again from the newest threads. Lists whose size is not
     * THREAD_LIST_UI_COUNT are skipped, and new cursor objects replace the old ones.
     */
    public void resetDBTimeStamp() {
        long timestamp = Util.getCurrentUnixTimeStamp();
        for (List<DBTimestampCursor> list: mDBTimestampCursorList.values()) {
            if (list != null && list.size() == THREAD_LIST_UI_COUNT) {
                for (int i = 0; i < THREAD_LIST_UI_COUNT; i++) {
                    list.set(i, new DBTimestampCursor(timestamp, timestamp));
                }
            }
        }
    }

    /**
     * Picks a query by list type and returns at most the 50 newest matching threads. Archive and
     * trash filter on the current user's matching label. All filters on the inbox or sent label.
     * Important adds isImportant == true to that. If the inbox or sent label is missing, or the
     * type is any other value, the query falls back to the account's threads older than the
     * cursor's end. Labels always come from the current user, whatever accountId is passed.
     */
    public List<MailThread> getInitialThreadsFromDB(String accountId, int listType,
                                                     Realm realm) {
        List<MailThread> mailThreads;
        List<ThreadRecord> dbList;

        // For TRASH_LIST_UI with a null trash label, initTag returns null, and since TRASH is not
        // IMPORTANT or ALL the query drops to the last time-bounded branch for the whole account.
        Label label = initTag(listType);
        UserSession userSession = Session.getInstance().getCurrentUser();
        if (label == null) {
            if (listType == IMPORTANT_LIST_UI || listType == ALL_LIST_UI) {
                if (userSession.getInboxTag() == null || userSession.getSentTag() == null) {
                    // Only the time-bounded branches read the cursor. The label-based branches
                    // always start from the newest thread, so moving the cursor does not page
                    // them.
                    dbList = realm.where(ThreadRecord.class)
                            .equalTo("accountId", accountId)
                            .lessThan("lastMessageTimestamp", getEndTimeStamp(accountId, listType))
                            .findAllSorted("lastMessageTimestamp", Sort.DESCENDING);
                } else if (listType == ALL_LIST_UI) {
                    dbList = realm.where(ThreadRecord.class)
                            .equalTo("accountId", accountId)
                            .beginGroup()
                            .equalTo("tags.id", userSession.getInboxTag().mId)
                            .or()
                            .equalTo("tags.id", userSession.getSentTag().mId)
                            .endGroup()
                            .findAllSorted("lastMessageTimestamp", Sort.DESCENDING);
                } else {
                    dbList = realm.where(ThreadRecord.class)
                            .equalTo("accountId", accountId)
                            .beginGroup()
                            .equalTo("tags.id", userSession.getInboxTag().mId)
                            .or()
                            .equalTo("tags.id", userSession.getSentTag().mId)
                            .endGroup()
                            .equalTo("isImportant", Boolean.valueOf(true))
                            .findAllSorted("lastMessageTimestamp", Sort.DESCENDING);
                }
            } else {
                // getEndTimeStamp indexes the cursor list by listType, so any type other than 0 to
                // 3 has no slot to read.
                dbList = realm.where(ThreadRecord.class)
                        .equalTo("accountId", accountId)
                        .lessThan("lastMessageTimestamp", getEndTimeStamp(accountId, listType))
                        .findAllSorted("lastMessageTimestamp", Sort.DESCENDING);
            }
        } else {
            dbList = realm.where(ThreadRecord.class)
                    .equalTo("accountId", accountId)
                    .equalTo("tags.id", label.mId)
                    .findAllSorted("lastMessageTimestamp", Sort.DESCENDING);
        }
        mailThreads = new ArrayList<>();
        if (!dbList.isEmpty()) {
            for (int i = 0; i < dbList.size(); i++) {
                // The check comes before conversion, so at most 50 records are converted even when
                // the result set is larger.
                if (mailThreads.size() >= 50)
                    break;
                MailThread thread = ThreadRecord.toThread(dbList.get(i));
                mailThreads.add(thread);
            }
        }
        return mailThreads;
    }

    /**
     * Runs the caller's query sorted newest first and converts every match with no cap; the
     * caller's realm must be open on this thread.
     */
    public List<MailThread> getInitialThreadsFromDB(RealmQuery<ThreadRecord> realmResults) {
        List<MailThread> mailThreads = new ArrayList<>();
        List<ThreadRecord> dbList = realmResults.findAllSorted("lastMessageTimestamp", Sort.DESCENDING);
        for (ThreadRecord threadRecord : dbList) {
            if (!dbList.isEmpty()) {
                MailThread thread = ThreadRecord.toThread(threadRecord);
                mailThreads.add(thread);
            }
        }
        return mailThreads;
    }

    private long getStartTimeStamp(String accountId, int listType) {
        return mDBTimestampCursorList.get(accountId).get(listType).getStartTimestamp();
    }

    /**
     * Logs the value at error level, then reads it again to return it; both reads need the account
     * registered and listType in 0 to 3.
     */
    private long getEndTimeStamp(String accountId, int listType) {
        Logger.logError("timestamp = " + mDBTimestampCursorList.get(accountId).get(listType).getEndTimestamp());
        return mDBTimestampCursorList.get(accountId).get(listType).getEndTimestamp();
    }

    /**
     * Only ARCHIVE_LIST_UI and TRASH_LIST_UI map to a label from the current user; every other
     * type gives null, which makes getInitialThreadsFromDB use its inbox, sent or time-bounded
     * branches.
     */
    private Label initTag(int listType) {
        Label label = null;
        switch (listType) {
            case ARCHIVE_LIST_UI:
                label = Session.getInstance().getCurrentUser().getArchiveTag();
                break;
            case TRASH_LIST_UI:
                label = Session.getInstance().getCurrentUser().getTrashTag();
                break;
            default:
                break;
        }
        return label;
    }

    private void updateDBTimeStartStamp(String accountId, int listType, long start) {
        mDBTimestampCursorList.get(accountId).get(listType).setStartTimestamp(start);
    }

    /**
     * A value of -1 means "leave unchanged". For example, getInitialThreads passes start -1, so
     * only the end moves to the oldest loaded timestamp.
     */
    private void updateDBTimeStamp(String accountId, int listType, long start, long end) {
        Logger.logDebug("type = " + listType + " | start = " + start + " | end = " + end);
        if (start != -1) {
            mDBTimestampCursorList.get(accountId).get(listType).setStartTimestamp(start);
        }
        if (end != -1) {
            mDBTimestampCursorList.get(accountId).get(listType).setEndTimestamp(end);
        }
    }

    /**
     * Builds a fresh set of now/now cursors for the account and replaces any it had, so calling it
     * again for an existing account resets that account's paging.
     */
    public void onAccountAdded(UserSession userSession) {
        mDBTimestampCursorList.put(userSession.mAccount.mAccountId, new ArrayList<DBTimestampCursor>());
        long timestamp = Util.getCurrentUnixTimeStamp();
        for (int i = 0; i < THREAD_LIST_UI_COUNT; i++) {
            mDBTimestampCursorList.get(userSession.mAccount.mAccountId).add(new DBTimestampCursor(timestamp, timestamp));
        }
    }

    /**
     * Maps a list type to a name. IMPORTANT_LIST_UI becomes "chat", and ALL_LIST_UI,
     * HISTORY_LIST_UI and any unknown type all become "all", so those types build tags with the
     * same values. The account part is the current user's id, not a passed one.
     */
    private RequestTag createRequestTag(int listType, String requestType) {
        String listStringType = null;
        switch (listType) {
            case TRASH_LIST_UI:
                listStringType = "trash";
                break;
            case ARCHIVE_LIST_UI:
                listStringType = "archive";
                break;
            case IMPORTANT_LIST_UI:
                listStringType = "chat";
                break;
            case ALL_LIST_UI:
                listStringType = "all";
                break;
            default:
                listStringType = "all";
        }
        String accountId = Session.getInstance().getCurrentUser().mAccount.mAccountId;
        return new RequestTag(listStringType, requestType, accountId);
    }

    /**
     * Asks the API for the latest cursor on the io scheduler, switches to the main thread, stores
     * it through DataStore.updateLatestCursor and emits what that returns. The store call is made
     * on the main thread, after observeOn.
     */
    public Observable<String> updateCursor(final String accountId) {
        return MailtimeAPIManager.getInstance().service
                .getLatestCursor(Util.getBasicAuthToken(accountId))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(new Func1<CursorInfo, Observable<String>>() {
                    @Override
                    public Observable<String> call(CursorInfo cursorInfo) {
                        return DataStore.getInstance().updateLatestCursor(accountId, cursorInfo.cursor);
                    }
                });
    }

    /**
     * Pulls one page of server changes from the stored cursor, applies them, and emits the changed
     * threads newest first. Thread, contact, folder and label changes go to DeltasHandler and may
     * post bus events, and the page's non-delete thread changes are emitted as one sorted list and
     * posted as a GroupListEvent. The stored cursor moves to the page's end only when the stream
     * completes.
     */
    public Observable<List<MailThread>> syncWithDeltas(final String accountId) {
        // A new handler is made for each call and shared by every step below, so state it keeps
        // lasts for one sync only.
        final DeltasHandler deltasHandler = new DeltasHandler();
        return DataStore.getInstance().getNylasCursorId(accountId)
                .observeOn(Schedulers.io())
                .flatMap(new Func1<String, Observable<DeltaPage>>() {
                    @Override
                    public Observable<DeltaPage> call(String cursor) {
                        // Message deltas are requested with the expanded view but dropped by the
                        // object filter below.
                        return MailtimeAPIManager.getInstance().service.getDeltas(Util.getBasicAuthToken(accountId), cursor, "expanded", TextUtils.join(",", new String[] {"thread", "message", "contact", "label", "folder"}));
                    }
                })
                .flatMap(new Func1<DeltaPage, Observable<List<MailThread>>>() {
                    @Override
                    public Observable<List<MailThread>> call(final DeltaPage deltaPage) {
                        // filterallDeltas is cold: the side effects below run only when the
                        // threads stream built from it is subscribed, and they run once per event
                        // in that subscription.
                        Observable<ChangeEvent> filterallDeltas = Observable.from(deltaPage.deltas)
                                .doOnNext(new Action1<ChangeEvent>() {
                                    @Override
                                    public void call(ChangeEvent changeEvent) {
                                    }
                                })
                                .filter(new Func1<ChangeEvent, Boolean>() {
                                    @Override
                                    public Boolean call(ChangeEvent delta) {
                                        // Only these four object types go on; any other type is
                                        // ignored, including the requested message deltas.
                                        return (delta.object.equals("thread") || delta.object.equals("contact")
                                                || delta.object.equals("folder") || delta.object.equals("label"));
                                    }
                                })
                                .doOnNext(new Action1<ChangeEvent>() {
                                    @Override
                                    public void call(ChangeEvent changeEvent) {
                                        if (changeEvent.object.equals("thread")) {
                                            final MailThread thread = deltasHandler.handleThread(changeEvent);
                                            if (thread != null) {
                                                String event = changeEvent.event;
                                                // Thread creates and deletes post nothing here; only
                                                // a modify posts a GroupEvent for the thread that
                                                // handleThread returned.
                                                switch (event) {
                                                    case "create":
                                                        break;
                                                    case "delete":
                                                        break;
                                                    case "modify":
                                                        GroupEvent groupEvent = new GroupEvent(thread);
                                                        BusProvider.getBus().post(groupEvent);
                                                        break;
                                                }
                                            }
                                        } else if (changeEvent.object.equals("contact")) {
                                            Logger.logDebug("handle contact delta!!!");
                                            final Contact contact = deltasHandler.handleContact(changeEvent);
                                            if (contact != null) {
                                                String event = changeEvent.event;
                                                // Create and modify both post the contact with
                                                // false, and delete posts it with true, so
                                                // subscribers tell removal apart by that flag.
                                                switch (event) {
                                                    case "create":
                                                    case "modify":
                                                        ContactSelectedEvent contactSelectedEvent =
                                                                new ContactSelectedEvent(contact, false);
                                                        BusProvider.getBus().post(contactSelectedEvent);
                                                        break;
                                                    case "delete":
                                                        ContactSelectedEvent contactEvent =
                                                                new ContactSelectedEvent(contact, true);
                                                        BusProvider.getBus().post(contactEvent);
                                                        break;
                                                }
                                            }
                                        } else if (changeEvent.object.equals("folder") || changeEvent.object.equals("label")) {
                                            Logger.logDebug("handle label/folder delta!!! - " + changeEvent.event);
                                            final Label tag = deltasHandler.handleTag(changeEvent);
                                            if (tag != null) {
                                                String event = changeEvent.event;
                                                // Folders and labels share one path, since both come
                                                // back as a Label; create and modify post false, and
                                                // delete posts true.
                                                switch (event) {
                                                    case "create":
                                                    case "modify":
                                                        FolderToggleEvent folderToggleEvent =
                                                                new FolderToggleEvent(tag, false);
                                                        BusProvider.getBus().post(folderToggleEvent);
                                                        break;
                                                    case "delete":
                                                        FolderToggleEvent toggleEvent =
                                                                new FolderToggleEvent(tag, true);
                                                        BusProvider.getBus().post(toggleEvent);
                                                        break;
                                                }
                                            }
                                        }
                                    }
                                });


                        //Filter out all but 'thread' actions
                        final Observable<MailThread> threads =
                                filterallDeltas.filter(new Func1<ChangeEvent, Boolean>() {
                                    @Override
                                    public Boolean call(ChangeEvent delta) {
                                        // Deleted threads are left out of the emitted list.
                                        // Because the map below calls handleThread again, every
                                        // non-delete thread delta goes through handleThread twice:
                                        // once in the dispatch step above and once here.
                                        return (delta.object.equals("thread") && !delta.event
                                                .equals("delete"));
                                    }
                                }).map(new Func1<ChangeEvent, MailThread>() {
                                    @Override
                                    public MailThread call(ChangeEvent changeEvent) {
                                        return deltasHandler.handleThread(changeEvent);
                                    }
                                }).filter(new Func1<MailThread, Boolean>() {
                                    @Override
                                    public Boolean call(MailThread mailThread) {
                                        // A null from handleThread drops that delta, so the list
                                        // only holds threads the handler produced.
                                        return mailThread != null;
                                    }
                                });

                        Func2<MailThread, MailThread, Integer> dedupeComparator = new
                                Func2<MailThread, MailThread, Integer>() {
                            @Override
                            public Integer call(final MailThread mailThread1, final MailThread mailThread2) {
                                // Subtracts the first thread's timestamp from the second's to sort
                                // newest first. For example, comparing a thread at 300 with one at
                                // 500 gives 500 - 300 = 200, so the 300 thread goes after the 500
                                // one. Equal timestamps give 0, and both threads stay.
                                return (int) (mailThread2.mLastMessageTimestamp - mailThread1.mLastMessageTimestamp);
                            }
                        };

                        Observable<List<MailThread>> storeThreads = threads
                                .toSortedList(dedupeComparator)
                                .doOnNext(new Action1<List<MailThread>>() {
                                    @Override
                                    public void call(List<MailThread> mailThreads) {
                                        GroupListEvent event = new GroupListEvent(mailThreads);
                                        // The bus gets the same sorted list the subscriber
                                        // receives, before the cursor moves.
                                        BusProvider.getBus().post(event);
                                    }
                                });

                        // Update cursor to the very last one
                        Action0 updateCursorAction = new Action0() {
                            @Override
                            public void call() {
                                // The cursor write is started with a bare subscribe, so nothing
                                // waits for it and an error in it is not passed on.
                                DataStore.getInstance()
                                        .updateLatestCursor(accountId, deltaPage.cursorEnd)
                                        .subscribe();
                            }
                        };

                        // The cursor action runs on completion. The
                        // stored cursor moves to cursorEnd only after the sorted list has been
                        // emitted and the stream completes. On an error it stays where it was, so
                        // the same page of deltas is asked for again next time.
                        return storeThreads.doOnCompleted(updateCursorAction);
                    }
                });
    }

    public Observable<List<MailThread>> loadConcatedInitialThreads(final UserSession userSession, final Label tag, final boolean important) {

        // Finds the newest stored thread for the tag and fetches the threads after its timestamp,
        // or after -1 when nothing is stored, inserting the fetched list into the database before
        // emitting it.
        final Observable<List<MailThread>> concatThreadFromAPO = DataStore.getInstance().loadLatestThread(userSession, tag, important).flatMap(new Func1<MailThread, Observable<List<MailThread>>>() {
            @Override
            public Observable<List<MailThread>> call(MailThread lastThreadFromDB) {
                long sinceTimestamp = (lastThreadFromDB != null) ? lastThreadFromDB.mLastMessageTimestamp : -1;
                // Only a label named "inbox" asks for the inbox and sent ids together and passes
                // the important flag; every other label sends only its own id and null for
                // important.
                if (tag.mName.equals("inbox")) {
                    return MailtimeAPIManager.getInstance()
                            .fetchThreadsAfter(userSession.mAccount.mAccountId, new String[] {userSession.getInboxTag().mId, userSession.getSentTag().mId}, important, sinceTimestamp)
                            .doOnNext(new Action1<List<MailThread>>() {
                                @Override
                                public void call(final List<MailThread> mailThreads) {
                                    Logger.logDebug("!!! - API size: " + mailThreads.size());
                                    DataStore.getInstance().insertThreads(mailThreads);
                                }
                            });
                } else {
                    return MailtimeAPIManager.getInstance()
                            .fetchThreadsAfter(userSession.mAccount.mAccountId, new String[] {tag.mId}, null, sinceTimestamp)
                            .doOnNext(new Action1<List<MailThread>>() {
                                @Override
                                public void call(List<MailThread> mailThreads) {
                                    Logger.logDebug("!!! - API size: " + mailThreads.size());
                                    DataStore.getInstance().insertThreads(mailThreads);
                                }
                            });
                }
            }
        });

        Observable<List<MailThread>> dbThreads;
        if (tag.mName.equals("inbox")) {
            // The inbox view loads by the important flag, and other labels load by the label
            // itself; both start from timestamp 0.
            dbThreads = DataStore.getInstance().loadThreads(userSession, important, 0);
        } else {
            dbThreads = DataStore.getInstance().loadThreads(userSession, tag, 0);
        }
        // concat subscribes to the API part only after the database part completes, so the
        // subscriber gets the stored list first and the newly fetched list second.
        return Observable.concat(dbThreads, concatThreadFromAPO);
    }

    /**
     * Emits the stored threads, then a reloaded list that merges in the server's newer threads.
     * The newest stored timestamp bounds the fetch, and the oldest one goes to
     * DataStore.updateThreadsAndReload. For example, stored timestamps [900, 700, 200] fetch after
     * 900 and pass 200. With no stored threads, both values are -1.
     */
    public Observable<List<MailThread>> loadMergedInitialThreads(final UserSession userSession, final Label tag, final boolean important) {
        final Observable<List<MailThread>> dbThreads;
        if (tag.mName.equals("inbox")) {
            dbThreads = DataStore.getInstance().loadThreads(userSession, important, 0);
        } else {
            dbThreads = DataStore.getInstance().loadThreads(userSession, tag, 0);
        }
        // dbThreads is used twice: concat emits it first, and this flatMap subscribes to it again
        // to derive the two timestamps, so the database is read twice per subscription.
        final Observable<List<MailThread>> mergedAPIThread = dbThreads.flatMap(new Func1<List<MailThread>, Observable<List<MailThread>>>() {
            @Override
            public Observable<List<MailThread>> call(List<MailThread> mailThreadList) {
                long sinceTimestamp = (mailThreadList.size() > 0) ? mailThreadList.get(0).mLastMessageTimestamp : -1;
                final long initialLastMessageTime = (mailThreadList.size() > 0) ? mailThreadList.get(mailThreadList.size() - 1).mLastMessageTimestamp : -1;
                if (tag.mName.equals("inbox")) {
                    return MailtimeAPIManager.getInstance()
                            .fetchThreadsAfter(userSession.mAccount.mAccountId, new String[] {userSession.getInboxTag().mId, userSession.getSentTag().mId}, important, sinceTimestamp)
                            .flatMap(new Func1<List<MailThread>, Observable<List<MailThread>>>() {
                                @Override
                                public Observable<List<MailThread>> call(List<MailThread> mailThreads) {
                                    Logger.logDebug("!!! - API size: " + mailThreads.size());
                                    return DataStore.getInstance().updateThreadsAndReload(mailThreads, userSession, tag, important, initialLastMessageTime);
                                }
                            });
                } else {
                    // Unlike loadConcatedInitialThreads, the non-inbox branch here passes the
                    // important flag instead of null.
                    return MailtimeAPIManager.getInstance()
                            .fetchThreadsAfter(userSession.mAccount.mAccountId, new String[] {tag.mId}, important, sinceTimestamp)
                            .flatMap(new Func1<List<MailThread>, Observable<List<MailThread>>>() {
                                @Override
                                public Observable<List<MailThread>> call(List<MailThread> mailThreads) {
                                    Logger.logDebug("!!! - API size: " + mailThreads.size());
                                    return DataStore.getInstance().updateThreadsAndReload(mailThreads, userSession, tag, important, initialLastMessageTime);
                                }
                            });
                }
            }
        });
        // The API part runs only after the first database read completes, and its reload is
        // emitted after the stored list.
        return Observable.concat(dbThreads, mergedAPIThread);
    }

    /**
     * Loads the next page before the given timestamp. It tries the database first and falls back
     * to the API, which stores what it fetches. first() takes whichever list arrives first, and an
     * empty list from the database still counts. The API is only asked if the database observable
     * completes without emitting. If neither emits, first() ends in an error.
     */
    public Observable<List<MailThread>> loadMoreThreads(final UserSession userSession, final Label tag, boolean important, long timestamp) {
        final Observable<List<MailThread>> concatThreadFromAPO;
        // The inbox branch passes the important flag, and other labels pass null with only their
        // own label id.
        if (tag.mName.equals("inbox")) {
            concatThreadFromAPO = MailtimeAPIManager.getInstance()
                    .fetchThreadsBefore(userSession.mAccount.mAccountId, new String[] {userSession.getInboxTag().mId, userSession.getSentTag().mId}, timestamp, important)
                    .subscribeOn(Schedulers.io())
                    .doOnNext(new Action1<List<MailThread>>() {
                        @Override
                        public void call(List<MailThread> mailThreads) {
                            DataStore.getInstance().insertThreads(mailThreads);
                        }
                    });
        } else {
            concatThreadFromAPO = MailtimeAPIManager.getInstance()
                    .fetchThreadsBefore(userSession.mAccount.mAccountId, new String[] {tag.mId}, timestamp, null)
                    .subscribeOn(Schedulers.io())
                    .doOnNext(new Action1<List<MailThread>>() {
                        @Override
                        public void call(List<MailThread> mailThreads) {
                            DataStore.getInstance().insertThreads(mailThreads);
                        }
                    });
        }
        Observable<List<MailThread>> dbThreads;
        if (tag.mName.equals("inbox")) {
            dbThreads = DataStore.getInstance().loadThreads(userSession, important, timestamp);
        } else {
            dbThreads = DataStore.getInstance().loadThreads(userSession, tag, timestamp);
        }
        return Observable.concat(dbThreads, concatThreadFromAPO).first();
    }

    /**
     * Updates the thread in the database first and then sends the move to the server with the
     * folder or label params for toTag. The method subscribes itself, so the caller gets nothing
     * back. Success is only logged, and a failure is written to the log file with no rollback of
     * the local change.
     */
    public void updateThreadsTag(MailThread thread, final Label toTag) {
        DataStore.getInstance().updateThread(thread, false).flatMap(new Func1<MailThread, Observable<ConversationThread>>() {
            @Override
            public Observable<ConversationThread> call(MailThread mailThread) {
                return MailtimeAPIManager.getInstance().service
                        .moveThread(Util.getBasicAuthToken(mailThread.maccountId), "application/json", mailThread.mThreadId, MailtimeAPIManager.buildFolderLabelParams(toTag));
            }
        }).subscribe(new Action1<ConversationThread>() {
            @Override
            public void call(ConversationThread conversationThread) {
                Logger.logDebug("Update tag success!!!");
                Logger.logDebug("Thread: " + conversationThread.mSubject + " || Tag: " + conversationThread.mTags);
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                Logger.logErrorToFile(throwable.getMessage());
            }
        });
    }

    /**
     * Fetches labels when the account's organization unit is "label" and folders otherwise, then
     * passes each non-empty list to the session and the database. An empty list becomes an error,
     * so nothing is stored. The whole chain runs on the io scheduler.
     */
    public Observable<List<Label>> fetchTags(final AccountInfo account) {
        Observable<List<Label>> apiTags;
        if (account.mOrganizationUnit.equals("label")) {
            apiTags = MailtimeAPIManager.getInstance().service.getLabels(Util.getBasicAuthToken(account.mAccountId));
        } else {
            apiTags = MailtimeAPIManager.getInstance().service.getFolders(Util.getBasicAuthToken(account.mAccountId));
        }
        return apiTags.concatMap(new Func1<List<Label>, Observable<List<Label>>>() {
            @Override
            public Observable<List<Label>> call(List<Label> tags) {
                if (tags.size() == 0) {
                    return Observable.error(new Throwable("No tags fetched"));
                } else {
                    // the account's labels also go to its session, where getInboxTag()/getSentTag() read them
                    Session.getInstance().updateTags(account.mAccountId, tags);
                    return DataStore.getInstance().insertTags(tags);
                }
            }
        }).subscribeOn(Schedulers.io());
    }

    public Observable<MailThread> loadThread(String threadId) {
        // observeOn moves only the downstream steps to the io scheduler; where the DataStore load
        // itself runs is up to DataStore.
        return DataStore.getInstance().loadThread(threadId).observeOn(Schedulers.io());
    }

    public Observable<Message> loadMessages(MailThread mailThread) {
        // Like loadThread, only the downstream steps are moved to the io scheduler.
        return DataStore.getInstance().loadMessages(mailThread).observeOn(Schedulers.io());
    }

    public Observable<SortedSet<Map.Entry<String, Integer>>> loadRecentThreads(UserSession userSession, int earliestDate) {
        // The name says threads, but the method passes the user and earliestDate straight to
        // DataStore.loadRecentContacts and returns its sorted entries.
        return DataStore.getInstance().loadRecentContacts(userSession, earliestDate);
    }

    /**
     * Sends share_data = false for one account. It returns null, not an observable, when that
     * account's preference flag is already set, so callers must check for null. The flag is saved
     * after a successful update, and also after a 403 whose body status is 40301 or 40302. Any
     * other error leaves the flag unset, so the request is sent again next time, and the error
     * still reaches the subscriber.
     */
    public Observable<Void> stopSharingData(final AccountInfo account) {
        // If we have already uploaded the gdpr option for this account, we do not re-upload it.
        if(SharedPreferencesManager.getBoolean("com.pelmezo.android.preference.gdpr_option_uploaded",false,account.mEmailAddress))
            return null;
        String basicAuthToken = Util.getBasicAuthToken(account.mAccountId);
        // The map is sized for its single entry and sent as the body of the update request.
        Map<String, Object> params = new HashMap<>(1);
        params.put("share_data", false);
        Observable<Void> updateObservable = MailtimeAPIManager.getInstance().service
                .updateAccount(basicAuthToken, params)
                .doOnNext(new Action1<Void>() {
                    @Override
                    public void call(Void accountInfo) {
                        // The flag is saved per email address, so each account is tracked on its
                        // own.
                        SharedPreferencesManager.putBoolean("com.pelmezo.android.preference.gdpr_option_uploaded",true,account.mEmailAddress);
                    }});
        Action1<Throwable> onErrorAction = new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        int statusCode = ErrorUtils.getHttpStatusCode(throwable);
                        if(403 == statusCode) {
                            GeneralError errorBody = (GeneralError) ErrorUtils.parseErrorBody(throwable, GeneralError.class);
                            // A missing or unreadable error body gives -1, which matches neither
                            // case, so the flag stays unset.
                            int code = (null != errorBody) ? errorBody.getStatusCode() : -1;
                            switch(code) {
                                case 40301:
                                case 40302:
                                    SharedPreferencesManager.putBoolean("com.pelmezo.android.preference.gdpr_option_uploaded", true,account.mEmailAddress);
                                    break;
                            }
                        }
                    }
                };
        // doOnError only records the flag and does not swallow the error, which still reaches the
        // subscriber; the whole chain is subscribed on the io scheduler.
        return updateObservable.doOnError(onErrorAction)
                .subscribeOn(Schedulers.io());
    }

    /**
     * Sends the opt-out for the current user first, then for each other saved user, one after
     * another through concat. Accounts whose flag is already set add nothing, and the result is
     * null when every account was skipped. The saved user list must not be null.
     */
    public Observable<Void> stopSharingAllData() {
        UserSession current = Session.getInstance().getCurrentUser();
        Observable<Void> result = getInstance().stopSharingData(current.mAccount);
        List<UserSession> sessions = getInstance().getRegisteredUsers();

        for (UserSession user : sessions) {
            // The current user is skipped here by account id because it was already handled above.
            if(TextUtils.equals(user.mAccount.mAccountId, current.mAccount.mAccountId))
                continue;

            Observable<Void> stopObservable = getInstance().stopSharingData(user.mAccount);
            if(null != stopObservable) {
                // While result is still null because the current user was skipped, the first real
                // observable becomes the result instead of being concatenated.
                result = (null != result) ? Observable.concat(result, stopObservable) : stopObservable;
            }
        }

        return result;
    }

    /**
     * Returns the reference cached in the session under accountValue as a single emission with no
     * network call. On a cache miss it fetches one with the account's token on the io scheduler,
     * sets its value to accountValue, caches it in the session and emits it.
     */
    public Observable<Reference> getMDTToken(final String accountId, final String accountValue) {
        Reference reference = Session.getInstance().getMDTToken(accountValue);
        if(null == reference) {
            return MailtimeAPIManager.getInstance().service
                    .getMDTToken(Util.getBasicAuthToken(accountId))
                    .map(new Func1<Reference, Reference>() {
                        @Override
                        public Reference call(Reference reference) {
                            Logger.logDebug("API called!!! - email: " + accountValue);
                            // The fetched reference gets accountValue as its value before caching,
                            // since the cache lookup above uses accountValue.
                            reference.value = accountValue;
                            Session.getInstance().updateMDTToken(reference);
                            return reference;
                        }
                    })
                    .subscribeOn(Schedulers.io());
        }

        // A cached hit is wrapped in a one-element list so the caller gets an Observable in both
        // cases.
        List<Reference> resultList = new ArrayList<>();
        resultList.add(reference);
        return Observable.from(resultList);
    }

    /**
     * Gets the current user's reference first, then each other saved user's, one after another
     * through concat, so each account gives one emission in that order. The saved user list must
     * not be null.
     */
    public Observable<Reference> getAllMDTTokens() {
        UserSession current = Session.getInstance().getCurrentUser();
        Observable<Reference> result = getInstance().getMDTToken(current.mAccount.mAccountId, current.mAccount.mEmailAddress);
        List<UserSession> sessions = getInstance().getRegisteredUsers();

        for (UserSession user : sessions) {
            if(TextUtils.equals(user.mAccount.mAccountId, current.mAccount.mAccountId))
                continue;

            // Each other user's lookup is subscribed only after the previous one completes, so
            // cache misses are fetched one at a time.
            result = Observable.concat(result, getInstance().getMDTToken(user.mAccount.mAccountId, user.mAccount.mEmailAddress));
        }

        return result;
    }
}
