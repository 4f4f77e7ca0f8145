// Stands in for io.realm.internal.Row of Realm 0.88: one row of a Table, read and written by
// column index. The in-memory Realm keeps no rows; the checked-in proxy compiles against this.
package io.realm.internal;

import java.util.Date;

public interface Row {

    Table getTable();

    long getIndex();

    long getLong(long columnIndex);

    void setLong(long columnIndex, long value);

    boolean getBoolean(long columnIndex);

    void setBoolean(long columnIndex, boolean value);

    String getString(long columnIndex);

    void setString(long columnIndex, String value);

    Date getDate(long columnIndex);

    void setDate(long columnIndex, Date date);

    boolean isNull(long columnIndex);

    void setNull(long columnIndex);
}
