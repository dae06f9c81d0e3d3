package com.zentano.pcossloader.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zentano.pclogger.Logger;

/**
 * Turns status broadcasts into listener calls: taskState 0 is progress, 1 is success, 2 is
 * failure, and any other state is dropped.
 */
public class OssLoaderReceiver extends BroadcastReceiver {
    private static final String TAG = OssLoaderReceiver.class.getSimpleName();
    private OssLoaderListener listener;

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.i(TAG+" onReceive::intent = " + intent);
        // Broadcasts that arrive before setListener are lost.
        if (listener == null) return;

        // A missing taskType becomes -1, which the manager ignores. A missing taskState becomes 0,
        // so it is handled as progress.
        int taskType = intent.getIntExtra("taskType", -1);
        int taskState = intent.getIntExtra("taskState", 0);
        String objectKey = intent.getStringExtra("objectKey");
        switch (taskState) {
            case 0:
                long progress = intent.getLongExtra("taskProgress", 0);
                listener.update(taskType, objectKey, progress);
                break;

            case 1:
                listener.success(taskType, objectKey);
                break;

            case 2:
                int code = intent.getIntExtra("code", -1);
                String failedMsg = intent.getStringExtra("failedMsg");
                listener.failed(taskType, code, failedMsg, objectKey);
                break;

            default:
                break;
        }
    }

    public void setListener(OssLoaderListener listener) {
        this.listener = listener;
    }

    public interface OssLoaderListener {
        void update(int taskType, String objectKey, long progress);

        void success(int taskType, String objectKey);

        void failed(int taskType, int code, String failedMsg, String objectKey);
    }
}
