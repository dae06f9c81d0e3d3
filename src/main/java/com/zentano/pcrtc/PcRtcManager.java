/*
 * Singleton that starts peer-to-peer video calls and plays the ringtone while they are dialed.
 * init restarts report tasks saved in shared preferences through ReportService, then installs an
 * HTTP response cache. videoInviteUser fetches price and balance into a VideoCallItem before
 * launching the call. videoCallUser either launches at once or first asks checkChannelState for
 * the channel token and creation time. doVideoCallUser prepares the looping ringtone in the shared
 * mMediaPlayer, opens P2PVideoCallActivity and retries after a short delay unless the static
 * createSuccess flag is set; cancelDial and unregister release the player.
 */
package com.zentano.pcrtc;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.net.http.HttpResponseCache;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.zentano.pccommon.bean.VideoCallItem;
import com.zentano.pccommon.param.OnOperationCallback;
import com.zentano.pccommon.thread.MainThreadRunner;
import com.zentano.pccommon.utils.ApiUtil;
import com.zentano.pccommon.utils.NotificationsUtils;
import com.zentano.pccommon.utils.RxResponseHelper;
import com.zentano.pccommon.utils.RxSchedulersHelper;
import com.zentano.pccommon.utils.SharedPreferenceUtil;
import com.zentano.pclogger.Logger;
import com.zentano.pcproto.PcRtc;
import com.zentano.pcrtc.base.IRtcCallInterface;
import com.zentano.pcrtc.base.RtcCallInterfaceImpl;
import com.zentano.pcrtc.p2pvideocall.P2PVideoCallActivity;
import com.zentano.pcrtc.report.ReportEntity;
import com.zentano.pcrtc.report.ReportService;
import com.zentano.pcrtc.report.StringUtils;
import com.zentano.pcuikit.util.Const;
import com.zentano.pcuikit.util.Constants;
import com.zentano.pcyinboentity.entity.UserEntity;
import com.zentano.pcyinboentity.rxentity.BaseObserver;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PcRtcManager implements MediaPlayer.OnPreparedListener {
    private static final String TAG = "PcRtcManager";
    private static PcRtcManager sInstance = null;
    /**
     * Used only by checkChannelState to fetch the RTC token and channel state.
     */
    private IRtcCallInterface mCallInterface = new RtcCallInterfaceImpl();

    /**
     * Shared ringtone player: created lazily by prepareMusicPlayer, reused across calls through
     * reset, and released and set to null by unregister.
     */
    private MediaPlayer mMediaPlayer;

    private PcRtcManager() {
    }

    /**
     * Creates the instance lazily on first use; the second null check inside the class lock stops
     * a thread that waited on the lock from creating another instance.
     */
    public static PcRtcManager getInstance() {
        if (sInstance == null) {
            synchronized (PcRtcManager.class) {
                if (sInstance == null) {
                    sInstance = new PcRtcManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * Read by doVideoCallUser: while true, new launches are skipped and the delayed relaunch does
     * nothing.
     */
    public static boolean createSuccess = false; //This is a flag for rtc create success

    /**
     * Loads every stored string set under the report prefix and turns each into a ReportEntity,
     * dropping null sets and sets that fromString cannot parse. The list goes to ReportService
     * even when it is empty. If no sets are stored at all, init returns before the cache is
     * installed.
     */
    public void init(@NonNull Context context){
        List<Set<String>> entities = SharedPreferenceUtil.getAllSetString(com.zentano.pcrtc.config.Constants.SP_FILE_NAME, StringUtils.getPrefix());
        if (entities == null) return;

        ArrayList<ReportEntity> tasks = new ArrayList<>();
        for (Set<String> s : entities) {
            if (s == null) continue;
            ReportEntity entity = ReportEntity.fromString(s);
            if(entity != null){
                tasks.add(entity);
            }
        }
        Intent intent = new Intent(context, ReportService.class);
        intent.putExtra(ReportService.ARG_REPORT_TYPE, ReportService.TYPE_RESTART_TASKS);
        intent.putParcelableArrayListExtra(ReportService.ARG_REPORT_TASKS, tasks);
        context.getApplicationContext().startService(intent);

        //Add cache dir for svga
        File cacheDir = new File(Constants.TMP_SVGA_PATH);
        try {
            // Cache limit is 1024*1024*32 = 33,554,432 bytes (32 MiB); an IOException is only
            // logged, so init still returns normally.
            HttpResponseCache.install(cacheDir, 1024*1024*32);
        } catch (IOException e) {
            e.printStackTrace();
            Logger.w("PcRtcManager::set SVGA cacheDir failed,please check!");
        }
    }

    /**
     * A null item is ignored and the listener is never called. Otherwise the countdown is fixed at
     * 1000 * 60L = 60,000 ms, the price request runs on the IO scheduler and its result is handled
     * on the main thread.
     */
    public void videoInviteUser(VideoCallItem item, IRtcListener listener){
        if(item == null){
            return;
        }
        item.setCountDownTime(1000 * 60L);
        Observable.create(new ObservableOnSubscribe<PcRtc.GetPriceAndBalanceResponse>() {

            @Override
            public void subscribe(ObservableEmitter<PcRtc.GetPriceAndBalanceResponse> emitter) throws Exception {
                PcRtc.GetPriceAndBalanceRequest.Builder builder = PcRtc.GetPriceAndBalanceRequest.newBuilder();
                builder.setBaseRequest(ApiUtil.getBaseRequest());
                // Without a target user the request is sent with no toUid.
                if (item.getToUser() != null) {
                    builder.setToUid(item.getToUser().userId);
                }
                PcRtc.GetPriceAndBalanceResponse response = ApiUtil.requestHttps(builder.build(), PcRtc.GetPriceAndBalanceResponse.class);
                // Both checks receive the emitter; when either returns false, subscribe ends
                // without emitting a response.
                if (!RxResponseHelper.checkResponse(response, emitter)) {
                    return;
                }
                if (!RxResponseHelper.checkBaseResponse(response.getBaseResponse(), emitter)) {
                    return;
                }
                emitter.onNext(response);
                emitter.onComplete();
            }
        }).compose(RxSchedulersHelper.io2main()).subscribe(new BaseObserver<PcRtc.GetPriceAndBalanceResponse>(null) {
            @Override
            public void onSubscribe(Disposable d) {
                super.onSubscribe(d);
                // Passes the Disposable to the caller so it can cancel the request, for example
                // when its screen closes.
                if (listener != null) {
                    listener.dispose(d);
                }
            }

            @Override
            public void onNext(PcRtc.GetPriceAndBalanceResponse response) {
                // Success is reported before the response is checked, so a response without a
                // price still counts as success but launches no call.
                if (listener != null) {
                    listener.callResult(true);
                }

                if (response == null || response.getPrice() == null) {
                    return;
                }
                // These values are copied into the item so doVideoCallUser can pass them to the
                // call screen.
                item.setUserCoins(response.getBuyerBalance());
                item.setSellerUnit(response.getPrice().getUnit());
                item.setSellerUnitPrice(response.getPrice().getPrice());
                doVideoCallUser(item);
            }


            @Override
            public void onError(Throwable e) {
                // A failed request reports false and launches no call.
                super.onError(e);
                if(listener != null){
                    listener.callResult(false);
                }
            }
        });
    }

    public void videoCallUser(VideoCallItem item) {
        if(item == null) return;

        // Missing context, app id or either user makes the call a silent no-op.
        if (item.getContext() == null
                || TextUtils.isEmpty(item.getAppId())
                || item.getCurrentUser() == null
                || item.getToUser() == null) {
            return;
        }

        Logger.i(TAG + " videoCallUser channelName =" + item.getChannelName()
                + " isInvited = " + item.isInvited()
                + " currentUser = " + item.getCurrentUser()
                + " toUser = " + item.getToUser()
                + " isRunInBackground = " + item.isRunInBackground());

        // Outgoing calls and virtual calls launch at once with the countdown already on the item;
        // only real invited calls check the channel first.
        if (!item.isInvited() || item.isVirtualCall()) {
            doVideoCallUser(item);
            return;
        }

        checkChannelState(item.getChannelName(), new IChannelStateListener() {
            @Override
            public void onChannelStateCallback(int state, String token, long createdAt) {
                // Time left in the 60,000 ms window since the channel was created. Example:
                // created 23,400 ms ago gives 36,600 ms. If createdAt could not be parsed it
                // arrives as 0, the elapsed time is huge and the result is negative.
                long remainedTime = 1000 * 60 - (System.currentTimeMillis() - createdAt);
                Logger.i(TAG + " onChannelStateCallback state = " + state
                        + " createdAt = " + createdAt
                        + " remainedTime = " + remainedTime);
                // Only state 0 with a token launches the call; any other state ends here without
                // telling the caller.
                if (state == 0 && !TextUtils.isEmpty(token)) {
                    // Anything at or below 10 s is raised to 10,000 ms, which also covers the
                    // negative case. Larger values are rounded up to whole seconds, so 36,600
                    // becomes 37,000.
                    if (remainedTime <= 1000 * 10L) {
                        remainedTime = 1000 * 10L;
                    } else {
                        remainedTime = (long) (Math.ceil((double) remainedTime / 1000) * 1000);
                    }

                    item.setCountDownTime(remainedTime);
                    doVideoCallUser(item);
                }
            }
        });
    }

    private void doVideoCallUser(VideoCallItem item) {
        // Skips the launch while a call screen is already marked as created, so a repeated invite
        // does not open a second call.
        if (createSuccess) {
            Logger.i(TAG + " doVideoCallUser return because create successed");
            return;
        }

        final Context context = item.getContext();
        // The ringtone is loaded before the activity starts; playback begins later, in onPrepared.
        prepareMusicPlayer(context);
        context.startActivity(P2PVideoCallActivity.newIntent(context,
                item.getAppId(), item.getChannelName(),
                item.isInvited(), item.getCurrentUser(), item.getToUser(),
                item.getUserCoins(), item.getSellerUnit(), item.getSellerUnitPrice(), item.getPageName(), item.getCountDownTime(), item.isVirtualCall()));

        Logger.i(TAG + " doVideoCallUser success");

        // Launch again shortly after in case the call screen was not created
        MainThreadRunner.run(new Runnable() {
            @Override
            public void run() {
                Logger.i(TAG + " doVideoCallUser delay runnable " + createSuccess);
                // The retry runs only if the first launch has not yet set createSuccess.
                if (createSuccess) {
                    return;
                }

                try {
                    context.startActivity(P2PVideoCallActivity.newIntent(context,
                            item.getAppId(), item.getChannelName(),
                            item.isInvited(), item.getCurrentUser(), item.getToUser(),
                            item.getUserCoins(), item.getSellerUnit(), item.getSellerUnitPrice(), item.getPageName(), item.getCountDownTime(), item.isVirtualCall()));

                    // When the app is in the background, the foreground broadcast is sent and a
                    // calling notification is shown whose tap opens the same call screen.
                    if (item.isRunInBackground()) {
                        sendBroadcast(context, item.getChannelName(), item.getToUser(), item.getUserCoins(), item.getSellerUnit(), item.getSellerUnitPrice());
                        Intent intent = P2PVideoCallActivity.newIntent(context,
                                item.getAppId(), item.getChannelName(),
                                item.isInvited(), item.getCurrentUser(), item.getToUser(),
                                item.getUserCoins(), item.getSellerUnit(), item.getSellerUnitPrice(), item.getPageName(), item.getCountDownTime(), item.isVirtualCall());
                        // Request code 0 with FLAG_UPDATE_CURRENT means a later call's
                        // PendingIntent replaces the extras of an earlier matching one instead of
                        // adding a second.
                        PendingIntent pendingIntent = PendingIntent.getActivity(context,
                                0,
                                intent,
                                PendingIntent.FLAG_UPDATE_CURRENT);
                        NotificationsUtils.newCallingNotification(context, pendingIntent,
                                "voice_call",
                                item.getToUser().getDisplayName(), "邀请您视频聊天",
                                item.getResId());
                    }
                }catch (Exception e){
                    // Any failure in the retry or the notification is only logged; the first
                    // launch stays in place.
                    Logger.i(TAG + " doVideoCallUser exception here " + e.toString());
                }
            }
        }, 100L);
    }

    /**
     * Leaves a player that is already ringing untouched. Otherwise it resets the existing player
     * or creates one, then loads ring.mp3 from the assets.
     */
    private void prepareMusicPlayer(Context context) {
        Logger.i(TAG + " prepareMusicPlayer context = " + context);
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            return;
        }
        if (mMediaPlayer != null) {
            mMediaPlayer.reset();
        } else {
            mMediaPlayer = new MediaPlayer();
        }
        AssetManager assetManager = context.getAssets();
        try {
            AssetFileDescriptor ringAssetFd = assetManager.openFd("ring.mp3");
            // The asset descriptor is closed in finally whether or not setDataSource succeeds.
            try {
                mMediaPlayer.setDataSource(ringAssetFd.getFileDescriptor(),
                        ringAssetFd.getStartOffset(), ringAssetFd.getDeclaredLength());
            } finally {
                ringAssetFd.close();
            }
            // Loops until unregister releases the player.
            mMediaPlayer.setLooping(true);
            mMediaPlayer.setOnPreparedListener(this);
            // Preparation is asynchronous and onPrepared starts playback. On an IOException the
            // failure is only logged and no ringtone plays.
            mMediaPlayer.prepareAsync();
        } catch (IOException e) {
            Logger.w(TAG + "::prepareMusicPlayer e = " + e.toString());
        }
    }

    /**
     * Sends a local ACTION_RTC_IN_FOREGROUND broadcast with the reopen flag, target user id,
     * price, unit, balance and channel name.
     */
    private void sendBroadcast(@NonNull Context context, @NonNull String channelName,
                               @NonNull UserEntity toUser, long userCoins, int sellerUnit, int sellerUnitPrice) {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
        Intent intent = new Intent();
        intent.putExtra(Const.ARG_REOPEN_IN_FOREGROUND, true);
        intent.setAction(Const.ACTION_RTC_IN_FOREGROUND);
        intent.putExtra(Const.ARG_TO_USERID, toUser.userId);
        intent.putExtra(Const.ARG_SELLER_UNIT, sellerUnit);
        intent.putExtra(Const.ARG_SELLER_UNIT_PRICE, sellerUnitPrice);
        intent.putExtra(Const.ARG_BUYER_BALANCE, userCoins);
        intent.putExtra(Const.ARG_CHANNEL_NAME, channelName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Stops the ringtone first, even when context or user is null; only with both present does it
     * clear the notification and broadcast the cancel intent built by P2PVideoCallActivity.
     */
    public void cancelDial(Context context, UserEntity toUser, String channelName){
        Logger.i(TAG + " cancelDial channelName = " + channelName + "  ,toUser = " + toUser);
        unregister();
        if(context == null || toUser == null)
            return;
        clearNotification(context);
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
        if (localBroadcastManager == null){
            return;
        }
        localBroadcastManager.sendBroadcast(P2PVideoCallActivity.cancelDial(toUser, channelName));
    }

    private void clearNotification(Context context) {
        if(context != null) {
            // Cancels only the notification with the module's NOTIFICATION_ID.
            NotificationManager  notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.cancel(com.zentano.pcrtc.config.Constants.NOTIFICATION_ID);
            }
        }
    }

    /**
     * Asks mCallInterface for the channel's token. onOperationFinish only logs; the result reaches
     * the listener only through onSuccessResult.
     */
    private void checkChannelState(final String channelName, final IChannelStateListener listener) {
        mCallInterface.getRtcToken(channelName, new OnOperationCallback() {

            @Override
            public void beforeOperation() {
            }

            @Override
            public void onOperationFinish(int code, String message) {
                Logger.i(TAG + " checkChannelState code = " + code + "  ,message = " + message
                        + " ,channelName = " + channelName);
            }

            @Override
            public void onSuccessResult(Map<String, Object> stringObjectMap) {
                Object resultCode = stringObjectMap.get("code");
                // Missing entries fall back to code -1 and state 5. Because state 5 is not 0, a
                // response without a state never launches a call.
                int code = (resultCode != null) ? (int) resultCode : -1;

                Object resultState = stringObjectMap.get("state");
                int state = (resultState != null) ? (int) resultState : 5;

                Object resultToken = stringObjectMap.get("token");
                String token = (resultToken != null) ? (String) resultToken : null;

                Object resultCreatedAt = stringObjectMap.get("createdAt");
                String createdAt = (resultCreatedAt != null) ? (String) resultCreatedAt : null;
                Logger.i(TAG + " checkRtcTokenState result code = " + code
                        + " , createdAt = " + createdAt + " , state = " + state
                        + " ,token == null ? " + TextUtils.isEmpty(token)
                        + " ,token = " + token);

                // createdAt is parsed as "yyyy-MM-dd HH:mm:ss" in the device's default time zone.
                // A missing or unparseable value becomes 0 for the listener.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date date = null;
                try {
                    if (createdAt != null) date = format.parse(createdAt);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                if (listener != null) {
                    // The response code is logged only; the listener gets just state, token and
                    // time in milliseconds.
                    listener.onChannelStateCallback(state, token, date == null ? 0 : date.getTime());
                }
            }

        });
    }

    /**
     * Callback for videoInviteUser: dispose receives the request's Disposable, and callResult
     * reports whether the price request succeeded.
     */
    public interface IRtcListener{
        void dispose(Disposable disposable);

        void callResult(boolean success);
    }

    public interface IChannelStateListener {
        void onChannelStateCallback(int state, String token, long createdAt);
    }

    /**
     * Removes the prepared listener, releases the player and sets the field to null, so the next
     * prepareMusicPlayer creates a fresh player.
     */
    public void unregister() {
        if(mMediaPlayer != null){
            mMediaPlayer.setOnPreparedListener(null);
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
    }
}
