/*
 * Runs a started Android service that drains a queue of ReportEntity items, reporting each one's
 * channel close through the call interface one request at a time. Intents either append one entity
 * or put a batch at the front. mReportList holds the queue and mIsRequesting marks a request in
 * flight, so a new intent does not start a second one. Each callback removes the finished head and
 * starts the next, and the service stops itself once the queue is empty.
 */
package com.zentano.pcrtc.report;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.NonNull;

import com.zentano.pccommon.param.OnOperationCallback;
import com.zentano.pccommon.utils.SharedPreferenceUtil;
import com.zentano.pcrtc.base.IRtcCallInterface;
import com.zentano.pcrtc.base.RtcCallInterfaceImpl;
import com.zentano.pcrtc.config.Constants;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class ReportService extends Service {

    public static final int TYPE_NONE = -1;
    public static final int TYPE_ADD_TASK = 0;
    public static final int TYPE_RESTART_TASKS = 1;
    public static final String ARG_REPORT_TYPE = "addTaskType";
    public static final String ARG_REPORT_TASK = "reportTask";
    public static final String ARG_REPORT_TASKS = "reportTasks";

    private List<ReportEntity> mReportList = new ArrayList<>();
    private AtomicBoolean mIsRequesting = new AtomicBoolean(false);
    private IRtcCallInterface mInterface = new RtcCallInterfaceImpl();

    public ReportService() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Without an intent nothing is queued and no report starts.
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }

        int addType = intent.getIntExtra(ARG_REPORT_TYPE, TYPE_NONE);
        if (addType == TYPE_NONE) {
            return super.onStartCommand(intent, flags, startId);
        }

        // TYPE_ADD_TASK appends one entity at the end. Any other type, including
        // TYPE_RESTART_TASKS, inserts the batch at index 0 in its own order, so it is reported
        // before entries already waiting.
        if (isAddTaskType(addType)) {
            ReportEntity entity = intent.getParcelableExtra(ARG_REPORT_TASK);
            if (entity != null) {
                mReportList.add(entity);
            }
        } else {
            List<ReportEntity> taskList = intent.getParcelableArrayListExtra(ARG_REPORT_TASKS);
            if (taskList != null && taskList.size() > 0) {
                mReportList.addAll(0, taskList);
            }
        }

        // Skipped while a request is in flight, because that request's callback calls reportTask
        // again and will reach the newly added entries.
        if (!mIsRequesting.get()) {
            reportTask();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Marks a request in flight and reports the head entry as the close of its channel; an empty
     * queue stops the service. A sent entry is deleted, a failed one stays stored for the next
     * start, and the next entry follows.
     */
    private void reportTask() {
        if (mReportList != null && mReportList.size() > 0) {
            // Set before calling out, so an onStartCommand during the request sees true and does
            // not send the same head entry twice.
            mIsRequesting.compareAndSet(false,true);
            final ReportEntity entity = mReportList.get(0);
            mInterface.closeRtcChannel(entity.duration, entity.channelName, entity.deplete, new OnOperationCallback() {
                @Override
                public void beforeOperation() {
                }

                @Override
                public void onSuccessResult(Map<String, Object> dataMap) {
                }

                @Override
                public void onOperationFinish(int retCode, String retMsg) {
                    if (retCode == 0) {
                        deleteReport(entity);
                    } else {
                        // ReportEntity does not override equals, so remove matches this exact
                        // instance rather than another entry with the same fields.
                        mReportList.remove(entity);
                    }
                    mIsRequesting.set(false);
                    // The flag is cleared first so this recursive call can set it again; when the
                    // queue is empty the call runs stopSelf instead.
                    reportTask();
                }
            });
        } else {
            this.stopSelf();
        }
    }

    private void deleteReport(@NonNull ReportEntity entity) {
        // The key includes the current user's id, so the same channel name maps to a different key
        // for each user.
        SharedPreferenceUtil.removeValue(Constants.SP_FILE_NAME, StringUtils.addPrefix(entity.channelName));
        mReportList.remove(entity);
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    private boolean isAddTaskType(int type) {
        return type ==  TYPE_ADD_TASK;
    }

}
