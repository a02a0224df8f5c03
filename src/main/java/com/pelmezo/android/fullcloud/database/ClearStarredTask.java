package com.pelmezo.android.fullcloud.database;

import android.os.AsyncTask;

import io.realm.s;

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
        s realm = s.m();
        final ThreadRecord record = realm.b(ThreadRecord.class).a("threadId", threadId).e();
        // A threadId with no stored record does nothing.
        if (record != null) {
            realm.a(new s.a_2() {
                @Override
                public void execute(s realm) {
                    record.a(starred);
                    realm.b(record);
                }
            });
        }
        realm.close();
        return null;
    }
}
