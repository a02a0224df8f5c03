// Stand-in for Realm Java's io.realm.RealmResults (see Realm.java in this folder): the objects a query
// matched, in query order, taken when the query ran.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

import rx.Observable;

public class RealmResults<E extends RealmObject> extends AbstractList<E> {
    private final List<E> items;

    RealmResults(List<E> items) {
        this.items = items;
    }

    @Override
    public E get(int location) {
        return items.get(location);
    }

    @Override
    public int size() {
        return items.size();
    }

    public E first() {
        if (items.isEmpty()) throw new IndexOutOfBoundsException("No results were found.");
        return items.get(0);
    }

    /** Queries run synchronously here, so results are always loaded. */
    public boolean isLoaded() {
        return true;
    }

    public boolean deleteAllFromRealm() {
        Realm.checkWrite();
        if (items.isEmpty()) return false;
        Realm.deleteObjects(new ArrayList<RealmObject>(items));
        items.clear();
        return true;
    }

    /**
     * Emits this list once and completes, unlike Realm, whose observable emits again each time the
     * results change.
     */
    public Observable<RealmResults<E>> asObservable() {
        return Observable.just(this);
    }
}
