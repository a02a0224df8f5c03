// Stand-in for Realm Java's io.realm.RealmObject (see Realm.java in this folder). Records are plain
// Java objects; the store keeps the objects themselves and reads their fields by reflection.
package io.realm;

public abstract class RealmObject {
    static final int UNMANAGED = 0, MANAGED = 1, DELETED = 2;

    /** Where this object stands in the store (transient: not a field of the record). */
    transient int realmState = UNMANAGED;

    /**
     * Package-private here; real RealmObject.isManaged() is public.
     */
    final boolean isManaged() {
        return realmState == MANAGED;
    }
}
