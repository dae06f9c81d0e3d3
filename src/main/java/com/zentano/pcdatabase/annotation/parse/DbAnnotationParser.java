/*
 * Turns annotated entity classes into table and column metadata in initDbConfig, then serves that
 * metadata by class: table name, per-field column map and SQL. getCreateSql gives one create
 * statement per registered table. getUpdateSql compares each table's and column's addedVersion
 * with a stored version to build the migration. Both maps are keyed by the same classes and filled
 * together, so every registered table has a column map. Null classes and classes without @DbEntity
 * are skipped. Registering a class again replaces its metadata but keeps its original position.
 */
package com.zentano.pcdatabase.annotation.parse;

import com.zentano.pcdatabase.annotation.DbEntity;
import com.zentano.pcdatabase.annotation.DbFiled;
import com.zentano.pcdatabase.annotation.parse.result.DbColumnParseResult;
import com.zentano.pcdatabase.annotation.parse.result.DbTableParseResult;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads {@link DbEntity} classes and their {@link DbFiled} fields. The column map is keyed by field
 * name; an empty table or column name falls back to the class's simple name or the field's name.
 */
public class DbAnnotationParser implements IDbAnnotationParser {

    /**
     * LinkedHashMap keeps registration order, which sets the order of the create and update
     * statements.
     */
    private final Map<Class<?>, DbTableParseResult> mTables = new LinkedHashMap<>();
    /**
     * Each inner map keeps the order in which getDeclaredFields returned the fields, and that
     * becomes the column order in create table.
     */
    private final Map<Class<?>, Map<String, DbColumnParseResult>> mColumns = new LinkedHashMap<>();

    @Override
    public void initDbConfig(Class<?>... cls) {
        for (Class<?> c : cls) {
            DbEntity entity = c == null ? null : c.getAnnotation(DbEntity.class);
            if (entity == null) {
                continue;
            }
            DbTableParseResult table = new DbTableParseResult();
            // For example, class User with an empty tableName gives table User.
            table.setTableName(entity.tableName().isEmpty() ? c.getSimpleName() : entity.tableName());
            table.setAddedVersion(entity.addedVersion());

            Map<String, DbColumnParseResult> columns = new LinkedHashMap<>();
            // Declared fields only, as ReflectUtil reads and writes them
            for (Field field : c.getDeclaredFields()) {
                DbFiled filed = field.getAnnotation(DbFiled.class);
                if (filed == null) {
                    continue;
                }
                DbColumnParseResult column = new DbColumnParseResult();
                column.setColumnName(filed.dbColumnName().isEmpty() ? field.getName() : filed.dbColumnName());
                column.setColumnType(field.getType());
                column.setAddedVersion(filed.addedVersion());
                column.setUnique(filed.isUnique());
                // Keyed by Java field name rather than column name, so a field mapped to a
                // different column is still found by its field name.
                columns.put(field.getName(), column);
            }
            mTables.put(c, table);
            mColumns.put(c, columns);
        }
    }

    @Override
    public Map<String, DbColumnParseResult> getDbColumnMap(Class<?> cls) {
        return mColumns.get(cls);
    }

    @Override
    public String getDbTableName(Class<?> cls) {
        DbTableParseResult table = mTables.get(cls);
        return table == null ? null : table.getTableName();
    }

    @Override
    public String[] getCreateSql() {
        List<String> sqls = new ArrayList<>();
        for (Class<?> c : mTables.keySet()) {
            sqls.add(createTableSql(c));
        }
        return sqls.toArray(new String[0]);
    }

    /**
     * Tables added after lastVersion are created whole; columns added after it join older tables,
     * a unique one through a unique index since SQLite cannot add a unique column.
     */
    @Override
    public String[] getUpdateSql(int lastVersion) {
        List<String> sqls = new ArrayList<>();
        for (Map.Entry<Class<?>, DbTableParseResult> entry : mTables.entrySet()) {
            String tableName = entry.getValue().getTableName();
            // For example, with lastVersion 2 a table added in version 3 gets one full create
            // statement and none of the per-column alter statements.
            if (entry.getValue().getAddedVersion() > lastVersion) {
                sqls.add(createTableSql(entry.getKey()));
                continue;
            }
            for (DbColumnParseResult column : mColumns.get(entry.getKey()).values()) {
                // Columns at or below lastVersion already exist. With lastVersion 2, a column
                // added in version 3 becomes an alter statement.
                if (column.getAddedVersion() <= lastVersion) {
                    continue;
                }
                // For example, table user and an int field age give "alter table user add column
                // age integer".
                sqls.add("alter table " + tableName + " add column " + column.getColumnName() + " " + sqlType(column.getColumnType()));
                if (column.isUnique()) {
                    // The index is named table_column, for example user_phone; "if not exists"
                    // lets a rerun skip an index that is already there.
                    sqls.add("create unique index if not exists " + tableName + "_" + column.getColumnName()
                            + " on " + tableName + "(" + column.getColumnName() + ")");
                }
            }
        }
        return sqls.toArray(new String[0]);
    }

    private String createTableSql(Class<?> c) {
        // "if not exists" lets the statement run against a database that already has the table.
        StringBuilder builder = new StringBuilder("create table if not exists ")
                .append(mTables.get(c).getTableName()).append(" (");
        // Suppresses the comma before the first column. For example, a unique String name and an
        // int age give "create table if not exists user (name text unique, age integer)".
        boolean first = true;
        for (DbColumnParseResult column : mColumns.get(c).values()) {
            if (!first) {
                builder.append(", ");
            }
            first = false;
            builder.append(column.getColumnName()).append(' ').append(sqlType(column.getColumnType()));
            if (column.isUnique()) {
                builder.append(" unique");
            }
        }
        return builder.append(')').toString();
    }

    // Storage class for the field types that DbInjector reads and writes
    private static String sqlType(Class<?> type) {
        // Booleans are stored as integer, floats and doubles as real and byte arrays as blob;
        // every other type, String included, falls to text.
        if (type == int.class || type == Integer.class || type == long.class || type == Long.class
                || type == boolean.class || type == Boolean.class) {
            return "integer";
        } else if (type == float.class || type == Float.class || type == double.class || type == Double.class) {
            return "real";
        } else if (type == byte[].class) {
            return "blob";
        }
        return "text";
    }
}
