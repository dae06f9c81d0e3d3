package com.zentano.pclogger;

import android.util.Log;

/**
 * What {@link Logger#t(String)} returns: logs one line under its tag.
 */
public class Printer {
    private final String tag;

    Printer(String tag) {
        this.tag = tag;
    }

    public void e(String message) {
        Logger.log(tag, Log.ERROR, message, null);
    }
}
