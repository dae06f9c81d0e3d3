package com.zentano.pcdatabase;

import android.content.ContentValues;

import com.zentano.pcdatabase.param.QueryParam;

import java.util.List;

public interface IPcDatabase {

    /**
     * // select
     * // distinct column1, column2, column3, ...
     * // from table_name
     * // where
     * // group by column1
     * // having
     * // order by column1, column2, ...limit
     *
     * @return 注意order by后面可以直接添加limit <br/>
     */
    <T> List<T> query(QueryParam queryParam, Class<T> clazz);

    /**
     * 从数据库查询返回对象
     */
    List<ContentValues> queryContent(QueryParam queryParam, Class<?> clazz);

    /**
     * IGNORE keeps the existing row, and the skipped insert returns -1. REPLACE deletes the
     * conflicting row and inserts the new one.
     */
    enum InsertType {
        TYPE_INSERT_IGNORE_ON_CONFLICT,
        TYPE_INSERT_REPLACE_ON_CONFLICT;
    }

    /**
     * 向数据库插入数据，该插入方法需考虑实际数据与数据库表一致
     */
    long insert(List<?> objectList, InsertType insertType);

    /**
     * @param contentValues 也可以作为update的cause
     * @param where         updateContentValues的where与where可以不一致
     * @param clazz         表的类型
     */
    void update(ContentValues contentValues, String where, Class<?> clazz);

    /**
     * 删除表中数据
     *
     * @return 删除的行数
     */
    int delete(String where, Class<?> clazz);

    /**
     * 执行sql语句
     */
    void execSql(String sql);

    /**
     * 该方法不具有通用性，请尽量避免使用
     *
     * @param sql sql语句
     * @param <T> clazz 表类型
     * @return 返回执行sql语句后影响的数据
     */
    <T> List<T> rawQuery(String sql, Class<T> clazz);

    /**
     * sql 语句查询返回的单独数据，例如查询某个表的count的值
     * 该方法不具有通用性，请尽量避免使用
     *
     * @param sql sql 语句查询
     */
    List<ContentValues> rawQueryContent(String sql);

    /**
     * 执行事务。在回调中成功返回，则提交事务，否则将不执行数据库操作<br/>
     * 该方法在事务中被调用，抛出异常时，自动回滚事务。<br/>
     * 如果处理成功需要手动提交事务，否则回滚事务，不更新数据库<br/>
     * 另外：在该方法中不能进行异步处理(可能导致事务未完成就提交了导致事务混乱)<br/>
     * 事务只对同数据库有作用
     *
     * @param transactionCallback 事务回调，可在此事务提交不成功进行相应的逻辑处理
     */
    void doTransaction(IDbTransactionCallback transactionCallback);
}
