/*
 * Holds one lazily created, process-wide instance that sends PcNotification objects to registered
 * listeners on the main thread, either on the next pass of the main looper or after a delay.
 * Listeners live in a copy-on-write list, so each dispatch loop walks a snapshot. Registering or
 * removing a listener during a callback therefore does not disturb the loop already running, and
 * the change takes effect from the next dispatch.
 */
package com.zentano.pccommon.notify;

import com.zentano.pccommon.thread.MainThreadRunner;
import com.zentano.pclogger.Logger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PcNotificationManager {

    private static final String TAG = "PcNotificationManager";
    /**
     * The field is volatile so that the double-checked locking in getInstance never hands out a
     * half-built instance to another thread.
     */
    private static volatile PcNotificationManager sInstance;
    private List<PcNotification.PcNotificationListener> listeners;

    //region 【init】

    public static PcNotificationManager getInstance() {
        if (null == sInstance) {
            synchronized (PcNotificationManager.class) {
                if (null == sInstance) {
                    sInstance = new PcNotificationManager();
                }
            }
        }
        return sInstance;
    }

    private PcNotificationManager() {
        listeners = new CopyOnWriteArrayList<>();
    }

    //endregion

    //region 【pub method】

    public void notifyData(PcNotification data) {
        if (data == null) {
            Logger.i("PcNotificationManager notification return because data is null");
            return;
        }
        // The loop is posted even when the caller is already on the main thread, so notifyData
        // always returns before any listener runs.
        MainThreadRunner.run(new Runnable() {
            @Override
            public void run() {
                for (PcNotification.PcNotificationListener listener : listeners) {
                    if (listener != null) {
                        listener.onNotification(data);
                    }
                }
            }
        });
    }

    public void notifyDataDelay(final PcNotification data, long delayTimeMillis) {
        if (data == null) {
            Logger.i("PcNotificationManager notification return because data is null");
            return;
        }

        // A delay of zero or less is replaced by 1000 ms. For example, notifyDataDelay(n, 0) and
        // notifyDataDelay(n, -5) both fire after one second, while notifyDataDelay(n, 200) fires
        // after 200 ms.
        MainThreadRunner.run(new Runnable() {
            @Override
            public void run() {
                for (PcNotification.PcNotificationListener listener : listeners) {
                    if (listener != null) {
                        listener.onNotification(data);
                    }
                }
            }
        }, delayTimeMillis <= 0 ? 1000 : delayTimeMillis);
    }

    public void registerListener(PcNotification.PcNotificationListener listener) {
        if (listener == null) {
            return;
        }

        // Duplicates are not filtered, so a listener registered twice receives each notification
        // twice until it is removed twice.
        listeners.add(listener);
    }

    public void unRegisterListener(PcNotification.PcNotificationListener listener) {
        if (listener == null) {
            return;
        }

        listeners.remove(listener);
    }

    //endregion
}
