// Stands in for io.realm.RealmFieldType of Realm 0.88: the column types the checked-in proxy
// names.
package io.realm;

public enum RealmFieldType {
    INTEGER,
    BOOLEAN,
    STRING,
    DATE
}
