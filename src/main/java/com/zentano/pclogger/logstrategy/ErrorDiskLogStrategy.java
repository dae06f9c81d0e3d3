package com.zentano.pclogger.logstrategy;

import android.os.Looper;

import com.zentano.pclogger.util.LogFile;

/**
 * Error lines in their own files (logsError_0.csv, ...), within LogFile's file and folder sizes.
 */
public class ErrorDiskLogStrategy extends TxtDiskLogStrategy {

    public ErrorDiskLogStrategy(WriteHandler handler) {
        super(handler);
    }

    public static class WriteHandler extends TxtDiskLogStrategy.WriteHandler {
        public WriteHandler(Looper looper, String folder) {
            super(looper, folder, LogFile.LOGERRORNAME, LogFile.maxFileBytes, LogFile.maxFolderBytes);
        }
    }
}
