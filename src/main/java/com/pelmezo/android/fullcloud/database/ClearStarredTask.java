package com.pelmezo.android.fullcloud.database;

import android.os.AsyncTask;

import io.realm.Realm;

/**
 * An AsyncTask that will run the database operation in the background.
 * Clears the starred tag in a particular thread specified by the threadId
 */
final class ClearStarredTask extends AsyncTask<Void, Void, Void> {
    final String threadId;
    final boolean starred;

    ClearStarredTask(String threadId) {
        this.threadId = threadId;
        // This is always false, so the task can only clear the star, never set it.
        this.starred = false;
    }

    @Override
    protected final Void doInBackground(Void... voids) {
        Realm realm = Realm.getDefaultInstance();
        final ThreadRecord record = realm.where(ThreadRecord.class).equalTo("threadId", threadId).findFirst();
        // A threadId with no stored record does nothing.
        if (record != null) {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    record.setIsImportant(starred);
                    realm.copyToRealmOrUpdate(record);
                }
            });
        }
        realm.close();
        return null;
    }
}
