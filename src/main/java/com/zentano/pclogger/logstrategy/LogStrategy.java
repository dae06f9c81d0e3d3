package com.zentano.pclogger.logstrategy;

/**
 * Where a formatted line goes.
 */
public interface LogStrategy {
    void log(int priority, String tag, String message);
}
