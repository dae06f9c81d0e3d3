package com.zentano.pclogger.formatstrategy;

/**
 * Turns a line into its output form and hands it on.
 */
public interface FormatStrategy {
    void log(int priority, String tag, String message);
}
