// Stands in for io.realm.exceptions.RealmMigrationNeededException of Realm 0.88: a stored schema
// that no longer matches the model.
package io.realm.exceptions;

public class RealmMigrationNeededException extends RuntimeException {

    public RealmMigrationNeededException(String canonicalRealmPath, String detailMessage) {
        super(detailMessage + " (" + canonicalRealmPath + ")");
    }
}
