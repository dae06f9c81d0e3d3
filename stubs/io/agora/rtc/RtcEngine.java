// Stand-in for Agora RTC's RtcEngine (io.agora.rtc): the served full-sdk 3.4.0 needs native
// libraries that can't load under Robolectric, and the RTC network can't be had here. Joining a
// channel succeeds, and engines that join the same channel in this process see each other join,
// leave and mute their video. Callbacks arrive on the main thread. Camera, renderer and audio
// settings are kept and change nothing.
package io.agora.rtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.SurfaceView;

import io.agora.rtc.mediaio.IVideoFrameConsumer;
import io.agora.rtc.mediaio.IVideoSink;
import io.agora.rtc.mediaio.IVideoSource;
import io.agora.rtc.video.BeautyOptions;
import io.agora.rtc.video.VideoCanvas;
import io.agora.rtc.video.VideoEncoderConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class RtcEngine {
    /** The engines in each channel of this process, in join order. */
    private static final Map<String, List<RtcEngine>> sChannels = new HashMap<>();
    private static final List<RtcEngine> sEngines = new ArrayList<>();
    private static final Random sRandom = new Random();

    /**
     * This handler never gets onRtcStats or onNetworkQuality here, whereas Agora sends both about
     * every two seconds while in a channel; the token callbacks are never called either.
     */
    private final IRtcEngineEventHandler mHandler;
    private final Handler mMain = new Handler(Looper.getMainLooper());
    private String mChannel;
    private int mUid;
    private long mJoinTime;
    private boolean mVideoEnabled;
    private boolean mVideoMuted;
    private boolean mAudioMuted;
    private VideoEncoderConfiguration mEncoderConfiguration;
    private IVideoSource mVideoSource;
    private boolean mVideoSourceStarted;
    private IVideoSink mLocalRenderer;
    private final Map<Integer, IVideoSink> mRemoteRenderers = new HashMap<>();
    private VideoCanvas mLocalCanvas;
    private final Map<Integer, VideoCanvas> mRemoteCanvases = new HashMap<>();

    private final IVideoFrameConsumer mConsumer = new IVideoFrameConsumer() {
        @Override
        public void consumeTextureFrame(int textureId, int format, int width, int height, int rotation,
                                        long timestamp, float[] matrix) {
            if (mLocalRenderer != null) {
                mLocalRenderer.consumeTextureFrame(textureId, format, width, height, rotation, timestamp, matrix);
            }
        }

        @Override
        public void consumeByteArrayFrame(byte[] data, int format, int width, int height, int rotation,
                                          long timestamp) {
            if (mLocalRenderer != null) {
                mLocalRenderer.consumeByteArrayFrame(data, format, width, height, rotation, timestamp);
            }
        }
    };

    private RtcEngine(IRtcEngineEventHandler handler) {
        mHandler = handler;
    }

    /**
     * Each call makes another engine, so several can meet in one channel within a process, whereas
     * Agora supports only one RtcEngine per app.
     */
    public static synchronized RtcEngine create(Context context, String appId, IRtcEngineEventHandler handler)
            throws Exception {
        if (context == null || TextUtils.isEmpty(appId) || handler == null) {
            throw new IllegalArgumentException("context, appId and handler are needed");
        }
        RtcEngine engine = new RtcEngine(handler);
        sEngines.add(engine);
        return engine;
    }

    /**
     * The engine is one per process: every engine made here leaves its channel and is dropped.
     */
    public static synchronized void destroy() {
        for (RtcEngine engine : new ArrayList<>(sEngines)) {
            engine.leaveChannel();
            if (engine.mVideoSource != null) {
                engine.mVideoSource.onDispose();
            }
        }
        sEngines.clear();
    }

    public static SurfaceView CreateRendererView(Context context) {
        return new SurfaceView(context);
    }

    /**
     * The token is ignored here, whereas Agora rejects the connection when the project uses tokens
     * and this one is not valid.
     */
    public int joinChannel(String token, String channelName, String optionalInfo, int optionalUid) {
        synchronized (RtcEngine.class) {
            if (TextUtils.isEmpty(channelName)) {
                return Constants.ERR_INVALID_ARGUMENT;
            }
            if (mChannel != null) {
                return Constants.ERR_JOIN_CHANNEL_REJECTED;
            }
            List<RtcEngine> members = sChannels.get(channelName);
            if (members == null) {
                members = new ArrayList<>();
                sChannels.put(channelName, members);
            }
            int uid = optionalUid;
            while (uid == 0 || uidTaken(members, uid)) {
                uid = sRandom.nextInt(Integer.MAX_VALUE - 1) + 1;
            }
            mChannel = channelName;
            mUid = uid;
            mJoinTime = SystemClock.elapsedRealtime();
            final String channel = channelName;
            final int myUid = uid;
            post(this, new Runnable() {
                @Override
                public void run() {
                    // Agora reports a connecting state before connected and gives the real time
                    // since joinChannel as elapsed; here connected comes at once with elapsed 0.
                    mHandler.onConnectionStateChanged(Constants.CONNECTION_STATE_CONNECTED,
                            Constants.CONNECTION_CHANGED_JOIN_SUCCESS);
                    mHandler.onJoinChannelSuccess(channel, myUid, 0);
                }
            });
            for (RtcEngine other : members) {
                other.seeJoin(this);
                seeJoin(other);
            }
            members.add(this);
            startVideoSource();
            return 0;
        }
    }

    public int leaveChannel() {
        synchronized (RtcEngine.class) {
            if (mChannel == null) {
                return 0;
            }
            List<RtcEngine> members = sChannels.get(mChannel);
            members.remove(this);
            if (members.isEmpty()) {
                sChannels.remove(mChannel);
            }
            final int uid = mUid;
            for (final RtcEngine other : members) {
                post(other, new Runnable() {
                    @Override
                    public void run() {
                        other.mHandler.onUserOffline(uid, Constants.USER_OFFLINE_QUIT);
                    }
                });
            }
            post(this, new Runnable() {
                @Override
                public void run() {
                    // Agora also calls onLeaveChannel with the session's stats after leaving; this
                    // handler has no such callback and gets only this state change.
                    mHandler.onConnectionStateChanged(Constants.CONNECTION_STATE_DISCONNECTED,
                            Constants.CONNECTION_CHANGED_LEAVE_CHANNEL);
                }
            });
            mChannel = null;
            mUid = 0;
            if (mVideoSourceStarted) {
                mVideoSource.onStop();
                mVideoSourceStarted = false;
            }
            return 0;
        }
    }

    public int muteLocalVideoStream(final boolean muted) {
        synchronized (RtcEngine.class) {
            mVideoMuted = muted;
            if (mChannel != null) {
                final int uid = mUid;
                for (final RtcEngine other : sChannels.get(mChannel)) {
                    if (other != this) {
                        post(other, new Runnable() {
                            @Override
                            public void run() {
                                other.mHandler.onUserMuteVideo(uid, muted);
                            }
                        });
                    }
                }
            }
            return 0;
        }
    }

    /**
     * The flag is only recorded; other engines in the channel are not told, whereas Agora lets
     * remote users know the audio was muted.
     */
    public int muteLocalAudioStream(boolean muted) {
        mAudioMuted = muted;
        return 0;
    }

    public int enableVideo() {
        mVideoEnabled = true;
        startVideoSource();
        return 0;
    }

    public int setVideoEncoderConfiguration(VideoEncoderConfiguration configuration) {
        mEncoderConfiguration = configuration;
        return 0;
    }

    public int setVideoSource(IVideoSource source) {
        if (mVideoSourceStarted) {
            mVideoSource.onStop();
            mVideoSourceStarted = false;
        }
        mVideoSource = source;
        startVideoSource();
        return 0;
    }

    public int setLocalVideoRenderer(IVideoSink renderer) {
        mLocalRenderer = renderer;
        return 0;
    }

    /**
     * Remote renderers are only stored; no remote frames ever reach them here, while Agora feeds
     * them that user's video.
     */
    public int setRemoteVideoRenderer(int uid, IVideoSink renderer) {
        mRemoteRenderers.put(uid, renderer);
        return 0;
    }

    public int setupLocalVideo(VideoCanvas canvas) {
        mLocalCanvas = canvas;
        return 0;
    }

    /**
     * The canvas is kept but nothing is drawn into its view, whereas Agora renders that remote
     * user's video there.
     */
    public int setupRemoteVideo(VideoCanvas canvas) {
        mRemoteCanvases.put(canvas.uid, canvas);
        return 0;
    }

    public int renewToken(String token) {
        return TextUtils.isEmpty(token) ? Constants.ERR_INVALID_ARGUMENT : 0;
    }

    public int setChannelProfile(int profile) {
        return 0;
    }

    public int setClientRole(int role) {
        return 0;
    }

    public int enableDualStreamMode(boolean enabled) {
        return 0;
    }

    public int setBeautyEffectOptions(boolean enabled, BeautyOptions options) {
        return 0;
    }

    public int setDefaultAudioRoutetoSpeakerphone(boolean defaultToSpeaker) {
        return 0;
    }

    public int setEnableSpeakerphone(boolean enabled) {
        return 0;
    }

    public int setLogFile(String filePath) {
        return 0;
    }

    public int switchCamera() {
        return 0;
    }

    /** There is no camera here. */
    public boolean isCameraAutoFocusFaceModeSupported() {
        return false;
    }

    public int setCameraAutoFocusFaceModeEnabled(boolean enabled) {
        return 0;
    }

    public boolean isCameraFocusSupported() {
        return false;
    }

    public int setCameraFocusPositionInPreview(float x, float y) {
        return -1;
    }

    /** Tells this engine that another one is in its channel, with its video if it sends any. */
    private void seeJoin(RtcEngine other) {
        final int uid = other.mUid;
        final boolean video = other.mVideoEnabled && !other.mVideoMuted;
        final boolean muted = other.mVideoEnabled && other.mVideoMuted;
        VideoEncoderConfiguration.VideoDimensions size = other.mEncoderConfiguration != null
                ? other.mEncoderConfiguration.dimensions : VideoEncoderConfiguration.VD_640x360;
        final int width = size.width;
        final int height = size.height;
        final int elapsed = (int) (SystemClock.elapsedRealtime() - mJoinTime);
        post(this, new Runnable() {
            @Override
            public void run() {
                mHandler.onUserJoined(uid, elapsed);
                if (video) {
                    mHandler.onFirstRemoteVideoDecoded(uid, width, height, elapsed);
                } else if (muted) {
                    mHandler.onUserMuteVideo(uid, true);
                }
            }
        });
    }

    private void startVideoSource() {
        if (mVideoSource != null && mVideoEnabled && mChannel != null && !mVideoSourceStarted) {
            mVideoSourceStarted = mVideoSource.onInitialize(mConsumer) && mVideoSource.onStart();
        }
    }

    private static void post(RtcEngine engine, Runnable runnable) {
        engine.mMain.post(runnable);
    }

    private static boolean uidTaken(List<RtcEngine> members, int uid) {
        for (RtcEngine engine : members) {
            if (engine.mUid == uid) {
                return true;
            }
        }
        return false;
    }
}
