/*
 * Field annotation kept at run time that gives a column's SQL type, primary key, not-null and
 * unique flags, an integer default and a since value (default 1); DataBaseTables marks its
 * column-name constants with it.
 */
package com.cydelor.challenge.database;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 数据库字段注解类
 */

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {

  FieldType type();
  boolean primaryKey() default false;
  boolean notNull() default false;
  boolean unique() default false;
  int defaultValue() default 0;
  int since() default 1;

  enum FieldType {
    NULL,
    INTEGER,
    FLOAT,
    TEXT,
    BLOB,
    REAL
  }
}
