// Stand-in for Realm Java's io.realm.RealmList (see Realm.java in this folder): a to-many link field
// of a record. Realm copies the unmanaged objects a list holds when its owner is copied in.
package io.realm;

import java.util.ArrayList;
import java.util.Collection;

public class RealmList<E extends RealmObject> extends ArrayList<E> {
    public RealmList() {
    }

    RealmList(Collection<? extends E> items) {
        super(items);
    }

    public E first() {
        if (isEmpty()) throw new IndexOutOfBoundsException("The list is empty.");
        return get(0);
    }
}
