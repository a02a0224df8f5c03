// Stand-in for Realm Java's io.realm.RealmQuery (see Realm.java in this folder): conditions on the
// fields of the stored objects of one class, evaluated in memory. Field names are the record's Java
// field names; "link.field" reads through a linked object or RealmList (true when any element matches).
// Conditions are ANDed; or() starts a new alternative in the current group (a AND b OR c = (a AND b) OR c).
package io.realm;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.Locale;

public class RealmQuery<E extends RealmObject> {
    interface Condition {
        boolean test(Object value);
    }

    private final Class<E> clazz;
    /** Open groups; each group is a list of alternatives, each alternative a list of ANDed conditions. */
    private final Deque<List<List<Condition>>> groups = new ArrayDeque<>();

    RealmQuery(Class<E> clazz) {
        this.clazz = clazz;
        groups.push(newGroup());
    }

    private static List<List<Condition>> newGroup() {
        List<List<Condition>> group = new ArrayList<>();
        group.add(new ArrayList<Condition>());
        return group;
    }

    private RealmQuery<E> add(Condition condition) {
        List<List<Condition>> group = groups.peek();
        group.get(group.size() - 1).add(condition);
        return this;
    }

    /** Adds a condition on the values found at the field path of an object. */
    private RealmQuery<E> where(String fieldName, final Condition onValue) {
        final String[] path = checkPath(fieldName);
        return add(new Condition() {
            @Override
            public boolean test(Object obj) {
                List<Object> values = new ArrayList<>();
                collect(obj, path, 0, values);
                for (Object value : values) {
                    if (onValue.test(value)) return true;
                }
                return false;
            }
        });
    }

    private String[] checkPath(String fieldName) {
        String[] path = fieldName.split("\\.");
        Class<?> type = clazz;
        for (int i = 0; i < path.length; i++) {
            Field field = Realm.field(type, path[i]);
            if (field == null) {
                throw new IllegalArgumentException("Field '" + fieldName + "' does not exist in '" + clazz.getSimpleName() + "'.");
            }
            type = field.getType();
            if (RealmList.class.isAssignableFrom(type)) {
                Type generic = field.getGenericType();
                type = generic instanceof ParameterizedType
                        ? (Class<?>) ((ParameterizedType) generic).getActualTypeArguments()[0] : RealmObject.class;
            }
            if (i < path.length - 1 && !RealmObject.class.isAssignableFrom(type)) {
                throw new IllegalArgumentException("'" + path[i] + "' is not a link in '" + fieldName + "'.");
            }
        }
        return path;
    }

    private static void collect(Object obj, String[] path, int index, List<Object> out) {
        if (obj == null) {
            out.add(null);
            return;
        }
        Object value = Realm.get(Realm.field(obj.getClass(), path[index]), obj);
        if (index == path.length - 1) {
            out.add(value);
        } else if (value instanceof List) {
            for (Object item : (List<?>) value) collect(item, path, index + 1, out);
        } else {
            collect(value, path, index + 1, out);
        }
    }

    // ---- comparison helpers

    static int compare(Object a, Object b) {
        if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
        if (a instanceof Number && b instanceof Number) {
            if (a instanceof Double || a instanceof Float || b instanceof Double || b instanceof Float) {
                return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
            }
            return Long.compare(((Number) a).longValue(), ((Number) b).longValue());
        }
        if (a instanceof Date && b instanceof Date) return ((Date) a).compareTo((Date) b);
        if (a instanceof Boolean && b instanceof Boolean) return ((Boolean) a).compareTo((Boolean) b);
        return a.toString().compareTo(b.toString());
    }

    private static boolean same(Object a, Object b) {
        if (a == null || b == null) return a == b;
        return a instanceof Number && b instanceof Number ? compare(a, b) == 0 : a.equals(b);
    }

    private static String fold(Object value, Case casing) {
        if (value == null) return null;
        return casing == Case.INSENSITIVE ? value.toString().toLowerCase(Locale.ROOT) : value.toString();
    }

    /**
     * No type check: a value of another type simply never matches, where real Realm throws
     * IllegalArgumentException on a field type mismatch.
     */
    private RealmQuery<E> value(String fieldName, final Object expected, final boolean equal) {
        return where(fieldName, new Condition() {
            @Override
            public boolean test(Object value) {
                return same(value, expected) == equal;
            }
        });
    }

    /**
     * Non-string fields are compared by their toString text here; real Realm rejects string
     * conditions on other field types.
     */
    private RealmQuery<E> string(String fieldName, final String expected, final Case casing, final boolean contains) {
        if (expected == null && contains) throw new IllegalArgumentException("Non-null 'value' required.");
        return where(fieldName, new Condition() {
            @Override
            public boolean test(Object value) {
                String actual = fold(value, casing), wanted = fold(expected, casing);
                if (!contains) return actual == null ? wanted == null : actual.equals(wanted);
                return actual != null && actual.contains(wanted);
            }
        });
    }

    /**
     * A non-numeric field is compared as text here instead of being rejected as real Realm does.
     */
    private RealmQuery<E> order(String fieldName, final long bound, final int sign, final boolean orEqual) {
        return where(fieldName, new Condition() {
            @Override
            public boolean test(Object value) {
                if (value == null) return false;
                int c = compare(value, bound) * sign;
                return c > 0 || (orEqual && c == 0);
            }
        });
    }

    // ---- conditions

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return string(fieldName, value, Case.SENSITIVE, false);
    }

    public RealmQuery<E> equalTo(String fieldName, String value, Case casing) {
        return string(fieldName, value, casing, false);
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return value(fieldName, value, true);
    }

    public RealmQuery<E> equalTo(String fieldName, Long value) {
        return value(fieldName, value, true);
    }

    public RealmQuery<E> contains(String fieldName, String value) {
        return string(fieldName, value, Case.SENSITIVE, true);
    }

    public RealmQuery<E> contains(String fieldName, String value, Case casing) {
        return string(fieldName, value, casing, true);
    }

    public RealmQuery<E> greaterThanOrEqualTo(String fieldName, long value) {
        return order(fieldName, value, 1, true);
    }

    public RealmQuery<E> lessThan(String fieldName, long value) {
        return order(fieldName, value, -1, false);
    }

    public RealmQuery<E> isNull(String fieldName) {
        return value(fieldName, null, true);
    }

    public RealmQuery<E> beginGroup() {
        groups.push(newGroup());
        return this;
    }

    public RealmQuery<E> or() {
        groups.peek().add(new ArrayList<Condition>());
        return this;
    }

    public RealmQuery<E> endGroup() {
        if (groups.size() < 2) throw new UnsupportedOperationException("Unbalanced endGroup()");
        final List<List<Condition>> group = groups.pop();
        return add(new Condition() {
            @Override
            public boolean test(Object obj) {
                return matches(group, obj);
            }
        });
    }

    private static boolean matches(List<List<Condition>> group, Object obj) {
        for (List<Condition> alternative : group) {
            boolean all = true;
            for (Condition condition : alternative) {
                if (!condition.test(obj)) {
                    all = false;
                    break;
                }
            }
            if (all) return true;
        }
        return false;
    }

    // ---- results

    @SuppressWarnings("unchecked")
    private List<E> run() {
        if (groups.size() != 1) throw new UnsupportedOperationException("Subgroup not closed: missing endGroup()");
        List<E> found = new ArrayList<>();
        for (RealmObject obj : Realm.table(clazz)) {
            if (matches(groups.peek(), obj)) found.add((E) obj);
        }
        return found;
    }

    public RealmResults<E> findAll() {
        // A fixed snapshot of the matches; real RealmResults are live and reflect later changes.
        return new RealmResults<>(run());
    }

    public E findFirst() {
        List<E> found = run();
        return found.isEmpty() ? null : found.get(0);
    }

    public RealmResults<E> findAllSorted(String fieldName, Sort sortOrder) {
        List<E> found = run();
        sort(found, fieldName, sortOrder);
        return new RealmResults<>(found);
    }

    static void sort(List<? extends RealmObject> items, String fieldName, Sort sortOrder) {
        if (items.isEmpty()) return;
        final Field field = Realm.field(items.get(0).getClass(), fieldName);
        if (field == null) throw new IllegalArgumentException("Field '" + fieldName + "' does not exist.");
        final int sign = sortOrder == Sort.DESCENDING ? -1 : 1;
        Collections.sort(items, new Comparator<RealmObject>() {
            @Override
            public int compare(RealmObject a, RealmObject b) {
                return sign * RealmQuery.compare(Realm.get(field, a), Realm.get(field, b));
            }
        });
    }

    public long count() {
        return run().size();
    }

    /** The largest value of a numeric field among the matches, or null when nothing matches. */
    public Number max(String fieldName) {
        Field field = Realm.field(clazz, fieldName);
        if (field == null) throw new IllegalArgumentException("Field '" + fieldName + "' does not exist.");
        Number max = null;
        for (E obj : run()) {
            // A non-numeric field fails here with ClassCastException; real Realm throws
            // IllegalArgumentException.
            Number value = (Number) Realm.get(field, obj);
            if (value != null && (max == null || compare(value, max) > 0)) max = value;
        }
        return max;
    }
}
