/*
 * Holds static file helpers: file-name extensions, directory creation, temp output files,
 * content-URI and media-store path lookups, copying, existence checks, deletion, and sharable
 * URIs. The directory helpers share forceMkdir, which throws IOException on failure.
 * getCompressFile and getCompressDir turn any failure into a null result. The lookups return null
 * when nothing matches.
 */
package com.zentano.pcuikit.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.zentano.pclogger.Logger;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils {
    private final static String TAG = "FileUtils";

    /**
     * Returns the text after the last dot, or "" when there is none. For example, "a.tar.gz" gives
     * "gz", "name." gives "", and ".bashrc" gives "bashrc".
     */
    public static String getExtensionName(String filename) {
        if (TextUtils.isEmpty(filename)) {
            return "";
        }
        int dot = filename.lastIndexOf('.');
        if ((dot > -1) && (dot < (filename.length() - 1))) {
            return filename.substring(dot + 1);
        }
        return "";
    }

    /**
     * Makes any necessary but nonexistent parent directories for a given File.
     * @throws IOException
     */
    public static void forceMkdirParent(File file) throws IOException {
        // A bare relative name such as "x.txt" has no parent, so nothing is created.
        File parent = file.getParentFile();
        if (parent == null) {
            return;
        }

        forceMkdir(parent);
    }

    /**
     * Makes a directory, including any necessary but nonexistent parent directories. If a file already exists with
     * specified name but it is not a directory then an IOException is thrown. If the directory cannot be created (or
     * does not already exist) then an IOException is thrown.
     * @throws IOException
     */
    public static void forceMkdir(File directory) throws IOException {
        if (directory.exists()) {
            if (!directory.isDirectory()) {
                String message =
                        "File " + directory + " exists and is "
                                + "not a directory. Unable to create directory.";
                throw new IOException(message);
            }
        } else {
            // mkdirs returns false both on failure and when another process created the directory
            // first. The isDirectory recheck tells these two cases apart.
            if (!directory.mkdirs()) {
                // Double-check that some other thread or process hasn't made
                // the directory in the background
                if (!directory.isDirectory()) {
                    String message =
                            "Unable to create directory " + directory;
                    throw new IOException(message);
                }
            }
        }
    }

    /**
     * 获取压缩后文件
     */
    public static File getCompressFile(String folderPath) {
        // Ensures the folder exists, then creates a new empty file named "compress<unique
        // part>.mp4" in it. Any exception, including a failed mkdir, gives null.
        try {
            File folder = new File(folderPath);
            FileUtils.forceMkdir(folder);
            return File.createTempFile("compress", ".mp4", folder);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 获取压缩后文件目录
     */
    public static File getCompressDir(String folderPath) {
        File folder = null;
        try {
            folder = new File(folderPath);
            FileUtils.forceMkdir(folder);
        } catch (Exception e) {
            return null;
        }
        return folder;
    }

    /**
     * 通过URI获取文件路径
     * 如:content://media/external/images/media/975
     * 输出: /storage/emulated/0/Pictures/Screenshots/Screenshot_2017-50-26-16-50-13.png
     */
    public static String getRealFilePath(final Context context, final Uri uri) {
        if (uri == null) {
            return null;
        }
        String uriStr = uri.getScheme();
        String filePath = null;
        // A URI without a scheme is treated as a plain path.
        if (uriStr == null) {
            filePath = uri.getPath();
        } else if (ContentResolver.SCHEME_FILE.equals(uriStr)) {
            filePath = uri.getPath();
        } else if (ContentResolver.SCHEME_CONTENT.equals(uriStr)) {
            // Asks the resolver for the DATA column and reads only the first row. filePath stays
            // null when there are no rows or no such column.
            Cursor cursor = context.getApplicationContext().getContentResolver().query(uri,
                    new String[]{MediaStore.Images.ImageColumns.DATA},
                    null, null, null);
            if (null == cursor) {
                return null;
            }
            if (cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                if (columnIndex > -1) {
                    filePath = cursor.getString(columnIndex);
                }
            }
            // Other schemes, such as http, fall through and return null.
            cursor.close();
        }
        return filePath;
    }

    /**
     * Overwrites dest if it already exists. Returns false when origin is missing, or when any
     * Throwable occurs during the copy, after logging it.
     */
    public static boolean fileCopy(String origin, String dest) {
        if (!fileExists(origin)) {
            return false;
        }
        int byteCount = 0;
        byte[] buffer = new byte[1024];
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            fis = new FileInputStream(new File(origin));
            fos = new FileOutputStream(new File(dest));
            // Copies in 1024-byte chunks until read returns -1 at end of file.
            while ((byteCount = fis.read(buffer)) != -1) {
                fos.write(buffer, 0, byteCount);
            }
            // The explicit close lets a failure to flush or close reach the catch and give false.
            // The finally block closes the streams again for paths that threw earlier.
            fis.close();
            fos.close();
        } catch (Throwable e) {
            Logger.e("file copy throwable = " + e.toString());
            return false;
        } finally {
            closeQuietly(fis);
            closeQuietly(fos);
        }

        return true;
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }

    public static boolean fileExists(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }

        return (new File(path)).exists();
    }

    /**
     * Matches by display name only: the text after the last "/" in path. It takes the first
     * matching image row and appends its _ID to the images content URI. Returns null when no row
     * matches.
     */
    public static Uri getMediaUriFromPath(Context context, String path) {
        Uri mediaUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String selection = MediaStore.Images.Media.DISPLAY_NAME + "= ?";
        String fileName = path.substring(path.lastIndexOf("/") + 1);
        Cursor cursor = context.getContentResolver().query(mediaUri, null, selection, new String[]{fileName},
                null);
        Uri uri = null;
        if (cursor.moveToFirst()) {
            int idIndex = cursor.getColumnIndex(MediaStore.Images.Media._ID);
            long id = cursor.getLong(idIndex);
            uri = ContentUris.withAppendedId(mediaUri, id);
        }
        cursor.close();
        return uri;
    }

    /**
     * 在删除时给文件名添加时间尾椎
     */
    private static File renameOnDelete(File file) {
        // Renames the file to "<parent>/<current millis>_tmp" in the same directory. If the rename
        // fails, the original File is returned and deleted under its own name.
        String partOfName = file.getParent() + "/" + System.currentTimeMillis() + "_tmp";
        File newFile = new File(partOfName);
        if (file.renameTo(newFile)) {
            return newFile;
        }
        return file;
    }

    /**
     * 删除指定路径文件, 成功删除返回 true
     */
    public static boolean delete(String path) {
        // Returns false for an empty path or a missing file. Otherwise it returns the result of
        // deleting the renamed or original file.
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        File file = new File(path);
        if (file.exists()) {
            return renameOnDelete(file).delete();
        }
        return false;
    }

    /**
     * 获取 uri.
     * <br/>安卓7.0以上, {@link android.support.v4.content.FileProvider} 方式提供.</br>
     */
    public static Uri uriFromFile(Context context, File file) {
        // On API 24 and above, a FileProvider with the authority "<package>.fileprovider" must be
        // declared. Below that level, a plain file URI is returned.
        if (Build.VERSION.SDK_INT >= 24) {
            return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        }
        return Uri.fromFile(file);
    }
}
