// Stands in for io.realm.RealmQuery of Realm 0.88: conditions on the fields of one model class.
package io.realm;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RealmQuery<E extends RealmObject> {

    private final Realm realm;
    private final Class<E> clazz;

    /**
     * As in Realm, and binds tighter than or: an object matches when it meets every condition of
     * one group, and or() starts the next group.
     */
    private final List<List<Condition>> groups = new ArrayList<>();

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
        groups.add(new ArrayList<Condition>());
    }

    public RealmQuery<E> equalTo(String fieldName, boolean value) {
        return add(new Condition(fieldName, false, value));
    }

    public RealmQuery<E> equalTo(String fieldName, long value) {
        return add(new Condition(fieldName, false, value));
    }

    public RealmQuery<E> lessThan(String fieldName, Date value) {
        return add(new Condition(fieldName, true, value));
    }

    public RealmQuery<E> or() {
        groups.add(new ArrayList<Condition>());
        return this;
    }

    public RealmResults<E> findAll() {
        realm.checkIfValid();
        return new RealmResults<>(realm, this);
    }

    public E findFirst() {
        realm.checkIfValid();
        List<E> found = find();
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * The stored objects that match now, in the order they were created.
     */
    List<E> find() {
        List<E> found = new ArrayList<>();
        for (E object : Realm.getObjects(clazz)) {
            for (List<Condition> group : groups) {
                if (matchesAll(object, group)) {
                    found.add(object);
                    break;
                }
            }
        }
        return found;
    }

    private RealmQuery<E> add(Condition condition) {
        groups.get(groups.size() - 1).add(condition);
        return this;
    }

    private static boolean matchesAll(RealmObject object, List<Condition> group) {
        for (Condition condition : group) {
            if (!condition.matches(object)) {
                return false;
            }
        }
        return true;
    }

    private static class Condition {
        private final String fieldName;
        private final boolean lessThan;
        private final Object value;

        Condition(String fieldName, boolean lessThan, Object value) {
            this.fieldName = fieldName;
            this.lessThan = lessThan;
            this.value = value;
        }

        @SuppressWarnings("unchecked")
        boolean matches(RealmObject object) {
            // The stub reads the model's Java field by reflection and compares it in memory,
            // whereas Realm evaluates queries in its native database.
            Object fieldValue = object.getFieldValue(fieldName);
            if (lessThan) {
                return fieldValue != null && ((Comparable<Object>) fieldValue).compareTo(value) < 0;
            }
            return value.equals(fieldValue);
        }
    }
}
