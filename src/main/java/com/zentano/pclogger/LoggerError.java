package com.zentano.pclogger;

import com.zentano.pclogger.adapter.LogAdapter;

/**
 * Second logger for error lines: {@link Logger} hands its errors here, to this logger's own adapters.
 */
public final class LoggerError {
    private static final LoggerPrinter printer = new LoggerPrinter();

    private LoggerError() {
    }

    public static void addLogAdapter(LogAdapter adapter) {
        printer.addAdapter(adapter);
    }

    static void log(String tag, int priority, String message, Throwable throwable) {
        printer.log(priority, tag, message, throwable);
    }
}
