/*
 * Forwards each line unchanged to the FormatStrategy given at construction; what is written to
 * disk, and where, is decided by that strategy and the LogStrategy behind it.
 */
package com.zentano.pclogger.adapter;

import com.zentano.pclogger.formatstrategy.FormatStrategy;

/**
 * File output; takes every line unless isLoggable is overridden.
 */
public class DiskLogAdapter implements LogAdapter {
    private final FormatStrategy formatStrategy;

    public DiskLogAdapter(FormatStrategy formatStrategy) {
        this.formatStrategy = formatStrategy;
    }

    @Override
    public boolean isLoggable(int priority, String tag) {
        return true;
    }

    @Override
    public void log(int priority, String tag, String message) {
        formatStrategy.log(priority, tag, message);
    }
}
