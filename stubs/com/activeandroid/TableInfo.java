// A stand-in for the ActiveAndroid ORM: the table and columns of a Model class, read from its
// @Table and @Column annotations, and the moves between fields, ContentValues and Cursor rows.
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class TableInfo {
    static final String ID_COLUMN = "Id";

    private static final Map<Class<?>, TableInfo> INFOS = new HashMap<>();
    private static final Set<Class<?>> CREATED = new HashSet<>();

    final String tableName;
    private final Class<? extends Model> type;
    private final List<Field> fields = new ArrayList<>();
    private final List<String> columnNames = new ArrayList<>();

    private TableInfo(Class<? extends Model> type) {
        this.type = type;
        Table table = type.getAnnotation(Table.class);
        if (table == null) {
            throw new IllegalArgumentException(type.getName() + " has no @Table annotation");
        }
        tableName = table.name();
        for (Class<?> c = type; c != null && c != Model.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                Column column = field.getAnnotation(Column.class);
                if (column == null || Modifier.isStatic(field.getModifiers())) continue;
                field.setAccessible(true);
                fields.add(field);
                columnNames.add(column.name().isEmpty() ? field.getName() : column.name());
            }
        }
    }

    /** The table of a record class, created in the database on its first use. */
    static synchronized TableInfo of(Class<? extends Model> type) {
        TableInfo info = INFOS.get(type);
        if (info == null) {
            info = new TableInfo(type);
            INFOS.put(type, info);
        }
        if (!CREATED.contains(type)) {
            info.createTable(ActiveAndroid.getDatabase());
            CREATED.add(type);
        }
        return info;
    }

    /** The stored records of a class in the order they were first saved, at most limit rows when it is not null. */
    public static <T extends Model> List<T> select(Class<T> type, String limit) {
        TableInfo info = of(type);
        List<T> rows = new ArrayList<>();
        try (Cursor cursor = ActiveAndroid.getDatabase().query(quote(info.tableName), null, null, null,
                null, null, quote(ID_COLUMN) + " ASC", limit)) {
            while (cursor.moveToNext()) {
                rows.add(info.<T>fromCursor(cursor));
            }
        }
        return rows;
    }

    /** Called when the database is reopened: tables are checked again on their next use. */
    static synchronized void forget() {
        CREATED.clear();
    }

    private void createTable(SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ")
                .append(quote(tableName)).append(" (")
                .append(quote(ID_COLUMN)).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
        for (int i = 0; i < fields.size(); i++) {
            sql.append(", ").append(quote(columnNames.get(i))).append(' ')
                    .append(sqlType(fields.get(i)));
        }
        db.execSQL(sql.append(')').toString());
    }

    /** The record's column values, ready to be bound as parameters of an insert or update. */
    ContentValues toValues(Model record) {
        ContentValues values = new ContentValues();
        try {
            for (int i = 0; i < fields.size(); i++) {
                String name = columnNames.get(i);
                Object value = fields.get(i).get(record);
                if (value == null) values.putNull(name);
                else if (value instanceof String) values.put(name, (String) value);
                else if (value instanceof Integer) values.put(name, (Integer) value);
                else if (value instanceof Long) values.put(name, (Long) value);
                else if (value instanceof Short) values.put(name, (Short) value);
                else if (value instanceof Boolean) values.put(name, (Boolean) value ? 1 : 0);
                else if (value instanceof Double) values.put(name, (Double) value);
                else if (value instanceof Float) values.put(name, (Float) value);
                else if (value instanceof byte[]) values.put(name, (byte[]) value);
                else throw new IllegalArgumentException("Unsupported column type " + value.getClass());
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return values;
    }

    /** A new record of this class holding the cursor's current row. */
    <T extends Model> T fromCursor(Cursor cursor) {
        try {
            java.lang.reflect.Constructor<? extends Model> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            @SuppressWarnings("unchecked")
            T record = (T) constructor.newInstance();
            record.setId(cursor.getLong(cursor.getColumnIndexOrThrow(ID_COLUMN)));
            for (int i = 0; i < fields.size(); i++) {
                Field field = fields.get(i);
                int index = cursor.getColumnIndex(columnNames.get(i));
                if (index < 0) continue;
                Class<?> t = field.getType();
                if (cursor.isNull(index)) {
                    if (!t.isPrimitive()) field.set(record, null);
                    continue;
                }
                if (t == String.class) field.set(record, cursor.getString(index));
                else if (t == int.class || t == Integer.class) field.set(record, cursor.getInt(index));
                else if (t == long.class || t == Long.class) field.set(record, cursor.getLong(index));
                else if (t == short.class || t == Short.class) field.set(record, cursor.getShort(index));
                else if (t == boolean.class || t == Boolean.class) field.set(record, cursor.getInt(index) != 0);
                else if (t == double.class || t == Double.class) field.set(record, cursor.getDouble(index));
                else if (t == float.class || t == Float.class) field.set(record, cursor.getFloat(index));
                else if (t == byte[].class) field.set(record, cursor.getBlob(index));
            }
            return record;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot load a " + type.getName(), e);
        }
    }

    private static String sqlType(Field field) {
        Class<?> t = field.getType();
        if (t == String.class) return "TEXT";
        if (t == int.class || t == Integer.class || t == long.class || t == Long.class
                || t == short.class || t == Short.class || t == boolean.class || t == Boolean.class) {
            return "INTEGER";
        }
        if (t == double.class || t == Double.class || t == float.class || t == Float.class) return "REAL";
        if (t == byte[].class) return "BLOB";
        // This stub refuses any other field type, while ActiveAndroid also stores Model references
        // by their id and types that have a TypeSerializer.
        throw new IllegalArgumentException("Unsupported column type " + t.getName() + " of " + field.getName());
    }

    /** Table and column names come from the annotations; they are quoted as SQL identifiers. */
    static String quote(String identifier) {
        return '"' + identifier.replace("\"", "\"\"") + '"';
    }
}
