// Stand-in for Realm Java's io.realm.RealmObjectSchema (see Realm.java in this folder). The fields of
// a stored class are its Java fields; a field added here that the class does not declare is only
// named (objects have nowhere to hold its values).
package io.realm;

import java.util.HashSet;
import java.util.Set;

public class RealmObjectSchema {
    public interface Function {
        void apply(DynamicRealmObject obj);
    }

    private static final Set<String> ADDED = new HashSet<>();
    private final Class<? extends RealmObject> clazz;

    RealmObjectSchema(Class<? extends RealmObject> clazz) {
        this.clazz = clazz;
    }

    public boolean hasField(String fieldName) {
        return Realm.field(clazz, fieldName) != null || ADDED.contains(clazz.getName() + "." + fieldName);
    }

    public RealmObjectSchema addField(String fieldName, Class<?> fieldType, FieldAttribute... attributes) {
        if (hasField(fieldName)) {
            throw new IllegalArgumentException("Field already exists in '" + clazz.getSimpleName() + "': " + fieldName);
        }
        // Type and attributes are ignored, only the name kept; real Realm adds a typed column
        // holding a value per object.
        ADDED.add(clazz.getName() + "." + fieldName);
        return this;
    }

    /** Applies the function to every stored object of the class. */
    public RealmObjectSchema transform(Function function) {
        for (RealmObject obj : Realm.table(clazz)) {
            function.apply(new DynamicRealmObject(obj));
        }
        return this;
    }
}
