// Stands in for io.realm.RealmResults of Realm 0.88: the live results of a query. Each read runs
// the query again, so the results follow later writes, in the order set by sort.
package io.realm;

import java.util.AbstractList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RealmResults<E extends RealmObject> extends AbstractList<E> {

    private final Realm realm;
    private final RealmQuery<E> query;
    private String sortField;
    private Sort sortOrder;

    RealmResults(Realm realm, RealmQuery<E> query) {
        this.realm = realm;
        this.query = query;
    }

    /**
     * Sorts these results in place, as Realm 0.88 does, and keeps them sorted.
     */
    public void sort(String fieldName, Sort sortOrder) {
        this.sortField = fieldName;
        this.sortOrder = sortOrder;
    }

    @Override
    public E get(int location) {
        return current().get(location);
    }

    @Override
    public int size() {
        return current().size();
    }

    /**
     * Removes every object in the results from the Realm.
     */
    @Override
    public void clear() {
        Realm.checkInTransaction();
        for (E object : current()) {
            object.removeFromRealm();
        }
    }

    private List<E> current() {
        realm.checkIfValid();
        List<E> found = query.find();
        if (sortField != null) {
            Collections.sort(found, new Comparator<E>() {
                @Override
                @SuppressWarnings("unchecked")
                public int compare(E lhs, E rhs) {
                    Comparable<Object> left = (Comparable<Object>) lhs.getFieldValue(sortField);
                    Object right = rhs.getFieldValue(sortField);
                    // Nulls come first in ascending order.
                    int result = left == null ? (right == null ? 0 : -1) : (right == null ? 1 : left.compareTo(right));
                    return sortOrder == Sort.DESCENDING ? -result : result;
                }
            });
        }
        return found;
    }
}
