/*
 * Records microphone audio to a new AAC-in-3GPP file per take and reports progress and the result
 * through an OnRecordCallback. startRecord flips an atomic flag, configures a fresh MediaRecorder
 * and posts a start message to a private "record" HandlerThread. That thread prepares and starts
 * the recorder and begins a ticker of about 100 ms that reports elapsed seconds. stopRecord clears
 * the flag and posts a stop message to the same thread, so start and stop run there in order; the
 * stop handler reports takes of at least 500 ms and deletes shorter ones. The singleton keeps the
 * recorder, timestamps, files and callback between calls, and release tears the thread down so the
 * next start rebuilds it.
 */
package com.zentano.sutang.util;

import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import com.zentano.pccommon.thread.MainThreadRunner;
import com.zentano.pclogger.Logger;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

public class MediaRecordManager {
    private static MediaRecordManager INSTANCE;

    private static final int SAMPLE_RATE_IN_HZ = 44100;
    /**
     * In milliseconds; a stop that comes sooner after the start discards the file instead of
     * reporting it.
     */
    private static final long MIN_RECORD_TIME = 500;

    /**
     * Only the call that flips this from false to true, or from true to false, does any work, so
     * repeated taps neither start a second recorder nor send a second stop.
     */
    private final AtomicBoolean mIsRecording = new AtomicBoolean(false);

    private MediaRecorder mMediaRecorder = null;

    /**
     * elapsedRealtime values written on the record thread; 0 means unset, and both go back to 0
     * after every stop.
     */
    private long startTime;
    private long endTime;
    /**
     * Used as a raw prefix for file names, so it must end with a separator; null until set or
     * until the first file is created.
     */
    private String rootPath;
    private boolean hasSetRootPath;

    private HandlerThread mHandlerThread;
    private Handler mRecordHandler;
    private static final int MSG_START_RECORD = 0;
    private static final int MSG_STOP_RECORD = 1;
    private OnRecordCallback mRecordCallback;
    /**
     * initAudioRecord sets this and mOutputFile to the same file: the record thread reports or
     * deletes this one, and deleteAudioFile removes mOutputFile.
     */
    private File mAudioRecordFile;
    private File mOutputFile;
    private static final String TAG = "MediaRecordManager";

    /**
     * Ticker: while recording it reports elapsed seconds (2350 ms after start gives
     * onTime(2.35f)), then sends message 0 to mHandler, whose handleMsg reposts this runnable 100
     * ms later. The loop ends on the first run after mIsRecording turns false.
     */
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            Logger.e(TAG+"runnable run");
            if (!mIsRecording.get()) {
                return;
            }

            // On the first run, from the start message, startTime is still 0, so nothing is
            // reported until the recorder has started.
            if (mRecordCallback != null && startTime > 0) {
                mRecordCallback.onTime((SystemClock.elapsedRealtime() - startTime) / 1000f);
            }
            // First created on the record thread, because this runnable first runs from the start
            // message there, so MyHandler and the onTime calls use that thread's looper.
            if (mHandler == null) {
                mHandler = new MyHandler(MediaRecordManager.this);
            }
            mHandler.sendEmptyMessage(0);
        }
    };
    private Handler mHandler;

    private MediaRecordManager() {

    }

    /**
     * Double-checked creation: the lock is taken only while INSTANCE is still null.
     */
    public static MediaRecordManager getInstance() {
        if (INSTANCE == null) {
            synchronized (MediaRecordManager.class) {
                if (INSTANCE == null) {
                    INSTANCE = new MediaRecordManager();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Sets the source, then the format, then the encoder settings and output file, which is the
     * order MediaRecorder requires before prepare. A failure is only logged and leaves the
     * recorder with whatever was set so far.
     */
    private void initAudioRecord() {
        try {
            mMediaRecorder = new MediaRecorder();
            mAudioRecordFile = createNewFile("3gpp");
            mOutputFile = mAudioRecordFile;
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            mMediaRecorder.setAudioSamplingRate(SAMPLE_RATE_IN_HZ);
            mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mMediaRecorder.setAudioEncodingBitRate(SAMPLE_RATE_IN_HZ);
            mMediaRecorder.setOutputFile(mAudioRecordFile.getAbsolutePath());
        } catch (Exception e) {
            Logger.e(TAG + "初始化AudioRecord错误! " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Ignored while a take is already running. The callback is stored before the start message is
     * queued so the record thread sees it, and onRecord runs on the caller's thread before the
     * recorder has actually started.
     */
    public void startRecord(OnRecordCallback callback) {
        Logger.d(TAG + "startRecord(OnRecordCallback callback)");
        if (mIsRecording.compareAndSet(false, true)) {
            mRecordCallback = callback;
            initAudio();

            mRecordHandler.sendEmptyMessage(MSG_START_RECORD);

            if (mRecordCallback != null) {
                mRecordCallback.onRecord();
            }
        }
    }

    /**
     * Same as startRecord(callback) but keeps the callback from an earlier call, which release
     * sets to null.
     */
    public void startRecord() {
        Logger.d(TAG + "startRecord()");
        if (mIsRecording.compareAndSet(false, true)) {
            initAudio();

            mRecordHandler.sendEmptyMessage(MSG_START_RECORD);

            if (mRecordCallback != null) {
                mRecordCallback.onRecord();
            }
        }
    }

    /**
     * The recorder and its file are rebuilt on every start, while the thread and its Handler are
     * created once and reused until release.
     */
    private void initAudio() {
        initAudioRecord();
        if (mHandlerThread == null) {
            mHandlerThread = new HandlerThread("record");
            mHandlerThread.start();
        }

        if (mRecordHandler == null) {
            mRecordHandler = new Handler(mHandlerThread.getLooper(), new RecordCallback());
        }
    }

    /**
     * onStop fires whenever the record thread exists, even when nothing is recording.
     */
    public void stopRecord() {
        if (mHandlerThread == null) {
            Logger.w(TAG + "::stopRecord return because mHandlerThread is null");
            return;
        }
        if (mRecordCallback != null) {
            mRecordCallback.onStop();
        }

        // Clearing the flag also ends the ticker on its next run. A stop when none records (the
        // finger lifted after the 60 s stop) sends no second stop, which would delete the file.
        if (!mIsRecording.compareAndSet(true, false)) {
            return;
        }
        // A start message that has not run yet is dropped here. The stop handler then fails to
        // stop the unstarted recorder, logs it, and deletes the file because startTime is 0.
        mRecordHandler.removeMessages(MSG_START_RECORD);
        mRecordHandler.sendEmptyMessage(MSG_STOP_RECORD);
    }

    /**
     * Deletes the file made by the latest start, whether or not it was reported through
     * onFinished.
     */
    public void deleteAudioFile() {
        if (mOutputFile != null && !TextUtils.isEmpty(mOutputFile.getAbsolutePath())) {
            try {
                mOutputFile.delete();
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Without a non-empty path from setRootPath, files go to <external storage>/sutang/record/ and
     * missing folders are created. The name is the current epoch millis plus the extension, as in
     * <millis>.3gpp. A failed create is only logged and the File is still returned.
     */
    private File createNewFile(String extension) {
        if (!hasSetRootPath || TextUtils.isEmpty(rootPath)) {
            rootPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separatorChar + Constants.APP_NAME + "/record/";
        }
        File file = new File(rootPath + System.currentTimeMillis() + "." + extension);
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        try {
            file.createNewFile();
        } catch (IOException e) {
            Logger.e(TAG + "创建文件失败!");
            e.printStackTrace();
        }
        return file;
    }

    /**
     * Frees the recorder, drops the callback, removes queued start and stop messages, quits the
     * record thread and removes pending ticks; mHandler itself is kept.
     */
    public void release() {
        if (mMediaRecorder != null) {
            mMediaRecorder.release();
            mMediaRecorder = null;
        }
        if (mRecordCallback != null) {
            mRecordCallback = null;
        }
        if (mRecordHandler != null) {
            mRecordHandler.removeCallbacksAndMessages(null);
            mRecordHandler = null;
        }
        if (mHandlerThread != null) {
            mHandlerThread.quit();
            mHandlerThread = null;
        }
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Takes effect from the next start; pass a path that ends in a separator, since file names are
     * appended directly.
     */
    public void setRootPath(String rootPath) {
        this.rootPath = rootPath;
        hasSetRootPath = true;
    }

    public String getRootPath() {
        return rootPath;
    }

    public boolean isHasSetRootPath() {
        return hasSetRootPath;
    }

    /**
     * Runs on the record thread. Returning false lets the Handler's own handleMessage run too,
     * which does nothing for a plain Handler.
     */
    class RecordCallback implements android.os.Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_START_RECORD:
                    // Starts the ticker before the recorder is prepared.
                    mRunnable.run();
                    try {
                        if(mMediaRecorder != null){
                            mMediaRecorder.prepare();
                            mMediaRecorder.start();

                        }
                        startTime = SystemClock.elapsedRealtime();
                    } catch (Exception e) {
                        release();
                        e.printStackTrace();
                    }

                    break;
                case MSG_STOP_RECORD:
                    if (mMediaRecorder != null) {
                        // endTime is set only when a recorder exists; without one it stays 0, the
                        // check below fails and the file is deleted.
                        endTime = SystemClock.elapsedRealtime();
                        try {
                            // stop throws when no valid audio was captured, for example right
                            // after start; the error is logged and the recorder is still released.
                            mMediaRecorder.stop();
                        } catch (Exception e) {
                            Logger.e(TAG + " msg stop record exception = " + e.toString());
                        }
                        mMediaRecorder.release();
                        mMediaRecorder = null;
                    }

                    // Example: start at 10000 ms and stop at 10300 ms gives 300 ms, under 500, so
                    // the file is deleted; stopping at 10800 ms gives 800 ms and the take is
                    // reported.
                    final long duration = endTime - startTime;
                    if (startTime > 0 && endTime > 0 && duration >= MIN_RECORD_TIME) {
                        // mRecordCallback is read when this runnable runs, so a release in between
                        // drops both results.
                        MainThreadRunner.run(new Runnable() {
                            @Override
                            public void run() {
                                if (mRecordCallback != null) {
                                    mRecordCallback.onDuration(duration);
                                    mRecordCallback.onFinished(mAudioRecordFile.getAbsolutePath());
                                    Logger.i("CJLgetAbsolutePath = " + mAudioRecordFile.getAbsolutePath());
                                }
                            }
                        });
                    } else {
                        if (mAudioRecordFile != null) {
                            mAudioRecordFile.delete();
                        }
                    }
                    // Resets the timestamps so the next take starts unset and its first ticker run
                    // skips onTime.
                    endTime = startTime = 0;
                    break;
            }
            return false;
        }
    }

    public interface OnRecordCallback {
        void onRecord();

        void onStop();

        void onTime(float second);

        void onDuration(long duration);

        void onFinished(String filePath);
    }

    /**
     * Reaches the manager only through a WeakReference and does nothing once it has been
     * collected.
     */
    private static class MyHandler extends Handler {
        private WeakReference<MediaRecordManager> weakReference;

        private MyHandler(MediaRecordManager manager) {
            weakReference = new WeakReference<>(manager);
        }

        @Override
        public void handleMessage(Message msg) {
            Logger.e(TAG+"handleMessage");
            if (msg.what == 0) {
                MediaRecordManager manager = weakReference.get();
                if (manager != null) {
                    manager.handleMsg();
                }
            }
        }
    }

    /**
     * Reposts the ticker 100 ms later, so with the send in mRunnable there is about one tick per
     * 100 ms plus message delay.
     */
    private void handleMsg() {
        if (mHandler == null) {
            mHandler = new MyHandler(this);
        }
        mHandler.postDelayed(mRunnable, 100);
    }
}
