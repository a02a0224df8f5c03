// Stand-in for Realm Java's io.realm.DynamicRealm (see Realm.java in this folder): the view of the
// in-memory store a RealmMigration gets, by class name.
package io.realm;

public class DynamicRealm {
    private final RealmSchema schema = new RealmSchema();

    DynamicRealm() {
    }

    public RealmSchema getSchema() {
        return schema;
    }
}
