// Stand-in for Realm Java's io.realm.RealmMigration (see Realm.java in this folder): run by
// Realm.getInstance when a configuration's schema version is above the stored one.
package io.realm;

public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
