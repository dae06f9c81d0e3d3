package com.zentano.pclogger;

import android.content.Context;

import com.zentano.pclogger.option.LoggerOptions;
import com.zentano.pclogger.util.LogFile;

/**
 * Sets the log folders and limits that the disk strategies and LogFile use.
 */
public final class PcLogger {
    private PcLogger() {
    }

    public static void init(Context context, LoggerOptions options) {
        LogFile.init(context, options);
    }
}
