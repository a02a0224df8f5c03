// Stand-in for Realm Java's io.realm.Sort (see Realm.java in this folder).
package io.realm;

public enum Sort {
    ASCENDING, DESCENDING
}
