/*
 * Maps entity objects to and from SQLite rows through an IDbAnnotationParser, which gives each
 * class a table name and a column map. Each map key is handed to ReflectUtil as the field
 * identifier, and each value gives the column name and Java type. Writes turn objects into
 * ContentValues and run insertWithOnConflict, update or delete. Reads run either a
 * QueryParam-built query or a raw SQL string, then walk the cursor into new entity instances or
 * plain ContentValues rows. Most failures are logged and become -1, 0 or null, but deleteEntity
 * lets exceptions reach its caller.
 */
package com.zentano.pcdatabase;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.zentano.pcdatabase.annotation.parse.IDbAnnotationParser;
import com.zentano.pcdatabase.annotation.parse.result.DbColumnParseResult;
import com.zentano.pcdatabase.param.QueryParam;
import com.zentano.pccommon.utils.ReflectUtil;
import com.zentano.pclogger.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

class DbInjector {

    private static final String TAG = "DbInjector";
    /**
     * Joins a List field into one TEXT column on write and splits it on read: ["a", "b"] is stored
     * as "a;b" and read back as ["a", "b"].
     */
    private static final String SPLIT_RAW = ";";

    /**
     * Returns -1 if any argument is null, the list is empty, or the parser has no column map or
     * table name for the class. Otherwise it returns the row id of the last insert only. With
     * CONFLICT_IGNORE a skipped row yields -1. An exception also yields -1; rows inserted before it
     * are not undone here.
     */
    public static long insertEntity(IDbAnnotationParser parser, SQLiteDatabase database, List<?> objectList, IPcDatabase.InsertType insertType) {

        if (parser == null || database == null || objectList == null || objectList.isEmpty() || insertType == null) {
            return -1;
        }

        // The first element's class chooses the table and column map for the whole list, and is
        // also the class passed to ReflectUtil when reading every object's fields.
        Class<?> clazz = objectList.get(0).getClass();
        Map<String, DbColumnParseResult> columnMap = parser.getDbColumnMap(clazz);
        String tableName = parser.getDbTableName(clazz);

        if (columnMap == null || TextUtils.isEmpty(tableName)) {
            return -1;
        }
        Set<Map.Entry<String, DbColumnParseResult>> entries = columnMap.entrySet();

        long result = -1;
        try {
            for (Object object : objectList) {
                ContentValues values = new ContentValues();
                for (Map.Entry<String, DbColumnParseResult> entry : entries) {
                    if (entry == null) {
                        continue;
                    }

                    String mapKey = entry.getKey();
                    DbColumnParseResult parseResult = entry.getValue();

                    // A null field value adds no key, so that column is left out of the INSERT and
                    // gets its table default or NULL.
                    Object fieldValue = ReflectUtil.getFiled(clazz, mapKey, object);
                    String columnName = parseResult.getColumnName();
                    insertValueIntoContentValues(values, columnName, fieldValue);
                }

                // IGNORE skips a row that clashes on a unique key. REPLACE deletes the clashing
                // row and inserts the new one. Each pass overwrites result, so only the last id
                // survives.
                switch (insertType) {
                    case TYPE_INSERT_IGNORE_ON_CONFLICT:
                        result = database.insertWithOnConflict(tableName, null, values, SQLiteDatabase.CONFLICT_IGNORE);
                        break;
                    case TYPE_INSERT_REPLACE_ON_CONFLICT:
                        result = database.insertWithOnConflict(tableName, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                        break;

                }
            }
        } catch (Exception e) {
            Logger.e(TAG, e);
            result = -1;
        }

        return result;
    }

    /**
     * Does nothing if parser, database, values or clazz is null or the class has no table name. A
     * null where updates every row. The where string goes in with no bind arguments, and
     * exceptions are swallowed, so callers cannot tell whether rows changed.
     */
    public static void updateEntity(IDbAnnotationParser parser, SQLiteDatabase database, ContentValues values, Class<?> clazz, String where) {

        if (parser == null || database == null || values == null || clazz == null) {
            return;
        }

        String tableName = parser.getDbTableName(clazz);
        if (TextUtils.isEmpty(tableName)) {
            return;
        }

        try {
            database.update(tableName, values, where, null);
        } catch (Exception e) {
            Logger.e(TAG, e);
        }
    }

    /**
     * Checks no argument for null, and exceptions reach the caller. Returns 0 when the class has
     * no table name, else the number of rows removed; a null where deletes every row.
     */
    public static int deleteEntity(IDbAnnotationParser parser, Class<?> clazz, SQLiteDatabase database, String where) {

        String tableName = parser.getDbTableName(clazz);
        if (TextUtils.isEmpty(tableName)) {
            return 0;
        }

        return database.delete(tableName, where, null);
    }

    public static <T> List<T> getEntity(IDbAnnotationParser parser, Class<T> clazz, SQLiteDatabase database, QueryParam queryParam) {
        if (parser == null || clazz == null || database == null) {
            return null;
        }

        // A default QueryParam replaces null, because the private overload treats a null
        // QueryParam as the signal to run raw SQL.
        if (queryParam == null) {
            queryParam = new QueryParam();
        }
        return getEntity(parser, clazz, database, queryParam, null);
    }

    public static <T> List<T> getEntity(IDbAnnotationParser parser, Class<T> clazz, SQLiteDatabase database, String sql) {
        if (parser == null || clazz == null || database == null || TextUtils.isEmpty(sql)) {
            return null;
        }

        return getEntity(parser, clazz, database, null, sql);
    }

    /**
     * Builds one new T per cursor row and fills each mapped field it can read. Returns null, not
     * an empty list, when there is no column map, when there are no rows, or when anything in the
     * try throws. The cursor is closed in every case.
     */
    private static <T> List<T> getEntity(IDbAnnotationParser parser, Class<T> clazz, SQLiteDatabase database, QueryParam queryParam, String sql) {

        Cursor cursor = null;
        Map<String, DbColumnParseResult> columnMap = parser.getDbColumnMap(clazz);
        if (columnMap == null) {
            return null;
        }

        List<T> tList = null;
        try {
            if (queryParam == null) {
                cursor = database.rawQuery(sql, null);
            } else {
                String tableName = parser.getDbTableName(clazz);
                cursor = database.query(queryParam.isDistinct(), tableName,
                        queryParam.getColumns(), queryParam.getSelection(), queryParam.getSelectionArgs()
                        , queryParam.getGroupBy(), queryParam.getHaving(), queryParam.getOrderBy(), queryParam.getLimit());
            }

            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }

            Set<Map.Entry<String, DbColumnParseResult>> entries = columnMap.entrySet();
            tList = new ArrayList<>();
            do {
                T t = ReflectUtil.newInstance(clazz);
                for (Map.Entry<String, DbColumnParseResult> entry : entries) {
                    if (entry == null) {
                        continue;
                    }

                    String mapKey = entry.getKey();
                    DbColumnParseResult parseResult = entry.getValue();
                    Object fieldValue = getValueFromCursor(cursor, parseResult.getColumnName(), parseResult.getColumnType());
                    // A null read (a NULL column in a boxed field, an empty List column, an
                    // unhandled type or a read error) leaves the field as the new instance had it.
                    if (fieldValue != null) {
                        ReflectUtil.setField(clazz, mapKey, t, fieldValue);
                    }
                }
                // A null instance is skipped, so the list can then hold fewer entries than the
                // cursor had rows.
                if (t != null) {
                    tList.add(t);
                }

            } while (cursor.moveToNext());
        } catch (Exception e) {
            Logger.e(TAG, e);
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return tList;
    }

    /**
     * 获取cursor返回的信息
     */
    public static List<ContentValues> getContent(IDbAnnotationParser parser, Class<?> clazz, SQLiteDatabase database, QueryParam queryParam) {

        // A null QueryParam becomes a default one so that the private overload takes its
        // structured-query branch.
        if (parser == null || clazz == null || database == null) {
            return null;
        }

        if (queryParam == null) {
            queryParam = new QueryParam();
        }

        return getContent(parser, clazz, database, queryParam, null);
    }


    /**
     * 获取cursor返回的信息
     */
    public static List<ContentValues> getContent(SQLiteDatabase database, String sql) {

        if (database == null || TextUtils.isEmpty(sql)) {
            return null;
        }

        // Parser and class stay null here; the private overload uses them only on its QueryParam
        // branch, which a null QueryParam skips.
        return getContent(null, null, database, null, sql);
    }

    /**
     * Copies every cursor row into a ContentValues keyed by the result's column names, with no
     * reflection, so computed results such as COUNT(*) stay readable. Returns null for no rows or
     * on any exception, and always closes the cursor.
     */
    private static List<ContentValues> getContent(IDbAnnotationParser parser, Class<?> clazz, SQLiteDatabase database, QueryParam queryParam, String sql) {

        Cursor cursor = null;

        List<ContentValues> valuesList = null;
        try {
            if (queryParam == null) {
                cursor = database.rawQuery(sql, null);
            } else {
                String tableName = parser.getDbTableName(clazz);
                cursor = database.query(queryParam.isDistinct(), tableName,
                        queryParam.getColumns(), queryParam.getSelection(), queryParam.getSelectionArgs()
                        , queryParam.getGroupBy(), queryParam.getHaving(), queryParam.getOrderBy(), queryParam.getLimit());
            }

            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }

            valuesList = new ArrayList<>();
            do {
                ContentValues values = new ContentValues();

                int count = cursor.getColumnCount();
                for (int i = 0; i < count; i++) {
                    insertValueIntoContentValues(values, cursor, i);
                }
                valuesList.add(values);
            } while (cursor.moveToNext());

        } catch (Exception e) {
            Logger.e(TAG, e);
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return valuesList;
    }

    /**
     * Picks the put by the cursor's runtime type: INTEGER becomes Long and FLOAT becomes Double,
     * so a column holding 5 is read back as a Long of 5, not an Integer.
     */
    private static void insertValueIntoContentValues(ContentValues values, Cursor cursor, int columnIndex) {
        int type = cursor.getType(columnIndex);
        String key = cursor.getColumnName(columnIndex);

        if (TextUtils.isEmpty(key)) {
            return;
        }

        switch (type) {
            case Cursor.FIELD_TYPE_BLOB:
                values.put(key, cursor.getBlob(columnIndex));
                break;
            case Cursor.FIELD_TYPE_FLOAT:
                values.put(key, cursor.getDouble(columnIndex));
                break;
            case Cursor.FIELD_TYPE_INTEGER:
                values.put(key, cursor.getLong(columnIndex));
                break;
            case Cursor.FIELD_TYPE_STRING:
                values.put(key, cursor.getString(columnIndex));
                break;
            // NULL values are not put, so containsKey is false for that column.
            case Cursor.FIELD_TYPE_NULL:
            default:
                break;
        }
    }

    private static void insertValueIntoContentValues(ContentValues values, String columnName, Object fieldValue) {
        // Null values and types not listed below, such as Short or an enum, add no key, so the
        // column is omitted from the row.
        if (fieldValue == null) {
            return;
        }

        try {
            if (fieldValue instanceof Long) {
                values.put(columnName, (long) fieldValue);
            } else if (fieldValue instanceof Integer) {
                values.put(columnName, (int) fieldValue);
            } else if (fieldValue instanceof Double) {
                values.put(columnName, (double) fieldValue);
            } else if (fieldValue instanceof Float) {
                values.put(columnName, (float) fieldValue);
            } else if (fieldValue instanceof String) {
                values.put(columnName, (String) fieldValue);
            } else if (fieldValue instanceof Boolean) {
                values.put(columnName, (boolean) fieldValue);
            } else if (fieldValue instanceof byte[]) {
                values.put(columnName, (byte[]) fieldValue);
            } else if (fieldValue instanceof List) {
                List<String> strings = (List<String>) fieldValue;
                StringBuilder builder = new StringBuilder();
                int size = strings.size(), index = 0;

                for (String str : strings) {
                    index++;

                    builder.append(str);
                    if (index < size) {
                        builder.append(SPLIT_RAW);
                    }
                }
                values.put(columnName, builder.toString());
            }
        } catch (Exception e) {
            Logger.e(TAG, e);
        }
    }

    /**
     * Reads one column as the field type the parser recorded. Returns null for unhandled types,
     * for a logged read error, and for NULL in a non-primitive field.
     */
    private static Object getValueFromCursor(Cursor cursor, String columnName, Class<?> type) {

        try {
            int columnIndex = cursor.getColumnIndex(columnName);
            // A NULL column leaves a boxed field null. Primitive fields still read NULL as 0 or
            // false.
            if (!type.isPrimitive() && cursor.isNull(columnIndex)) {
                return null;
            }
            if (Integer.class.equals(type) || int.class.equals(type)) {
                return cursor.getInt(columnIndex);
            } else if (Long.class.equals(type) || long.class.equals(type)) {
                return cursor.getLong(columnIndex);
            } else if (Double.class.equals(type) || double.class.equals(type)) {
                return cursor.getDouble(columnIndex);
            } else if (Float.class.equals(type) || float.class.equals(type)) {
                return cursor.getFloat(columnIndex);
            } else if (String.class.equals(type)) {
                return cursor.getString(columnIndex);
            } else if (Boolean.class.equals(type) || boolean.class.equals(type)) {
                // Only 1 maps to true; 0, 2 or any other value gives false. A Boolean put on
                // insert is stored as 1 or 0, so it round-trips.
                return cursor.getInt(columnIndex) == 1;
            } else if (byte[].class.equals(type)) {
                return cursor.getBlob(columnIndex);
            } else if (List.class.equals(type)) {
                // Arrays.asList gives a fixed-size list, so add or remove on the loaded field
                // throws. split also drops trailing empty elements: ["a", ""] stored as "a;" reads
                // back as ["a"].
                String value = cursor.getString(columnIndex);
                if (!TextUtils.isEmpty(value)) {
                    return Arrays.asList(value.split(SPLIT_RAW));
                } else {
                    return null;
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, e);
        }

        return null;
    }


}
