package com.zentano.pclogger.adapter;

/**
 * Decides which lines it takes and hands them to its format strategy.
 */
public interface LogAdapter {
    boolean isLoggable(int priority, String tag);

    void log(int priority, String tag, String message);
}
