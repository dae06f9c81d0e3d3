/*
 * Checks whether the app may post notifications and whether three specific channels are switched
 * off, opens the system notification settings, creates high-importance channels, and posts
 * chat-style and incoming-call notifications. The checks lean toward "enabled":
 * isNotificationEnabled and isNotificationChannelEnable return false only when the platform
 * reports notifications as blocked, and showNotificationTip combines both. Channels are only built
 * on API 26 and above, and other steps are gated by API level as well. Every method is static, and
 * the class keeps no state beyond its log tag.
 */
package com.zentano.pccommon.utils;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;

import com.zentano.pclogger.Logger;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class NotificationsUtils {
    private static final String TAG = "NotificationsUtils";

    /**
     * 判断通知能否弹出通知对话框和发出声音来提醒用户的消息
     *
     * @param context
     * @return
     */
    public static boolean isNotificationEnabled(Context context) {
        // Every path that cannot confirm a block returns true, including reflection failures,
        // devices below API 19 and any Throwable caught by the outer handler. A false result
        // therefore comes only from the compat query or the app-ops check.
        try {
            if (Build.VERSION.SDK_INT >= 24) {
                return NotificationManagerCompat.from(context).areNotificationsEnabled();
            } else if (Build.VERSION.SDK_INT >= 19) {
                // API 19 to 23 offers no public query for this, so the app-ops check is done
                // through reflection with the app's uid and package name.
                AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
                ApplicationInfo appInfo = context.getApplicationInfo();
                String pkg = context.getApplicationContext().getPackageName();
                int uid = appInfo.uid;
                Class<?> appOpsClass = null;
                try {
                    appOpsClass = Class.forName(AppOpsManager.class.getName());
                    // The method and the op-code field are looked up by the string constants
                    // declared below. The op value read from the field is passed along with the
                    // uid and package, and only MODE_ALLOWED counts as enabled.
                    Method checkOpNoThrowMethod = appOpsClass.getMethod(CHECK_OP_NO_THROW, Integer.TYPE, Integer.TYPE, String.class);
                    Field opPostNotificationValue = appOpsClass.getDeclaredField(OP_POST_NOTIFICATION);
                    int value = (Integer) opPostNotificationValue.get(Integer.class);
                    return ((Integer) checkOpNoThrowMethod.invoke(appOps, value, uid, pkg) == AppOpsManager.MODE_ALLOWED);
                } catch (ClassNotFoundException | NoSuchMethodException | NoSuchFieldException | InvocationTargetException | IllegalAccessException | RuntimeException e) {
                    return true;
                }
            } else {
                return true;
            }
        } catch (Throwable e) {
            Logger.i(TAG + " isNotificationEnabled exception " + e.toString());
        }
        return true;
    }

    /**
     * These names are looked up reflectively in isNotificationEnabled, so they must match the
     * AppOpsManager member names exactly.
     */
    private static final String CHECK_OP_NO_THROW = "checkOpNoThrow";
    private static final String OP_POST_NOTIFICATION = "OP_POST_NOTIFICATION";


    /**
     * Returns true when a settings tip should be shown: app-wide notifications are off, or any of
     * the channels "11", "voice_call" or "chat" has importance NONE. Evaluation stops at the first
     * failing check, and a channel that does not exist yet counts as enabled.
     */
    public static boolean showNotificationTip(Context context) {
        return !isNotificationEnabled(context) ||

                !isNotificationChannelEnable(context, "11") ||

                /*语音通话渠道*/
                !isNotificationChannelEnable(context, "voice_call") ||

                /*文字消息渠道*/
                !isNotificationChannelEnable(context, "chat");

    }


    /**
     * Opens this app's notification settings page with extras chosen by API level. If that launch
     * throws, it retries with the app details page.
     */
    public static void toNotificationSetting(Context context) {
        Intent intent = new Intent();
        if (android.os.Build.VERSION.SDK_INT >= 26) {
            //8.0及以后版本使用这两个extra.  >=API 26
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            // From API 26 the package goes under the public EXTRA_APP_PACKAGE key, while API 21 to
            // 25 reads the "app_package" and "app_uid" extras instead.
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        } else if (Build.VERSION.SDK_INT >= 21) {
            //5.0-7.1 使用这两个extra.  >= API 21
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra("app_package", context.getPackageName());
            intent.putExtra("app_uid", context.getApplicationInfo().uid);
        } else {
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        }
        // NEW_TASK lets the launch work from a non-activity context such as the application
        // context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            Logger.i(TAG + " toNotificationSetting " + "exception = " + e.toString());
            //查看应用详情页面，然后用户手动到通知里面的
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // The same intent is reused, so the earlier extras stay on it and only the action and
            // data change. A failure of this second launch is only logged.
            intent.setData(Uri.fromParts("package", context.getPackageName(), null));
            try {
                context.startActivity(intent);
            } catch (Exception e1) {
                Logger.i(TAG + " toNotificationSetting " + "retry exception = " + e1.toString());
            }

        }
    }

    /**
     * Returns false only for a null context, an empty id, or a channel whose importance is NONE.
     * Below API 26, and for unknown channel ids, the result is true.
     */
    public static boolean isNotificationChannelEnable(Context context, String channelId) {
        if (context == null || TextUtils.isEmpty(channelId)) return false;
        if (Build.VERSION.SDK_INT >= 26) {//8.0及以上
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = mNotificationManager.getNotificationChannel(channelId);
            if (channel != null && channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                //关闭了引导用户开启
                return false;
            } else {
                //没有关闭
                return true;
            }
        } else {
            return true;
        }
    }


    /**
     * Does nothing below API 26; otherwise it registers the channel with IMPORTANCE_HIGH.
     */
    public static void createNotificationChannel(Context context, String id, String name) {
        if (Build.VERSION.SDK_INT >= 26) {// 8.0及以上
            createNotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH, context);
        }
    }


    /**
     * The caller must ensure API 26 or higher, because NotificationChannel does not exist earlier.
     * Failures from the system service are logged and swallowed.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private static void createNotificationChannel(String channelId, String channelName, int importance, Context context) {
        NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        try {
            notificationManager.createNotificationChannel(channel);
        } catch (Exception e) {
            Logger.w(TAG + "::createNotificationChannel e = " + e.toString());
        }
    }


    /**
     * Posts a high-priority notification that dismisses on tap and uses the default sound,
     * vibration and lights. Nothing is posted when the context, the pending intent or the
     * notification service is missing. On API 26 and above, channelId must already be registered
     * for the notification to be shown.
     */
    public static void newTextNotification(Context context, PendingIntent pendingIntent, String channelId, String AutherName, String contentText, int smallIcon) {
        if (context == null || pendingIntent == null) {
            return;
        }
        NotificationManager mNotificationmanager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNotificationmanager == null) {
            return;
        }
        Notification notification = new NotificationCompat.Builder(context, channelId)
                .setContentTitle(AutherName)
                .setContentText(contentText)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSmallIcon(smallIcon)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .build();
        // The id varies with the current time instead of being fixed like the calling
        // notification's id.
        mNotificationmanager.notify((int) System.currentTimeMillis() / 1000, notification);
    }


    /**
     * Builds a call-style alert that fires pendingIntent both as a full-screen intent and on tap.
     * From API 21 it also sets the call category, an explicit notification sound and public
     * lock-screen visibility.
     */
    public static void newCallingNotification(Context context, PendingIntent pendingIntent, String channelId, String firendNickName, String callContent, int smallIcon) {
        if (context == null) {
            return;
        }
        NotificationManager mNotificationmanager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNotificationmanager == null) {
            return;
        }
        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, channelId);
        mBuilder.setContentText(callContent)
                .setContentTitle(firendNickName)//标题
                .setSmallIcon(smallIcon)//小图标
                .setDefaults(Notification.DEFAULT_ALL)
                .setPriority(Notification.PRIORITY_MAX)
                .setFullScreenIntent(pendingIntent, true)
                .setContentIntent(pendingIntent)
                .setVibrate(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400})//设置震动频率（OFF\ACTION两种认定） 停 动  停 动 这样...
                .setLights(Color.GREEN, 2000, 2000)//绿灯闪烁
                .setWhen(System.currentTimeMillis());

        if (Build.VERSION.SDK_INT >= 21) {//android 5.0及以上
            // These calls repeat the full-screen intent and the maximum priority already set
            // above, and add the call category, the sound and public visibility.
            mBuilder.setCategory(Notification.CATEGORY_CALL)
                    .setFullScreenIntent(pendingIntent, true)
                    .setSound(uri)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setPriority(Notification.PRIORITY_MAX);
        }

        // On API 26 and above the channel's own settings govern sound, vibration and lights, so
        // they are set on the channel as well. Re-creating an existing channel id keeps the
        // settings the user has changed for it.
        if (Build.VERSION.SDK_INT >= 26) {//android8.0及以上  notificationChannel v26以上
            String notification_Name = "酥糖视频通话";
            NotificationChannel notificationChannel = new NotificationChannel(channelId, notification_Name, NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.enableLights(true);
            notificationChannel.enableVibration(true);

            notificationChannel.setBypassDnd(true);
            notificationChannel.setLightColor(Color.GREEN);
            notificationChannel.setShowBadge(false);
            notificationChannel.setImportance(NotificationManager.IMPORTANCE_HIGH);


            // The pattern alternates off and on durations in milliseconds: wait 100, vibrate 200,
            // wait 300, vibrate 400, wait 500, and so on.
            notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            notificationChannel.setSound(uri, Notification.AUDIO_ATTRIBUTES_DEFAULT);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            try {
                mNotificationmanager.createNotificationChannel(notificationChannel);
            } catch (Exception e) {
                Logger.w(TAG + "::newCallingNotification e = " + e.toString());
            }

            // Ties the builder to the channel just registered.
            mBuilder.setChannelId(channelId);
        }

        Notification notification = mBuilder.build();
        mBuilder.setPublicVersion(notification);
        // Because the id is fixed, each new call notification replaces the previous one instead of
        // stacking beside it.
        mNotificationmanager.notify(123123, notification);
    }
}
