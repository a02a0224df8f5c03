package com.pelmezo.android.fullcloud.database;

import android.os.AsyncTask;

import com.pelmezo.android.fullcloud.library.DataStore;
import com.pelmezo.android.fullcloud.model.MailThread;

import io.realm.Realm;

/**
 * An AsyncTask that will run the database operation in the background.
 * Saves a MailThread Object asynchronously to the realm database
 * Updates the thread if one exists with the same thread id
 */
final class SaveThreadTask extends AsyncTask<Void, Void, Void> {
    final MailThread thread;

    SaveThreadTask(MailThread thread) {
        this.thread = thread;
    }

    @Override
    protected final Void doInBackground(Void... voids) {
        Realm realm = Realm.getDefaultInstance();
        ThreadRecord oldRecord = realm.where(ThreadRecord.class).equalTo("threadId", thread.mThreadId).findFirst();
        // A write happens only when nothing is stored yet, or the incoming thread has a later
        // last-message timestamp or a higher version. Equal or older data is left as is.
        if (oldRecord == null || oldRecord.getLastMessageTimestamp() < thread.mLastMessageTimestamp ||
                oldRecord.getVersion() < thread.mVersion) {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    ThreadRecord.fromThread(thread, realm);
                    DataStore.getInstance().insertOrUpdateMessageDbInThread(thread, realm);
                }
            });
        }
        // This is reached whether or not anything was written.
        realm.close();
        return null;
    }
}
