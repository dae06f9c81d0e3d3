/*
 * Wraps a single Agora RtcEngine in a process-wide singleton. initializeAgoraEngine creates the
 * engine with mRtcEventHandler and applies default settings, and every other call forwards to the
 * engine, returning -1 while no engine exists. Engine events reach mRtcEventHandler, which passes
 * each one to the registered IRtcEngineEventListener, if any. destroy leaves the channel, releases
 * the engine and clears the listener, so later calls return -1 until initializeAgoraEngine runs
 * again.
 */
package com.zentano.pcrtc.rtc;

import android.content.Context;

import com.zentano.pclogger.Logger;
import com.zentano.pcuikit.util.Constants;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.mediaio.IVideoSink;
import io.agora.rtc.mediaio.IVideoSource;
import io.agora.rtc.video.BeautyOptions;
import io.agora.rtc.video.VideoEncoderConfiguration;

public class AgoraManager {

    private static final String TAG = "AgoraManager";
    private static AgoraManager sInstance;
    private RtcEngine mRtcEngine;
    private IRtcEngineEventListener eventListener;
    private String channelName;
    private String token;

    /**
     * Caches camera focus support: -1 means not yet asked, 1 supported, 0 unsupported. destroy
     * does not reset it, so the answer from the first engine is kept.
     */
    private int checkFocusPositionSupport = -1;

    private AgoraManager() {
    }

    /**
     * Double-checked locking: the lock is taken only while no instance exists, and the second null
     * check stops two threads that both saw null from each creating a manager.
     */
    public static AgoraManager getInstance() {
        if (sInstance == null) {
            synchronized (AgoraManager.class) {
                if (sInstance == null) {
                    sInstance = new AgoraManager();
                }
            }
        }
        return sInstance;
    }

    public RtcEngine getRtcEngine() {
        return mRtcEngine;
    }

    /**
     * Holds a single listener: a new registration replaces the old one, and null stops forwarding.
     * The handler reads the field on each event, so registering before or after initialization
     * both work.
     */
    public void registenerRtcEngineEventListener(IRtcEngineEventListener listener) {
        this.eventListener = listener;
    }

    /**
     * leaveChannel runs first because it needs mRtcEngine, which is set to null afterwards.
     */
    public void destroy() {
        leaveChannel();
        RtcEngine.destroy();
        this.eventListener = null;
        mRtcEngine = null;
    }

    /**
     * Each override calls the base method, then forwards the same arguments to eventListener. The
     * null check runs on every event because the listener can be replaced or cleared at any time.
     */
    private final IRtcEngineEventHandler mRtcEventHandler = new IRtcEngineEventHandler() {
        @Override
        public void onFirstRemoteVideoDecoded(final int uid, int width, int height, int elapsed) {
            super.onFirstRemoteVideoDecoded(uid, width, height, elapsed);
            if (eventListener != null) {
                eventListener.onFirstRemoteVideoDecoded(uid, width, height, elapsed);
            }
        }

        @Override
        public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
            super.onJoinChannelSuccess(channel, uid, elapsed);
            if (eventListener != null) {
                eventListener.onJoinChannelSuccess(channel, uid, elapsed);
            }
        }

        @Override
        public void onUserOffline(int uid, int reason) {
            super.onUserOffline(uid, reason);
            if (eventListener != null) {
                eventListener.onUserOffline(uid, reason);
            }
        }

        @Override
        public void onRtcStats(RtcStats stats) {
            super.onRtcStats(stats);
            if (eventListener != null) {
                eventListener.onRtcStats(stats);
            }
        }

        @Override
        public void onNetworkQuality(int uid, int txQuality, int rxQuality) {
            super.onNetworkQuality(uid, txQuality, rxQuality);
            if (eventListener != null) {
                eventListener.onNetworkQuality(uid, txQuality, rxQuality);
            }
        }

        @Override
        public void onRequestToken() {
            super.onRequestToken();
            if (eventListener != null) {
                eventListener.onRequestToken();
            }
        }

        @Override
        public void onConnectionStateChanged(int state, int reason) {
            super.onConnectionStateChanged(state, reason);
            if (eventListener != null) {
                eventListener.onConnectionStateChanged(state, reason);
            }
        }

        @Override
        public void onUserMuteVideo(final int uid, final boolean muted) {
            super.onUserMuteVideo(uid, muted);
            if (eventListener != null) {
                eventListener.onUserMuteVideo(uid, muted);
            }
        }

        @Override
        public void onTokenPrivilegeWillExpire(String token) {
            super.onTokenPrivilegeWillExpire(token);
            if (eventListener != null) {
                eventListener.onTokenPrivilegeWillExpire(token);
            }
        }

        @Override
        public void onUserJoined(final int uid, int elapsed) {
            super.onUserJoined(uid, elapsed);
            Logger.i(TAG + " onUserJoined uid = " + uid + "  elapsed = " + elapsed);
            if (eventListener != null) {
                eventListener.onUserJoined(uid, elapsed);
            }
        }
    };

    /**
     * @param context   上下文
     * @param appId     uik rtc appid
     * @return int      0:表示成功，否则返回错误码
     */
    public int initializeAgoraEngine(Context context, String appId) {
        // Stays -1 if create or the default config throws, since the exception is caught and only
        // the -1 reports it. If initDefaultConfig throws, mRtcEngine is already set even though -1
        // is returned.
        int result = -1;
        try {
            mRtcEngine = RtcEngine.create(context, appId, mRtcEventHandler);
            // 初始化一些默认的rtc配置
            initDefaultConfig();
            result = 0;
        } catch (Exception e) {
        }
        return result;
    }

    private void initDefaultConfig() {
        // Runs right after create. Face auto-focus is turned on only where the device reports
        // support.
        if (mRtcEngine != null) {
            // 设置频道模式
            mRtcEngine.setChannelProfile(1);

            // 开启美颜
            switchBeautyEffect(true);

            if (mRtcEngine.isCameraAutoFocusFaceModeSupported()) {
                mRtcEngine.setCameraAutoFocusFaceModeEnabled(true);
            }

            // 默认使用扬声器播放声音
            mRtcEngine.setDefaultAudioRoutetoSpeakerphone(true);

            mRtcEngine.setLogFile(Constants.AGORA_LOG);
        }
    }

    /**
     * 离开频道
     *
     * @return int  0表示调用成功，小于0表示错误码
     */
    public int leaveChannel() {
        if (mRtcEngine != null) {
            return mRtcEngine.leaveChannel();
        }
        return -1;
    }

    /**
     * 加入频道
     *
     * @param token        token
     * @param channel      频道名
     * @param info         用户ID
     * @return int  0表示调用成功，小于0表示错误码
     */
    public int joinChannel(String token, String channel, long info) {
        if (mRtcEngine != null) {
            // token and channelName are saved before the join result is known, and only when an
            // engine exists.
            this.token = token;
            this.channelName = channel;
            // The long user id is narrowed to int, so values beyond int range wrap, e.g.
            // 4294967297 becomes 1; the empty string is the optional info argument.
            return mRtcEngine.joinChannel(token, channel, "", (int) info);
        }
        return -1;
    }

    /**
     * 设置是否开启静音
     *
     * @param mute true:设置静音；false：取消静音
     * @return int  0表示调用成功，小于0表示错误码
     */
    public int audioMute(boolean mute) {
        if (mRtcEngine != null) {
            return mRtcEngine.muteLocalAudioStream(mute);
        }
        return -1;
    }

    /**
     * 开启/关闭扬声器
     *
     * @param enable 是否启用扬声器模式
     * @return int  0表示调用成功，小于0表示错误码
     */
    public int switchSpeakerPhone(boolean enable) {
        if (mRtcEngine != null) {
            return mRtcEngine.setEnableSpeakerphone(enable);
        }
        return -1;
    }

    /**
     * 当收到onTokenPrivilegeWillExpire回调时需要重新刷新token
     *
     * @param token token值
     * @return int  0表示调用成功，小于0表示错误码
     */
    public int renewToken(String token) {
        if (mRtcEngine != null) {
            return mRtcEngine.renewToken(token);
        }
        return -1;
    }

    /**
     * 视频通话配置
     */
    public int setupVideoConfig() {
        int result = -1;
        if (mRtcEngine != null) {
            // Encoder settings are applied only when enabling video returns 0. The result then
            // becomes that of setVideoEncoderConfiguration, and the dual-stream call does not
            // affect it.
            result = mRtcEngine.enableVideo();
            if (result == 0) {
                VideoEncoderConfiguration configuration = new VideoEncoderConfiguration(
                        VideoEncoderConfiguration.VD_1280x720,
                        VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_30,
                        0,
                        VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_FIXED_PORTRAIT);
                // On a weak network this preference keeps the frame rate and lets picture quality
                // drop.
                configuration.degradationPrefer = VideoEncoderConfiguration.DEGRADATION_PREFERENCE.MAINTAIN_FRAMERATE;
                result = mRtcEngine.setVideoEncoderConfiguration(configuration);
                mRtcEngine.enableDualStreamMode(true);
            }
        }
        return result;
    }

    /**
     * 切换前置后置摄像头
     * @return int  0表示调用成功，小于0表示错误码
     */
    public int switchCamera() {
        if (mRtcEngine != null) {
            return mRtcEngine.switchCamera();
        }
        return -1;
    }

    /**
     * 切换关闭/开启 本地视频
     * @param enable    是否关闭或开启本地视频
     * @return int  0表示调用成功，小于0表示错误码
     */
    public int muteLocalVideoStream(boolean enable) {
        // The flag goes straight through as the mute flag, so true stops sending local video.
        if (mRtcEngine != null) {
            return mRtcEngine.muteLocalVideoStream(enable);
        }
        return -1;
    }

    /**
     * 开启/关闭美颜
     *
     * @param enable 是否开启
     * @return int  0表示调用成功，小于0表示错误码
     */
    public int switchBeautyEffect(boolean enable) {
        if (mRtcEngine != null) {
            // A fresh BeautyOptions with its default values is sent on every call, including when
            // the effect is turned off.
            BeautyOptions options = new BeautyOptions();
            return mRtcEngine.setBeautyEffectOptions(enable, options);
        }
        return -1;
    }

    /**
     * 设置摄像设置位置
     *
     * @param x 焦点x坐标
     * @param y 焦点y坐标
     * @return int  0表示调用成功，小于0表示错误码
     */
    public int setCameraFocusPosition(float x, float y) {
        if (mRtcEngine != null) {
            // For example, on a device without focus support the first call stores 0, and that
            // call and every later one return -1 without asking the engine again.
            if (checkFocusPositionSupport == -1) {
                checkFocusPositionSupport = mRtcEngine.isCameraFocusSupported() ? 1 : 0;
            }
            Logger.i("AgoraManager setCameraFocusPosition checkFocusPositionSupport = " + checkFocusPositionSupport);
            if (checkFocusPositionSupport == 1) {
                return mRtcEngine.setCameraFocusPositionInPreview(x, y);
            }
        }
        return -1;
    }

    public int setVideoSource(IVideoSource videoSource) {
        if (mRtcEngine != null) {
            return mRtcEngine.setVideoSource(videoSource);
        }
        return -1;
    }

    /**
     * 设置本地渲染接口
     *
     * @param render 视频渲染接口
     * @return int  0表示调用成功，小于0表示错误码
     */
    public int setLocalVideoRenderer(IVideoSink render) {
        if (mRtcEngine != null) {
            return mRtcEngine.setLocalVideoRenderer(render);
        }
        return -1;
    }

    /**
     * 设置远程视频渲染接口
     *
     * @param uid     通话方音视频ID
     * @param renderer 渲染接口
     * @return int  0表示调用成功，小于0表示错误码
     */
    public int setRemoteVideoRenderer(long uid, IVideoSink renderer) {
        if (mRtcEngine != null) {
            // As in joinChannel, the long uid is cast to int before reaching the engine.
            return mRtcEngine.setRemoteVideoRenderer((int) uid, renderer);
        }
        return -1;
    }

    /**
     * 切换客户端角色
     *
     * @param role 客户端角色
     * @return int  0表示调用成功，小于0表示错误码
     */
    public int setClientRole(int role) {
        if (mRtcEngine != null) {
            return mRtcEngine.setClientRole(role);
        }
        return -1;
    }
}
