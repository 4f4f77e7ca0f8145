// Stands in for io.realm.Sort of Realm 0.88: the order of RealmResults.sort.
package io.realm;

public enum Sort {
    ASCENDING,
    DESCENDING
}
