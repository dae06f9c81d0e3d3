/*
 * Keeps the log paths and size limits as static fields, then collects log files from the LogFiles
 * folder and zips them with FileUtil.toZip. init fills the paths from LoggerOptions, or defaults
 * them to folders named after the app package on external storage, so it should run before any
 * other method reads them. The zip methods pick their files in one of three ways: the whole
 * folder, files whose modification time falls in a range, or the one normal log that getEndFils
 * matches to the newest error log. They all write to the same LogFilesZip path and delete it
 * first, so each call replaces the previous archive.
 */
package com.zentano.pclogger.util;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.zentano.pclogger.option.LoggerOptions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LogFile {
    /**
     * File-name prefixes that are compared with the text before a file's first underscore to sort
     * normal logs from error logs.
     */
    public static final String LOGNAME = "logs";
    public static final String LOGERRORNAME = "logsError";
    /**
     * 200 * 1024 * 1024 = 209,715,200 and 5 * 1024 * 1024 = 5,242,880, which both fit in an int.
     */
    public static final int MAX_FOLDER_BYTES = 200 * 1024 * 1024;
    public static final int MAX_FILE_BYTES = 5 * 1024 * 1024;

    /**
     * Shared paths set by init and read by every other method.
     */
    public static String LogFiles = "";
    public static String LogErrorFiles = "";
    public static String LogFilesZip = "";
    /**
     * Defaults that init replaces only with positive option values; an option of zero or less
     * keeps them.
     */
    public static int maxFolderBytes = MAX_FOLDER_BYTES;
    public static int maxFileBytes = MAX_FILE_BYTES;

    private LogFile() {
    }

    public static void init(Context context, LoggerOptions options) {
        String path = "";
        // With a null context, the package segment of the default paths stays empty.
        if (context != null) {
            path = context.getPackageName();
        }
        // If options is null nothing is assigned, so the fields keep their earlier values.
        if (options != null) {//初始化
            if (TextUtils.isEmpty(options.getLogFiles())) {
                LogFiles = Environment.getExternalStorageDirectory().getPath() + File.separatorChar + path + File.separatorChar + "logger";
            } else {
                LogFiles = options.getLogFiles();
            }
            if (TextUtils.isEmpty(options.getLogErrorFiles())) {
                // The default is the same folder as LogFiles, and the error-log methods below also
                // search LogFiles.
                LogErrorFiles = Environment.getExternalStorageDirectory().getPath() + File.separatorChar + path + File.separatorChar + "logger";
            } else {
                LogErrorFiles = options.getLogErrorFiles();
            }
            if (TextUtils.isEmpty(options.getLogFilesZip())) {
                LogFilesZip = Environment.getExternalStorageDirectory().getPath() + File.separatorChar + path + File.separatorChar + "logger.zip";
            } else {
                LogFilesZip = options.getLogFilesZip();
            }

            if (options.getMaxFileBytes() > 0) {
                maxFileBytes = options.getMaxFileBytes();
            }
            if (options.getMaxFolderBytes() > 0) {
                maxFolderBytes = options.getMaxFolderBytes();
            }
        }
    }

    /**
     * 获取所有日志文件的压缩包路径
     */
    public static String getLogAllFilePath() throws IOException {
        File file = new File(LogFiles);
        File outFile = new File(LogFilesZip);
        // The old archive is deleted before the folder check, so a missing folder returns null and
        // no stale archive is left behind.
        if (outFile.exists()) {
            outFile.delete();
        }
        if (!file.exists() || file.length() == 0) {
            return null;
        }
        FileOutputStream outputStream = new FileOutputStream(outFile);
        FileUtil.toZip(LogFiles, outputStream, false);
        outputStream.close();
        return LogFilesZip;
    }

    /**
     * 根据日志开始日期查询日志
     *
     * @param start 开始时间
     * @param end   结束时间，不大于0或不大于开始时间时不限制
     */
    public static String getLogFilePathByTime(long start, long end) throws IOException {
        File file = new File(LogFiles);

        File outFile = new File(LogFilesZip);
        if (outFile.exists()) {
            outFile.delete();
        }
        List<File> files = new ArrayList<>();
        if (!file.exists() || file.length() == 0) {
            return null;
        }

        for (File f : file.listFiles()) {
            long lastModifiedTime = f.lastModified();
            // An end of zero or less, or an end at or below start, means no upper bound. With
            // start=1000 and end=500, every file modified at 1000 or later is kept; with
            // start=1000 and end=5000, files from 1000 to 5000 inclusive are kept.
            if (end <= 0 || start >= end) {
                if (lastModifiedTime >= start) {
                    files.add(f);
                }
            } else {
                if (lastModifiedTime >= start && lastModifiedTime <= end) {
                    files.add(f);
                }
            }
        }

        // The fixed file is added whenever it exists, even if its modification time is outside the
        // range.
        File f = getAgoraLog();
        if (f != null && f.exists()) {
            files.add(f);
        }

        FileOutputStream outputStream = new FileOutputStream(outFile);
        FileUtil.toZip(files, outputStream);
        outputStream.close();
        return LogFilesZip;
    }

    /**
     * Builds a fixed file name directly inside LogFiles; callers must check that it exists.
     */
    private static File getAgoraLog() {
        File file = new File(LogFiles + "/agorasdk.log");
        return file;
    }

    /**
     * 获取所有日志文件
     */
    public static File getLogAllFile() throws IOException {
        // Works like getLogAllFilePath but returns the archive File instead of its path.
        File file = new File(LogFiles);
        File outFile = new File(LogFilesZip);
        if (outFile.exists()) {
            outFile.delete();
        }
        if (!file.exists() || file.length() == 0) {
            return null;
        }
        FileOutputStream outputStream = new FileOutputStream(outFile);
        FileUtil.toZip(LogFiles, outputStream, false);
        outputStream.close();
        return outFile;
    }

    public static String getErrorLogFilePath() throws IOException {
        // Zips only what getEndFils chooses: one normal log paired with the newest error log, or
        // every normal log when there are no error logs.
        File file = new File(LogFiles);
        File outFile = new File(LogFilesZip);
        if (outFile.exists()) {
            outFile.delete();
        }
        List<File> logFiles = new ArrayList<>();
        List<File> errorLogFiles = new ArrayList<>();
        if (!file.exists() || file.length() == 0) {
            return null;
        }
        File[] listFiles = file.listFiles();
        for (File f : listFiles) {
            // The text before the first underscore decides the kind. "logsError_3.log" gives
            // "logsError" and goes to the error list, "logs_3.log" gives "logs" and goes to the
            // normal list, and any other prefix is skipped.
            String[] strArr = f.getName().split("_");
            if (LOGNAME.equals(strArr[0])) {
                logFiles.add(f);
                continue;
            }
            if (LOGERRORNAME.equals(strArr[0])) {
                errorLogFiles.add(f);
                continue;
            }
        }

        List<File> endFiles = getEndFils(logFiles, errorLogFiles);
        FileOutputStream outputStream = new FileOutputStream(outFile);
        FileUtil.toZip(endFiles, outputStream);
        outputStream.close();
        return LogFilesZip;
    }

    /**
     * 返回未解压的路径
     */
    public static String getErrorLogFileUnZipPath() {
        // Makes the same selection as getErrorLogFilePath but does not touch the archive, and
        // returns the absolute path of the selected file.
        File file = new File(LogFiles);
        List<File> logFiles = new ArrayList<>();
        List<File> errorLogFiles = new ArrayList<>();
        if (!file.exists() || file.length() == 0) {
            return null;
        }
        File[] listFiles = file.listFiles();
        for (File f : listFiles) {
            String[] strArr = f.getName().split("_");
            if (LOGNAME.equals(strArr[0])) {
                logFiles.add(f);
                continue;
            }
            if (LOGERRORNAME.equals(strArr[0])) {
                errorLogFiles.add(f);
                continue;
            }
        }
        List<File> endFiles = getEndFils(logFiles, errorLogFiles);
        // Without error logs, this is simply the first normal log in listFiles order, which
        // File.listFiles does not guarantee. Without normal logs, the result is null.
        if (endFiles != null && endFiles.size() > 0) {
            File errorFile = endFiles.get(0);
            if (errorFile != null) {
                return errorFile.getAbsolutePath();
            }
        }
        return null;
    }

    /**
     * Works like getErrorLogFilePath but returns the archive File.
     */
    private static File getErrorLogFile() throws IOException {
        File file = new File(LogFiles);
        File outFile = new File(LogFilesZip);
        if (outFile.exists()) {
            outFile.delete();
        }
        List<File> logFiles = new ArrayList<>();
        List<File> errorLogFiles = new ArrayList<>();
        if (!file.exists() || file.length() == 0) {
            return null;
        }
        File[] listFiles = file.listFiles();
        for (File f : listFiles) {
            String[] strArr = f.getName().split("_");
            if (LOGNAME.equals(strArr[0])) {
                logFiles.add(f);
                continue;
            }
            if (LOGERRORNAME.equals(strArr[0])) {
                errorLogFiles.add(f);
                continue;
            }
        }

        List<File> endFiles = getEndFils(logFiles, errorLogFiles);
        FileOutputStream outputStream = new FileOutputStream(outFile);
        FileUtil.toZip(endFiles, outputStream);
        outputStream.close();
        return outFile;
    }

    // 有错误日志时，返回修改时间在最新错误日志之后且最接近它的普通日志
    private static List<File> getEndFils(List<File> logFiles, List<File> errorLogFiles) {
        // The search runs only when both lists are non-empty, since the first normal log seeds
        // it.
        if (errorLogFiles.size() > 0 && logFiles.size() > 0) {
            // Both picks start from the first element of their list. Ties on modification time
            // keep the earlier error log.
            File errorFile = errorLogFiles.get(0);
            File lastestLogFile = logFiles.get(0);
            for (File f : errorLogFiles) {
                if (errorFile.lastModified() < f.lastModified()) {
                    errorFile = f;
                }
            }
            for (File f : logFiles) {
                // The candidate is replaced whenever it is older than the error log, or when f is
                // strictly newer than the error log and closer to it. With the error log at 100
                // and normal logs at 50, 120, 110: 50 is older, so 120 replaces it; then 110 is
                // closer (10 < 20), so 110 is kept. If every normal log is older, the last one in
                // list order wins.
                if (lastestLogFile.lastModified() - errorFile.lastModified() < 0
                        || (f.lastModified() > errorFile.lastModified()
                        && f.lastModified() - errorFile.lastModified() < lastestLogFile.lastModified() - errorFile.lastModified())) {
                    lastestLogFile = f;
                }
            }
            List<File> files = new ArrayList<>();
            files.add(lastestLogFile);
            return files;
        }
        // With no error logs, every normal log is returned; with no normal logs, the list is
        // empty.
        return logFiles;
    }
}
