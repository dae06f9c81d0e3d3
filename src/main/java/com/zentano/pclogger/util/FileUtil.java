/*
 * Writes log files into a ZIP stream and adds up file sizes under a folder. Both toZip methods
 * hand each top-level file to compress, which recurses into folders and copies bytes in 8 KB
 * chunks. They call finish rather than close, so the stream stays open for the caller to close.
 * getDirSize walks the tree the same recursive way, and TxtDiskLogStrategy uses it to decide when
 * to delete old logs.
 */
package com.zentano.pclogger.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Zips log files and measures folders.
 */
public class FileUtil {

    private FileUtil() {
    }

    /**
     * Zips a folder's files; without keepDirStructure every file lands at the archive's root.
     */
    public static void toZip(String srcDir, OutputStream out, boolean keepDirStructure) throws IOException {
        ZipOutputStream zos = new ZipOutputStream(out);
        File src = new File(srcDir);
        File[] files = src.listFiles();
        if (files != null) {
            for (File f : files) {
                compress(zos, f, f.getName(), keepDirStructure);
            }
        }
        // finish writes the ZIP's central directory, without which the archive can't be read; the
        // OutputStream itself is not closed here.
        zos.finish();
    }

    /**
     * Each listed file lands at the archive root, and folders are flattened because
     * keepDirStructure is false.
     */
    public static void toZip(List<File> srcFiles, OutputStream out) throws IOException {
        ZipOutputStream zos = new ZipOutputStream(out);
        for (File f : srcFiles) {
            compress(zos, f, f.getName(), false);
        }
        zos.finish();
    }

    private static void compress(ZipOutputStream zos, File file, String name, boolean keepDirStructure) throws IOException {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (keepDirStructure) {
                // A name ending in / marks a folder entry in ZIP, which also keeps empty folders
                // in the archive; without keepDirStructure an empty folder leaves no entry at all.
                zos.putNextEntry(new ZipEntry(name + "/"));
                zos.closeEntry();
            }
            if (files != null) {
                for (File f : files) {
                    // Flattening uses only the file's own name, so two files named logs_0.csv in
                    // different subfolders map to the same entry, and ZipOutputStream throws a
                    // ZipException on the second one.
                    compress(zos, f, keepDirStructure ? name + "/" + f.getName() : f.getName(), keepDirStructure);
                }
            }
            return;
        }
        zos.putNextEntry(new ZipEntry(name));
        // try-with-resources closes the input even when reading fails; closeEntry is then skipped
        // and the exception goes to the caller.
        try (InputStream in = new FileInputStream(file)) {
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) != -1) {
                zos.write(buf, 0, len);
            }
        }
        zos.closeEntry();
    }

    /**
     * Bytes of all files under dir; 0 when it does not exist.
     */
    public static long getDirSize(File dir) {
        if (dir == null || !dir.exists()) {
            return 0;
        }
        if (!dir.isDirectory()) {
            // A plain file returns its own length, which is also where the recursion stops.
            return dir.length();
        }
        long size = 0;
        File[] files = dir.listFiles();
        // listFiles is null for an unreadable folder, which then adds 0.
        if (files != null) {
            for (File f : files) {
                size += getDirSize(f);
            }
        }
        return size;
    }
}
