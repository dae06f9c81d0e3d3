/*
 * Builds one CSV row per call from the current time, level name, thread name, tag and message. It
 * hands the finished row, line separator included, to the LogStrategy set on its Builder. Fields
 * holding a comma or quote are quoted, and the shared date formatter is locked for each call.
 */
package com.zentano.pclogger.formatstrategy;

import com.zentano.pclogger.logstrategy.LogStrategy;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One CSV row per line: time, level, thread, tag, message. Line breaks in the message become " <br> ".
 */
public class CsvFormatStrategy implements FormatStrategy {
    private static final String NEW_LINE = System.getProperty("line.separator");
    private static final String SEPARATOR = ",";
    /**
     * Indexed by priority: Android's Log levels run from VERBOSE at 2 to ASSERT at 7, so slots 0
     * and 1 are never read.
     */
    private static final String[] LEVELS = {"", "", "VERBOSE", "DEBUG", "INFO", "WARN", "ERROR", "ASSERT"};

    private final LogStrategy logStrategy;
    /**
     * SimpleDateFormat isn't thread-safe and log can run on any caller's thread, hence the lock
     * around its use in log.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss.SSS", Locale.US);

    private CsvFormatStrategy(Builder builder) {
        logStrategy = builder.logStrategy;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @Override
    public void log(int priority, String tag, String message) {
        String time;
        synchronized (dateFormat) {
            time = dateFormat.format(new Date());
        }
        StringBuilder builder = new StringBuilder();
        builder.append(time);
        // Example: priority 6 gives ERROR, while 1 or 8 gives UNKNOWN instead of indexing outside
        // the table.
        builder.append(SEPARATOR).append(priority >= 2 && priority <= 7 ? LEVELS[priority] : "UNKNOWN");
        builder.append(SEPARATOR).append(Thread.currentThread().getName());
        // String.valueOf turns a null tag into the text null; message has no such guard and must
        // not be null.
        builder.append(SEPARATOR).append(csvField(String.valueOf(tag)));
        // Each \r is dropped and each \n becomes a marker, so a multi-line message stays on one
        // row: a\r\nb becomes a <br> b.
        builder.append(SEPARATOR).append(csvField(message.replace("\r", "").replace("\n", " <br> ")));
        builder.append(NEW_LINE);
        // The row already ends with the platform line separator, so the LogStrategy can append it
        // as it is.
        logStrategy.log(priority, tag, builder.toString());
    }

    private static String csvField(String value) {
        // Only commas and quotes trigger quoting: the text say "hi", x has its quotes doubled and
        // the whole field wrapped in quotes.
        if (value.contains(SEPARATOR) || value.contains("\"")) {
            return "\"" + value.replace("\"", "\"\"") + "\"";
        }
        return value;
    }

    public static final class Builder {
        private LogStrategy logStrategy;

        private Builder() {
        }

        public Builder logStrategy(LogStrategy logStrategy) {
            this.logStrategy = logStrategy;
            return this;
        }

        /**
         * logStrategy should be set before build, because log calls it without a null test.
         */
        public CsvFormatStrategy build() {
            return new CsvFormatStrategy(this);
        }
    }
}
