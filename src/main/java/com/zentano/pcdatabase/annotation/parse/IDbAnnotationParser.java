package com.zentano.pcdatabase.annotation.parse;

import com.zentano.pcdatabase.annotation.parse.result.DbColumnParseResult;

import java.util.Map;

/**
 * 数据库部分解析文件接口
 */
public interface IDbAnnotationParser {

    /**
     * 解析标记,并且初始化数据库更新等配置
     *
     * @param cls 需要解析的类文件
     */
    void initDbConfig(Class<?>... cls);

    /**
     * 获取当前数据库的字段Map
     *
     * @param cls 类文件
     * @return Map 字段
     */
    Map<String, DbColumnParseResult> getDbColumnMap(Class<?> cls);

    /**
     * 获取当前类的数据库表名称
     *
     * @param cls 类文件
     * @return 数据库表名称
     */
    String getDbTableName(Class<?> cls);

    /**
     * 获取创建表的语句
     *
     * @return 数据库表的语句
     */
    String[] getCreateSql();

    /**
     * 获取更新数据库的sql语句
     *
     * @param lastVersion 上次更新的版本号
     * @return 本次版本更新的语句
     */
    String[] getUpdateSql(int lastVersion);
}
