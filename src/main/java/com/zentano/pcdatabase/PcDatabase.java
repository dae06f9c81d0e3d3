/*
 * Exposes a SQLite database through IPcDatabase. DbHelper creates and upgrades the schema from the
 * parser's SQL. Each operation takes the helper's readable or writable database and delegates to
 * DbInjector, logging exceptions and returning null, -1 or 0. doTransaction runs a callback inside
 * one transaction on the writable database and gives it a TransactionDb bound to that same
 * database. That class adds no catch, so an exception from the callback reaches doTransaction,
 * which rolls back and rethrows.
 */
package com.zentano.pcdatabase;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zentano.pcdatabase.annotation.parse.IDbAnnotationParser;
import com.zentano.pcdatabase.param.QueryParam;
import com.zentano.pclogger.Logger;

import java.util.List;

public class PcDatabase implements IPcDatabase {

    private static final String TAG = "PcDatabase";
    private DbHelper mDbHelper;

    /**
     * The same parser that supplies create and upgrade statements is later handed to DbInjector
     * for every operation.
     */
    public static class DbHelper extends SQLiteOpenHelper {

        private IDbAnnotationParser mParser;

        public DbHelper(Context context, String dbName, int version, IDbAnnotationParser parser) {
            super(context, dbName, null, version);
            mParser = parser;
        }

        public IDbAnnotationParser getParser() {
            return mParser;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            if (db == null || mParser == null) {
                return;
            }
            // Statements run in array order, so a table must be created before anything that
            // depends on it.
            String[] sqls = mParser.getCreateSql();
            if (sqls == null) {
                return;
            }

            for (String sql : sqls) {
                db.execSQL(sql);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (db == null || mParser == null) {
                return;
            }
            // Only a strictly higher version runs migrations. getUpdateSql receives only the old
            // version, so it alone decides which statements bring the schema up to date.
            if (oldVersion >= newVersion) {
                return;
            }

            String[] sqls = mParser.getUpdateSql(oldVersion);
            if (sqls == null) {
                return;
            }

            for (String sql : sqls) {
                db.execSQL(sql);
            }
        }

    }

    /**
     * The helper is not null-checked. Every method except doTransaction then fails inside its
     * catch and returns its error value.
     */
    public PcDatabase(DbHelper dbHelper) {
        mDbHelper = dbHelper;
    }

    @Override
    public <T> List<T> query(QueryParam queryParam, Class<T> clazz) {
        try {

            return DbInjector.getEntity(mDbHelper.getParser(), clazz, mDbHelper.getReadableDatabase(), queryParam);
        } catch (Exception e) {
            Logger.e(TAG, e);
            return null;
        }
    }

    @Override
    public List<ContentValues> queryContent(QueryParam queryParam, Class<?> clazz) {
        try {
            return DbInjector.getContent(mDbHelper.getParser(), clazz, mDbHelper.getReadableDatabase(), queryParam);
        } catch (Exception e) {
            Logger.e(TAG, e);
            return null;
        }
    }

    @Override
    public long insert(List<?> objectList, InsertType insertType) {
        long id = -1;
        try {
            id = DbInjector.insertEntity(mDbHelper.getParser(), mDbHelper.getWritableDatabase(), objectList, insertType);
        } catch (Exception e) {
            Logger.e(TAG, e);
        }

        return id;
    }

    @Override
    public void update(ContentValues contentValues, String where, Class<?> clazz) {
        try {
            DbInjector.updateEntity(mDbHelper.getParser(), mDbHelper.getWritableDatabase(), contentValues, clazz, where);
        } catch (Exception e) {
            Logger.e(TAG, e);
        }

    }

    /**
     * deleteEntity does not catch, so this catch is what turns a failed delete into 0.
     */
    @Override
    public int delete(String where, Class<?> clazz) {
        int ret = 0;
        try {

            ret = DbInjector.deleteEntity(mDbHelper.getParser(), clazz, mDbHelper.getWritableDatabase(), where);
        } catch (Exception e) {
            Logger.e(TAG, e);
        }
        return ret;
    }

    @Override
    public void execSql(String sql) {
        try {
            mDbHelper.getWritableDatabase().execSQL(sql);
        } catch (Exception e) {
            Logger.e(TAG, e);
        }
    }

    @Override
    public <T> List<T> rawQuery(String sql, Class<T> clazz) {
        try {
            return DbInjector.getEntity(mDbHelper.getParser(), clazz, mDbHelper.getReadableDatabase(), sql);
        } catch (Exception e) {
            Logger.e(TAG, e);
            return null;
        }
    }

    @Override
    public List<ContentValues> rawQueryContent(String sql) {
        try {
            return DbInjector.getContent(mDbHelper.getReadableDatabase(), sql);
        } catch (Exception e) {
            Logger.e(TAG, e);
            return null;
        }
    }

    @Override
    public void doTransaction(IDbTransactionCallback transactionCallback) {
        if (mDbHelper == null) {
            return;
        }
        SQLiteDatabase database = mDbHelper.getWritableDatabase();

        try {

            // Changes made through the TransactionDb are kept only if setTransactionSuccessful
            // runs before endTransaction in the finally block.
            database.beginTransaction();
            boolean success = transactionCallback.onTransaction(new TransactionDb(database, mDbHelper.getParser()));
            // A false return skips the success mark, so endTransaction rolls back everything the
            // callback did.
            if (success) {
                database.setTransactionSuccessful();
            }
        } catch (Exception e) {
            Logger.e(TAG, e);
            // Unchecked exceptions are rethrown as they are and checked ones are wrapped. The
            // finally block ends the transaction, rolling it back, before the exception leaves.
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            }
            throw new RuntimeException(e);
        } finally {
            if (database != null) {
                database.endTransaction();
            }
        }

    }

    class TransactionDb implements IPcDatabase {

        private SQLiteDatabase mDb;
        private IDbAnnotationParser mParser;

        TransactionDb(SQLiteDatabase db, IDbAnnotationParser parser) {
            mDb = db;
            mParser = parser;
        }

        @Override
        public <T> List<T> query(QueryParam queryParam, Class<T> clazz) {
            return DbInjector.getEntity(mParser, clazz, mDb, queryParam);
        }

        @Override
        public List<ContentValues> queryContent(QueryParam queryParam, Class<?> clazz) {
            return DbInjector.getContent(mParser, clazz, mDb, queryParam);
        }

        /**
         * Returns DbInjector's result unchanged, including -1 for a skipped or failed insert; that
         * alone does not roll back the transaction.
         */
        @Override
        public long insert(List<?> objectList, InsertType insertType) {
            return DbInjector.insertEntity(mParser, mDb, objectList, insertType);
        }

        @Override
        public void update(ContentValues contentValues, String where, Class<?> clazz) {
            DbInjector.updateEntity(mParser, mDb, contentValues, clazz, where);
        }

        /**
         * An exception here is not caught, so it ends the callback and doTransaction rolls back.
         */
        @Override
        public int delete(String where, Class<?> clazz) {
            return DbInjector.deleteEntity(mParser, clazz, mDb, where);
        }

        @Override
        public void execSql(String sql) {
            mDb.execSQL(sql);
        }

        @Override
        public <T> List<T> rawQuery(String sql, Class<T> clazz) {
            return DbInjector.getEntity(mParser, clazz, mDb, sql);
        }

        @Override
        public List<ContentValues> rawQueryContent(String sql) {
            return DbInjector.getContent(mDb, sql);
        }

        /**
         * A nested call never invokes its callback.
         */
        @Override
        public void doTransaction(IDbTransactionCallback transactionCallback) {
            //don't do anything
        }
    }
}
