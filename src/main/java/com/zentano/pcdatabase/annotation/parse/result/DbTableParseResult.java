/*
 * Holds one parsed table's name and the version it was added in. Unlike the column result, both
 * fields start unset, as null and 0.
 */
package com.zentano.pcdatabase.annotation.parse.result;

/**
 * 表的解析结果
 */
public class DbTableParseResult {

    /**
     * 数据库表名称
     */
    private String mTableName;

    /**
     * 表添加的版本
     */
    private int mAddedVersion;


    public String getTableName() {
        return mTableName;
    }

    public void setTableName(String mTableName) {
        this.mTableName = mTableName;
    }

    public int getAddedVersion() {
        return mAddedVersion;
    }

    public void setAddedVersion(int mAddedVersion) {
        this.mAddedVersion = mAddedVersion;
    }
}
