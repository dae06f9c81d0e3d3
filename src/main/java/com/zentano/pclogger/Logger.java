/*
 * Static front for logging: every call goes through log, which sends the line to this class's
 * LoggerPrinter and, for ERROR and above, also to LoggerError. Adapters added through
 * addLogAdapter decide which lines they print, so with none added nothing is printed.
 */
package com.zentano.pclogger;

import android.util.Log;

import com.zentano.pclogger.adapter.LogAdapter;

/**
 * The app's logger. Error lines also go to {@link LoggerError}, which keeps them in their own files.
 */
public final class Logger {
    /**
     * Shared by all threads; LoggerPrinter synchronizes its own methods.
     */
    private static final LoggerPrinter printer = new LoggerPrinter();

    private Logger() {
    }

    public static void addLogAdapter(LogAdapter adapter) {
        printer.addAdapter(adapter);
    }

    public static Printer t(String tag) {
        return new Printer(tag);
    }

    public static void d(String message) {
        // A null tag is replaced by LoggerPrinter's default tag.
        log(null, Log.DEBUG, message, null);
    }

    public static void i(String message) {
        log(null, Log.INFO, message, null);
    }

    public static void w(String message) {
        log(null, Log.WARN, message, null);
    }

    public static void e(String message) {
        log(null, Log.ERROR, message, null);
    }

    public static void d(String tag, String message) {
        log(tag, Log.DEBUG, message, null);
    }

    public static void i(String tag, String message) {
        log(tag, Log.INFO, message, null);
    }

    public static void e(String tag, String message) {
        log(tag, Log.ERROR, message, null);
    }

    public static void e(String tag, Throwable throwable) {
        // With a null message the printer logs only the stack trace.
        log(tag, Log.ERROR, null, throwable);
    }

    static void log(String tag, int priority, String message, Throwable throwable) {
        printer.log(priority, tag, message, throwable);
        // Log.ERROR and Log.ASSERT reach LoggerError; WARN and below, including every Logger.w
        // call, do not.
        if (priority >= Log.ERROR) {
            LoggerError.log(tag, priority, message, throwable);
        }
    }
}
