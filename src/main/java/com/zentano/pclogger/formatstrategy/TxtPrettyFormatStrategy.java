/*
 * Builds one multi-line text per call and prints it with Log.println under the caller's priority
 * and tag; the number of frames comes from the Builder and defaults to 2.
 */
package com.zentano.pclogger.formatstrategy;

import android.util.Log;

import com.zentano.pclogger.Logger;

/**
 * Logcat output: the thread, the last methodCount calling methods outside the logger, then the message.
 */
public class TxtPrettyFormatStrategy implements FormatStrategy {
    private final int methodCount;

    private TxtPrettyFormatStrategy(Builder builder) {
        methodCount = builder.methodCount;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @Override
    public void log(int priority, String tag, String message) {
        StringBuilder builder = new StringBuilder();
        builder.append("Thread: ").append(Thread.currentThread().getName()).append('\n');
        // Classes whose names start with this package name are skipped, and so are its subpackages
        // such as the adapters and strategies; java. and dalvik. frames are skipped too, which
        // also drops Thread.getStackTrace's own frame.
        String loggerPackage = Logger.class.getPackage().getName();
        int count = 0;
        // getStackTrace lists the innermost call first, so the frames kept are those nearest the
        // log call. Example: methodCount 2 keeps the first two outside frames, and 0 keeps none.
        for (StackTraceElement element : Thread.currentThread().getStackTrace()) {
            if (count >= methodCount) {
                break;
            }
            String className = element.getClassName();
            if (className.startsWith(loggerPackage) || className.startsWith("java.") || className.startsWith("dalvik.")) {
                continue;
            }
            // getFileName can be null when a class carries no debug info, and StringBuilder then
            // prints null.
            builder.append(className).append('.').append(element.getMethodName())
                    .append(" (").append(element.getFileName()).append(':').append(element.getLineNumber()).append(")\n");
            count++;
        }
        builder.append(message);
        Log.println(priority, tag, builder.toString());
    }

    public static final class Builder {
        private int methodCount = 2;

        private Builder() {
        }

        public Builder methodCount(int methodCount) {
            this.methodCount = methodCount;
            return this;
        }

        public TxtPrettyFormatStrategy build() {
            return new TxtPrettyFormatStrategy(this);
        }
    }
}
