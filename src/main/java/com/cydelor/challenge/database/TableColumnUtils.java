/*
 * Builds SQLite schema pieces from annotations: a table name taken from a Table annotation or
 * derived from the class name, and a column definition string read from a static field and its
 * Column annotation.
 */
package com.cydelor.challenge.database;

import android.text.TextUtils;

import java.lang.reflect.Field;
import java.util.Locale;

final class TableColumnUtils {
    private TableColumnUtils() {
    }

    /**
     * An empty Table value falls back to the pluralized simple class name, so a class UserEvent
     * becomes "userevents".
     */
    static String getTableName(Class<?> clz, Table table) {
        String tableName = table.value();
        if (TextUtils.isEmpty(tableName)) {
            tableName = pluralize(clz.getSimpleName());
        }
        return tableName;
    }


    /**
     * Lower-cases the word and turns it into a simple English plural,
     * e.g. day - days, key - keys, city - cities, user - users.
     */
    static String pluralize(String word) {
        word = word.toLowerCase(Locale.US);
        // Words already ending in s are returned unchanged, so "class" stays "class"; the
        // vowel-plus-y cases must run before the bare y rule, which would otherwise turn "day"
        // into "daies".
        if (word.endsWith("s")) {return word;}
        if (word.endsWith("ay")) {return word.replaceAll("ay$", "ays");}
        if (word.endsWith("ey")) {return word.replaceAll("ey$", "eys");}
        if (word.endsWith("oy")) {return word.replaceAll("oy$", "oys");}
        if (word.endsWith("uy")) {return word.replaceAll("uy$", "uys");}
        if (word.endsWith("y")) {return word.replaceAll("y$", "ies");}

        return word + "s";
    }


    static String getColumnConstraint(Field field, Column column) throws IllegalAccessException {
        StringBuilder constraintBuilder = new StringBuilder();

        // field.get(null) reads a static field, and its value becomes the column name; an instance
        // field makes this throw. Clauses follow in a fixed order: type, a default for INTEGER
        // only, then PRIMARY KEY, NOT NULL and UNIQUE.
        constraintBuilder.append(field.get(null))
                .append(" ").append(column.type());
        if (column.type() == Column.FieldType.INTEGER) {
            constraintBuilder.append(" default ").append(column.defaultValue());
        }

        if (column.primaryKey()) {
            constraintBuilder.append(" PRIMARY KEY");
        }

        if (column.notNull()) {
            constraintBuilder.append(" NOT NULL");
        }

        if (column.unique()) {
            constraintBuilder.append(" UNIQUE");
        }
        return constraintBuilder.toString();
    }

}
