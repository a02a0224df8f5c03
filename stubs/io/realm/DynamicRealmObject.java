// Stand-in for Realm Java's io.realm.DynamicRealmObject (see Realm.java in this folder): a stored
// object's fields, by name.
package io.realm;

import java.lang.reflect.Field;

public class DynamicRealmObject {
    private final RealmObject obj;

    DynamicRealmObject(RealmObject obj) {
        this.obj = obj;
    }

    public void setBoolean(String fieldName, boolean value) {
        Field field = Realm.field(obj.getClass(), fieldName);
        if (field == null) {
            // Call does nothing for a schema-added field; real Realm stores it.
            if (new RealmObjectSchema(obj.getClass()).hasField(fieldName)) return;
            throw new IllegalArgumentException("Field does not exist: " + fieldName);
        }
        Realm.set(field, obj, value);
    }
}
