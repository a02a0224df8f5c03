/*
 * Stores a fetched list of mail threads in Realm off the main thread, then reloads the initial
 * thread list from the database. doInBackground compares the list's last thread with the top
 * thread captured from the database. When the list's last thread is newer, it first runs the
 * MailTimeStore$15$1$1 transaction, and then it saves every thread through MailThreadTable.save.
 * onPostExecute removes the captured request tag from mOngoingRequest and starts
 * LoadInitialThreadFromDBAndReturnTask with the captured account id, list type and callback.
 */
package com.pelmezo.android.fullcloud.library;

import android.os.AsyncTask;

import com.pelmezo.android.fullcloud.model.BaseMailThread;
import com.pelmezo.android.fullcloud.model.MailThread;
import com.pelmezo.android.fullcloud.db.MailThreadTable;
import com.pelmezo.android.fullcloud.network.RequestCallback;

import io.realm.Realm;

import java.util.List;

class MailTimeStore$15$1 extends AsyncTask<Void, Integer, Long> {
    final MailTimeStore$15 outer;
    final List val$mailThreads;

    MailTimeStore$15$1(MailTimeStore$15 this$1, List list) {
        this.outer = this$1;
        this.val$mailThreads = list;
    }

    @Override
    protected Long doInBackground(Void... params) {
        Realm realm = Realm.getDefaultInstance();
        // Reads the last element, so an empty list throws IndexOutOfBoundsException before
        // anything is saved.
        BaseMailThread lastThread = (MailThread) this.val$mailThreads.get(this.val$mailThreads.size() - 1);
        // Example: if the last fetched thread has timestamp 200 and the database top thread has
        // 150, the transaction runs first; if there is no database top thread, it never runs.
        if (this.outer.val$topExpandedMailThreadFromDB != null && lastThread.mLastMessageTimestamp
                > ((BaseMailThread) (Object) this.outer.val$topExpandedMailThreadFromDB).mLastMessageTimestamp) {
            realm.executeTransaction(new MailTimeStore$15$1$1(this));
        }
        for (MailThread newThread : (List<MailThread>) this.val$mailThreads) {
            newThread.setData(newThread.getData());
            MailThreadTable.save(newThread);
        }
        realm.close();
        // Always returns null, so onPostExecute gets a null result.
        return null;
    }

    @Override
    protected void onPostExecute(Long result) {
        super.onPostExecute(result);
        // Runs after doInBackground has finished, so the tag is released only once every thread
        // has been saved.
        this.outer.this$0.mOngoingRequest.remove(this.outer.val$requestTag);
        // The reload reads from the database, so it sees the threads saved in doInBackground.
        this.outer.this$0.new LoadInitialThreadFromDBAndReturnTask(this.outer.val$accountId, this.outer.val$listType,
                (RequestCallback) this.outer.val$callback).execute(new Void[0]);
    }
}
