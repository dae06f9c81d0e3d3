/*
 * Tests the logger in three ways. The first waits for the app start, logs at info, debug and error
 * levels, and polls until the log thread has written the error to both the general and the error
 * CSV files; it then checks the zip of all logs. The second drives TxtDiskLogStrategy on its own
 * thread with a 100-byte file limit and a 250-byte folder limit to show rollover and removal of
 * old files. The third puts CrashHandler in front of a recording default handler and checks that
 * the crash report exists before that handler runs.
 */
package com.zentano.pclogger;

import android.content.Context;
import android.os.Build;
import android.os.HandlerThread;
import android.util.Log;

import com.zentano.pclogger.logstrategy.TxtDiskLogStrategy;
import com.zentano.pclogger.util.CrashHandler;
import com.zentano.pclogger.util.LogFile;
import com.zentano.sutang.CustomApplication;
import com.zentano.sutang.logger.LoggerOptionsConfig;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import static com.zentano.sutang.ShellTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

// The app's start runs once per process: the test that waits for it goes first.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner.class)
public class PcLoggerTest {

    /** Waits until CustomApplication's start (initLog first) has run, as SplashActivity does. */
    private static void waitForAppInit() {
        // A one-element array lets the anonymous listener set a flag that the polling lambda
        // reads, since locals captured by both must be effectively final.
        final boolean[] done = {false};
        CustomApplication.getAppContext().registerInitStateListener(new CustomApplication.InitStateListener() {
            @Override
            public void onInitStateCallback(boolean finish) {
                done[0] = finish;
            }
        });
        waitUntil(() -> done[0]);
    }

    /**
     * quitSafely lets the looper finish the messages already queued before it stops, and join
     * waits up to 5000 ms. Once drain returns, the handler's file writes are complete.
     */
    private static void drain(HandlerThread... threads) throws InterruptedException {
        for (HandlerThread thread : threads) {
            thread.quitSafely();
            thread.join(5000);
        }
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void appWritesLogAndErrorFilesAndZipsThem() throws Exception {
        waitForAppInit();
        Logger.i("CustomApplication initLog finish");
        Logger.d("debug line");
        Logger.e("PcDatabase", new IllegalStateException("disk full"));
        final File logFile = new File(LogFile.LogFiles, "logs_0.csv");
        final File errorFile = new File(LogFile.LogErrorFiles, "logsError_0.csv");
        // the log thread writes the error last, to both files
        waitUntil(() -> logFile.exists() && read(logFile).contains("disk full") && errorFile.exists() && read(errorFile).contains("disk full"));

        String log = read(logFile);
        String error = read(errorFile);
        assertTrue(log.contains(",INFO,") && log.contains("initLog finish"));
        // Info lines are kept but the debug line must be absent, so the app's logger options write
        // info and above to the file.
        assertFalse(log.contains("debug line"));
        assertTrue(log, log.contains(",ERROR,") && log.contains("系统信息") && log.contains("disk full"));
        assertTrue(error.contains("PcDatabase") && error.contains("disk full"));
        // The error file takes only error entries, so the earlier info line must not appear there.
        assertFalse(error.contains("initLog finish"));

        List<String> names = new ArrayList<>();
        // The zip at getLogAllFilePath must hold both CSV files; only the entry names are checked,
        // not their contents.
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(LogFile.getLogAllFilePath()))) {
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                names.add(e.getName());
            }
        }
        assertTrue(names.contains("logs_0.csv") && names.contains("logsError_0.csv"));
    }

    @Test
    public void fullFileRollsOverAndOldestGoesPastFolderSize() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "rotation");
        HandlerThread thread = new HandlerThread("rotation");
        thread.start();
        TxtDiskLogStrategy strategy = new TxtDiskLogStrategy(
                new TxtDiskLogStrategy.WriteHandler(thread.getLooper(), dir.getPath(), 100, 250));
        // 60 bytes a line: two lines fill a file, a fifth line pushes the folder past 250
        for (int i = 1; i <= 7; i++) {
            // %059d pads i to 59 digits, and with the newline each message is exactly 60 bytes.
            strategy.log(Log.INFO, "T", String.format("%059d\n", i));
        }
        // Writes run on the handler thread, so without draining first the directory could be
        // listed before all seven lines have landed.
        drain(thread);

        String[] names = dir.list();
        Arrays.sort(names);
        assertEquals(Arrays.asList("logs_2.csv", "logs_3.csv"), Arrays.asList(names));
        assertEquals(String.format("%059d\n%059d\n", 5, 6), read(new File(dir, "logs_2.csv")));
    }

    @Test
    public void crashIsWrittenWithDeviceInfoBeforeDefaultHandler() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PcLogger.init(context, LoggerOptionsConfig.getLoggerOptions());
        final File dir = new File(LogFile.LogErrorFiles);
        final List<String> reportsSeenByDefault = new ArrayList<>();
        // The handler installed below plays the platform default. It records every logsError_crash
        // file present at the moment it is called, so it shows what CrashHandler wrote before
        // passing the crash on.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                try {
                    for (File f : dir.listFiles()) {
                        if (f.getName().startsWith("logsError_crash")) {
                            reportsSeenByDefault.add(read(f));
                        }
                    }
                } catch (Exception ignored) {
                }
            }
        });
        try {
            // The next call goes to whatever handler init left as the default. The recorder's
            // single report shows that init kept the recorder behind it and wrote the crash file
            // before delegating.
            CrashHandler.getInstance().init(context);
            Thread.getDefaultUncaughtExceptionHandler()
                    .uncaughtException(Thread.currentThread(), new RuntimeException("crash in onCreate"));
        } finally {
            // Restoring the earlier default in finally keeps these handlers from outliving the
            // test, even when the crash call throws.
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        assertEquals(1, reportsSeenByDefault.size());
        String report = reportsSeenByDefault.get(0);
        assertTrue(report.contains("model=" + Build.MODEL));
        assertTrue(report.contains("crash in onCreate"));
    }
}
