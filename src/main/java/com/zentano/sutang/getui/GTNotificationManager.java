/*
 * Lazily created holder of the system NotificationManager; on Android 8.0 (API 26) and later it
 * also creates notification channel "1" with default importance, and only logs a failure to do so.
 */
package com.zentano.sutang.getui;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;

import com.zentano.pclogger.Logger;

public class GTNotificationManager {

    private static GTNotificationManager instance = null;

    private NotificationManager mManager;

    /**
     * The first caller's context fixes mManager, and contexts passed later are ignored.
     */
    public static GTNotificationManager getInstance(@NonNull Context context) {
        if (instance == null) {
            instance = new GTNotificationManager(context);
            return instance;
        }
        return instance;
    }

    /**
     * This runs once per process, so this path creates channel "1" at most once.
     */
    private GTNotificationManager(@NonNull Context context) {
        mManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                NotificationChannel channel = new NotificationChannel("1", "newMsg", NotificationManager.IMPORTANCE_DEFAULT);
                mManager.createNotificationChannel(channel);
            } catch (Exception e) {
                Logger.w("GTNotificationManager create notificationChannel failed e = " + e.toString());
            }
        }
    }


    public NotificationManager getManager() {
        return mManager;
    }

    /**
     * Posting with an id that is already shown replaces that notification.
     */
    public void notify(int notifyId, Notification notification) {
        mManager.notify(notifyId, notification);
    }
}
