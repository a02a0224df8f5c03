// Stand-in for Realm Java's io.realm.FieldAttribute (see Realm.java in this folder).
package io.realm;

public enum FieldAttribute {
    REQUIRED
}
