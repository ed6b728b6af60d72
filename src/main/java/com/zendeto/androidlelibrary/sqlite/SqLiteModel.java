package com.zendeto.androidlelibrary.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of one of the library's tables. Each record class names its table and moves its fields
 * to and from the row; this class loads, lists, counts, saves and deletes rows, with values
 * passed as SQL parameters.
 */
public abstract class SqLiteModel<T extends SqLiteModel<T>> {

    private static final String TAG = "SqLiteModel";

    /** The row id; 0 until the record is saved or when it was not loaded from the table. */
    protected long id;

    /** The name of the record's table. */
    protected abstract String getTableName();

    /** A new empty record of the same class. */
    protected abstract T newRecord();

    /** Puts the record's fields, all but the id, into values. */
    protected abstract void putValues(ContentValues values);

    /** Reads the record's fields, all but the id, from the cursor's current row. */
    protected abstract void readValues(Cursor cursor);

    /**
     * The row id.
     */
    public long getId() {
        return id;
    }

    /**
     * All rows that match the selection, in the order they were added. The list is never null
     * and may be changed by the caller.
     */
    public List<T> load(Context context, String selection, String[] selectionArgs) {
        return load(context, selection, selectionArgs, 0, null);
    }

    /**
     * Rows that match the selection (null for all), at most limit of them (0 for no limit),
     * in the given order (null for the order they were added). The list is never null and may
     * be changed by the caller.
     */
    public List<T> load(Context context, String selection, String[] selectionArgs, int limit, String orderBy) {
        List<T> records = new ArrayList<>();
        try (Cursor cursor = SQLiteHelper.getDatabase(context).query(getTableName(), null, selection, selectionArgs,
                null, null, orderBy == null ? "Id" : orderBy, limit > 0 ? String.valueOf(limit) : null)) {
            while (cursor.moveToNext()) {
                T record = newRecord();
                record.id = cursor.getLong(cursor.getColumnIndexOrThrow("Id"));
                record.readValues(cursor);
                records.add(record);
            }
        }
        return records;
    }

    /**
     * The first limit rows (0 for all), oldest first.
     */
    public List<T> list(Context context, int limit) {
        return load(context, null, null, limit, null);
    }

    /**
     * The first limit rows (0 for all) that match the selection, oldest first.
     */
    public List<T> list(Context context, int limit, String selection, String[] selectionArgs) {
        return load(context, selection, selectionArgs, limit, null);
    }

    /**
     * The number of rows in the table.
     */
    public long count(Context context) {
        return DatabaseUtils.queryNumEntries(SQLiteHelper.getDatabase(context), getTableName());
    }

    /**
     * Writes the record: a loaded or saved record updates its own row, a new one is added and
     * takes the new row's id.
     */
    public void save(Context context) {
        ContentValues values = new ContentValues();
        putValues(values);
        if (id > 0) {
            int updated = SQLiteHelper.getDatabase(context).update(getTableName(), values, "Id = ?",
                    new String[]{String.valueOf(id)});
            if (updated > 0) {
                return;
            }
        }
        id = SQLiteHelper.getDatabase(context).insert(getTableName(), null, values);
    }

    /**
     * Deletes this record's row. A record that has no row (a new one) clears the whole table
     * instead. Returns whether any row was deleted.
     */
    public boolean delete(Context context) {
        if (id > 0) {
            return SQLiteHelper.getDatabase(context).delete(getTableName(), "Id = ?",
                    new String[]{String.valueOf(id)}) > 0;
        }
        return SQLiteHelper.getDatabase(context).delete(getTableName(), "1", null) > 0;
    }
}
