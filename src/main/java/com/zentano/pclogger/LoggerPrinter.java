/*
 * Holds a list of adapters and, under one lock, fills in a default tag and builds the final
 * message text before offering the line to every adapter in the order they were added.
 */
package com.zentano.pclogger;

import android.util.Log;

import com.zentano.pclogger.adapter.LogAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands each line to every adapter that accepts it.
 */
class LoggerPrinter {
    private static final String DEFAULT_TAG = "PcLogger";

    private final List<LogAdapter> adapters = new ArrayList<>();

    /**
     * Synchronized together with addAdapter, so adding an adapter never races with a line being
     * printed.
     */
    synchronized void log(int priority, String tag, String message, Throwable throwable) {
        if (tag == null) {
            tag = DEFAULT_TAG;
        }
        if (throwable != null) {
            // For example, message "load" with an exception gives "load : " followed by the stack
            // trace; a null message gives the trace alone.
            message = (message == null ? "" : message + " : ") + Log.getStackTraceString(throwable);
        }
        // Adapters never receive a null or empty message; a fixed placeholder takes its place.
        if (message == null || message.length() == 0) {
            message = "Empty/NULL log message";
        }
        for (LogAdapter adapter : adapters) {
            if (adapter.isLoggable(priority, tag)) {
                adapter.log(priority, tag, message);
            }
        }
    }

    synchronized void addAdapter(LogAdapter adapter) {
        adapters.add(adapter);
    }
}
