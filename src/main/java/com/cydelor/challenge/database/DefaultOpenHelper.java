package com.cydelor.challenge.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds the schema from the @Table classes nested in the subclass (DataBaseTables) and their
 * @Column fields: onCreate creates every table, onUpgrade adds the tables and columns whose since
 * is newer than the old version.
 */
public class DefaultOpenHelper extends SQLiteOpenHelper {

    public DefaultOpenHelper(Context context, String name, int version) {
        super(context, name, null, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (Class<?> clz : getTableClasses()) {
            createTable(db, clz);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (Class<?> clz : getTableClasses()) {
            Table table = clz.getAnnotation(Table.class);
            // A table newer than the old version is created whole, with all of its columns.
            if (table.since() > oldVersion) {
                createTable(db, clz);
                continue;
            }
            String tableName = TableColumnUtils.getTableName(clz, table);
            for (Field field : clz.getDeclaredFields()) {
                Column column = field.getAnnotation(Column.class);
                if (column != null && column.since() > oldVersion) {
                    db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN " + getConstraint(field, column));
                }
            }
        }
    }

    /**
     * The schema classes are nested in the concrete helper or one of its superclasses; DBHelper
     * opens an anonymous subclass of DataBaseTables, so the class chain is walked.
     */
    private List<Class<?>> getTableClasses() {
        List<Class<?>> tableClasses = new ArrayList<>();
        for (Class<?> clz = getClass(); clz != null && clz != SQLiteOpenHelper.class; clz = clz.getSuperclass()) {
            for (Class<?> declared : clz.getDeclaredClasses()) {
                if (declared.isAnnotationPresent(Table.class)) {
                    tableClasses.add(declared);
                }
            }
        }
        return tableClasses;
    }

    private void createTable(SQLiteDatabase db, Class<?> clz) {
        String tableName = TableColumnUtils.getTableName(clz, clz.getAnnotation(Table.class));
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(tableName).append(" (");
        boolean first = true;
        for (Field field : clz.getDeclaredFields()) {
            Column column = field.getAnnotation(Column.class);
            if (column == null) {
                continue;
            }
            if (!first) {
                sql.append(", ");
            }
            sql.append(getConstraint(field, column));
            first = false;
        }
        sql.append(")");
        db.execSQL(sql.toString());
    }

    private String getConstraint(Field field, Column column) {
        try {
            return TableColumnUtils.getColumnConstraint(field, column);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Column not readable: " + field.getName(), e);
        }
    }
}
