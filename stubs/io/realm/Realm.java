// Stands in for io.realm.Realm of Realm 0.88, whose native database does not run on a JVM. Every
// instance works on one in-memory store that keeps the model objects themselves, so their own
// getters and setters read and write what is stored.
package io.realm;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public final class Realm {

    private static final String DEFAULT_REALM_NAME = "default.realm";

    /**
     * The stored objects of every model class, in the order they were created.
     */
    private static final List<RealmObject> OBJECTS = new ArrayList<>();

    /**
     * As in Realm, one write transaction runs at a time: beginTransaction waits for it.
     */
    private static final ReentrantLock WRITE_LOCK = new ReentrantLock();

    private boolean closed;

    private Realm() {
    }

    public static Realm getDefaultInstance() {
        return new Realm();
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        checkIfValid();
        return new RealmQuery<>(this, clazz);
    }

    public void beginTransaction() {
        checkIfValid();
        WRITE_LOCK.lock();
    }

    public void commitTransaction() {
        checkIfValid();
        checkInTransaction();
        WRITE_LOCK.unlock();
    }

    public <E extends RealmObject> E createObject(Class<E> clazz) {
        checkIfValid();
        checkInTransaction();
        E object;
        try {
            object = clazz.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new IllegalArgumentException("Could not create an object of " + clazz.getName(), e);
        }
        object.realm = this;
        synchronized (OBJECTS) {
            OBJECTS.add(object);
        }
        return object;
    }

    /**
     * Only this instance becomes unusable; the stored objects stay.
     */
    public void close() {
        closed = true;
    }

    public String getPath() {
        return DEFAULT_REALM_NAME;
    }

    void checkIfValid() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        }
    }

    static void checkInTransaction() {
        if (!WRITE_LOCK.isHeldByCurrentThread()) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }

    /**
     * The stored objects of the class at the time of the call.
     */
    static <E extends RealmObject> List<E> getObjects(Class<E> clazz) {
        List<E> objects = new ArrayList<>();
        synchronized (OBJECTS) {
            for (RealmObject object : OBJECTS) {
                if (clazz.isInstance(object)) {
                    objects.add(clazz.cast(object));
                }
            }
        }
        return objects;
    }

    static void remove(RealmObject object) {
        synchronized (OBJECTS) {
            Iterator<RealmObject> iterator = OBJECTS.iterator();
            while (iterator.hasNext()) {
                if (iterator.next() == object) {
                    iterator.remove();
                }
            }
        }
        object.realm = null;
    }
}
