/*
 * Value holder filled through its Builder; the private constructor leaves the Builder as the only
 * way to get an instance.
 */
package com.zentano.pclogger.option;

/**
 * Log folders and limits that PcLogger.init hands to LogFile. A limit of 0 keeps LogFile's own.
 */
public class LoggerOptions {
    private String logFiles;
    private String logErrorFiles;
    private String logFilesZip;
    private int maxFileBytes;
    private int maxFolderBytes;

    private LoggerOptions() {
    }

    public String getLogFiles() {
        return logFiles;
    }

    public String getLogErrorFiles() {
        return logErrorFiles;
    }

    public String getLogFilesZip() {
        return logFilesZip;
    }

    public int getMaxFileBytes() {
        return maxFileBytes;
    }

    public int getMaxFolderBytes() {
        return maxFolderBytes;
    }

    public static class Builder {
        /**
         * The Builder wraps one LoggerOptions and writes into it directly, so bulid returns that
         * same object each time, and setters called after bulid still change it.
         */
        private final LoggerOptions options = new LoggerOptions();

        public Builder setLogFiles(String logFiles) {
            options.logFiles = logFiles;
            return this;
        }

        public Builder setLogErrorFiles(String logErrorFiles) {
            options.logErrorFiles = logErrorFiles;
            return this;
        }

        public Builder setLogFilesZip(String logFilesZip) {
            options.logFilesZip = logFilesZip;
            return this;
        }

        public LoggerOptions bulid() {
            return options;
        }
    }
}
