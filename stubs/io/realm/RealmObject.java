// Stands in for io.realm.RealmObject of Realm 0.88: the base of the model classes. An object is
// stored while its realm field is set, which Realm.createObject does.
package io.realm;

import io.realm.internal.Row;

import java.lang.reflect.Field;

public abstract class RealmObject {

    /**
     * Realm's row of this object. The stand-in keeps the objects themselves and no rows, so only
     * the checked-in proxy's accessors name it.
     */
    protected Row row;

    /**
     * The Realm that created this object, or null when it is not stored.
     */
    protected Realm realm;

    public void removeFromRealm() {
        if (realm == null) {
            throw new IllegalStateException("Object malformed: missing object in Realm. Make sure to instantiate RealmObjects with Realm.createObject()");
        }
        Realm.checkInTransaction();
        Realm.remove(this);
    }

    public final boolean isValid() {
        return realm != null;
    }

    /**
     * The value of the model's field of that name, which queries and sorts compare.
     */
    Object getFieldValue(String fieldName) {
        for (Class<?> cls = getClass(); cls != RealmObject.class; cls = cls.getSuperclass()) {
            try {
                Field field = cls.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field.get(this);
            } catch (NoSuchFieldException e) {
                // Looked up in the superclass next.
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("Field '" + fieldName + "' does not exist.");
    }
}
