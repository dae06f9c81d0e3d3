/*
 * Keeps a draggable floating bubble over other apps while a call runs, showing either a running
 * chronometer or a text label; tapping it reopens the video call screen and stops the service.
 * Callers start it with intents whose extras carry the call start time, a hide flag, the target
 * screen and a display cutout safe area. The first start builds the view and the
 * FloatingViewManager and puts the service in the foreground with an ongoing notification; later
 * starts only reapply the extras to the existing view. Stopping, whether from a tap, the library's
 * finish callback or system destruction, removes the bubble from the window.
 */
package com.zentano.pcrtc.floatingview;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.TextView;

import com.zentano.pclogger.Logger;
import com.zentano.pcrtc.R;
import com.zentano.pcrtc.p2pvideocall.P2PVideoCallActivity;
import com.zentano.pcuikit.widget.CustomClickListener;

import jp.co.recruit_lifestyle.android.floatingview.FloatingViewListener;
import jp.co.recruit_lifestyle.android.floatingview.FloatingViewManager;

/**
 * 画中画悬浮框
 */


public class ChatHeadService extends Service implements FloatingViewListener {
    /**
     * The cutout safe area is read only when the service is first built; the other three extras
     * are applied on every start command.
     */
    public static final String EXTRA_CUTOUT_SAFE_AREA = "cutout_safe_area";
    public static final String EXTRA_BASE_TIME = "base_time";
    public static final String EXTRA_HIDE_VIEW = "hide_view";
    public static final String EXTRA_TARGET_ACTIVITY = "target_activity";

    private View floatingView;
    private FloatingViewManager mFloatingViewManager;
    private static final String TAG = "ChatHeadService";

    private Chronometer vChronometer;
    private TextView vFloatingText;
    /**
     * Start time in SystemClock.elapsedRealtime terms, which is the clock Chronometer.setBase
     * uses; -1 means none has been received yet.
     */
    private long baseTime = -1;
    private int targetActivity = TargetActivity.P2P_VIDEO_CALL.ordinal();

    /**
     * A fixed id, so a foreground start always refers to this one notification rather than adding
     * another.
     */
    private static final int NOTIFICATION_ID = 9083150;

    /**
     * Sent as an int ordinal in EXTRA_TARGET_ACTIVITY, so reordering these constants changes what
     * senders' values mean.
     */
    public enum TargetActivity {
        P2P_VIDEO_CALL, ROOM_VIDEO_CALL, P2P_VOICE_CALL, ROOM_VOICE_CALL
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        //服务已经存在了，不需要再新开服务
        if (mFloatingViewManager != null) {
            // A live manager means the bubble already exists, so only the new extras are applied
            // instead of adding a second view.
            processIntent(true, intent);
            return START_STICKY;
        }
        // 初始化
        initService(intent);
        // Asks the system to recreate the service with this same intent if it is killed, so the
        // bubble can be rebuilt with its extras.
        return START_REDELIVER_INTENT;
    }

    private void initService(Intent intent) {
        final DisplayMetrics metrics = new DisplayMetrics();
        final WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display defaultDisplay = windowManager.getDefaultDisplay();
        defaultDisplay.getMetrics(metrics);

        LayoutInflater inflater = LayoutInflater.from(this);

        floatingView = inflater.inflate(R.layout.widget_chathead, null, false);
        vChronometer = (Chronometer) floatingView.findViewById(R.id.vBuyerChronometer);
        vFloatingText = (TextView) floatingView.findViewById(R.id.vFloatingText);
        floatingView.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View view) {
                Context context = view.getContext();
                if (null == context) {
                    return;
                }
                Intent newIntent;
                if (targetActivity == TargetActivity.P2P_VIDEO_CALL.ordinal()) {

                }
                newIntent = new Intent(context, P2PVideoCallActivity.class);
                // Started from the service: the call screen's task comes back to the front.
                newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // Uses the extras of the intent that first built the service, captured by this
                // listener; extras from later start commands do not reach the reopened screen.
                newIntent.putExtras(intent.getExtras());
                try {
                    context.startActivity(newIntent);
                    // Stopping leads to onDestroy, which removes the bubble, so the reopened call
                    // screen never coexists with it.
                    stopSelf(); //只允许存在一个
                } catch (Exception e) {
                    Logger.e("ChatHeadService start activity exception " + e.toString());
                }
            }
        });

        mFloatingViewManager = new FloatingViewManager(this, this);
        mFloatingViewManager.setTrashViewEnabled(false);
        // The library uses this rect to keep the bubble out of the display cutout; the extra must
        // be a Rect or the cast fails.
        mFloatingViewManager.setSafeInsetRect((Rect) intent.getParcelableExtra(EXTRA_CUTOUT_SAFE_AREA));
        final FloatingViewManager.Options options = new FloatingViewManager.Options();
        options.shape = (float) 1.4142;
        options.floatingViewY = 500;
        try {
            // A failure here is only logged; the service still processes the intent and goes to
            // the foreground without a visible bubble.
            mFloatingViewManager.addViewToWindow(floatingView, options);
        } catch (Exception e) {
            Logger.e("ChatHeadService addViewToWindow exception " + e.toString());
        }

        //处理intent
        processIntent(false, intent);
        //处理前台服务
        startForeground(NOTIFICATION_ID, createNotification(this));
    }


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    /**
     * Applies one start intent's extras to the existing views; a null intent changes nothing.
     */
    private void processIntent(boolean isRestart, @Nullable Intent intent) {
        if (intent != null) {
            // Only the first positive start time is kept, so later intents cannot reset a running
            // timer; e.g. a base of elapsedRealtime minus 65000 shows 01:05 and keeps counting
            // from there.
            if (baseTime <= 0) {
                baseTime = intent.getLongExtra(ChatHeadService.EXTRA_BASE_TIME, -1);
            }
            // With no positive start time the chronometer stays as laid out and the text label is
            // left visible.
            if (baseTime > 0) {
                if (vChronometer != null) {
                    vChronometer.setBase(baseTime);
                    vChronometer.setVisibility(View.VISIBLE);
                    vChronometer.start();
                }
                if (vFloatingText != null) {
                    vFloatingText.setVisibility(View.GONE);
                }
            }

            // The hide flag defaults to false, so an intent without it makes the bubble visible
            // again.
            boolean hideView = intent.getBooleanExtra(ChatHeadService.EXTRA_HIDE_VIEW, false);

            if (floatingView != null) {
                floatingView.setVisibility(hideView ? View.GONE : View.VISIBLE);
            }

            // Without the extra the target falls back to P2P_VIDEO_CALL, ordinal 0.
            targetActivity = intent.getIntExtra(EXTRA_TARGET_ACTIVITY, TargetActivity.P2P_VIDEO_CALL.ordinal());

        }
    }

    @Override
    public void onDestroy() {
        destroy_2();
        super.onDestroy();
    }

    @Override
    public void onFinishFloatingView() {
        if (vChronometer != null) {
            vChronometer.stop();
        }
        // Stopping runs onDestroy, which clears the manager, so a later start command builds a
        // fresh bubble.
        stopSelf();
    }

    @Override
    public void onTouchFinished(boolean isFinishing, int x, int y) {
        Logger.i("ChatHeadService onTouchFinished isFinishing = " + isFinishing);
    }


    private void destroy_2() {
        if (vChronometer != null) {
            vChronometer.stop();
        }
        if (mFloatingViewManager != null) {
            mFloatingViewManager.removeAllViewToWindow();
            // Nulling the manager is what makes onStartCommand take the full init path again.
            mFloatingViewManager = null;
        }
    }

    /**
     * Builds the ongoing notification required for the foreground service, using the same channel
     * id for the channel and the builder.
     */
    private static Notification createNotification(@NonNull Context context) {
        String notificationChannelId = context.getString(R.string.default_floatingview_channel_id);
        String notificationChannelName = context.getString(R.string.chathead_content_title);
        // Notification channels exist only from Android O; older versions ignore the channel id
        // and use the priority set below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(notificationChannelId, notificationChannelName, NotificationManager.IMPORTANCE_HIGH);

            // Configure the notification channel.
            notificationChannel.enableLights(true);
            notificationChannel.setShowBadge(true);

            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            try {
                // A failed channel creation is only logged, and the notification is still built on
                // that channel id.
                notificationManager.createNotificationChannel(notificationChannel);
            } catch (Exception e) {
                Logger.w("ChatHeadService::createNotification e = " + e.toString());
            }
        }

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, context.getString(R.string.default_floatingview_channel_id));
        builder.setWhen(System.currentTimeMillis());
        builder.setSmallIcon(R.drawable.icon_sutang);
        builder.setContentTitle(context.getString(R.string.chathead_content_title));
        builder.setContentText(context.getString(R.string.content_text));
        builder.setOngoing(true);
        // Minimum priority only takes effect below Android O; from O on, the channel's high
        // importance applies instead.
        builder.setPriority(Notification.PRIORITY_MIN);
        builder.setCategory(Notification.CATEGORY_SERVICE);

        return builder.build();
    }
}
