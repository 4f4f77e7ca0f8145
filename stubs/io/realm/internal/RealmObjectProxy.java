// Stands in for io.realm.internal.RealmObjectProxy of Realm 0.88: the interface of the generated
// proxies, with the cache entry their createDetachedCopy keeps.
package io.realm.internal;

import io.realm.RealmObject;

public interface RealmObjectProxy {

    class CacheData<E extends RealmObject> {
        public int minDepth;
        public final E object;

        public CacheData(int minDepth, E object) {
            this.minDepth = minDepth;
            this.object = object;
        }
    }
}
