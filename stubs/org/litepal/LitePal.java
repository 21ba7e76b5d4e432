// Small working replacement for the LitePal ORM (org.litepal) over Android's SQLite: the database
// file is "litepal.db" in the app's database folder; each model class has a table named after the
// class (lower case) with an "id" INTEGER PRIMARY KEY AUTOINCREMENT column and one column per
// non-static, non-transient field of type String, int, long, boolean, float or double (or boxed),
// created on first use.
package org.litepal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.litepal.annotation.Column;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class LitePal {
    private static Context context;
    private static SQLiteDatabase database;

    /**
     * No litepal.xml is read, so there is no configured name, version or class list as in LitePal.
     */
    public static synchronized void initialize(Context context) {
        LitePal.context = context.getApplicationContext();
        database = null;
    }

    private static synchronized SQLiteDatabase database() {
        if (database == null) {
            database = context.openOrCreateDatabase("litepal.db", Context.MODE_PRIVATE, null);
        }
        return database;
    }

    /** The model class's columns, in declaration order. */
    private static List<Field> columns(Class<?> modelClass) {
        List<Field> columns = new ArrayList<>();
        for (Field field : modelClass.getDeclaredFields()) {
            int modifiers = field.getModifiers();
            if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers)
                    && sqlType(field.getType()) != null) {
                field.setAccessible(true);
                columns.add(field);
            }
        }
        return columns;
    }

    /** Creates the model class's table if it doesn't exist yet and returns its name. */
    private static String table(Class<?> modelClass) {
        String table = modelClass.getSimpleName().toLowerCase(Locale.ROOT);
        // An existing table is never altered, so a field added later gets no column, whereas
        // LitePal upgrades tables when the configured version rises.
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + table
                + " (id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field field : columns(modelClass)) {
            Column column = field.getAnnotation(Column.class);
            sql.append(", ").append(field.getName()).append(' ').append(sqlType(field.getType()))
                    .append(column != null && column.unique() ? " UNIQUE" : "");
        }
        database().execSQL(sql.append(')').toString());
        return table;
    }

    /**
     * Field types not listed here give null and are left out of the table, unlike LitePal, which
     * also maps types such as Date, short, char and byte[].
     */
    private static String sqlType(Class<?> type) {
        if (type == String.class) {
            return "TEXT";
        } else if (type == float.class || type == Float.class
                || type == double.class || type == Double.class) {
            return "REAL";
        } else if (type == int.class || type == Integer.class || type == long.class
                || type == Long.class || type == boolean.class || type == Boolean.class) {
            return "INTEGER";
        }
        return null;
    }

    /**
     * Stores the model as a new row (for LitePalSupport.save()); a null field gets its column's
     * defaultValue. Returns false when the row can't be stored, e.g. when it breaks a unique column.
     */
    public static boolean insert(Object model) {
        ContentValues values = new ContentValues();
        try {
            for (Field field : columns(model.getClass())) {
                Object value = field.get(model);
                Column column = field.getAnnotation(Column.class);
                if (value == null && column != null && !column.defaultValue().isEmpty()) {
                    value = column.defaultValue();
                }
                if (value instanceof Boolean) {
                    values.put(field.getName(), (Boolean) value);
                } else if (value instanceof Float || value instanceof Double) {
                    values.put(field.getName(), ((Number) value).doubleValue());
                } else if (value instanceof Number) {
                    values.put(field.getName(), ((Number) value).longValue());
                } else if (value != null) {
                    values.put(field.getName(), value.toString());
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return database().insert(table(model.getClass()), null, values) != -1;
    }

    /**
     * Takes no row ids, unlike LitePal's findAll, which can also be limited to given ids.
     */
    public static <T> List<T> findAll(Class<T> modelClass) {
        List<T> rows = new ArrayList<>();
        List<Field> columns = columns(modelClass);
        try (Cursor cursor = database().query(table(modelClass), null, null, null, null, null, "id")) {
            Constructor<T> constructor = modelClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            while (cursor.moveToNext()) {
                T row = constructor.newInstance();
                for (Field field : columns) {
                    int i = cursor.getColumnIndex(field.getName());
                    Class<?> type = field.getType();
                    if (i < 0 || cursor.isNull(i)) {
                        continue;
                    } else if (type == String.class) {
                        field.set(row, cursor.getString(i));
                    } else if (type == int.class || type == Integer.class) {
                        field.set(row, cursor.getInt(i));
                    } else if (type == long.class || type == Long.class) {
                        field.set(row, cursor.getLong(i));
                    } else if (type == boolean.class || type == Boolean.class) {
                        field.set(row, cursor.getInt(i) != 0);
                    } else if (type == float.class || type == Float.class) {
                        field.set(row, cursor.getFloat(i));
                    } else {
                        field.set(row, cursor.getDouble(i));
                    }
                }
                rows.add(row);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return rows;
    }

    /**
     * Deletes the rows matching conditions[0] (a where clause with ? placeholders) bound to the
     * remaining conditions, or all rows when no condition is given; returns the number deleted.
     */
    public static int deleteAll(Class<?> modelClass, String... conditions) {
        String where = conditions.length > 0 ? conditions[0] : null;
        String[] args = conditions.length > 1
                ? Arrays.copyOfRange(conditions, 1, conditions.length) : null;
        return database().delete(table(modelClass), where, args);
    }
}
