// Stand-in for Realm Java's io.realm.Case (see Realm.java in this folder).
package io.realm;

public enum Case {
    SENSITIVE, INSENSITIVE
}
