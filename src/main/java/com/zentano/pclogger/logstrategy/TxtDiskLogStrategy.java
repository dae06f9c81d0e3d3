/*
 * Moves each formatted line onto the Handler's thread as a Message and writes it there, so file
 * work runs off the caller's thread, one line at a time in queue order. For each line,
 * WriteHandler creates the folder if needed and picks the newest numbered file, or the next number
 * once the newest is full. It appends the line, then deletes this prefix's lowest-numbered files
 * while the folder is over maxFolderBytes.
 */
package com.zentano.pclogger.logstrategy;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.zentano.pclogger.util.FileUtil;
import com.zentano.pclogger.util.LogFile;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Appends lines to numbered files (logs_0.csv, logs_1.csv, ...) in a folder, on the handler's thread.
 */
public class TxtDiskLogStrategy implements LogStrategy {
    private final Handler handler;

    public TxtDiskLogStrategy(WriteHandler handler) {
        this.handler = handler;
    }

    @Override
    public void log(int priority, String tag, String message) {
        // what carries the priority and obj the text; handleMessage reads only obj, so the
        // priority plays no part in the file.
        handler.sendMessage(handler.obtainMessage(priority, message));
    }

    public static class WriteHandler extends Handler {
        private final String folder;
        private final Pattern namePattern;
        private final String prefix;
        private final int maxFileBytes;
        private final int maxFolderBytes;

        public WriteHandler(Looper looper, String folder, int maxFileBytes, int maxFolderBytes) {
            this(looper, folder, LogFile.LOGNAME, maxFileBytes, maxFolderBytes);
        }

        protected WriteHandler(Looper looper, String folder, String prefix, int maxFileBytes, int maxFolderBytes) {
            super(looper);
            this.folder = folder;
            this.prefix = prefix;
            // Pattern.quote makes the prefix literal, so with prefix logs the pattern matches
            // logs_12.csv but not logs_a.csv or a .txt file; group 1 holds the number.
            this.namePattern = Pattern.compile(Pattern.quote(prefix) + "_(\\d+)\\.csv");
            this.maxFileBytes = maxFileBytes;
            this.maxFolderBytes = maxFolderBytes;
        }

        @Override
        public void handleMessage(Message msg) {
            File dir = new File(folder);
            // mkdirs returns false when the folder already exists, so only the isDirectory check
            // tells that case apart from a real failure; on failure the line is dropped with a
            // warning.
            if (!dir.mkdirs() && !dir.isDirectory()) {
                Log.w("PcLogger", "cannot create " + folder);
                return;
            }
            File file = currentFile(dir);
            // Append mode adds to the file or creates it; the writer is closed after each line, so
            // no file stays open between messages.
            try (FileWriter writer = new FileWriter(file, true)) {
                writer.append((String) msg.obj);
            } catch (IOException e) {
                Log.w("PcLogger", "cannot write " + file, e);
                // A failed write skips trimming for this line.
                return;
            }
            trimFolder(dir, file);
        }

        // The newest numbered file, or the next number once that one has reached the file size
        private File currentFile(File dir) {
            int last = lastIndex(dir, true);
            if (last < 0) {
                return new File(dir, prefix + "_0.csv");
            }
            File file = new File(dir, prefix + "_" + last + ".csv");
            // Size is checked before writing, so a file can pass maxFileBytes by one line.
            // Example: limit 1000, logs_3.csv at exactly 1000 bytes, so the line goes to
            // logs_4.csv; at 990 bytes it still goes to logs_3.csv.
            if (file.length() >= maxFileBytes) {
                file = new File(dir, prefix + "_" + (last + 1) + ".csv");
            }
            return file;
        }

        // Deletes this logger's oldest files while the folder is past its size
        private void trimFolder(File dir, File current) {
            // getDirSize counts every file in the folder, including files with another prefix, but
            // only this prefix's files are deleted, so the loop can stop while the folder is still
            // over the limit.
            while (FileUtil.getDirSize(dir) > maxFolderBytes) {
                int first = lastIndex(dir, false);
                File oldest = new File(dir, prefix + "_" + first + ".csv");
                // The loop ends when no numbered file is left, when the oldest is the file just
                // written (which is never deleted), or when a delete fails, so it cannot spin
                // forever.
                if (first < 0 || oldest.equals(current) || !oldest.delete()) {
                    return;
                }
            }
        }

        // Highest (or lowest) number among this logger's files, -1 when there is none
        private int lastIndex(File dir, boolean highest) {
            int found = -1;
            File[] files = dir.listFiles();
            // listFiles gives null when the folder can't be read, and that counts as no files.
            if (files == null) {
                return found;
            }
            for (File f : files) {
                Matcher m = namePattern.matcher(f.getName());
                if (m.matches()) {
                    int index = Integer.parseInt(m.group(1));
                    // Compares numbers, not names: with logs_2, logs_5 and logs_10 the highest is
                    // 10 and the lowest 2, whereas name order would put logs_10 before logs_2.
                    if (found < 0 || (highest ? index > found : index < found)) {
                        found = index;
                    }
                }
            }
            return found;
        }
    }
}
