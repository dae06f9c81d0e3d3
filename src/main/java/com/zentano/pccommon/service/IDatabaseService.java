package com.zentano.pccommon.service;

import android.content.Context;

import com.zentano.pcdatabase.IPcDatabase;

/**
 * Registry of databases by name. init creates one, and getDatabase finds it by that name.
 */
public interface IDatabaseService {

    /**
     * 初始化数据库服务
     * @param context
     * @param dbName
     * @param version
     * @param classes
     */
    void init(Context context, String dbName, int version, Class<?>... classes);

    /**
     * 获取相应的数据库对象
     * @param dbName
     * @return
     */
    IPcDatabase getDatabase(String dbName);

}
