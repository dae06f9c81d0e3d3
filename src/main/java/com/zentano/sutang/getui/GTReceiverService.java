/*
 * Handles Getui push events. It reports the device's push client id to the server for the
 * signed-in user, and turns transmitted payloads into system notifications that open HomeActivity.
 * Reporting runs as an RxJava Observable whose checks stop at the first failure, and any failure
 * with a non-empty id is rebroadcast locally. Payload handling parses JSON, skips unusable or
 * excluded push types, and does nothing while the app is in the foreground. Otherwise it builds a
 * notification on the to-do channel and posts it through GTNotificationManager. The other
 * callbacks only log or do nothing.
 */
package com.zentano.sutang.getui;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.igexin.sdk.GTIntentService;
import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTNotificationMessage;
import com.igexin.sdk.message.GTTransmitMessage;
import com.zentano.pccommon.utils.ApiUtil;
import com.zentano.pccommon.utils.RxResponseHelper;
import com.zentano.pclogger.Logger;
import com.zentano.pcproto.PcProfile;
import com.zentano.pcuikit.schedulers.SchedulerProvider;
import com.zentano.pcuikit.util.Const;
import com.zentano.pcuser.PcUserManager;
import com.zentano.pcyinboentity.entity.UserEntity;
import com.zentano.pcyinboentity.error.BaseError;
import com.zentano.pcyinboentity.rxentity.BaseObserver;
import com.zentano.sutang.R;
import com.zentano.sutang.home.HomeActivity;

import java.util.List;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import org.json.JSONException;
import org.json.JSONObject;

public class GTReceiverService extends GTIntentService {

    private static final String TAG = "GTReceiverService";

    @Override
    public void onReceiveServicePid(Context context, int i) {

    }

    @Override
    public void onReceiveClientId(final Context context, final String clientId) {
        Logger.i(TAG + "::try to report clientId = " + clientId);

        Observable.create(new ObservableOnSubscribe<Integer>() {
            @Override
            public void subscribe(ObservableEmitter<Integer> emitter) throws Exception {
                // The helper receives the emitter; returning here keeps the request from being
                // sent when the network check fails.
                if (!RxResponseHelper.checkNetWork(emitter)) {
                    return;
                }

                // Failures are signalled as BaseError codes in this order: -2 for an empty client
                // id, then 1006 for a user id of zero or less.
                if (TextUtils.isEmpty(clientId)) {
                    emitter.onError(new BaseError(-2, null));
                    return;
                }

                long userId = ApiUtil.getBaseRequest().getUserId();
                if (userId <= 0) {
                    emitter.onError(new BaseError(1006, null));
                    return;
                }

                // requestHttps returns the response directly, so the request is synchronous inside
                // subscribe.
                PcProfile.SetCIDRequest.Builder builder = PcProfile.SetCIDRequest.newBuilder();
                builder.setBaseRequest(ApiUtil.getBaseRequest());
                builder.setClientId(clientId);
                PcProfile.SetCIDResponse response = ApiUtil.requestHttps(builder.build(), PcProfile.SetCIDResponse.class);

                // Both helpers receive the emitter; the base response code is emitted and the
                // stream completed only when the response and its base response both pass.
                if (RxResponseHelper.checkResponse(response, emitter)) {
                    if (RxResponseHelper.checkBaseResponse(response.getBaseResponse(), emitter)) {
                        emitter.onNext(response.getBaseResponse().getCodeValue());
                        emitter.onComplete();
                    }
                }

            }
        }).compose(new SchedulerProvider().<Integer>applySchedulers()).subscribe(new BaseObserver<Integer>(null) {
            @Override
            public void onNext(Integer code) {
                Logger.i(TAG + " reportCId ::onNext code = " + code);
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                // An empty client id (error -2) is never broadcast; any other failure sends
                // ACTION_REPORT_CID with the id under extra clientId to receivers in this process.
                if (!TextUtils.isEmpty(clientId)) {
                    LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
                    Intent intent = new Intent();
                    intent.setAction(Const.ACTION_REPORT_CID);
                    intent.putExtra("clientId", clientId);
                    broadcastManager.sendBroadcast(intent);
                }
                if (e != null && e instanceof BaseError) {
                    Logger.i(TAG + " reportCId ::onError code = " + ((BaseError) e).code);
                }
            }
        });
    }

    @Override
    public void onReceiveMessageData(Context context, GTTransmitMessage gtTransmitMessage) {
        // The payload bytes are decoded with the platform default charset, both for the log and
        // for parsing.
        byte[] payload = gtTransmitMessage.getPayload();
        Logger.i(TAG + " onReceiveMessageData getui " + gtTransmitMessage.getMessageId() + "     payloud   " + gtTransmitMessage.getPayloadId() + "     task     " + gtTransmitMessage.getTaskId() + "        " + (payload != null ? new String(payload) : null));

        if (payload != null && payload.length > 0) {
            String text = new String(payload);
            if (TextUtils.isEmpty(text)) {
                //异常情况
                return;
            }

            Logger.i(TAG + "::onReceiveMessageData text = " + text);

            // Text that does not parse leaves jsonObject null and ends handling.
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(text);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (jsonObject == null) {
                //异常情况
                return;
            }

            // The fields are read in order, and the first missing one stops the reads, leaving the
            // later ones at their defaults. For {"push_type":1,"content":"hi"}, pushType is 1 and
            // content is "hi" but intentUrl stays null, and the notification is still shown. A
            // missing push_type keeps -1 and returns below.
            int pushType = -1;
            String content = null;
            String intentUrl = null;
            try {
                pushType = jsonObject.getInt("push_type");
                content = jsonObject.getString("content");
                intentUrl = jsonObject.getString("intent");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Negative types, including a missing push_type, and type 3 produce no notification.
            if (pushType < 0 || pushType == 3) {
                Logger.i(TAG + " onReceiveMessageData return because pushType = " + pushType);

                return;
            }

            // The check uses this app's own package name; see isAppForeground.
            if (isAppForeground(getPackageName())) {
                //应用在前台时不通知
                Logger.e(TAG + "::onReceiveMessageData return because app is foreground");
                return;
            }



            // Tapping opens HomeActivity with the push type, the intent string and, when a user is
            // signed in, that user's id.
            Intent intent = new Intent(context, HomeActivity.class);
            intent.putExtra("push_type", pushType);
            intent.putExtra("intent", intentUrl);
            UserEntity user = PcUserManager.getInstance().getCurrentUser();
            if (user != null) {
                intent.putExtra("user_id", user.userId);
            }

            // A time-based request code gives each notification its own PendingIntent, so its
            // extras are not replaced by a later push.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "to-do")
                    .setContentTitle("酥糖")
                    .setContentText(content)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setAutoCancel(true)
                    .setContentIntent(PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_UPDATE_CURRENT))
                    .setVibrate(new long[]{0, 1000, 1000, 1000})
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setSound(Settings.System.DEFAULT_NOTIFICATION_URI);

            // Priority applies from Android 7.0 (API 24); from 8.0 on, the channel's importance
            // decides instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The channel is rebuilt on every push, but recreating an existing channel id does
                // not reset settings the user changed, so the sound and vibration set here fully
                // apply only when it is first created.
                NotificationChannel channel = new NotificationChannel("to-do", "待办消息", NotificationManager.IMPORTANCE_HIGH);
                channel.enableLights(true);
                channel.enableVibration(true);
                channel.setVibrationPattern(new long[]{0, 1000, 1000, 1000});


                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                        .build();

                channel.setSound(Settings.System.DEFAULT_NOTIFICATION_URI, audioAttributes);

                try {
                    // This goes through GTNotificationManager, whose first use also creates
                    // channel "1"; a failure is logged and the notification is still built for
                    // channel to-do.
                    GTNotificationManager.getInstance(context).getManager().createNotificationChannel(channel);
                } catch (Exception e) {
                    Logger.w(TAG + "::onReceiveMessageData createNotificationChannel e = " + e.toString());
                }
                notificationBuilder.setChannelId("to-do");
            }

            Notification notification = notificationBuilder.build();

            int notifyId;
            if (pushType == 3) {
                notifyId = 123123; //透传消息用固定ID,这样新消息到来,只显示最新的即可
            } else {
                // The id is the current millisecond count minus a fixed offset, narrowed to int,
                // so pushes a millisecond or more apart normally get distinct ids and stack rather
                // than replace each other.
                notifyId = (int) (System.currentTimeMillis() - Long.parseLong("1500000000000"));
            }
            GTNotificationManager.getInstance(context).notify(notifyId, notification);


        }
    }

    /**
     * These callbacks only log; onReceiveServicePid and onNotificationMessageClicked do nothing.
     */
    @Override
    public void onReceiveOnlineState(Context context, boolean online) {
        Logger.i(TAG + "::onReceiveOnlineState online = " + online);
    }

    @Override
    public void onReceiveCommandResult(Context context, GTCmdMessage cmdMessage) {
        Logger.i(TAG + "::onReceiveCommandResult gtCmdMessage = " + cmdMessage);
    }

    @Override
    public void onNotificationMessageArrived(Context context, GTNotificationMessage gtNotificationMessage) {
        Logger.i(TAG + "::onNotificationMessageArrived");
    }

    @Override
    public void onNotificationMessageClicked(Context context, GTNotificationMessage gtNotificationMessage) {

    }

    /**
     * @param packageNameTop 程序的包名
     *                       描述	  根据包名获取当前应用程序是否从前台运行
     */
    private boolean isAppForeground(String packageNameTop) {
        //通过ACTIVITY_SERVICE获取到系统的服务对象
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        //通过ActivityManager的getRunningTasks()方法可以返回一个正在运行的任务列表
        List<ActivityManager.RunningTaskInfo> appTask = activityManager.getRunningTasks(1);
        // With no running task, or another package's activity on top of it, the app is not in
        // front.
        if (appTask == null || appTask.isEmpty() || appTask.get(0).topActivity == null
                || !packageNameTop.equals(appTask.get(0).topActivity.getPackageName())) {
            return false;
        }
        // The task list holds this app's own task even while it sits in the background, so the
        // process importance decides: only a foreground process counts.
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        // A null process list counts as background.
        if (processes == null) {
            return false;
        }
        //比较前台进程的包名
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            // processName must equal the package name exactly, so a foreground process whose name
            // adds a :suffix does not match.
            if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && packageNameTop.equals(process.processName)) {
                return true;
            }
        }
        return false;
    }
}
