/*
 * Applies a changed conversation to the thread already stored in Realm, updating only its version,
 * unread flag and tag links. doInBackground runs off the main thread, opens a default Realm, finds
 * the record by threadId and edits it inside one write transaction; if no record exists, nothing
 * happens. The Realm is closed in the same method that opened it, since Realm instances are bound
 * to their thread.
 */
package com.pelmezo.android.fullcloud.database;

import android.os.AsyncTask;

import com.pelmezo.android.fullcloud.model.ConversationThread;
import com.pelmezo.android.fullcloud.model.Label;

import io.realm.Realm;
import io.realm.RealmList;

import java.util.List;

/**
 * An AsyncTask that will run the database operation in the background.
 * Updates the thread when some aspects of the thread are changed
 * It updates the mUnread, mTags and mVersion parameters of a stored thread
 */
final class UpdateThreadTask extends AsyncTask<Void, Void, Void> {
    final ConversationThread conversation;

    UpdateThreadTask(ConversationThread conversation) {
        this.conversation = conversation;
    }

    @Override
    protected final Void doInBackground(Void... voids) {
        Realm realm = Realm.getDefaultInstance();
        final ThreadRecord record = realm.where(ThreadRecord.class).equalTo("threadId", conversation.mThreadId).findFirst();
        if (record != null) {
            // The found record is managed, so its setters must run inside this transaction.
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    record.setVersion(conversation.mVersion);
                    record.setUnread(conversation.mUnRead);
                    List<Label> accountList = conversation.mTags;
                    RealmList<TagRecord> tagRecords = new RealmList<>();
                    for (Label label : accountList) {
                        // Null labels are skipped; tags are matched by id, and new ones take the
                        // conversation's account id before they are created.
                        if (label != null) {
                            TagRecord oldTagRecord = realm.where(TagRecord.class).equalTo("id", label.mId).findFirst();
                            TagRecord tagRecord;
                            if (oldTagRecord == null) {
                                label.mAccountId = conversation.maccountId;
                                tagRecord = TagRecord.fromLabel(label, realm);
                            } else {
                                tagRecord = oldTagRecord;
                            }
                            tagRecords.add(tagRecord);
                        }
                    }
                    // The managed list is cleared and refilled in place, replacing every old tag
                    // link; the tag rows themselves stay in the database.
                    record.getTags().clear();
                    record.getTags().addAll(tagRecords);
                    realm.copyToRealmOrUpdate(record);
                }
            });
        }
        realm.close();
        return null;
    }
}
