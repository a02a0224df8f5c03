/*
 * Runs once per process start and prepares the libraries and stored state that the rest of the app
 * expects. It sets the static instance, logging, the backend override, crash reporting, Realm with
 * its schema migration, and Fresco. Next it records first-launch facts, runs the upgrade migration
 * when the stored version code is older, and then starts push. The order matters: Realm.init comes
 * before its default configuration, and the version check reads the old value before it is
 * overwritten.
 */
package com.pelmezo.android.fullcloud;

import android.app.Application;
import android.content.pm.ApplicationInfo;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.pelmezo.android.fullcloud.database.SchemaMigration;
import com.pelmezo.android.fullcloud.library.CrashlyticsFacade;
import com.pelmezo.android.fullcloud.library.SharedPreferencesManager;
import com.pelmezo.android.fullcloud.messaging.UpgradeMigrator;
import com.pelmezo.android.fullcloud.network.OkHttpClients;
import com.pelmezo.android.fullcloud.push.PushManager;
import com.pelmezo.android.fullcloud.util.ChannelReader;
import com.pelmezo.android.fullcloud.util.Logger;

import io.realm.Realm;
import io.realm.RealmConfiguration;

/**
 * The application: start-up work and the process-wide Context.
 */
public class Mailtime extends Application {

    /** The app's version code, as the code reports it everywhere. */
    private static final int VERSION_CODE = 117;
    /** The schema version SchemaMigration upgrades to. */
    private static final long SCHEMA_VERSION = 17;

    /**
     * This stays null until onCreate runs, and it is set once per process.
     */
    private static Mailtime instance;

    public static Mailtime getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // It is set before anything else, so getInstance returns this object for all of the
        // start-up work below.
        instance = this;
        // Debug logging follows the manifest's debuggable flag, so release builds do not log debug
        // output.
        Logger.debugEnabled = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        // Null or empty keeps the backend URLs the code gives.
        OkHttpClients.setBackend(System.getProperty("mailtime.backend"));

        CrashlyticsFacade.initCrashlytics(this);
        // Realm must be initialised before the default configuration is built and set.
        Realm.init(this);
        // When a database written with an older schema version is opened, Realm runs
        // SchemaMigration to bring it up to SCHEMA_VERSION.
        Realm.setDefaultConfiguration(new RealmConfiguration.Builder()
                .schemaVersion(SCHEMA_VERSION)
                .migration(new SchemaMigration())
                .build());
        Fresco.initialize(this);

        // The channel and time of the first launch are kept for analytics.
        if (SharedPreferencesManager.getString("initial_channel", null) == null) {
            SharedPreferencesManager.putString("initial_channel", ChannelReader.getChannel(this));
        }
        // -1 marks an unset value, so the time of the first launch is written only once.
        if (SharedPreferencesManager.getLong("debut_launch_time", -1) == -1) {
            SharedPreferencesManager.putLong("debut_launch_time", System.currentTimeMillis());
        }
        // A first install has no stored version and needs no migration.
        int prevVersion = SharedPreferencesManager.getInt("version_code", VERSION_CODE);
        // For example, if the stored value is 115, migrate runs with 115. If it is equal, or
        // higher after a downgrade, the migration is skipped.
        if (prevVersion < VERSION_CODE) {
            UpgradeMigrator.migrate(this, prevVersion);
        }
        // The value is written on every launch, so the migration runs only once per upgrade.
        SharedPreferencesManager.putInt("version_code", VERSION_CODE);

        PushManager.getInstance().initPush();
    }
}
