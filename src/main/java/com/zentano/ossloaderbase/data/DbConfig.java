/*
 * Name, version and entity classes of the download database; getDownloadDbClass builds a new
 * one-element array holding DownloadEntity on each call.
 */
package com.zentano.ossloaderbase.data;

import com.zentano.ossloaderbase.data.entity.DownloadEntity;

public class DbConfig {
    public static final int DOWNLOAD_DB_VERSION = 1;

    public static final String DOWNLOAD_DB_NAME = "download.db";

    public static Class<?> [] getDownloadDbClass() {
        Class<?> [] clazz = {DownloadEntity.class};
        return clazz;
    }
}
