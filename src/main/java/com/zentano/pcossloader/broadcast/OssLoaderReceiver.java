/*
 * Turns the loader service's status broadcasts into listener calls. Each intent carries a task
 * type, a task state and an object key. The state selects update, success or failure, and only the
 * update and failure cases read further extras.
 */
package com.zentano.pcossloader.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zentano.ossloaderbase.Constants;
import com.zentano.pclogger.Logger;
import com.zentano.pcossloader.service.OssLoaderService;

public class OssLoaderReceiver extends BroadcastReceiver {
    private static final String TAG = OssLoaderReceiver.class.getSimpleName();
    private OssLoaderListener listener;

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.i(TAG+" onReceive::intent = " + intent);
        // With no listener set, events are dropped, so setListener must run before the receiver is
        // registered, as init does.
        if (listener == null) return;

        // A missing type becomes TYPE_ILLEGAL and a missing state INIT_STATE, so an intent without
        // extras is reported as a progress update of 0.
        int taskType = intent.getIntExtra(OssLoaderService.ARG_TASK_TYPE, OssLoaderService.TYPE_ILLEGAL);
        int taskState = intent.getIntExtra(Constants.ARG_TASK_STATE, Constants.INIT_STATE);
        String objectKey = intent.getStringExtra(Constants.ARG_OBJECT_KEY);
        switch (taskState) {
            case Constants.INIT_STATE:
                long progress = intent.getLongExtra(Constants.ARG_TASK_PROGRESS, 0);
                listener.update(taskType, objectKey, progress);
                break;

            case Constants.SUCCESS_STATE:
                listener.success(taskType, objectKey);
                break;

            case Constants.FAILED_STATE:
                // -1 is used when the intent has no code extra.
                int code = intent.getIntExtra(Constants.ARG_CODE, -1);
                String failedMsg = intent.getStringExtra(Constants.ARG_FAILED_MSG);
                listener.failed(taskType, code, failedMsg, objectKey);
                break;

            // States other than the three handled ones are ignored.
            default:
                break;
        }
    }

    public void setListener(OssLoaderListener listener) {
        this.listener = listener;
    }

    /**
     * Implemented by PcOssLoaderManager, which forwards each call to its registered callbacks.
     */
    public interface OssLoaderListener {
        void update(int taskType, String objectKey, long progress);

        void success(int taskType, String objectKey);

        void failed(int taskType, int code, String failedMsg, String objectKey);
    }
}
