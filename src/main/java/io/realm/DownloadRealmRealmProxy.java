/*
 * Maps the DownloadRealm model onto a Realm table named class_DownloadRealm by overriding its
 * accessors, so each getter and setter reads or writes a table row. Static helpers create or check
 * the ten-column schema. The column positions found during the check are kept in a
 * DownloadRealmColumnInfo, which each proxy receives through its constructor and uses in every
 * accessor. Other helpers build managed objects from a JSONObject or a streaming JsonReader, copy
 * a standalone object into a Realm, or copy a managed one back out to a standalone instance.
 * Identity in equals and hashCode comes from the Realm path, table name and row index, not from
 * field values.
 */
package io.realm;

import ralvavio.shareonwifi.database.models.DownloadRealm;

import android.util.JsonReader;
import android.util.JsonToken;

import io.realm.exceptions.RealmMigrationNeededException;
import io.realm.internal.ColumnInfo;
import io.realm.internal.ImplicitTransaction;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.Table;
import io.realm.internal.android.JsonUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclass of the model whose accessors go through the inherited realm and row fields instead of
 * plain Java fields. Every accessor calls realm.checkIfValid() before touching the row.
 */
public class DownloadRealmRealmProxy extends DownloadRealm
    implements RealmObjectProxy, DownloadRealmRealmProxyInterface {


    /**
     * Holds the position of each DownloadRealm column in the table. Accessors use these stored
     * numbers, so they never look a column up by name on a read or write.
     */
    static final class DownloadRealmColumnInfo extends ColumnInfo {

        /**
         * Each index is set once in the constructor and is final. All ten depend on the table the
         * info was built from, so a proxy must be paired with info taken from its own table.
         */
        public final long idIndex;
        public final long filenameIndex;
        public final long pathIndex;
        public final long downloadingFromIndex;
        public final long totalBytesIndex;
        public final long downloadedBytesIndex;
        public final long speedIndex;
        public final long completeIndex;
        public final long dateAddedIndex;
        public final long unsuccessfulIndex;

        /**
         * Looks up each column's position by field name through getValidColumnIndex, passing the
         * path and class name along with each lookup. The lookups fill the fields in the same
         * order that initTable adds the columns.
         */
        DownloadRealmColumnInfo(String path, Table table) {
            // The initial capacity of 10 matches the ten fields put into the map below.
            final Map<String, Long> indicesMap = new HashMap<String, Long>(10);
            this.idIndex = getValidColumnIndex(path, table, "DownloadRealm", "id");
            indicesMap.put("id", this.idIndex);

            this.filenameIndex = getValidColumnIndex(path, table, "DownloadRealm", "filename");
            indicesMap.put("filename", this.filenameIndex);

            this.pathIndex = getValidColumnIndex(path, table, "DownloadRealm", "path");
            indicesMap.put("path", this.pathIndex);

            this.downloadingFromIndex = getValidColumnIndex(path, table, "DownloadRealm", "downloadingFrom");
            indicesMap.put("downloadingFrom", this.downloadingFromIndex);

            this.totalBytesIndex = getValidColumnIndex(path, table, "DownloadRealm", "totalBytes");
            indicesMap.put("totalBytes", this.totalBytesIndex);

            this.downloadedBytesIndex = getValidColumnIndex(path, table, "DownloadRealm", "downloadedBytes");
            indicesMap.put("downloadedBytes", this.downloadedBytesIndex);

            this.speedIndex = getValidColumnIndex(path, table, "DownloadRealm", "speed");
            indicesMap.put("speed", this.speedIndex);

            this.completeIndex = getValidColumnIndex(path, table, "DownloadRealm", "complete");
            indicesMap.put("complete", this.completeIndex);

            this.dateAddedIndex = getValidColumnIndex(path, table, "DownloadRealm", "dateAdded");
            indicesMap.put("dateAdded", this.dateAddedIndex);

            this.unsuccessfulIndex = getValidColumnIndex(path, table, "DownloadRealm", "unsuccessful");
            indicesMap.put("unsuccessful", this.unsuccessfulIndex);

            // Hands the name-to-position map to the ColumnInfo base, so the same positions can be
            // reached by field name as well as through the typed fields above.
            setIndicesMap(indicesMap);
        }
    }

    /**
     * Shared by all accessors of this instance; it is cast once in the constructor rather than on
     * every call.
     */
    private final DownloadRealmColumnInfo columnInfo;

    /**
     * Lists the ten persisted field names in the same order as the columns that initTable creates.
     */
    private static final List<String> FIELD_NAMES;
    static {
        List<String> fieldNames = new ArrayList<String>();
        fieldNames.add("id");
        fieldNames.add("filename");
        fieldNames.add("path");
        fieldNames.add("downloadingFrom");
        fieldNames.add("totalBytes");
        fieldNames.add("downloadedBytes");
        fieldNames.add("speed");
        fieldNames.add("complete");
        fieldNames.add("dateAdded");
        fieldNames.add("unsuccessful");
        // Wrapped as unmodifiable because getFieldNames returns this same list to every caller, so
        // no caller can change it for the others.
        FIELD_NAMES = Collections.unmodifiableList(fieldNames);
    }

    /**
     * The cast requires the argument to be a DownloadRealmColumnInfo; passing any other ColumnInfo
     * subtype fails here with a ClassCastException.
     */
    DownloadRealmRealmProxy(ColumnInfo columnInfo) {
        this.columnInfo = (DownloadRealmColumnInfo) columnInfo;
    }

    /**
     * The id column is created as a non-nullable INTEGER, so getLong always has a value to return
     * and no null check is needed.
     */
    @SuppressWarnings("cast")
    public long realmGet$id() {
        realm.checkIfValid();
        return (long) row.getLong(columnInfo.idIndex);
    }

    /**
     * Writes through to the row immediately. No value is cached on the Java object, so later reads
     * see what the row holds.
     */
    public void realmSet$id(long value) {
        realm.checkIfValid();
        row.setLong(columnInfo.idIndex, (long) value);
    }

    @SuppressWarnings("cast")
    public String realmGet$filename() {
        realm.checkIfValid();
        return (String) row.getString(columnInfo.filenameIndex);
    }

    /**
     * A null String is stored with setNull rather than passed to setString. This is possible
     * because initTable creates the filename column as nullable, and validateTable rejects a file
     * where it is not.
     */
    public void realmSet$filename(String value) {
        realm.checkIfValid();
        if (value == null) {
            row.setNull(columnInfo.filenameIndex);
            return;
        }
        row.setString(columnInfo.filenameIndex, (String) value);
    }

    @SuppressWarnings("cast")
    public String realmGet$path() {
        realm.checkIfValid();
        return (String) row.getString(columnInfo.pathIndex);
    }

    /**
     * Same null handling as filename; the path column is also nullable.
     */
    public void realmSet$path(String value) {
        realm.checkIfValid();
        if (value == null) {
            row.setNull(columnInfo.pathIndex);
            return;
        }
        row.setString(columnInfo.pathIndex, (String) value);
    }

    @SuppressWarnings("cast")
    public String realmGet$downloadingFrom() {
        realm.checkIfValid();
        return (String) row.getString(columnInfo.downloadingFromIndex);
    }

    /**
     * Same null handling as filename; the downloadingFrom column is also nullable.
     */
    public void realmSet$downloadingFrom(String value) {
        realm.checkIfValid();
        if (value == null) {
            row.setNull(columnInfo.downloadingFromIndex);
            return;
        }
        row.setString(columnInfo.downloadingFromIndex, (String) value);
    }

    /**
     * totalBytes and downloadedBytes are both non-nullable INTEGER columns, so their getters
     * return a plain long with no null branch.
     */
    @SuppressWarnings("cast")
    public long realmGet$totalBytes() {
        realm.checkIfValid();
        return (long) row.getLong(columnInfo.totalBytesIndex);
    }

    public void realmSet$totalBytes(long value) {
        realm.checkIfValid();
        row.setLong(columnInfo.totalBytesIndex, (long) value);
    }

    @SuppressWarnings("cast")
    public long realmGet$downloadedBytes() {
        realm.checkIfValid();
        return (long) row.getLong(columnInfo.downloadedBytesIndex);
    }

    public void realmSet$downloadedBytes(long value) {
        realm.checkIfValid();
        row.setLong(columnInfo.downloadedBytesIndex, (long) value);
    }

    @SuppressWarnings("cast")
    public String realmGet$speed() {
        realm.checkIfValid();
        return (String) row.getString(columnInfo.speedIndex);
    }

    /**
     * speed is kept as a nullable String column, not a number, so any text is stored unchanged.
     */
    public void realmSet$speed(String value) {
        realm.checkIfValid();
        if (value == null) {
            row.setNull(columnInfo.speedIndex);
            return;
        }
        row.setString(columnInfo.speedIndex, (String) value);
    }

    /**
     * complete and unsuccessful are non-nullable BOOLEAN columns. Their setters take a primitive
     * and can never write null.
     */
    @SuppressWarnings("cast")
    public boolean realmGet$complete() {
        realm.checkIfValid();
        return (boolean) row.getBoolean(columnInfo.completeIndex);
    }

    public void realmSet$complete(boolean value) {
        realm.checkIfValid();
        row.setBoolean(columnInfo.completeIndex, (boolean) value);
    }

    /**
     * Checks isNull first, so an empty dateAdded cell comes back as null. getDate is only called
     * when the cell holds a value.
     */
    @SuppressWarnings("cast")
    public java.util.Date realmGet$dateAdded() {
        realm.checkIfValid();
        return row.isNull(columnInfo.dateAddedIndex) ? null : (java.util.Date) row.getDate(columnInfo.dateAddedIndex);
    }

    /**
     * null clears the cell with setNull; any other Date is written as a date value in the same
     * column.
     */
    public void realmSet$dateAdded(java.util.Date value) {
        realm.checkIfValid();
        if (value == null) {
            row.setNull(columnInfo.dateAddedIndex);
            return;
        }
        row.setDate(columnInfo.dateAddedIndex, (java.util.Date) value);
    }

    @SuppressWarnings("cast")
    public boolean realmGet$unsuccessful() {
        realm.checkIfValid();
        return (boolean) row.getBoolean(columnInfo.unsuccessfulIndex);
    }

    public void realmSet$unsuccessful(boolean value) {
        realm.checkIfValid();
        row.setBoolean(columnInfo.unsuccessfulIndex, (boolean) value);
    }

    /**
     * Creates the table and its ten columns only when the table does not exist yet. Otherwise it
     * returns the existing table without checking its shape; validateTable does that check.
     */
    public static Table initTable(ImplicitTransaction transaction) {
        if (!transaction.hasTable("class_DownloadRealm")) {
            Table table = transaction.getTable("class_DownloadRealm");
            // The third argument is the nullable flag. The long and boolean columns pass false to
            // match their primitive Java fields, while the String and Date columns pass true.
            table.addColumn(RealmFieldType.INTEGER, "id", false);
            table.addColumn(RealmFieldType.STRING, "filename", true);
            table.addColumn(RealmFieldType.STRING, "path", true);
            table.addColumn(RealmFieldType.STRING, "downloadingFrom", true);
            table.addColumn(RealmFieldType.INTEGER, "totalBytes", false);
            table.addColumn(RealmFieldType.INTEGER, "downloadedBytes", false);
            table.addColumn(RealmFieldType.STRING, "speed", true);
            table.addColumn(RealmFieldType.BOOLEAN, "complete", false);
            table.addColumn(RealmFieldType.DATE, "dateAdded", true);
            table.addColumn(RealmFieldType.BOOLEAN, "unsuccessful", false);
            table.setPrimaryKey("");
            return table;
        }
        // The table already exists here, so it is fetched as is, even if its columns differ from
        // those above.
        return transaction.getTable("class_DownloadRealm");
    }

    /**
     * Confirms that an existing file's table matches the model before any proxy is used. It
     * returns the column positions every proxy needs, or throws RealmMigrationNeededException with
     * the file path and a message naming the first mismatch.
     */
    public static DownloadRealmColumnInfo validateTable(ImplicitTransaction transaction) {
        if (!transaction.hasTable("class_DownloadRealm")) {
            // A missing table is reported as a migration case, not created here; creation is left
            // to initTable.
            throw new RealmMigrationNeededException(transaction.getPath(), "The DownloadRealm class is missing from the schema for this Realm.");
        }
        Table table = transaction.getTable("class_DownloadRealm");
        // The count must be exactly 10. Either an extra column or a missing one stops validation
        // before any name is checked.
        if (table.getColumnCount() != 10) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field count does not match - expected 10 but was " + table.getColumnCount());
        }
        Map<String,RealmFieldType> columnTypes = new HashMap<String,RealmFieldType>();
        // Reads the name and type of positions 0 through 9, which are the only positions left
        // after the count check. Each field is then looked up by name, so the columns may sit in
        // any order.
        for (long i = 0; i < 10; i++) {
            columnTypes.put(table.getColumnName(i), table.getColumnType(i));
        }

        // Built before the per-field checks because the nullability tests below need each column's
        // position, not just its name.
        final DownloadRealmColumnInfo columnInfo = new DownloadRealmColumnInfo(transaction.getPath(), table);

        // Each field gets three checks in a fixed order: present, right type, right nullability.
        // The first check that fails decides the message.
        if (!columnTypes.containsKey("id")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'id' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("id") != RealmFieldType.INTEGER) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'long' for field 'id' in existing Realm file.");
        }
        // For primitive fields the column must not be nullable, since a null cell could not be
        // returned as a long or boolean.
        if (table.isColumnNullable(columnInfo.idIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'id' does support null values in the existing Realm file. Use corresponding boxed type for field 'id' or migrate using io.realm.internal.Table.convertColumnToNotNullable().");
        }
        if (!columnTypes.containsKey("filename")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'filename' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("filename") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'filename' in existing Realm file.");
        }
        // For String and Date fields the rule is reversed: the column must be nullable, because
        // the setters write null with setNull.
        if (!table.isColumnNullable(columnInfo.filenameIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'filename' is required. Either set @Required to field 'filename' or migrate using io.realm.internal.Table.convertColumnToNullable().");
        }
        if (!columnTypes.containsKey("path")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'path' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("path") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'path' in existing Realm file.");
        }
        if (!table.isColumnNullable(columnInfo.pathIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'path' is required. Either set @Required to field 'path' or migrate using io.realm.internal.Table.convertColumnToNullable().");
        }
        if (!columnTypes.containsKey("downloadingFrom")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'downloadingFrom' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("downloadingFrom") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'downloadingFrom' in existing Realm file.");
        }
        if (!table.isColumnNullable(columnInfo.downloadingFromIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'downloadingFrom' is required. Either set @Required to field 'downloadingFrom' or migrate using io.realm.internal.Table.convertColumnToNullable().");
        }
        if (!columnTypes.containsKey("totalBytes")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'totalBytes' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("totalBytes") != RealmFieldType.INTEGER) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'long' for field 'totalBytes' in existing Realm file.");
        }
        if (table.isColumnNullable(columnInfo.totalBytesIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'totalBytes' does support null values in the existing Realm file. Use corresponding boxed type for field 'totalBytes' or migrate using io.realm.internal.Table.convertColumnToNotNullable().");
        }
        if (!columnTypes.containsKey("downloadedBytes")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'downloadedBytes' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("downloadedBytes") != RealmFieldType.INTEGER) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'long' for field 'downloadedBytes' in existing Realm file.");
        }
        if (table.isColumnNullable(columnInfo.downloadedBytesIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'downloadedBytes' does support null values in the existing Realm file. Use corresponding boxed type for field 'downloadedBytes' or migrate using io.realm.internal.Table.convertColumnToNotNullable().");
        }
        if (!columnTypes.containsKey("speed")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'speed' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("speed") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'speed' in existing Realm file.");
        }
        if (!table.isColumnNullable(columnInfo.speedIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'speed' is required. Either set @Required to field 'speed' or migrate using io.realm.internal.Table.convertColumnToNullable().");
        }
        if (!columnTypes.containsKey("complete")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'complete' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("complete") != RealmFieldType.BOOLEAN) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'boolean' for field 'complete' in existing Realm file.");
        }
        if (table.isColumnNullable(columnInfo.completeIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'complete' does support null values in the existing Realm file. Use corresponding boxed type for field 'complete' or migrate using io.realm.internal.Table.convertColumnToNotNullable().");
        }
        if (!columnTypes.containsKey("dateAdded")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'dateAdded' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        // dateAdded must be a DATE column. An INTEGER column holding timestamps would fail this
        // check.
        if (columnTypes.get("dateAdded") != RealmFieldType.DATE) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'Date' for field 'dateAdded' in existing Realm file.");
        }
        if (!table.isColumnNullable(columnInfo.dateAddedIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'dateAdded' is required. Either set @Required to field 'dateAdded' or migrate using io.realm.internal.Table.convertColumnToNullable().");
        }
        if (!columnTypes.containsKey("unsuccessful")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'unsuccessful' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("unsuccessful") != RealmFieldType.BOOLEAN) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'boolean' for field 'unsuccessful' in existing Realm file.");
        }
        if (table.isColumnNullable(columnInfo.unsuccessfulIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'unsuccessful' does support null values in the existing Realm file. Use corresponding boxed type for field 'unsuccessful' or migrate using io.realm.internal.Table.convertColumnToNotNullable().");
        }
        // Reaching this line means every field passed all three checks, so the positions in
        // columnInfo are the ones the accessors will use.
        return columnInfo;
    }

    /**
     * The same table name used by initTable and validateTable.
     */
    public static String getTableName() {
        return "class_DownloadRealm";
    }

    /**
     * Returns the shared unmodifiable list, not a copy.
     */
    public static List<String> getFieldNames() {
        return FIELD_NAMES;
    }

    /**
     * Always creates a new managed object with realm.createObject and then copies only the keys
     * present in the JSON. An absent key leaves that field at whatever createObject gave it. For
     * example, {"id":4} sets only id.
     */
    @SuppressWarnings("cast")
    public static DownloadRealm createOrUpdateUsingJsonObject(Realm realm, JSONObject json, boolean update)
        throws JSONException {
        // The object exists in the Realm before any key is read, so the JSON work happens on the
        // managed row through its setters.
        DownloadRealm obj = realm.createObject(DownloadRealm.class);
        if (json.has("id")) {
            // JSON null for a primitive field throws IllegalArgumentException instead of being
            // turned into zero or false. This happens after earlier keys have already been written
            // to the object.
            if (json.isNull("id")) {
                throw new IllegalArgumentException("Trying to set non-nullable field id to null.");
            } else {
                ((DownloadRealmRealmProxyInterface) obj).realmSet$id((long) json.getLong("id"));
            }
        }
        if (json.has("filename")) {
            // JSON null for a String field is passed on as null, which the setter stores with
            // setNull.
            if (json.isNull("filename")) {
                ((DownloadRealmRealmProxyInterface) obj).realmSet$filename(null);
            } else {
                ((DownloadRealmRealmProxyInterface) obj).realmSet$filename((String) json.getString("filename"));
            }
        }
        if (json.has("path")) {
            if (json.isNull("path")) {
                ((DownloadRealmRealmProxyInterface) obj).realmSet$path(null);
            } else {
                ((DownloadRealmRealmProxyInterface) obj).realmSet$path((String) json.getString("path"));
            }
        }
        if (json.has("downloadingFrom")) {
            if (json.isNull("downloadingFrom")) {
                ((DownloadRealmRealmProxyInterface) obj).realmSet$downloadingFrom(null);
            } else {
                ((DownloadRealmRealmProxyInterface) obj).realmSet$downloadingFrom((String) json.getString("downloadingFrom"));
            }
        }
        if (json.has("totalBytes")) {
            if (json.isNull("totalBytes")) {
                throw new IllegalArgumentException("Trying to set non-nullable field totalBytes to null.");
            } else {
                ((DownloadRealmRealmProxyInterface) obj).realmSet$totalBytes((long) json.getLong("totalBytes"));
            }
        }
        if (json.has("downloadedBytes")) {
            if (json.isNull("downloadedBytes")) {
                throw new IllegalArgumentException("Trying to set non-nullable field downloadedBytes to null.");
            } else {
                ((DownloadRealmRealmProxyInterface) obj).realmSet$downloadedBytes((long) json.getLong("downloadedBytes"));
            }
        }
        if (json.has("speed")) {
            if (json.isNull("speed")) {
                ((DownloadRealmRealmProxyInterface) obj).realmSet$speed(null);
            } else {
                ((DownloadRealmRealmProxyInterface) obj).realmSet$speed((String) json.getString("speed"));
            }
        }
        if (json.has("complete")) {
            if (json.isNull("complete")) {
                throw new IllegalArgumentException("Trying to set non-nullable field complete to null.");
            } else {
                ((DownloadRealmRealmProxyInterface) obj).realmSet$complete((boolean) json.getBoolean("complete"));
            }
        }
        if (json.has("dateAdded")) {
            if (json.isNull("dateAdded")) {
                ((DownloadRealmRealmProxyInterface) obj).realmSet$dateAdded(null);
            } else {
                // Read as a plain Object first so its runtime type decides how it is turned into a
                // Date.
                Object timestamp = json.get("dateAdded");
                // A string is parsed through JsonUtils.stringToDate. Any other value is read with
                // getLong as milliseconds, so 0 gives the Date at the start of the epoch.
                if (timestamp instanceof String) {
                    ((DownloadRealmRealmProxyInterface) obj).realmSet$dateAdded(JsonUtils.stringToDate((String) timestamp));
                } else {
                    ((DownloadRealmRealmProxyInterface) obj).realmSet$dateAdded(new Date(json.getLong("dateAdded")));
                }
            }
        }
        if (json.has("unsuccessful")) {
            if (json.isNull("unsuccessful")) {
                throw new IllegalArgumentException("Trying to set non-nullable field unsuccessful to null.");
            } else {
                ((DownloadRealmRealmProxyInterface) obj).realmSet$unsuccessful((boolean) json.getBoolean("unsuccessful"));
            }
        }
        // Returns the managed object created at the start, with only the keys found in the JSON
        // changed.
        return obj;
    }

    /**
     * Reads one JSON object from the stream into a new managed object. Keys may arrive in any
     * order; if a key repeats, the later value overwrites the earlier one because each occurrence
     * calls the setter again.
     */
    @SuppressWarnings("cast")
    public static DownloadRealm createUsingJsonStream(Realm realm, JsonReader reader)
        throws IOException {
        DownloadRealm obj = realm.createObject(DownloadRealm.class);
        // The reader must be positioned at the start of an object; beginObject consumes the
        // opening brace.
        reader.beginObject();
        // Reads name/value pairs until the closing brace. Each branch must consume exactly one
        // value so the next nextName call lines up.
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("id")) {
                // skipValue consumes the null token before throwing, so the reader is not left
                // sitting on the value.
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field id to null.");
                } else {
                    ((DownloadRealmRealmProxyInterface) obj).realmSet$id((long) reader.nextLong());
                }
            } else if (name.equals("filename")) {
                if (reader.peek() == JsonToken.NULL) {
                    // The null token has to be consumed with skipValue because the setter call
                    // alone does not advance the reader.
                    reader.skipValue();
                    ((DownloadRealmRealmProxyInterface) obj).realmSet$filename(null);
                } else {
                    ((DownloadRealmRealmProxyInterface) obj).realmSet$filename((String) reader.nextString());
                }
            } else if (name.equals("path")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    ((DownloadRealmRealmProxyInterface) obj).realmSet$path(null);
                } else {
                    ((DownloadRealmRealmProxyInterface) obj).realmSet$path((String) reader.nextString());
                }
            } else if (name.equals("downloadingFrom")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    ((DownloadRealmRealmProxyInterface) obj).realmSet$downloadingFrom(null);
                } else {
                    ((DownloadRealmRealmProxyInterface) obj).realmSet$downloadingFrom((String) reader.nextString());
                }
            } else if (name.equals("totalBytes")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field totalBytes to null.");
                } else {
                    ((DownloadRealmRealmProxyInterface) obj).realmSet$totalBytes((long) reader.nextLong());
                }
            } else if (name.equals("downloadedBytes")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field downloadedBytes to null.");
                } else {
                    ((DownloadRealmRealmProxyInterface) obj).realmSet$downloadedBytes((long) reader.nextLong());
                }
            } else if (name.equals("speed")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    ((DownloadRealmRealmProxyInterface) obj).realmSet$speed(null);
                } else {
                    ((DownloadRealmRealmProxyInterface) obj).realmSet$speed((String) reader.nextString());
                }
            } else if (name.equals("complete")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field complete to null.");
                } else {
                    ((DownloadRealmRealmProxyInterface) obj).realmSet$complete((boolean) reader.nextBoolean());
                }
            } else if (name.equals("dateAdded")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    ((DownloadRealmRealmProxyInterface) obj).realmSet$dateAdded(null);
                } else if (reader.peek() == JsonToken.NUMBER) {
                    // A NUMBER token is read as milliseconds since the epoch.
                    long timestamp = reader.nextLong();
                    // Only zero or larger values are stored. A negative number is still consumed
                    // from the stream but leaves dateAdded unchanged; for example -5 sets nothing.
                    if (timestamp > -1) {
                        ((DownloadRealmRealmProxyInterface) obj).realmSet$dateAdded(new Date(timestamp));
                    }
                } else {
                    ((DownloadRealmRealmProxyInterface) obj).realmSet$dateAdded(JsonUtils.stringToDate(reader.nextString()));
                }
            } else if (name.equals("unsuccessful")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field unsuccessful to null.");
                } else {
                    ((DownloadRealmRealmProxyInterface) obj).realmSet$unsuccessful((boolean) reader.nextBoolean());
                }
            } else {
                // Names outside the ten known fields have their value skipped, so extra keys in
                // the input are passed over without error.
                reader.skipValue();
            }
        }
        // Consumes the closing brace so the reader is left just after this object.
        reader.endObject();
        return obj;
    }

    /**
     * Returns the argument as is when it already belongs to a Realm whose path equals this Realm's
     * path. A standalone object has a null realm, so it always goes to copy.
     */
    public static DownloadRealm copyOrUpdate(Realm realm, DownloadRealm object, boolean update, Map<RealmObject,RealmObjectProxy> cache) {
        return (object.realm != null && object.realm.getPath().equals(realm.getPath())) ? object : copy(realm, object, update, cache);
    }

    /**
     * Creates a new managed object and copies all ten fields into it through the proxy interface,
     * reading each from the source and writing it to the new row.
     */
    public static DownloadRealm copy(Realm realm, DownloadRealm newObject, boolean update, Map<RealmObject,RealmObjectProxy> cache) {
        DownloadRealm realmObject = realm.createObject(DownloadRealm.class);
        // Records the source-to-copy mapping before the fields are copied, so the caller's cache
        // already points at the new object while the copy is being filled.
        cache.put(newObject, (RealmObjectProxy) realmObject);
        ((DownloadRealmRealmProxyInterface) realmObject).realmSet$id(((DownloadRealmRealmProxyInterface) newObject).realmGet$id());
        ((DownloadRealmRealmProxyInterface) realmObject).realmSet$filename(((DownloadRealmRealmProxyInterface) newObject).realmGet$filename());
        ((DownloadRealmRealmProxyInterface) realmObject).realmSet$path(((DownloadRealmRealmProxyInterface) newObject).realmGet$path());
        ((DownloadRealmRealmProxyInterface) realmObject).realmSet$downloadingFrom(((DownloadRealmRealmProxyInterface) newObject).realmGet$downloadingFrom());
        ((DownloadRealmRealmProxyInterface) realmObject).realmSet$totalBytes(((DownloadRealmRealmProxyInterface) newObject).realmGet$totalBytes());
        ((DownloadRealmRealmProxyInterface) realmObject).realmSet$downloadedBytes(((DownloadRealmRealmProxyInterface) newObject).realmGet$downloadedBytes());
        ((DownloadRealmRealmProxyInterface) realmObject).realmSet$speed(((DownloadRealmRealmProxyInterface) newObject).realmGet$speed());
        ((DownloadRealmRealmProxyInterface) realmObject).realmSet$complete(((DownloadRealmRealmProxyInterface) newObject).realmGet$complete());
        ((DownloadRealmRealmProxyInterface) realmObject).realmSet$dateAdded(((DownloadRealmRealmProxyInterface) newObject).realmGet$dateAdded());
        ((DownloadRealmRealmProxyInterface) realmObject).realmSet$unsuccessful(((DownloadRealmRealmProxyInterface) newObject).realmGet$unsuccessful());
        // The returned object is managed by realm; the source object is left untouched.
        return realmObject;
    }

    /**
     * Makes a standalone DownloadRealm holding the current values of a managed one. The cache lets
     * a source object seen more than once map to a single copy, keyed by the source and tagged
     * with the lowest depth it was reached at.
     */
    public static DownloadRealm createDetachedCopy(DownloadRealm realmObject, int currentDepth, int maxDepth, Map<RealmObject, CacheData<RealmObject>> cache) {
        DownloadRealm standaloneObject;
        // Past the depth limit, or given null, the result is null. For example, currentDepth 2
        // with maxDepth 1 returns null.
        if (currentDepth > maxDepth || realmObject == null) {
            return null;
        }
        // A cache hit means this source was already copied during the same detach pass.
        CacheData<RealmObject> cachedObject = cache.get(realmObject);
        if (cachedObject != null) {
            // Reuse cached object or recreate it because it was encountered at a lower depth.
            if (currentDepth >= cachedObject.minDepth) {
                // Reached again at the same or a deeper level, the earlier copy is returned as is,
                // with no fields re-read.
                return (DownloadRealm) cachedObject.object;
            } else {
                // Reached at a shallower level, the same instance is reused, its minDepth is
                // lowered, and the fields below are copied onto it again. For example, an entry
                // cached at depth 3 and met at depth 1 becomes depth 1.
                standaloneObject = (DownloadRealm) cachedObject.object;
                cachedObject.minDepth = currentDepth;
            }
        } else {
            // First visit: a plain DownloadRealm is created and cached before its fields are
            // filled.
            standaloneObject = new DownloadRealm();
            cache.put(realmObject, new RealmObjectProxy.CacheData<RealmObject>(currentDepth, standaloneObject));
        }
        ((DownloadRealmRealmProxyInterface) standaloneObject).realmSet$id(((DownloadRealmRealmProxyInterface) realmObject).realmGet$id());
        ((DownloadRealmRealmProxyInterface) standaloneObject).realmSet$filename(((DownloadRealmRealmProxyInterface) realmObject).realmGet$filename());
        ((DownloadRealmRealmProxyInterface) standaloneObject).realmSet$path(((DownloadRealmRealmProxyInterface) realmObject).realmGet$path());
        ((DownloadRealmRealmProxyInterface) standaloneObject).realmSet$downloadingFrom(((DownloadRealmRealmProxyInterface) realmObject).realmGet$downloadingFrom());
        ((DownloadRealmRealmProxyInterface) standaloneObject).realmSet$totalBytes(((DownloadRealmRealmProxyInterface) realmObject).realmGet$totalBytes());
        ((DownloadRealmRealmProxyInterface) standaloneObject).realmSet$downloadedBytes(((DownloadRealmRealmProxyInterface) realmObject).realmGet$downloadedBytes());
        ((DownloadRealmRealmProxyInterface) standaloneObject).realmSet$speed(((DownloadRealmRealmProxyInterface) realmObject).realmGet$speed());
        ((DownloadRealmRealmProxyInterface) standaloneObject).realmSet$complete(((DownloadRealmRealmProxyInterface) realmObject).realmGet$complete());
        ((DownloadRealmRealmProxyInterface) standaloneObject).realmSet$dateAdded(((DownloadRealmRealmProxyInterface) realmObject).realmGet$dateAdded());
        ((DownloadRealmRealmProxyInterface) standaloneObject).realmSet$unsuccessful(((DownloadRealmRealmProxyInterface) realmObject).realmGet$unsuccessful());
        // The result holds values copied at this moment; later changes to the managed row do not
        // reach it.
        return standaloneObject;
    }

    /**
     * Checks isValid first, so an object with no valid row prints a fixed text instead of running
     * the getters, each of which starts with realm.checkIfValid.
     */
    @Override
    public String toString() {
        if (!isValid()) {
            return "Invalid object";
        }
        // Produces text such as DownloadRealm = [{id:3},{filename:null},...] with one brace group
        // per field, in FIELD_NAMES order.
        StringBuilder stringBuilder = new StringBuilder("DownloadRealm = [");
        stringBuilder.append("{id:");
        stringBuilder.append(realmGet$id());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{filename:");
        stringBuilder.append(realmGet$filename());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{path:");
        stringBuilder.append(realmGet$path());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{downloadingFrom:");
        stringBuilder.append(realmGet$downloadingFrom());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{totalBytes:");
        stringBuilder.append(realmGet$totalBytes());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{downloadedBytes:");
        stringBuilder.append(realmGet$downloadedBytes());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{speed:");
        stringBuilder.append(realmGet$speed());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{complete:");
        stringBuilder.append(realmGet$complete());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{dateAdded:");
        // StringBuilder prints a null Date as null; otherwise the Date's own toString text is
        // used.
        stringBuilder.append(realmGet$dateAdded());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{unsuccessful:");
        stringBuilder.append(realmGet$unsuccessful());
        stringBuilder.append("}");
        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    /**
     * Built from the same three values that equals compares, so two proxies on the same row in the
     * same file produce the same hash.
     */
    @Override
    public int hashCode() {
        String realmName = realm.getPath();
        String tableName = row.getTable().getName();
        long rowIndex = row.getIndex();

        // Standard 17/31 mixing. Each null part adds 0 instead of calling hashCode on null.
        int result = 17;
        result = 31 * result + ((realmName != null) ? realmName.hashCode() : 0);
        result = 31 * result + ((tableName != null) ? tableName.hashCode() : 0);
        // Folds the 64-bit row index into an int by XORing its high half into its low half. For
        // example, row 5 adds 5, while row 4294967296 (1 shifted left by 32) folds to 1.
        result = 31 * result + (int) (rowIndex ^ (rowIndex >>> 32));
        return result;
    }

    /**
     * Two proxies are equal when they point at the same row index of the same table in a Realm
     * with the same path; field values are not compared.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact-class check means a plain standalone DownloadRealm is never equal to a proxy,
        // even when every field matches.
        if (o == null || getClass() != o.getClass()) return false;

        DownloadRealmRealmProxy aDownloadRealm = (DownloadRealmRealmProxy)o;

        String path = realm.getPath();
        String otherPath = aDownloadRealm.realm.getPath();
        // Null-safe comparison: two null paths count as equal, and a single null counts as
        // different.
        if (path != null ? !path.equals(otherPath) : otherPath != null) return false;

        String tableName = row.getTable().getName();
        String otherTableName = aDownloadRealm.row.getTable().getName();
        if (tableName != null ? !tableName.equals(otherTableName) : otherTableName != null) return false;

        // Compared last, because a row index only identifies a row within a given file and table.
        if (row.getIndex() != aDownloadRealm.row.getIndex()) return false;

        return true;
    }

}
