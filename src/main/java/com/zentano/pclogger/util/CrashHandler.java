/*
 * Installs one shared instance as the process-wide default handler for uncaught exceptions and
 * keeps the handler it replaced. On a crash it writes a text report into LogFile.LogErrorFiles:
 * app version, build fields, thread name and stack trace. It then passes the exception on to the
 * kept handler. Nothing is reported until init has been called.
 */
package com.zentano.pclogger.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * Writes an uncaught exception with the device info to the error log folder, then hands it to the
 * handler that was there before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    /**
     * Created eagerly; the private constructor keeps it the only instance.
     */
    private static final CrashHandler INSTANCE = new CrashHandler();

    /**
     * The handler in place before init, or null when there was none, in which case nothing further
     * is called after the report.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;
    private Context context;

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        this.context = context;
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // Without this check a second init would store this instance as its own predecessor, and
        // uncaughtException would then call itself without end.
        if (current != this) {
            defaultHandler = current;
        }
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // Catching Throwable keeps a failing report from stopping the hand-off to the previous
        // handler; a null folder path, for example, makes new File throw.
        try {
            writeReport(thread, ex);
        } catch (Throwable t) {
            Log.e("CrashHandler", "cannot write crash report", t);
        }
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        }
    }

    // One file per crash, named so that LogFile counts it among the error logs
    private void writeReport(Thread thread, Throwable ex) throws IOException {
        File dir = new File(LogFile.LogErrorFiles);
        // The result of mkdirs isn't checked; if it fails, the FileWriter below throws and
        // uncaughtException logs that.
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // A fresh formatter for each report avoids sharing one between crashing threads;
        // millisecond time keeps separate crashes in separate files, and append mode adds to a
        // file if two crashes share a millisecond.
        String time = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(new Date());
        // The .txt ending and the non-numeric part mean the numbered-file pattern of
        // TxtDiskLogStrategy.WriteHandler never matches this file, so that trimming never deletes
        // it, while FileUtil.getDirSize still counts its bytes.
        File file = new File(dir, LogFile.LOGERRORNAME + "_crash" + time + ".txt");
        try (FileWriter writer = new FileWriter(file, true)) {
            writer.write(collectDeviceInfo(context));
            writer.write("thread=" + thread.getName() + "\n");
            writer.write(Log.getStackTraceString(ex));
        }
    }

    /**
     * A null context or missing package info drops only the two version lines; the Build fields
     * are always written, one key=value per line.
     */
    public String collectDeviceInfo(Context context) {
        StringBuilder sb = new StringBuilder();
        if (context != null) {
            try {
                // Flags 0 requests the basic PackageInfo, which already carries versionName and
                // versionCode.
                PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                sb.append("versionName=").append(pi.versionName).append('\n');
                sb.append("versionCode=").append(pi.versionCode).append('\n');
            } catch (PackageManager.NameNotFoundException e) {
                Log.w("CrashHandler", "no package info", e);
            }
        }
        sb.append("brand=").append(Build.BRAND).append('\n');
        sb.append("model=").append(Build.MODEL).append('\n');
        sb.append("device=").append(Build.DEVICE).append('\n');
        sb.append("product=").append(Build.PRODUCT).append('\n');
        sb.append("abis=").append(Arrays.toString(Build.SUPPORTED_ABIS)).append('\n');
        sb.append("sdk=").append(Build.VERSION.SDK_INT).append('\n');
        sb.append("release=").append(Build.VERSION.RELEASE).append('\n');
        sb.append("display=").append(Build.DISPLAY).append('\n');
        return sb.toString();
    }
}
