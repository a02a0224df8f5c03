// Stand-in for Realm Java's io.realm.RealmSchema (see Realm.java in this folder): the classes the
// in-memory store holds, found by their simple class name as Realm names its tables.
package io.realm;

public class RealmSchema {
    RealmSchema() {
    }

    /** The schema of a stored class, or null when the store has no such class. */
    public RealmObjectSchema get(String className) {
        Class<? extends RealmObject> clazz = Realm.classNamed(className);
        return clazz == null ? null : new RealmObjectSchema(clazz);
    }
}
