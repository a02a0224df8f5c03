// Stand-in for Realm Java's io.realm.Realm (Realm needs Android native code and a bytecode plug-in,
// which can't run here). One process-wide in-memory store: per record class, the list of stored
// objects. Records are the plain Java objects themselves (RealmObject subclasses), read and written
// by reflection on their fields. Writes need a transaction (one writer at a time); cancelling a
// transaction puts back the stored objects, their field values and their lists as they were.
// copyToRealmOrUpdate matches stored objects by the @PrimaryKey field and copies linked objects in.
// Instances are cached per thread and counted, as Realm does; close() releases one reference.
package io.realm;

import android.content.Context;

import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

public class Realm {
    public interface Transaction {
        void execute(Realm realm);
    }

    /**
     * Kept only in memory and shared by all threads: data ends with the process and uncommitted
     * writes show at once elsewhere, unlike real Realm's file and per-commit visibility.
     */
    private static final Map<Class<?>, List<RealmObject>> TABLES = new LinkedHashMap<>();
    private static final Map<Class<?>, List<Field>> FIELDS = new ConcurrentHashMap<>();
    private static final ReentrantLock WRITE = new ReentrantLock();
    private static final ThreadLocal<Realm> CACHE = new ThreadLocal<>();
    private static RealmConfiguration defaultConfiguration;
    private static long storedVersion = -1;

    private int references;
    private boolean closed;
    /** Stored state at beginTransaction; non-null while this instance is in a transaction. */
    private Map<Object, Object[]> undo;

    private Realm() {
    }

    public static synchronized void init(Context context) {
        // Context is ignored; real Realm.init uses it to find the files directory.
        if (defaultConfiguration == null) defaultConfiguration = new RealmConfiguration.Builder().build();
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        if (configuration == null) throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        RealmConfiguration configuration;
        synchronized (Realm.class) {
            configuration = defaultConfiguration;
        }
        if (configuration == null) throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        return getInstance(configuration);
    }

    public static Realm getInstance(RealmConfiguration configuration) {
        open(configuration);
        // One cached instance per thread whatever the configuration, so two configurations on one
        // thread share an instance; real Realm caches instances per configuration.
        Realm realm = CACHE.get();
        if (realm == null || realm.closed) {
            realm = new Realm();
            CACHE.set(realm);
        }
        realm.references++;
        return realm;
    }

    /** Brings the store to the configuration's schema version, running its migration if it has one. */
    private static void open(RealmConfiguration configuration) {
        synchronized (Realm.class) {
            // The first configuration opened fixes the stored version; real Realm reads it from
            // the file and also demands a migration when classes change at the same version.
            if (storedVersion < 0) storedVersion = configuration.schemaVersion;
            if (storedVersion == configuration.schemaVersion) return;
        }
        WRITE.lock();
        try {
            synchronized (Realm.class) {
                if (configuration.schemaVersion < storedVersion) {
                    throw new IllegalArgumentException("Provided schema version " + configuration.schemaVersion
                            + " is less than last set version " + storedVersion + ".");
                }
                if (configuration.migration != null) {
                    configuration.migration.migrate(new DynamicRealm(), storedVersion, configuration.schemaVersion);
                } else {
                    // Real Realm throws RealmMigrationNeededException here, not
                    // IllegalStateException.
                    throw new IllegalStateException("Migration is required due to schema version "
                            + storedVersion + " -> " + configuration.schemaVersion);
                }
                storedVersion = configuration.schemaVersion;
            }
        } finally {
            WRITE.unlock();
        }
    }

    /** Releases one reference; the last one closes the instance (a second close is ignored, as Realm only warns). */
    public void close() {
        if (closed || --references > 0) return;
        if (undo != null) cancelTransaction();
        closed = true;
        if (CACHE.get() == this) CACHE.remove();
    }

    private void checkOpen() {
        // Only checks closed; real Realm also throws when an instance is used from a thread other
        // than its own.
        if (closed) throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
    }

    static void checkWrite() {
        if (!WRITE.isHeldByCurrentThread()) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }

    // ---- transactions

    public void beginTransaction() {
        checkOpen();
        if (undo != null) throw new IllegalStateException("The Realm is already in a write transaction.");
        WRITE.lock();
        undo = snapshot();
    }

    public void commitTransaction() {
        if (undo == null) throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        undo = null;
        WRITE.unlock();
    }

    public void cancelTransaction() {
        if (undo == null) throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        restore(undo);
        undo = null;
        WRITE.unlock();
    }

    public void executeTransaction(Transaction transaction) {
        if (transaction == null) throw new IllegalArgumentException("Transaction should not be null");
        beginTransaction();
        try {
            transaction.execute(this);
            commitTransaction();
        } catch (RuntimeException | Error e) {
            if (undo != null) cancelTransaction();
            throw e;
        }
    }

    /** Every table, every stored object's field values and every stored list's contents. */
    private static Map<Object, Object[]> snapshot() {
        Map<Object, Object[]> state = new IdentityHashMap<>();
        synchronized (TABLES) {
            for (Map.Entry<Class<?>, List<RealmObject>> table : TABLES.entrySet()) {
                state.put(table.getKey(), table.getValue().toArray());
                for (RealmObject obj : table.getValue()) {
                    List<Field> fields = fields(obj.getClass());
                    Object[] values = new Object[fields.size()];
                    for (int i = 0; i < values.length; i++) {
                        values[i] = get(fields.get(i), obj);
                        if (values[i] instanceof RealmList) state.put(values[i], ((RealmList<?>) values[i]).toArray());
                    }
                    state.put(obj, values);
                }
            }
        }
        return state;
    }

    @SuppressWarnings("unchecked")
    private static void restore(Map<Object, Object[]> state) {
        synchronized (TABLES) {
            for (List<RealmObject> table : TABLES.values()) {
                // Objects created in a cancelled transaction end up unmanaged but still usable
                // here; on real Realm they become invalid and accessing them throws.
                for (RealmObject obj : table) obj.realmState = RealmObject.UNMANAGED;
                table.clear();
            }
            for (Map.Entry<Object, Object[]> entry : state.entrySet()) {
                Object key = entry.getKey();
                if (key instanceof Class) {
                    for (Object obj : entry.getValue()) {
                        TABLES.get(key).add((RealmObject) obj);
                        ((RealmObject) obj).realmState = RealmObject.MANAGED;
                    }
                } else if (key instanceof RealmList) {
                    RealmList<RealmObject> list = (RealmList<RealmObject>) key;
                    list.clear();
                    for (Object item : entry.getValue()) list.add((RealmObject) item);
                } else {
                    List<Field> fields = fields(key.getClass());
                    for (int i = 0; i < fields.size(); i++) set(fields.get(i), key, entry.getValue()[i]);
                }
            }
        }
    }

    // ---- reading and writing objects

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        // Any RealmObject class is accepted and added to the store on first use; real Realm throws
        // for a class outside the configuration's schema.
        table(clazz);
        return new RealmQuery<>(clazz);
    }

    public <E extends RealmObject> E createObject(Class<E> clazz) {
        checkOpen();
        checkWrite();
        try {
            return copy(clazz.getDeclaredConstructor().newInstance(), false);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Could not create an object of " + clazz.getName(), e);
        }
    }

    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        checkOpen();
        checkWrite();
        if (object != null && primaryKey(object.getClass()) == null) {
            throw new IllegalArgumentException("A RealmObject with no @PrimaryKey cannot be updated: " + object.getClass());
        }
        return copy(object, true);
    }

    public void delete(Class<? extends RealmObject> clazz) {
        checkOpen();
        checkWrite();
        deleteObjects(table(clazz));
    }

    public void deleteAll() {
        checkOpen();
        checkWrite();
        List<RealmObject> all = new ArrayList<>();
        for (Class<?> clazz : classes()) all.addAll(table(clazz));
        deleteObjects(all);
    }

    /**
     * Stores the object itself when nothing with its primary key is stored; otherwise (update) copies
     * its fields onto the stored object and returns that. Linked objects are stored the same way.
     */
    @SuppressWarnings("unchecked")
    private static <E extends RealmObject> E copy(E object, boolean update) {
        if (object == null) throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        if (object.realmState == RealmObject.DELETED) throw new IllegalArgumentException("Only valid objects can be copied into Realm.");
        Field key = primaryKey(object.getClass());
        List<RealmObject> table = table(object.getClass());
        RealmObject target = object.isManaged() ? object : null;
        if (target == null && key != null) {
            Object id = get(key, object);
            for (RealmObject stored : table) {
                if (RealmQuery.compare(get(key, stored), id) == 0) target = stored;
            }
            if (target != null && !update) {
                throw new IllegalArgumentException("Primary key value already exists: " + id);
            }
        }
        boolean storeSelf = target == null || target == object;
        for (Field field : fields(object.getClass())) {
            Object value = get(field, object);
            if (value instanceof RealmObject) {
                value = managed((RealmObject) value, update);
            } else if (value instanceof RealmList) {
                RealmList<RealmObject> list = (RealmList<RealmObject>) value;
                if (!storeSelf) list = new RealmList<>(list);
                for (int i = 0; i < list.size(); i++) list.set(i, managed(list.get(i), update));
                value = list;
            }
            if (!storeSelf || value != get(field, object)) set(field, storeSelf ? object : target, value);
        }
        if (target != null) return (E) target;
        synchronized (TABLES) {
            // The caller's own object, and its lists, become the stored records; real copyToRealm
            // and copyToRealmOrUpdate leave the argument unmanaged and return a separate managed
            // copy.
            TABLES.get(object.getClass()).add(object);
        }
        object.realmState = RealmObject.MANAGED;
        return object;
    }

    private static RealmObject managed(RealmObject linked, boolean update) {
        if (linked == null || linked.isManaged()) return linked;
        return copy(linked, update && primaryKey(linked.getClass()) != null);
    }

    /** Removes the objects from the store and from every link and list that points at them. */
    static void deleteObjects(Collection<? extends RealmObject> objects) {
        Set<RealmObject> gone = Collections.newSetFromMap(new IdentityHashMap<RealmObject, Boolean>());
        gone.addAll(objects);
        synchronized (TABLES) {
            for (List<RealmObject> table : TABLES.values()) {
                for (int i = table.size() - 1; i >= 0; i--) {
                    if (gone.contains(table.get(i))) table.remove(i);
                }
            }
            for (List<RealmObject> table : TABLES.values()) {
                for (RealmObject obj : table) {
                    for (Field field : fields(obj.getClass())) {
                        Object value = get(field, obj);
                        if (value instanceof RealmObject && gone.contains(value)) {
                            set(field, obj, null);
                        } else if (value instanceof RealmList) {
                            for (int i = ((RealmList<?>) value).size() - 1; i >= 0; i--) {
                                if (gone.contains(((RealmList<?>) value).get(i))) ((RealmList<?>) value).remove(i);
                            }
                        }
                    }
                }
            }
        }
        // A deleted object stays a readable Java object here; on real Realm reading a deleted
        // object throws IllegalStateException.
        for (RealmObject obj : gone) obj.realmState = RealmObject.DELETED;
    }

    // ---- the store's tables and the records' fields

    /** A copy of the stored objects of a class (registering the class in the store). */
    static List<RealmObject> table(Class<?> clazz) {
        synchronized (TABLES) {
            List<RealmObject> table = TABLES.get(clazz);
            if (table == null) TABLES.put(clazz, table = new ArrayList<>());
            return new ArrayList<>(table);
        }
    }

    private static List<Class<?>> classes() {
        synchronized (TABLES) {
            return new ArrayList<>(TABLES.keySet());
        }
    }

    @SuppressWarnings("unchecked")
    static Class<? extends RealmObject> classNamed(String simpleName) {
        for (Class<?> clazz : classes()) {
            if (clazz.getSimpleName().equals(simpleName)) return (Class<? extends RealmObject>) clazz;
        }
        return null;
    }

    /** The persisted fields of a record class: its own non-static, non-transient fields. */
    static List<Field> fields(Class<?> clazz) {
        List<Field> fields = FIELDS.get(clazz);
        if (fields == null) {
            fields = new ArrayList<>();
            for (Class<?> c = clazz; c != null && c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    // Fields marked @Ignore are still persisted here; real Realm leaves them out
                    // along with static and transient fields.
                    if ((field.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) != 0) continue;
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
            FIELDS.put(clazz, fields);
        }
        return fields;
    }

    static Field field(Class<?> clazz, String name) {
        for (Field field : fields(clazz)) {
            if (field.getName().equals(name)) return field;
        }
        return null;
    }

    private static Field primaryKey(Class<?> clazz) {
        for (Field field : fields(clazz)) {
            if (field.isAnnotationPresent(PrimaryKey.class)) return field;
        }
        return null;
    }

    static Object get(Field field, Object obj) {
        try {
            return field.get(obj);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static void set(Field field, Object obj, Object value) {
        try {
            field.set(obj, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
