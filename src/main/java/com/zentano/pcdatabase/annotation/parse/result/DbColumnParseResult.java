/*
 * Holds the parsed result for one column: its name, Java type, the version it was added in, and
 * whether it is unique, as mutable fields with getters and setters. A fresh instance starts at
 * version 1, not unique, with a null name and type.
 */
package com.zentano.pcdatabase.annotation.parse.result;

/**
 * 字段的解析结果
 */
public class DbColumnParseResult {

    /**
     * 添加的版本
     */
    private int mAddedVersion = 1;

    /**
     * 字段名称
     */
    private String mColumnName = null;

    /**
     * 类型
     */
    private Class<?> mColumnType = null;

    /**
     * 是否唯一
     */
    private boolean isUnique = false;


    public int getAddedVersion() {
        return mAddedVersion;
    }

    public void setAddedVersion(int mAddedVersion) {
        this.mAddedVersion = mAddedVersion;
    }

    public String getColumnName() {
        return mColumnName;
    }

    public void setColumnName(String mColumnName) {
        this.mColumnName = mColumnName;
    }

    public Class<?> getColumnType() {
        return mColumnType;
    }

    public void setColumnType(Class<?> mColumnType) {
        this.mColumnType = mColumnType;
    }

    public boolean isUnique() {
        return isUnique;
    }

    /**
     * Sets the flag that isUnique() reads back.
     */
    public void setUnique(boolean unique) {
        isUnique = unique;
    }
}
