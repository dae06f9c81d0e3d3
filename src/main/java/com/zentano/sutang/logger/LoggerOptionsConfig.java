/*
 * Builds the LoggerOptions for the app's logger from three fixed paths under the external storage
 * root: log files go in a sutang/logger folder, and the zipped archive sits beside it as
 * sutang/logger.zip.
 */
package com.zentano.sutang.logger;

import android.os.Environment;

import com.zentano.pclogger.option.LoggerOptions;

import java.io.File;

/**
 * Define Logger Options
 */

public class LoggerOptionsConfig {

    public static final String LOG_FILES = Environment.getExternalStorageDirectory().getPath() + File.separatorChar + "sutang" + File.separatorChar + "logger";
    /**
     * Resolves to the same directory as LOG_FILES, so error logs and regular logs share one
     * folder.
     */
    public static final String LOG_ERROR_FILES = Environment.getExternalStorageDirectory().getPath() + File.separatorChar + "sutang" + File.separatorChar + "logger";
    public static final String LOG_FILES_ZIP = Environment.getExternalStorageDirectory().getPath() + File.separatorChar + "sutang" + File.separatorChar + "logger.zip";

    public static LoggerOptions getLoggerOptions() {
        LoggerOptions options = new LoggerOptions.Builder()
                .setLogFiles(LOG_FILES)
                .setLogErrorFiles(LOG_ERROR_FILES)
                .setLogFilesZip(LOG_FILES_ZIP)
                .bulid();
        return options;
    }

}
