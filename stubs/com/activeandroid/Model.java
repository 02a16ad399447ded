// A stand-in for the ActiveAndroid ORM: the base class of a stored record. A subclass names its
// table with @Table and its stored fields with @Column, and keeps a no-argument constructor.
package com.activeandroid;

import android.database.sqlite.SQLiteDatabase;

public abstract class Model {
    private Long id;

    /** The row id, or null while the record has not been saved. */
    public final Long getId() {
        return id;
    }

    final void setId(Long id) {
        this.id = id;
    }

    /** Inserts the record, or updates its row when it was saved or loaded before; returns the row id. */
    public final Long save() {
        TableInfo info = TableInfo.of(getClass());
        SQLiteDatabase db = ActiveAndroid.getDatabase();
        if (id == null) {
            long rowId = db.insertOrThrow(TableInfo.quote(info.tableName), null, info.toValues(this));
            id = rowId;
        } else {
            int updated = db.update(TableInfo.quote(info.tableName), info.toValues(this),
                    TableInfo.quote(TableInfo.ID_COLUMN) + " = ?", new String[]{String.valueOf(id)});
            if (updated == 0) {
                android.content.ContentValues values = info.toValues(this);
                values.put(TableInfo.ID_COLUMN, id);
                db.insertOrThrow(TableInfo.quote(info.tableName), null, values);
            }
        }
        return id;
    }

    /** Removes the record's row; the record can be saved again as a new row. */
    public final void delete() {
        if (id == null) return;
        TableInfo info = TableInfo.of(getClass());
        ActiveAndroid.getDatabase().delete(TableInfo.quote(info.tableName),
                TableInfo.quote(TableInfo.ID_COLUMN) + " = ?", new String[]{String.valueOf(id)});
        id = null;
    }
}
