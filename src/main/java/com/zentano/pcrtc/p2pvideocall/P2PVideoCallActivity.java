/*
 * Runs a one-to-one paid video call screen for a buyer or a seller, from ringing through the
 * answered call to hang-up. initData reads the call parameters from the launching Intent and
 * builds a role-specific RoleLayout. Once camera, microphone and storage permissions pass, it asks
 * the presenter to set up the RTC engine, and the presenter drives the screen back through the
 * IView callbacks such as processToken, showJoinChannelTips, setupLocalVideo and
 * visibleControlPanel. Answering starts a one-second java.util.Timer that compares elapsed time
 * with mCanConsumeTime, the call time the buyer's coins buy at the seller's unit price; it shows
 * low-balance tips and ends the call when that time runs out. Recharge pages, the floating-window
 * service, local broadcasts, phone-state events and PcNotification messages set shared flags such
 * as mRecharging, mAccept and mAfterRechargedExit. These flags decide whether a hang-up closes the
 * page at once or waits for a recharge result.
 */
package com.zentano.pcrtc.p2pvideocall;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.Guideline;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.faceunity.FURenderer;
import com.zentano.pccommon.notify.PcNotification;
import com.zentano.pccommon.notify.PcNotificationManager;
import com.zentano.pccommon.thread.MainThreadRunner;
import com.zentano.pccommon.utils.CoinUtil;
import com.zentano.pccommon.utils.ConfigurationCenter;
import com.zentano.pccommon.utils.PermissionsUtil;
import com.zentano.pccommon.utils.StringUtil;
import com.zentano.pccommon.utils.VibratorUtils;
import com.zentano.pclogger.Logger;
import com.zentano.pcproto.PcMsg;
import com.zentano.pcproto.PcRtc;
import com.zentano.pcproto.PcTypes;
import com.zentano.pcrtc.PcRtcManager;
import com.zentano.pcrtc.R;
import com.zentano.pcrtc.config.Constants;
import com.zentano.pcrtc.floatingview.ChatHeadService;
import com.zentano.pcrtc.fu.FuTextureCamera;
import com.zentano.pcrtc.gift.GiftActivity;
import com.zentano.pcrtc.rtc.AgoraManager;
import com.zentano.pcuikit.activity.BasePresenterActivity;
import com.zentano.pcuikit.imageloader.ImageLoader;
import com.zentano.pcuikit.util.Const;
import com.zentano.pcuikit.util.ScreenUtils;
import com.zentano.pcuikit.util.StatusBarUtils;
import com.zentano.pcuikit.util.ToastUtils;
import com.zentano.pcuikit.videoplayer.media.IjkVideoView;
import com.zentano.pcuikit.widget.CustomClickListener;
import com.zentano.pcuikit.widget.dialog.CommonDialog;
import com.zentano.pcuikit.widget.dialog.PermissionDialog;
import com.zentano.pcuikit.widget.dialog.PermissionEntity;
import com.zentano.pcuser.PcUserManager;
import com.zentano.pcyinboentity.entity.UserEntity;
import com.zentano.pcyinboentity.entity.UserVideoEntity;
import com.zentano.pcyinboentity.rxentity.BaseObserver;

import io.agora.rtc.RtcEngine;
import io.agora.rtc.mediaio.AgoraSurfaceView;
import io.agora.rtc.mediaio.MediaIO;
import io.agora.rtc.video.VideoCanvas;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.recruit_lifestyle.android.floatingview.FloatingViewManager;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * The activity is its own IView and also the listener for both role layouts, phone-state changes,
 * gift animations and app-wide notifications, so every one of these callbacks lands on the shared
 * fields below.
 */
public class P2PVideoCallActivity extends BasePresenterActivity<P2PVideoCallPresenter, IP2PVideoCallContract.IView>
        implements PcNotification.PcNotificationListener, BuyerLayout.BuyerViewListener,
        CustomPhoneStateListener.PhoneStateListener, GiftView.GiftAnimationListener, IP2PVideoCallContract.IView,
        SellerLayout.SellerViewListener {

    private static final String TAG = "P2PVideoCallActivity";
    /**
     * The settings page opened with this code is not matched in onActivityResult; its return is
     * handled in onResume through the delayShowFloatingView flag.
     */
    private static final int CUSTOM_OVERLAY_PERMISSION_REQUEST_CODE = 101;
    private static final int ONE_SECOND = 1000;//1second = 1000毫秒
    private static final long ONE_MINUTE = 60 * ONE_SECOND; //一分钟
    private static final long ONE_MINUTE_UNIT_SECONDS = 60; //一分钟的秒数
    /**
     * Delay both before the first re-send of the new-dial notice and between later re-sends in
     * reNoticeNewDialRunnable.
     */
    private static final long RE_NOTICE_NEW_DIAL_TIME_INTERVAL = 5 * ONE_SECOND;//5秒
    public static final int PERIOD = 1000;
    public static final boolean supportFU = true;//视频通话支持FU美颜美型

    /**
     * Checked together in initData; if any of them is denied, showPermissionDialog lists storage
     * on its own row and camera with microphone on a second, shared row.
     */
    private static final String[] REQUESTED_PERMISSIONS = {
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /***视频显示区域的Layout***/
    private ViewGroup vRootLayout;
    /***视频通话中点击变为悬浮窗***/
    private ImageView vFloatMode;
    /***展示远端视频的动态容器***/
    private ViewGroup vRemoteVideoViewContainer;
    /***待接听页面主播头像占位imageview***/
    private ImageView vRemoteVideoAvatar;
    /***待接听页面背景视频播放器***/
    private IjkVideoView vRemoteSellerVideo;
    /***待接听页面视频上方切图***/
    private View vRemoteVideoTopMask;
    /***待接听页面视频下方切图***/
    private View vRemoteVideoMask;
    /***买家接听页面挂断按钮***/
    private ImageView vBuyerClose;
    /***买家接听页面聊天时长***/
    private TextView vBuyerChronometer;
    /***展示本地视频的动态容器***/
    private ViewGroup vLocalVideoViewContainer;
    /***本地视频打开或初始化中提示摄像头状态***/
    private TextView vLocalCameraCloseText;
    /***卖家接听页面挂断按钮***/
    private ImageView vSellerClose;
    /***卖家接听页面计时和收益***/
    private SellerTimerLayout vSellerTimerLayout;
    /***通话中提示布局***/
    private ViewGroup vTipLayout;
    /***测试使用***/
    private View vSendBuyerRechargedNotifi;
    private View vSendBuyerRechargingNotifi;
    private View vSendGift;
    private TextView vTestBuyerCoin;
    private LinearLayout vTestLayout;
    private View vAddGiftToList;
    private View vRecharge;

    /***底部控制面板布局***/
    private RoleLayout mRoleLayout;
    /***回到页面时是否显示悬浮窗***/
    private boolean delayShowFloatingView = false;
    /**
     * Taken from the launching Intent and passed on to the presenter and to ChatHeadService when
     * the call moves into the floating window.
     */
    private String appId;
    /***当前用户对象***/
    private UserEntity currentUser;
    /***对方用户对象***/
    private UserEntity toUser;
    /***买家充值提示布局***/
    private ViewGroup vBuyerRechargeTipsLayout;
    /***买家接听页面已充值成功***/
    private TextView vBuyerRechargedSuccess;
    /***买家接听页面充值按钮***/
    private View vBuyerGoRecharge;
    /***买家剩余通话时长提示***/
    private TextView vRemainingTime;
    /***卖家充值提示布局***/
    private ViewGroup vSellerRechargeTips;
    /***卖家剩余时长提示***/
    private TextView vSellerTimeTip;
    private View vBuyerRecharged;
    /**
     * Moved down by the status bar height in initContentView, because onCreate makes the status
     * bar translucent and content would otherwise sit under it.
     */
    private Guideline vTopGuide;

    /***买家用户余额***/
    private long mUserCoins;
    /***卖家计费单位***/
    private int mSellerUnit;
    /***卖家单价***/
    private int mSellerUnitPrice;
    /***剩余时长字体颜色***/
    private ForegroundColorSpan mColorSpan;
    /***剩余时长字体样式***/
    private StyleSpan mStyleSpan;
    /***剩余时长字体大小***/
    private AbsoluteSizeSpan mSizeSpan;
    /***剩余时长提示文本***/
    private SpannableString mSpannableString;


    /***是否是被邀请方***/
    private boolean isInvited = false;
    /***当前用户是否是买家***/
    private boolean isBuyer = false;
    /***通话开始时间***/
    private long baseTime = -1;
    /***是否已加入频道***/
    private boolean hadJoined = false;

    /**
     * Holds agoraSurfaceView once setupLocalVideo has run; the buyer sees it in the small
     * container and the seller sees it full screen. A null value means it is not attached, which
     * muteLocalVideoStream and removeLocalVideo rely on.
     */
    private SurfaceView mLocalView;
    /**
     * Renderer for the other side's stream, created in setupRemoteVideo. Its non-null value stops
     * a second renderer from being added, so removeRemoveVideo must clear it before the remote
     * video can be set up again.
     */
    private SurfaceView mRemoteView;

    private IntentFilter intentFilter;
    private LocalBroadcastManager localBroadcastManager;
    private LocalReceiver localReceiver;
    /**
     * Ringing and wait countdown started by initCountDownTimer; it is cancelled when the other
     * side answers (showUserAnswerTips) and in onDestroy.
     */
    private CountDownTimer countDownTimer;
    private AgoraSurfaceView agoraSurfaceView;
    /**
     * Built in onCreate so it exists before the capture callbacks registered in initFuTexture
     * start calling it for every frame.
     */
    private FURenderer mFURenderer;
    /**
     * Stays null until perJoinChannel runs initFuTexture; that null value makes initFuTexture run
     * only once and tells switchCamera whether a camera exists.
     */
    private FuTextureCamera mFuTextureCamera;
    /**
     * Registered in initReceiver only when a TelephonyManager is available; it routes incoming
     * calls to phoneCall and their end to phoneOutgoing.
     */
    private CustomPhoneStateListener mPhoneStateListener;

    /**
     * Distance in dp, converted to pixels when used, that the control panel slides down on hide
     * and up from on show.
     */
    private int yOffset = 400;
    /**
     * Length in ms shared by the enter and exit animator sets.
     */
    private long duration = 400;
    /**
     * Time in ms the control panel stays up before animationRunnable hides it on its own.
     */
    private long animationDelay = 5000;
    /**
     * Set true by showControlPanel before an animation starts and false in either animation's end
     * listener, so taps that arrive mid-animation take the other branch there.
     */
    private boolean isAnimation = false;

    /**
     * Kept in fields so a new run can cancel the previous set and onDestroy can cancel both and
     * drop their listeners.
     */
    private AnimatorSet exitSet;
    private AnimatorSet enterSet;

    /**
     * Hides the control panel, the small video window, the close button and the gift list by
     * sliding and fading them, then sets them GONE when the animation ends. It runs from
     * delayHideAnimation, either at once or after animationDelay.
     */
    private Runnable animationRunnable = new Runnable() {
        @Override
        public synchronized void run() {
            // Removes any other pending post of this runnable so a second hide cannot start just
            // after this one.
            MainThreadRunner.cancel(animationRunnable);
            if (null != exitSet) {
                exitSet.cancel();
                exitSet = null;
            }
            // For yOffset 400, the panel slides down by 400 dp converted to pixels while it and
            // the small window fade to half alpha.
            int moveOffset = ScreenUtils.dp2Px(yOffset);
            exitSet = new AnimatorSet();
            final View controlPanel = mRoleLayout.getControlPanel();
            boolean isShow = viewIsVisible(controlPanel);
            final View closeUi;
            final View vGiftListView = mRoleLayout.getGiftListView();
            // Sampled before the animation starts; the end listener uses this captured value
            // rather than asking the layout again.
            final boolean isGiftVisible = mRoleLayout.giftListCanShowAnimation();
            // The list is shared between runs, so it is cleared before this run's animators are
            // added.
            mExitAnimatorList.clear();
            if (isShow) {
                ObjectAnimator controlPanelEnterAnimator = ObjectAnimator.ofFloat(mRoleLayout.getControlPanel(), "translationY", 0, moveOffset);
                ObjectAnimator controlPanelAlphaEnterAlpha = ObjectAnimator.ofFloat(controlPanel, "alpha", 1.0f, 0.5f);
                ObjectAnimator vLocalVideoViewContainerAlphaEnterAlpha = ObjectAnimator.ofFloat(vLocalVideoViewContainer, "alpha", 1.0f, 0.5f);
                mExitAnimatorList.add(controlPanelEnterAnimator);
                mExitAnimatorList.add(controlPanelAlphaEnterAlpha);
                mExitAnimatorList.add(vLocalVideoViewContainerAlphaEnterAlpha);
            }
            if (isGiftVisible) {
                ObjectAnimator giftEnterAnimator = ObjectAnimator.ofFloat(vGiftListView, "translationX", 0, -ScreenUtils.dp2Px(100));
                ObjectAnimator giftEnterAlpha = ObjectAnimator.ofFloat(vGiftListView, "alpha", 1.0f, 0.5f);
                mExitAnimatorList.add(giftEnterAnimator);
                mExitAnimatorList.add(giftEnterAlpha);
            }
            // The set plays whenever a close button exists, even if only its fade is in the list.
            // With no close button and the panel already hidden, the method returns and nothing
            // animates, not even the gift list.
            closeUi = getCloseUiByRole();//closeUi
            if (null != closeUi) {
                ObjectAnimator closeUiAnimator = ObjectAnimator.ofFloat(closeUi, "alpha", 1.0f, 0.5f);
                mExitAnimatorList.add(closeUiAnimator);
                exitSet.playTogether(mExitAnimatorList);
            } else if (isShow) {
                exitSet.playTogether(mExitAnimatorList);
            } else {
                return;
            }
            exitSet.setDuration(duration);
            exitSet.setInterpolator(new LinearInterpolator());
            // Alpha and translation are only animated, so the listener sets the final GONE
            // visibility itself and re-enables the remote container, which the click handler
            // disabled while the panel toggles.
            exitSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    isAnimation = false;
                    controlPanel.clearAnimation();
                    toggleControlPanel(false);
                    vLocalVideoViewContainer.clearAnimation();
                    if (null != closeUi) {
                        closeUi.setVisibility(View.GONE);
                        closeUi.clearAnimation();
                    }
                    if (isGiftVisible) {
                        vGiftListView.setVisibility(View.GONE);
                        vGiftListView.clearAnimation();
                    }
                    vRemoteVideoViewContainer.setEnabled(true);
                }
            });
            exitSet.start();
        }
    };

    private View.OnClickListener mLeaveChannelListener;
    private View.OnClickListener mAudioMuteListener;
    /**
     * Reused by every run of animationRunnable; mEnterAnimatorList is instead created on the first
     * showAnimation call.
     */
    private List<Animator> mExitAnimatorList = new ArrayList<>();
    private List<Animator> mEnterAnimatorList;

    private boolean viewIsVisible(@NonNull View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    /**
     * Packs every call parameter into extras that initData reads back with its own defaults. Both
     * users must be Parcelable UserEntity objects.
     */
    public static Intent newIntent(Context context, @NonNull String appId,
                                   @NonNull String channelName, @NonNull boolean isAnswer,
                                   @NonNull UserEntity userOwn, @NonNull UserEntity userOther,
                                   @NonNull long userCoins, @NonNull int sellerUnit,
                                   @NonNull int sellerUnitPrice, @NonNull String pageName,
                                   @NonNull long countDownTime, @NonNull boolean virtualCall) {
        Intent intent = new Intent(context, P2PVideoCallActivity.class);
        // With CLEAR_TOP and SINGLE_TOP together, any activities above an existing instance of
        // this screen are removed and that instance is reused rather than stacked again.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(Constants.ARG_APP_ID, appId);
        intent.putExtra(Constants.ARG_CHANNEL_NAME, channelName);
        intent.putExtra(Constants.ARG_IS_ANSWER, isAnswer);
        intent.putExtra(Constants.ARG_CURRENT_USER, userOwn);
        intent.putExtra(Constants.ARG_TO_USER, userOther);
        intent.putExtra(Constants.ARG_USER_COINS, userCoins);
        intent.putExtra(Constants.ARG_UNIT, sellerUnit);
        intent.putExtra(Constants.ARG_UNIT_PRICE, sellerUnitPrice);
        intent.putExtra(Const.ARG_PAGE_NAME, pageName);
        intent.putExtra(Constants.ARG_COUNT_DOWN_TIME, countDownTime);
        intent.putExtra(Constants.ARG_VIRTUAL_CALL, virtualCall);
        return intent;
    }

    /**
     * Builds the broadcast handled by LocalReceiver. Because the receiver is registered with
     * LocalBroadcastManager, the Intent reaches it only when sent through that same manager.
     */
    public static Intent cancelDial(@NonNull UserEntity userOther, @NonNull String channelName) {
        Intent intent = new Intent(Constants.CANCEL_DIAL_ACTION);
        intent.putExtra(Constants.ARG_TO_USER, userOther);
        intent.putExtra(Constants.ARG_CHANNEL_NAME, channelName);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the base activity sees it while setting itself up; the
        // translucent status bar is applied just below instead.
        needChangeStatusBar = false;
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps the call window out of screenshots and screen recording.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        StatusBarUtils.setTranslucentForCoordinatorLayout(this, 0);
        // Must run before initFuTexture, whose capture callbacks call mFURenderer for every frame
        // without a null check.
        initFURenderer();
        // Process-wide flag for PcRtcManager; it is set back to false at the start of onDestroy.
        PcRtcManager.createSuccess = true;
        // Swipe-back is turned off, and onBackPressed is empty, so the call can only be left
        // through the close buttons or the app's own flows.
        setSwipeBackEnable(false);
        Logger.i(TAG + "::createSuccess = " + PcRtcManager.createSuccess);
    }

    @Override
    protected P2PVideoCallPresenter initPresenter() {
        return new P2PVideoCallPresenter();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_p2p_video_call;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The texture camera follows the activity lifecycle and stays null until the channel is
        // about to be joined.
        if (null != mFuTextureCamera) {
            mFuTextureCamera.onResume();
        }
        // A set flag means the user came back from the overlay settings page, so the floating
        // window starts now. On every other resume the floating service is stopped, so returning
        // from the floating window removes it.
        if (delayShowFloatingView) {
            delayShowFloatingView = false;
            viewFloating();
        } else {
            destroyFloatingView();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (null != mFuTextureCamera) {
            mFuTextureCamera.onPause();
        }
    }

    @Override
    protected void initContentView() {
        super.initContentView();
        // Hides the base activity's header because the call view fills the screen.
        headerLayout.setVisibility(View.GONE);

        vRootLayout = (ViewGroup) findViewById(R.id.vRootLayout);
        vFloatMode = (ImageView) findViewById(R.id.vFloatMode);
        vRemoteVideoViewContainer = (ViewGroup) findViewById(R.id.vRemoteVideoViewContainer);
        vRemoteVideoAvatar = (ImageView) findViewById(R.id.vRemoteVideoAvatar);
        vRemoteSellerVideo = (IjkVideoView) findViewById(R.id.vRemoteSellerVideo);
        vRemoteVideoTopMask = findViewById(R.id.vRemoteVideoTopMask);
        vRemoteVideoMask = findViewById(R.id.vRemoteVideoMask);
        vBuyerClose = (ImageView) findViewById(R.id.vBuyerClose);
        vBuyerChronometer = (TextView) findViewById(R.id.vBuyerChronometer);

        vLocalVideoViewContainer = (ViewGroup) findViewById(R.id.vLocalVideoViewContainer);
        vLocalCameraCloseText = (TextView) findViewById(R.id.vLocalCameraCloseText);

        vSellerClose = (ImageView) findViewById(R.id.vSellerClose);
        vSellerTimerLayout = (SellerTimerLayout) findViewById(R.id.vSellerTimerLayout);

        vTopGuide = (Guideline) findViewById(R.id.vTopGuide);

        vTipLayout = (ViewGroup) findViewById(R.id.vTipLayout);
        vBuyerRechargeTipsLayout = (ViewGroup) findViewById(R.id.vBuyerRechargeTipsLayout);
        vBuyerRechargedSuccess = (TextView) findViewById(R.id.vBuyerRechargedSuccess);
        vRemainingTime = (TextView) findViewById(R.id.vRemainingTime);
        vRecharge = findViewById(R.id.vRecharge);
        vSellerRechargeTips = (ViewGroup) findViewById(R.id.vSellerRechargeTips);
        vSellerTimeTip = (TextView) findViewById(R.id.vSellerTimeTip);

        //测试布局
        vTestLayout = (LinearLayout) findViewById(R.id.vTestLayout);
        vSendBuyerRechargedNotifi = findViewById(R.id.vSendBuyerRechargedNotifi);
        vSendBuyerRechargingNotifi = findViewById(R.id.vSendBuyerRechargingNotifi);
        vSendGift = findViewById(R.id.vSendGift);
        vAddGiftToList = findViewById(R.id.vAddGiftToList);
        vBuyerGoRecharge = findViewById(R.id.vBuyerGoRecharge);
        vBuyerRecharged = findViewById(R.id.vBuyerRecharged);
        vTestBuyerCoin = (TextView) findViewById(R.id.vTestBuyerCoin);

        // The guideline starts below the status bar height, matching the translucent status bar
        // set in onCreate.
        vTopGuide.setGuidelineBegin(StatusBarUtils.getStatusBarHeight(this));
    }

    /**
     * 加入频道前初始化美颜纹理采集和本地视频渲染
     */
    private void initFuTexture() {
        // Later calls return at once, so the camera, renderer and surface are built only once per
        // activity even if the token flow joins a channel again.
        if (null != mFuTextureCamera) {
            return;
        }
        // The client is made a broadcaster so the local camera stream is sent and not only
        // received.
        AgoraManager.getInstance().setClientRole(io.agora.rtc.Constants.CLIENT_ROLE_BROADCASTER);
        // Captures at 1280x720 into a texture; every frame goes through FURenderer before it
        // reaches the RTC engine.
        mFuTextureCamera = new FuTextureCamera(this, 1280, 720);
        mFuTextureCamera.setOnCaptureListener(new FuTextureCamera.OnCaptureListener() {
            @Override
            public int onTextureBufferAvailable(int texture, byte[] data, int width, int height) {
                return mFURenderer.onDrawFrame(data, texture, width, height);
            }

            @Override
            public void onCapturerStarted() {
                Logger.i(TAG + "onCapturerStarted() called");
                mFURenderer.onSurfaceCreated();
            }

            @Override
            public void onCapturerStopped() {
                Logger.i(TAG + "onCapturerStopped() called");
                mFURenderer.onSurfaceDestroyed();
            }

            @Override
            public void onCameraSwitched(int cameraFacing, int degree) {
                Logger.i(TAG + "onCameraSwitched() called with: facing = [" + cameraFacing + "], orientation = [" + degree + "]");
                mFURenderer.onCameraChange(cameraFacing, degree);
            }
        });
        // The surface view is set up with the camera's EGL context and a TEXTURE_2D texture buffer
        // type, so it can draw the processed texture frames directly.
        agoraSurfaceView = new AgoraSurfaceView(this);
        agoraSurfaceView.init(mFuTextureCamera.getEglContext());
        agoraSurfaceView.setBufferType(MediaIO.BufferType.TEXTURE);
        agoraSurfaceView.setPixelFormat(MediaIO.PixelFormat.TEXTURE_2D);
        // Asked to draw on top here; setupLocalVideo later sets its media-overlay order by role.
        agoraSurfaceView.setZOrderOnTop(true);
        agoraSurfaceView.setZOrderMediaOverlay(true);
        // The engine takes frames from the beauty-filter camera and renders the local preview into
        // the shared surface, which setupLocalVideo later attaches to a container.
        AgoraManager.getInstance().setVideoSource(mFuTextureCamera);
        AgoraManager.getInstance().setLocalVideoRenderer(agoraSurfaceView);
    }

    private void initFURenderer() {
        if (supportFU) {
            // The builder allows up to 4 faces and logs frame rate and render time through the
            // debug listener.
            mFURenderer = new FURenderer.Builder(this)
                    .maxFaces(4)
                    .inputTextureType(1)
                    .setOnFUDebugListener(new FURenderer.OnFUDebugListener() {
                        @Override
                        public void onFpsChange(double fps, double renderTime) {
                            Logger.i(TAG + "::onFpsChange fps = " + fps + " renderTime = " + renderTime);
                        }
                    })
                    .build();
        }
    }

    /**
     * 添加广播信息
     */
    private void initReceiver() {
        // Listens only for CANCEL_DIAL_ACTION; the receiver is unregistered in onDestroy.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        intentFilter = new IntentFilter();
        intentFilter.addAction(Constants.CANCEL_DIAL_ACTION);
        localReceiver = new LocalReceiver();
        localBroadcastManager.registerReceiver(localReceiver, intentFilter);
        // Watches call state so the microphone is muted during a phone call and unmuted after it,
        // through phoneCall and phoneOutgoing.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            mPhoneStateListener = new CustomPhoneStateListener(this);
            mPhoneStateListener.setStateListener(this);
            telephonyManager.listen(mPhoneStateListener, android.telephony.PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    @Override
    protected void initViewListener() {
        super.initViewListener();
        // Relies on the views bound in initContentView, which must already have run.
        initReceiver();
        initRemoteVideoListener();
        initFloatWindowListener();
        initTestListener();
        // Registers for app-wide notifications such as recharge and close-channel events, which
        // arrive in onNotification; it is unregistered in onDestroy.
        PcNotificationManager.getInstance().registerListener(this);
    }

    private void initAudioMuteListener() {
        // Created once and reused, so a RoleLayout rebuilt by initRoleLayout gets the same
        // listener.
        if (null == mAudioMuteListener) {
            mAudioMuteListener = new CustomClickListener() {
                @Override
                public void onSingleClick(View v) {
                    // The button is disabled while the request is pending; the requested mute
                    // value is the inverse of the button's current selected state.
                    v.setEnabled(false);
                    if (null != presenter) {
                        presenter.audioMute(!v.isSelected());
                    }
                }
            };
        }
        if (null != mRoleLayout) {
            mRoleLayout.setAudioMuteListener(mAudioMuteListener);
        }
    }

    private void initLeaveChannelListener() {
        // One shared instance serves the layout's hang-up button and both close buttons, so every
        // hang-up takes the same stopTimerAndLeaveChannel path.
        if (null == mLeaveChannelListener) {
            mLeaveChannelListener = new CustomClickListener() {
                @Override
                public void onSingleClick(View v) {
                    v.setEnabled(false);
                    stopTimerAndLeaveChannel("onSingleClick");
                }
            };
        }
        if (null != mRoleLayout) {
            mRoleLayout.setLeaveChannelListener(mLeaveChannelListener);
        }
        // Requires vBuyerClose and vSellerClose to be bound already, because this runs from
        // initData through initRoleLayout.
        vBuyerClose.setOnClickListener(mLeaveChannelListener);
        vSellerClose.setOnClickListener(mLeaveChannelListener);
    }

    /**
     * 远端视频事件监听：按下时设置对焦位置，点击时显示控制面板
     */
    private void initRemoteVideoListener() {
        // Returning false lets the same touch still reach the click listener below, so a tap both
        // sets the camera focus point and toggles the panel.
        vRemoteVideoViewContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN && null != presenter) {
                    presenter.setCameraFocusPosition(event.getX(), event.getY());
                }
                return false;
            }
        });
        vRemoteVideoViewContainer.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                // The container stays disabled until an animation end listener or showControlPanel
                // re-enables it, which drops taps while the panel toggles.
                vRemoteVideoViewContainer.setEnabled(false);
                if (null != presenter) {
                    presenter.showControlPanel();
                }
            }
        });
    }

    private void initFloatWindowListener() {
        // The float button is disabled on tap and enabled again by viewFloating.
        getClickObservable(vFloatMode)
                .subscribe(new BaseObserver<Object>(this) {
                    @Override
                    @SuppressLint("NewApi")
                    public void onNext(Object o) {
                        vFloatMode.setEnabled(false);
                        // Up to API 22 the floating window opens with no runtime check; from API
                        // 23 the overlay permission is checked first.
                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
                            viewFloating();
                        } else {
                            if (Settings.canDrawOverlays(P2PVideoCallActivity.this)) {
                                viewFloating();
                            } else { //若没有权限，提示获取.
                                // Set before leaving for settings, so the next onResume opens the
                                // floating window.
                                delayShowFloatingView = true;
                                Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                                try {
                                    // Some devices have no activity for this settings action, so
                                    // the user is told to enable the overlay by hand.
                                    startActivityForResult(permissionIntent, CUSTOM_OVERLAY_PERMISSION_REQUEST_CODE);
                                } catch (ActivityNotFoundException e) {
                                    Logger.i(TAG + " request permission ActivityNotFoundException = " + e.toString());
                                    ToastUtils.toastNormal("请手动开启悬浮窗权限");
                                } catch (Exception e) {
                                    Logger.i(TAG + " request permission exception = " + e.toString());
                                }
                            }
                        }
                    }
                });
    }

    private void initTestListener() {
        // Buttons in the test layout that post notifications or call layout methods directly,
        // going through the same handlers as real events.
        vSendBuyerRechargingNotifi.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                PcNotificationManager.getInstance().notifyData(new PcNotification(PcNotification.PcNotifyType.buyerRecharging, null));
            }
        });
        vSendBuyerRechargedNotifi.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Simulates the other side returning from recharge with 1000 added and the
                // StopToRecharge state, handled by the buyerRecharged case in onNotification.
                PcMsg.UpdateVideoCallState.Builder updateBuilder = PcMsg.UpdateVideoCallState.newBuilder();
                updateBuilder.setRecharge(1000);
                updateBuilder.setState(PcMsg.VideoCallState.VideoCallStateStopToRecharge);
                PcNotificationManager.getInstance().notifyData(new PcNotification(PcNotification.PcNotifyType.buyerRecharged, updateBuilder.build()));
            }
        });
        vSendGift.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (null != mRoleLayout) {
                    mRoleLayout.sendGift();
                }
            }
        });
        vAddGiftToList.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (null != mRoleLayout) {
                    mRoleLayout.testAddGift();
                }
            }
        });
        // Both buttons open the fast-recharge page outside any dialog.
        vRecharge.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                goToRecharge(true, false);
            }
        });
        vBuyerGoRecharge.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                goToRecharge(true, false);
            }
        });
        vBuyerRecharged.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Posts a rechargeSuccess notification with 1000L; onNotification has no case for
                // it, so it falls to the default branch.
                PcNotificationManager.getInstance().notifyData(new PcNotification(PcNotification.PcNotifyType.rechargeSuccess, 1000L));
            }
        });
    }

    private void initAnswerListener() {
        if (null != mRoleLayout) {
            // Answering only requests a token; a state-0 reply in processToken then joins the
            // channel.
            mRoleLayout.setAnswerListener(new CustomClickListener() {
                @Override
                public void onSingleClick(View v) {
                    if (null != presenter) {
                        presenter.getRtcToken(false);
                    }
                }
            });
        }
    }

    /**
     * Hangs up when the call has still not been accepted when this fires; mAccept is set only in
     * visibleControlPanel.
     */
    private final Runnable checkUserJoinedCallRunnable = new Runnable() {
        @Override
        public void run() {
            if (!mAccept) {
                stopTimerAndLeaveChannel("checkUserJoinedCallRunnable");
            }
        }
    };

    /**
     * 15秒后如果仍未接通，则挂断
     */
    @Override
    public void startCheckAnswerResultCountDown() {
        // Cancelling first means calling this again restarts the 15 s window rather than queueing
        // a second check.
        MainThreadRunner.cancel(checkUserJoinedCallRunnable);
        MainThreadRunner.run(checkUserJoinedCallRunnable, 15000L);
    }

    @Override
    public void showRegisterDialog() {
        Logger.i(TAG + "::showRegisterDialog");
        // A dialog that cannot be dismissed by back or an outside tap; its positive button opens
        // login, whose result requests a new RTC token whether login succeeds or is cancelled.
        CommonDialog registerDialog = new CommonDialog();
        registerDialog.setCanCancelable(false);
        registerDialog.setCanceledOnTouchOutside(false);
        registerDialog.setContent("你还没登录，登录后可继续\n视频聊天哦")
                .setCancel(getString(R.string.cancel))
                .setOk("立即登录");
        registerDialog.setPositiveButtonClickListener(new CommonDialog.OnPositiveButtonClickListener() {
            @Override
            public void onClick(View v) {
                openLoginPage();
            }
        });
        registerDialog.show(getSupportFragmentManager(), "register");
    }

    private void openLoginPage() {
        Intent intent = new Intent(Const.ACTION_LOGIN_PAGE);
        // The result arrives with Const.REQEUST_CODE_LOGIN in processResultOk or
        // processResultCancel.
        startActivityForResult(intent, Const.REQEUST_CODE_LOGIN);
    }

    /**
     * 计算距给定时间的时长
     *
     * @param baseTime 起始时间
     * @return 时差
     */
    private long getTimer(long baseTime) {
        return SystemClock.elapsedRealtime() - baseTime;
    }

    private long getCurrentTime() {
        // Time since the call timer started, measured with elapsedRealtime, which keeps counting
        // while the device sleeps and ignores wall-clock changes.
        return SystemClock.elapsedRealtime() - mStartTime;
    }

    /**
     * 显示或隐藏控制面板及小窗视频
     *
     * @param visible true 显示,false 隐藏
     */
    private void toggleControlPanel(boolean visible) {
        // Shows or hides the panel and the small video window, along with the SurfaceView in that
        // small window.
        int visibility = visible ? View.VISIBLE : View.GONE;

        mRoleLayout.getControlPanel().setVisibility(visibility);
        vLocalVideoViewContainer.setVisibility(visibility);

        // The small window holds the buyer's own camera and, for the seller, the buyer's remote
        // stream, so the view toggled here depends on the role.
        if (isBuyer) {
            if (mLocalView != null) {
                mLocalView.setVisibility(visibility);
            }
        } else {
            if (mRemoteView != null) {
                mRemoteView.setVisibility(visibility);
            }
        }
    }

    private void viewFloating() {
        // Hands ChatHeadService everything it needs to show the call in a floating window:
        // channel, both users, call start time and the screen to return to. The channel name is
        // empty if there is no presenter.
        Intent intent = new Intent(this, ChatHeadService.class);
        intent.putExtra(ChatHeadService.EXTRA_CUTOUT_SAFE_AREA, FloatingViewManager.findCutoutSafeArea(this));
        intent.putExtra(Constants.ARG_APP_ID, appId);
        intent.putExtra(Constants.ARG_CHANNEL_NAME, presenter == null ? "" : presenter.getChannelName());
        intent.putExtra(Constants.ARG_CURRENT_USER, currentUser);
        intent.putExtra(Constants.ARG_TO_USER, toUser);
        intent.putExtra(ChatHeadService.EXTRA_BASE_TIME, baseTime);
        intent.putExtra(ChatHeadService.EXTRA_HIDE_VIEW, false);
        intent.putExtra(ChatHeadService.EXTRA_TARGET_ACTIVITY, ChatHeadService.TargetActivity.P2P_VIDEO_CALL.ordinal());
        ContextCompat.startForegroundService(this, intent);
        // Moves the whole task to the background so only the floating window stays on screen; the
        // next onResume stops the service again.
        moveTaskToBack(true);
        vFloatMode.setEnabled(true);
    }

    /**
     * 清除来电通知
     */
    private void clearNotification() {
        // Clears the incoming-call notification that may have launched this screen.
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (null != manager) {
            manager.cancel(Constants.NOTIFICATION_ID);
        }
    }

    /**
     * 计时是否已暂停
     */
    private boolean hasCallPaused = false;
    /**
     * True when the buyer's time ran out while the page was in the foreground; it stops
     * updateState from closing the page so the recharge result can decide, through exitActivity in
     * processResultCancel or processResultOk.
     */
    private boolean mAfterRechargedExit = false;
    /**
     * Set when the no-balance dialog is shown; LocalReceiver uses it to keep the page open when
     * the caller cancels while that buyer is out of coins.
     */
    private boolean mHasShowNoBalanceDialog = false;
    /**
     * 是否已接通通话
     */
    private boolean mAccept = false;
    /**
     * mHasRecharged and mOtherReturnFromRecharged are set and read only in the buyerRecharged
     * notification case to choose the seller's tip.
     */
    private boolean mHasRecharged = false;
    private boolean mOtherReturnFromRecharged = false;
    /**
     * True while a recharge page is open for this screen. It delays the no-answer timeout and
     * turns the other side's hang-up into a deferred leave.
     */
    private boolean mRecharging = false;
    //是否是模拟的去接听页面
    private boolean mVirtualCall = false;

    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);
        // Reused by every remaining-time tip: bold, 14 dp, and the app's highlight color, applied
        // to the time part of the text.
        mStyleSpan = new StyleSpan(Typeface.BOLD);
        mSizeSpan = new AbsoluteSizeSpan(14, true);
        mColorSpan = new ForegroundColorSpan(getResources().getColor(R.color.sutang_color_1));
        clearNotification();
        Intent intent = getIntent();
        // Reads back the extras written by newIntent; a missing unit defaults to 1, a missing
        // price and coin count to 0, and a missing countdown to one minute.
        appId = intent.getStringExtra(Constants.ARG_APP_ID);
        currentUser = intent.getParcelableExtra(Constants.ARG_CURRENT_USER);
        toUser = intent.getParcelableExtra(Constants.ARG_TO_USER);
        final String channelName = intent.getStringExtra(Constants.ARG_CHANNEL_NAME);
        isInvited = intent.getBooleanExtra(Constants.ARG_IS_ANSWER, false);
        mUserCoins = intent.getLongExtra(Constants.ARG_USER_COINS, 0L);
        mSellerUnit = intent.getIntExtra(Constants.ARG_UNIT, 1);
        mSellerUnitPrice = intent.getIntExtra(Constants.ARG_UNIT_PRICE, 0);
        mPageName = intent.getStringExtra(Const.ARG_PAGE_NAME);
        mCountDownTime = intent.getLongExtra(Constants.ARG_COUNT_DOWN_TIME, ONE_MINUTE);
        mVirtualCall = intent.getBooleanExtra(Constants.ARG_VIRTUAL_CALL, false);
        Logger.i(TAG + "::WWS mVirtualCall = " + mVirtualCall);
        Logger.i(TAG + "::mConsumptionTime = " + mConsumptionTime + " mUserCoins = " + mUserCoins
                + " mSellerUnitPrice = " + mSellerUnitPrice);
        // A virtual call always treats this user as the buyer; otherwise currentUser must not be
        // null because isSeller is called on it.
        if (mVirtualCall) {
            isBuyer = true;
        } else {
            isBuyer = !(currentUser.isSeller());
        }
        // The layout is built before the permission check, so the screen shows even when
        // permissions are denied and the dialog appears over it.
        initUi();
        // The engine and the avatar are set up only after every requested permission passes; a
        // denial shows the permission dialog, which leads out of the page.
        PermissionsUtil.getInstance().checkPermissions(this, REQUESTED_PERMISSIONS, new PermissionsUtil.IPermissionsResult() {
            @Override
            public void passPermissions() {
                Logger.i(TAG + " passPermissions ");
                initToUserAvatar();
                initAgoraEngine(channelName);
            }

            @Override
            public void forbidPermissions(List<String> deniedPermissionList) {
                Logger.i(TAG + " forbidPermissions, try to show dialog");
                showPermissionDialog(deniedPermissionList);
            }
        });
    }

    private void initRoleLayout() {
        // Removes any previous layout first, because reInitAndCreateChannel calls this again
        // through initUi.
        if (null != mRoleLayout) {
            vRootLayout.removeView(mRoleLayout);
        }
        if (isBuyer) {
            mRoleLayout = new BuyerLayout(this);
            ((BuyerLayout) mRoleLayout).setViewListener(this);
        } else {
            mRoleLayout = new SellerLayout(this);
            ((SellerLayout) mRoleLayout).setViewListener(this);
        }
        // These attach the listeners to the new layout; they need mRoleLayout already assigned
        // above.
        initAudioMuteListener();
        initLeaveChannelListener();
        initAnswerListener();
        mRoleLayout.setGiftAnimationListener(this);
        mRoleLayout.setCurrentUser(currentUser);
        mRoleLayout.setToUser(toUser);
        mRoleLayout.setSellerUnitAndPrice(mSellerUnit, mSellerUnitPrice);
        mRoleLayout.setInvited(isInvited);
        // Fills the root layout, then initManual runs last, once the layout has its users, prices
        // and parent.
        final ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        vRootLayout.addView(mRoleLayout, lp);
        mRoleLayout.initManual();
    }

    private void showPermissionDialog(List<String> deniedPermissionList) {
        // Storage is marked forbidden only if WRITE_EXTERNAL_STORAGE is in the denied list; the
        // camera-and-microphone row is forbidden if either of those is denied.
        List<PermissionEntity> permissionEntityList = new ArrayList<>();

        PermissionEntity permission = new PermissionEntity();
        permission.text = "存储权限";
        if (!deniedPermissionList.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            permission.state = PermissionEntity.PERMISSION_PASS;
        } else {
            permission.state = PermissionEntity.PERMISSION_FORBID;
        }
        permissionEntityList.add(permission);

        permission = new PermissionEntity();
        permission.text = "相机、麦克风权限";
        if (!deniedPermissionList.contains(Manifest.permission.CAMERA) &&
                !deniedPermissionList.contains(Manifest.permission.RECORD_AUDIO)) {
            permission.state = PermissionEntity.PERMISSION_PASS;
        } else {
            permission.state = PermissionEntity.PERMISSION_FORBID;
        }
        permissionEntityList.add(permission);

        PermissionDialog permissionDialog = new PermissionDialog();
        // The message is chosen from PcUserManager's current user, not the currentUser field from
        // the Intent.
        permissionDialog
                .setContent(getString(PcUserManager.getInstance().getCurrentUser().isSeller() ?
                        R.string.tips_no_permission_seller : R.string.tips_no_permission_buyer))
                .setPermissionList(permissionEntityList)
                .setPositiveButtonClickListener(new PermissionDialog.OnPositiveButtonClickListener() {
                    @Override
                    public void onClick(View v) {
                        PermissionsUtil.getInstance().viewPermissionSetting(P2PVideoCallActivity.this);
                        // Either button leaves the page after delayExit's 200 ms delay; the
                        // positive one first opens the app's permission settings.
                        delayExit();
                    }
                })
                .setNegativeButtonClickListener(new PermissionDialog.OnNegativeButtonClickListener() {
                    @Override
                    public void onClick(View v) {
                        ToastUtils.toastNormal(R.string.tips_no_permission);
                        delayExit();
                    }
                })
                .show(getSupportFragmentManager(), "permission_dialog");
    }

    /**
     * 初始化界面UI
     */
    private void initUi() {
        // Call time is computed before the layout is built; both black masks are shown until video
        // appears.
        updateConsumeTime();
        initRoleLayout();
        showRemoteVideoMask(true);
    }

    private void initToUserAvatar() {
        //加载对方模糊头像
        ImageLoader.getInstance()
                .load(toUser.avatar)
                .blur(25, 3)
                .resize(ScreenUtils.getScreenSize().x, ScreenUtils.getScreenSize().y)
                .placeholder(R.drawable.common_avatar_placeholder)
                .into(vRemoteVideoAvatar);
        // Hides the avatar once the intro video draws its first frame, so the two never show
        // stacked.
        vRemoteSellerVideo.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(IMediaPlayer mp, int what, int extra) {
                if (IjkMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START == what) {
                    if (null != vRemoteVideoAvatar) {
                        vRemoteVideoAvatar.setVisibility(View.GONE);
                    }
                }
                return false;
            }
        });
        UserVideoEntity userVideoEntity = null;
        // Only a seller's first video is used; buyers or sellers with no videos keep the blurred
        // avatar.
        if (toUser.isSeller() && null != toUser.userVideos && toUser.userVideos.size() > 0) {
            userVideoEntity = toUser.userVideos.get(0);
        }
        if (null != userVideoEntity && !TextUtils.isEmpty(userVideoEntity.video)) {
            String videoPath = userVideoEntity.video;
            vRemoteSellerVideo.setVideoPath(videoPath);
            vRemoteSellerVideo.setLoop(true);
            // Plays muted and looping behind the waiting screen; restartPlayer resumes it and
            // hideBeforeAcceptLayout hides it.
            vRemoteSellerVideo.setVolume(0.0f);
            vRemoteSellerVideo.start();
            vRemoteSellerVideo.setVisibility(View.VISIBLE);
        }
    }

    private void initAgoraEngine(String channelName) {
        // In HIDE_MONEY mode no engine is created; only the countdown runs, and its onFinish
        // closes the page.
        if (ConfigurationCenter.HIDE_MONEY) {
            initCountDownTimer();
            return;
        }
        if (null != presenter) {
            // The last flags tell the presenter whether the buyer starts with zero coins and
            // whether this is a virtual call.
            presenter.initializeAgoraEngine(getBaseContext(), appId, currentUser,
                    toUser.userId, channelName, isInvited, isBuyer, mUserCoins == 0L, mVirtualCall);
        }
    }

    private void updateConsumeTime() {
        // A zero unit price leaves no call time, which also keeps the division below from dividing
        // by zero.
        if (mSellerUnitPrice == 0) {
            mCanConsumeTime = 0;
            return;
        }
        // Coins buy minutes at the unit price, in ms; for example 300 coins at 60 per minute gives
        // 300 * 60000 / 60 = 300000 ms, or 5 minutes.
        mCanConsumeTime = mUserCoins * ONE_MINUTE / mSellerUnitPrice;
        Logger.i(TAG + "::WWS updateConsumeTime mCanConsumeTime = " + mCanConsumeTime + " mUserCoins = " + mUserCoins);
    }

    private String mPageName;
    private long mConsumptionTime = 0;
    private long mCanConsumeTime = 0;
    private long mStartTime = 0;
    private long mCountDownTime;

    private void goToRecharge(boolean isFastCharge, boolean isFromDialog) {
        // The other side is told the call is stopping for recharge only when more than one second
        // of call time was bought, along with the time used so far.
        if (mCanConsumeTime > ONE_SECOND) {
            presenter.noticeVideoCallState(toUser.userId,
                    PcMsg.VideoCallState.VideoCallStateStopToRecharge, mConsumptionTime, 0);
        }

        // Fast recharge and the recharge center are separate pages with separate request codes,
        // which onActivityResult tells apart.
        Intent intent = new Intent(isFastCharge ? Const.ACTION_FAST_RECHARGE : Const.ACTION_RECHARGE_CENTER);
        Bundle bundle = new Bundle();
        bundle.putInt(Const.ARG_FROM_TYPE, mVirtualCall ? Const.TYPE_FROM_VIRTUAL_VIDEO : Const.TYPE_FROM_VIDEO);
        bundle.putBoolean(Const.ARG_SUCCESS_OPEN_RESULT_PAGE, isFromDialog);
        bundle.putLong(Const.ARG_TO_USER_ID, null == toUser ? 0 : toUser.userId);
        if (isFastCharge) {
            if (mAccept) {
                String btnName = "视频通话页快速充值按钮";
                bundle.putString(Const.ARG_PAGE_NAME, btnName);
                // Coins left during a live call are converted back from ms; with 300000 ms bought,
                // 120000 ms used and price 60 this is 180000 * 60 / 60000 = 180.
                bundle.putLong(Const.ARG_REMAINING_COINS, (mCanConsumeTime - getCurrentTime()) * mSellerUnitPrice / ONE_MINUTE);
            } else {
                bundle.putString(Const.ARG_PAGE_NAME, mPageName);
                bundle.putLong(Const.ARG_REMAINING_COINS, 0);
            }
        } else {
            bundle.putString(Const.ARG_PAGE_NAME, mPageName);
        }
        intent.putExtras(bundle);
        startActivityForResult(intent, isFastCharge ? Const.REQUEST_CODE_FAST_RECHARGE : Const.REQUEST_CODE_RECHARGE_CENTER);
        // Passing 0, 0 turns off the open-transition animation.
        overridePendingTransition(0, 0);
        // Set after launch; it is cleared when the recharge page returns in processResultOk or
        // processResultCancel.
        mRecharging = true;
    }

    private void leaveRtcChannelAndClosePage() {
        // Closes any open gift page before leaving the RTC channel.
        PcNotificationManager.getInstance().notifyData(new PcNotification(PcNotification.PcNotifyType.closeGiftPage, null));
        if (null != presenter) {
            presenter.leaveChannel();
        }
    }

    /**
     * 延迟退出聊天页
     */
    private void delayExit() {
        // Close buttons and the float button are disabled first so nothing else can start during
        // the 200 ms before exitActivity.
        setLeaveChannelUiEnable(false);
        if (null != vFloatMode) {
            vFloatMode.setEnabled(false);
        }
        MainThreadRunner.run(new Runnable() {
            @Override
            public void run() {
                exitActivity();
            }
        }, 200);
    }

    private void setLeaveChannelUiEnable(boolean enable) {
        if (null != vBuyerClose) {
            vBuyerClose.setEnabled(enable);
        }
        if (null != vSellerClose) {
            vSellerClose.setEnabled(enable);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // PermissionsUtil holds the callback passed in initData, so the system result must be
        // forwarded for passPermissions or forbidPermissions to run.
        PermissionsUtil.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    private CommonDialog mFastRechargeDialog;

    @Override
    protected void onDestroy() {
        // Cleared first so PcRtcManager sees this screen as gone during the teardown below.
        PcRtcManager.createSuccess = false;
        if (null != mFastRechargeDialog) {
            mFastRechargeDialog.dismiss();
        }
        if (null != localBroadcastManager) {
            localBroadcastManager.unregisterReceiver(localReceiver);
        }
        cancelCountDownTimer();
        stopTimer();
        if (null != presenter) {
            presenter.destroy();
        }
        // Listeners are removed as well as cancelled, because cancelling an AnimatorSet still
        // calls onAnimationEnd, which would touch views being torn down.
        if (null != exitSet) {
            exitSet.cancel();
            exitSet.removeAllListeners();
        }
        if (null != enterSet) {
            enterSet.cancel();
            enterSet.removeAllListeners();
        }
        VibratorUtils.getInstance().cancelVibrator();
        removeRemoveVideo();
        removeLocalVideo();
        // Every runnable posted through MainThreadRunner is cancelled so none runs after the
        // activity is gone.
        MainThreadRunner.cancel(animationRunnable);
        MainThreadRunner.cancel(reNoticeNewDialRunnable);
        MainThreadRunner.cancel(reportVideoDurationRunnable);
        MainThreadRunner.cancel(checkUserJoinedCallRunnable);
        PcNotificationManager.getInstance().unRegisterListener(this);
        PermissionsUtil.getInstance().clear();

        // This is called without a null check, so it relies on initReceiver having created the
        // listener.
        mPhoneStateListener.release();
        if (null != mRoleLayout) {
            mRoleLayout.clear();
            mRoleLayout = null;
        }
        if (null != vRemoteSellerVideo) {
            vRemoteSellerVideo.stopPlayback();
            vRemoteSellerVideo.release(true);
            vRemoteSellerVideo.stopBackgroundPlay();
        }
        ImageLoader.getInstance().clearMemoryCache();
        // Catching Throwable also covers Errors thrown by the native call, so the rest of the
        // teardown still runs.
        try {
            IjkMediaPlayer.native_profileEnd();
        } catch (Throwable throwable) {
            Logger.e(TAG + " IjkMediaPlayer.native_profileEnd() exception " + throwable.toString());
        }
        PcRtcManager.getInstance().unregister();
        super.onDestroy();
        // The texture camera is released after super.onDestroy, at the very end of teardown.
        if (null != mFuTextureCamera) {
            mFuTextureCamera.release();
        }
    }

    private void initCountDownTimer() {
        cancelCountDownTimer();
        Logger.i(TAG + "::WWS initCountDownTimer mCountDownTime = " + mCountDownTime);
        // Ticks once a second for mCountDownTime ms; for the invited side each tick vibrates, so
        // the phone rings until answered or timed out.
        countDownTimer = new CountDownTimer(mCountDownTime, ONE_SECOND) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (isInvited) {
                    VibratorUtils.getInstance().vibrator(P2PVideoCallActivity.this, Constants.VIBRATOR_TIME);
                }
            }

            @Override
            public void onFinish() {
                VibratorUtils.getInstance().cancelVibrator();
                // 主叫方超时无人接听，取消通话
                if (!isInvited && null != presenter && !(isBuyer && mRecharging)) {
                    // For the caller, the server-side call is cancelled as unanswered, unless the
                    // buyer is on a recharge page at the time.
                    presenter.cancelChannel(PcRtc.RtcCancelType.CancelTypeNoAnswer);
                }
                // While the buyer is recharging, the countdown simply restarts with the same
                // length, so the wait is extended.
                if (isBuyer && mRecharging) {
                    initCountDownTimer();
                    return;
                }
                // Both states make updateState close the page, unless mAfterRechargedExit is set.
                if (!isBuyer) {
                    updateState(Constants.STATE_CHANNEL_CANNEL);
                } else {
                    updateState(Constants.STATE_USER_NO_ANSWER);
                }
            }
        };
        countDownTimer.start();
    }

    private void delayHideAnimation(long delay) {
        // Passing 0 hides at once; showControlPanel passes animationDelay for the normal 5 s hide.
        MainThreadRunner.run(animationRunnable, delay);
    }

    private void showAnimation(boolean cancelDelayHide) {
        // Only a user tap passes true, cancelling the pending auto-hide; otherwise the scheduled
        // hide stays in place.
        if (cancelDelayHide) {
            MainThreadRunner.cancel(animationRunnable);
        }
        if (null != enterSet) {
            enterSet.cancel();
            enterSet = null;
        }
        // The views are made visible before animating, because they start at half alpha and
        // translated rather than hidden.
        toggleControlPanel(true);
        final View controlPanel = mRoleLayout.getControlPanel();
        controlPanel.clearAnimation();
        vLocalVideoViewContainer.clearAnimation();
        // The list is created lazily on first use and cleared after that, so each run holds only
        // its own animators.
        if (null == mEnterAnimatorList) {
            mEnterAnimatorList = new ArrayList<>();
        } else {
            mEnterAnimatorList.clear();
        }
        // The close button, shown and faded in with the panel, comes from getCloseUiByRole.
        final View closeUi = getCloseUiByRole();
        if (null != closeUi) {
            closeUi.setVisibility(View.VISIBLE);
            closeUi.clearAnimation();
        }
        // Mirrors animationRunnable: the panel rises from yOffset dp below and the gift list
        // slides in from 100 dp to the left, each going from half to full alpha.
        int startOffset = ScreenUtils.dp2Px(yOffset);
        enterSet = new AnimatorSet();
        ObjectAnimator controlPanelEnterAnimator = ObjectAnimator.ofFloat(controlPanel, "translationY", startOffset, 0);
        ObjectAnimator controlPanelAlphaEnterAlpha = ObjectAnimator.ofFloat(controlPanel, "alpha", 0.5f, 1.0f);
        ObjectAnimator vLocalVideoViewContainerAlphaEnterAlpha = ObjectAnimator.ofFloat(vLocalVideoViewContainer, "alpha", 0.5f, 1.0f);
        mEnterAnimatorList.add(controlPanelEnterAnimator);
        mEnterAnimatorList.add(controlPanelAlphaEnterAlpha);
        mEnterAnimatorList.add(vLocalVideoViewContainerAlphaEnterAlpha);
        final View vGiftListView = mRoleLayout.getGiftListView();
        // The gift list comes back only when the layout is not showing gift info.
        if (null != vGiftListView && !mRoleLayout.isGiftInfoIsShowing()) {
            vGiftListView.setVisibility(View.VISIBLE);
            vGiftListView.clearAnimation();
            ObjectAnimator giftEnterAnimator = ObjectAnimator.ofFloat(vGiftListView, "translationX", -ScreenUtils.dp2Px(100), 0);
            ObjectAnimator giftEnterAlpha = ObjectAnimator.ofFloat(vGiftListView, "alpha", 0.5f, 1.0f);
            mEnterAnimatorList.add(giftEnterAnimator);
            mEnterAnimatorList.add(giftEnterAlpha);
        }
        if (null != closeUi) {
            ObjectAnimator closeUiAnimator = ObjectAnimator.ofFloat(closeUi, "alpha", 0.5f, 1.0f);
            mEnterAnimatorList.add(closeUiAnimator);
        }
        enterSet.playTogether(mEnterAnimatorList);
        enterSet.setDuration(duration);
        enterSet.setInterpolator(new LinearInterpolator());
        // Clears isAnimation and re-enables the remote container, so the next tap is accepted; the
        // hide scheduled by showControlPanel still runs later.
        enterSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                Logger.i(TAG + "::showAnimation onAnimationEnd");
                isAnimation = false;
                controlPanel.clearAnimation();
                vLocalVideoViewContainer.clearAnimation();
                if (null != closeUi) {
                    closeUi.clearAnimation();
                }
                if (null != vGiftListView) {
                    vGiftListView.clearAnimation();
                }
                vRemoteVideoViewContainer.setEnabled(true);
            }
        });
        enterSet.start();
    }

    private View getCloseUiByRole() {
        // Buyer and seller have separate close buttons in the layout; the one returned here is the
        // one shown, faded and hidden.
        if (isBuyer) {
            return vBuyerClose;
        } else {
            return vSellerClose;
        }
    }

    @Override
    public void showControlPanel(boolean hadJoinedChannel, boolean cancel) {
        Logger.i(TAG + "::showControlPanel hadJoined = " + hadJoinedChannel + " auto = " + cancel + " isAnimation = " + isAnimation);
        // Stored for setupRemoteVideo, which adds no remote view until the channel has been
        // joined.
        this.hadJoined = hadJoinedChannel;
        if (hadJoinedChannel) {
            View controlPanel = mRoleLayout.getControlPanel();
            // Without an animation running, a visible panel is hidden (at once when cancel is
            // true, after 5 s otherwise), and a hidden panel is shown and then scheduled to hide
            // after 5 s.
            if (!isAnimation) {
                isAnimation = true;
                if (controlPanel.getVisibility() == View.VISIBLE) {
                    delayHideAnimation(cancel ? 0 : animationDelay);
                } else {
                    showAnimation(cancel);
                    delayHideAnimation(animationDelay);
                }
            } else {
                // While an animation is running, a cancel request on a visible panel hides it at
                // once; any other case only re-enables the container.
                if (!cancel || controlPanel.getVisibility() != View.VISIBLE) {
                    vRemoteVideoViewContainer.setEnabled(true);
                } else {
                    delayHideAnimation(0);
                }
            }
        } else {
            // Before joining, taps do nothing except re-enable the container that the click
            // handler disabled.
            vRemoteVideoViewContainer.setEnabled(true);
        }
    }

    @Override
    public void showRechargeDialog(int type) {
        Logger.i(TAG + "::showRechargeDialog type = " + type);
        // One dialog instance is reused and dismissed in onDestroy; an unknown type shows it with
        // whatever content it last had.
        if (mFastRechargeDialog == null) {
            mFastRechargeDialog = new CommonDialog();
        }
        mFastRechargeDialog.setCanCancelable(false);
        mFastRechargeDialog.setCanceledOnTouchOutside(false);
        // The running-out type opens the recharge center and its cancel ends the page; the
        // no-balance type opens fast recharge.
        switch (type) {
            case Constants.TYPE_RUNNING_OUT_OF_BALANCE:
                mFastRechargeDialog.setContent(getString(R.string.user_init_no_coins))
                        .setCancel(getString(R.string.cancel_connection))
                        .setOk(getString(R.string.recharge_right_now));
                mFastRechargeDialog.setPositiveButtonClickListener(new CommonDialog.OnPositiveButtonClickListener() {
                    @Override
                    public void onClick(View v) {
                        goToRecharge(false, true);
                    }
                })
                        .setNegativeButtonClickListener(new CommonDialog.OnNegativeButtonClickListener() {
                            @Override
                            public void onClick(View v) {
                                exitActivity();
                            }
                        });
                break;
            case Constants.TYPE_NO_BALANCE:
                // LocalReceiver reads this flag when the other side cancels the dial.
                mHasShowNoBalanceDialog = true;
                mFastRechargeDialog.setContent(getString(R.string.user_init_no_coins))
                        .setCancel(getString(R.string.cancel))
                        .setOk(getString(R.string.recharge_right_now));
                mFastRechargeDialog.setPositiveButtonClickListener(new CommonDialog.OnPositiveButtonClickListener() {
                    @Override
                    public void onClick(View v) {
                        goToRecharge(true, true);
                    }
                })
                        .setNegativeButtonClickListener(new CommonDialog.OnNegativeButtonClickListener() {
                            @Override
                            public void onClick(View v) {
                                mFastRechargeDialog.dismissAllowingStateLoss();
                                // The invited side resumes the intro video and keeps waiting,
                                // while the caller leaves the page.
                                if (isInvited) {
                                    restartPlayer();
                                } else {
                                    exitActivity();
                                }
                            }
                        });
                break;
        }
        // Shown through the fragment manager under the "recharge" tag.
        mFastRechargeDialog.show(getSupportFragmentManager(), "recharge");
    }

    @Override
    public void stopTimerAndLeaveChannel(String extra) {
        // The timer is paused first so mConsumptionTime is fixed before the duration report below.
        pauseTimer();
        Logger.i(TAG + "::stopTimerAndLeaveChannel text = " + extra + " mConsumptionTime = " + mConsumptionTime + " mCanConsumeTime = " + mCanConsumeTime);
        reportVideoTotalDurationAfterTimerPause();
        leaveRtcChannelAndClosePage();
    }

    private void reportVideoTotalDurationAfterTimerPause() {
        if (null != presenter) {
            // The call is marked depleted when the time used reaches the time bought; for example
            // 300500 ms used against 300000 ms bought reports DEPLETE.
            presenter.closeOrCancelRtcChannel(mConsumptionTime, mConsumptionTime >= mCanConsumeTime ? Constants.DEPLETE : Constants.NO_DEPLETE);
        }
    }

    @Override
    public void otherOffline() {
        // Only the buyer's gift page is closed here; stopTimerAndLeaveChannel below closes it
        // again on its normal path.
        if (isBuyer) {
            PcNotificationManager.getInstance().notifyData(new PcNotification(PcNotification.PcNotifyType.closeGiftPage, null));
        }
        MainThreadRunner.cancel(reportVideoDurationRunnable);
        // Unless the buyer is on a recharge page, the other side going offline ends the call now.
        if (!isBuyer || !mRecharging) {
            stopTimerAndLeaveChannel("otherOffline");
            return;
        }
        // 买家充值中对方挂断：先暂停计时并上报，待充值页返回后再离开频道
        pauseTimer();
        // While the buyer recharges, the duration is reported and the presenter is flagged, so
        // onActivityResult leaves the channel when the recharge page returns.
        if (null != presenter) {
            reportVideoTotalDurationAfterTimerPause();
            presenter.setOtherHangUpAfterAnswer(true);
        }
    }

    @Override
    public void reInitAndCreateChannel() {
        // From now on this user is the caller: the UI is rebuilt and the engine set up again with
        // isInvited false.
        isInvited = false;
        initUi();
        restartPlayer();
        if (null != presenter) {
            // Here the buyer flag comes from currentUser.isSeller, not from the isBuyer field that
            // initData may have forced for a virtual call.
            presenter.initializeAgoraEngine(this, appId, currentUser, toUser.userId,
                    presenter.getChannelName(), false, !currentUser.isSeller(), mUserCoins == 0L, mVirtualCall);
        }
    }

    private void restartPlayer() {
        // Does nothing once the call is accepted, because the intro video is then hidden.
        if (mAccept || null == vRemoteSellerVideo) {
            return;
        }
        if (!vRemoteSellerVideo.isPlaying()) {
            vRemoteSellerVideo.start();
        }
    }

    /**
     * Sends the current unit, price and coins again, then posts itself again every 5 s until
     * cancelled; if the presenter or toUser is null the chain stops.
     */
    private Runnable reNoticeNewDialRunnable = new Runnable() {
        @Override
        public void run() {
            if (null == presenter || null == toUser) {
                return;
            }
            presenter.reNoticeUpdateNewDial(toUser.userId,
                    mSellerUnit, mSellerUnitPrice, mUserCoins);
            MainThreadRunner.run(reNoticeNewDialRunnable, RE_NOTICE_NEW_DIAL_TIME_INTERVAL);
        }
    };

    @Override
    public void startTimingReNoticeNewDial() {
        // The first run comes after one interval, not at once; cancelTimingReNoticeNewDial stops
        // the chain.
        MainThreadRunner.run(reNoticeNewDialRunnable, RE_NOTICE_NEW_DIAL_TIME_INTERVAL);
    }

    @Override
    public void cancelTimingReNoticeNewDial() {
        MainThreadRunner.cancel(reNoticeNewDialRunnable);
    }

    private Runnable reportVideoDurationRunnable = new Runnable() {
        @Override
        public void run() {
            // Reports the call duration every 5 s from visibleControlPanel onward; it stops when
            // the presenter is null or the runnable is cancelled.
            if (null == presenter) {
                return;
            }
            final long currentTime = SystemClock.elapsedRealtime();
            long videoDuration = currentTime - mStartTime;
            // Reports 0 rather than a negative value; the int cast holds durations up to about 24
            // days in ms.
            if (videoDuration <= 0) {
                presenter.reportVideoDuration(0);// 定时上报后台通话时间
            } else {
                presenter.reportVideoDuration((int) videoDuration);
            }
            // Reposts itself after 5 s; otherOffline and onDestroy cancel the chain.
            MainThreadRunner.run(reportVideoDurationRunnable, 5 * ONE_SECOND);
        }
    };

    @Override
    public void setupRemoteVideo(final int uid) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Runs on the UI thread; it skips when a remote view already exists or the channel
                // has not been joined yet.
                if (mRemoteView != null || !hadJoined) {
                    return;
                }
                // 查找容器中是否已有该用户的视图
                final ViewGroup container = getRemoteVideoView();
                final int childCount = container.getChildCount();
                View tmp = null;
                // Looks through the container for a child already tagged with this uid, so the
                // same user's stream is not added twice.
                for (int i = 0; i < childCount; i++) {
                    tmp = container.getChildAt(i);
                    if (tmp.getTag() instanceof Integer && (Integer) tmp.getTag() == uid) {
                        break;
                    }
                    tmp = null;
                }
                if (null != tmp) {
                    return;
                }
                // 引擎是否为空
                final RtcEngine engine = AgoraManager.getInstance().getRtcEngine();
                if (engine == null) {
                    return;
                }
                // The renderer view is built with the application context, so it does not hold on
                // to this activity.
                mRemoteView = RtcEngine.CreateRendererView(getApplicationContext());
                // For the seller the remote view sits in the small container over the full-screen
                // local surface, so it needs media-overlay z-order.
                if (!isBuyer) {
                    mRemoteView.setZOrderMediaOverlay(true);
                }
                container.addView(mRemoteView);
                // RENDER_MODE_HIDDEN scales the video to fill the view and crops what does not
                // fit; the uid tag set next lets the scan above find the view.
                engine.setupRemoteVideo(new VideoCanvas(mRemoteView, VideoCanvas.RENDER_MODE_HIDDEN, uid));
                mRemoteView.setTag(uid);
            }
        });
    }

    private ViewGroup getRemoteVideoView() {
        // The buyer watches the other user full screen, while the seller watches their own camera
        // full screen and the buyer in the small window.
        return isBuyer ? vRemoteVideoViewContainer : vLocalVideoViewContainer;
    }

    @Override
    public void removeRemoveVideo() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Posted to the UI thread and removed from the same role-dependent container it
                // was added to; clearing the field allows setupRemoteVideo to run again.
                if (mRemoteView != null) {
                    (isBuyer ? vRemoteVideoViewContainer : vLocalVideoViewContainer).removeView(mRemoteView);
                }
                mRemoteView = null;
            }
        });
    }

    @Override
    public boolean setupLocalVideo(int uid) {
        //已经包含了
        if (mLocalView != null) {
            // Returns true when a local view is already attached, so repeated calls do nothing.
            return true;
        }
        //引擎是否为空
        final RtcEngine engine = AgoraManager.getInstance().getRtcEngine();
        // Returns false, with nothing attached, until both the engine and the surface from
        // initFuTexture exist.
        if (engine == null) {
            return false;
        }
        if (null == agoraSurfaceView) {
            return false;
        }
        //显示自己的容器
        mLocalView = agoraSurfaceView;
        // The buyer's own camera sits in the small window over the remote video; the seller's
        // fills the screen underneath.
        if (isBuyer) {
            mLocalView.setZOrderMediaOverlay(true);
        } else {
            mLocalView.setZOrderMediaOverlay(false);
        }
        //添加到容器
        (isBuyer ? vLocalVideoViewContainer : vRemoteVideoViewContainer).addView(mLocalView);
        // The engine renders the local preview into the shared surface so viewers see the filtered
        // frames.
        engine.setupLocalVideo(new VideoCanvas(mLocalView, VideoCanvas.RENDER_MODE_HIDDEN, uid));
        return true;
    }

    /**
     * 显示黑色切图，在加入频道但未显示画面的情况下
     *
     * @param show 是否显示
     */
    private void showRemoteVideoMask(boolean show) {
        Logger.i(TAG + "::showRemoteVideoMask show = " + show);
        // A false argument leaves both masks as they are.
        if (show) {
            vRemoteVideoMask.setVisibility(View.VISIBLE);// 黑色切图
            vRemoteVideoTopMask.setVisibility(View.VISIBLE);// 标题部分黑色切图
        }
    }

    private void removeLocalVideo() {
        // Removed from the same container that setupLocalVideo chose for the role; the field is
        // then cleared so setupLocalVideo can attach it again.
        if (mLocalView != null) {
            (isBuyer ? vLocalVideoViewContainer : vRemoteVideoViewContainer).removeView(mLocalView);
        }
        mLocalView = null;
    }

    @Override
    public void showInitEngineTips(final int code) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Code 0 starts the wait: updateState takes no close action for
                // STATE_WAITING_CONNECT, so the countdown is what runs.
                switch (code) {
                    case 0:
                        updateState(Constants.STATE_WAITING_CONNECT);
                        initCountDownTimer();
                        break;
                    case 1033: // 游客无法接听
                        CommonDialog commonDialog = new CommonDialog();
                        commonDialog.setContent(getString(R.string.visitor_unable_to_answer))
                                .setOk(getString(R.string.got_it))
                                .setPositiveButtonClickListener(new CommonDialog.OnPositiveButtonClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        delayExit();
                                    }
                                });
                        commonDialog.show(getSupportFragmentManager(), "videoCall");
                        break;
                    // Both codes show the same dialog, and its button leaves after delayExit.
                    case 1059:
                    case 1060:
                        CommonDialog commonDialog2 = new CommonDialog();
                        commonDialog2.setContent(getString(R.string.the_other_is_calling))
                                .setOk(getString(R.string.got_it))
                                .setPositiveButtonClickListener(new CommonDialog.OnPositiveButtonClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        delayExit();
                                    }
                                });
                        commonDialog2.show(getSupportFragmentManager(), "videoCall");
                        break;
                    // Any other code shows an error toast and leaves the page.
                    default:
                        ToastUtils.toastError(R.string.tips_init_failed);
                        delayExit();
                        break;
                }
            }
        });
    }

    @Override
    public void showLeaveChannelTips(final boolean leaveSuccess) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A successful leave closes the page through updateState.
                if (leaveSuccess) {
                    updateState(Constants.STATE_CHANNEL_CANNEL); //正常挂断 退出本页
                } else {
                    // In HIDE_MONEY mode even a failed leave closes the page.
                    if (ConfigurationCenter.HIDE_MONEY) {
                        updateState(Constants.STATE_CHANNEL_CANNEL);
                        return;
                    }
                    // After a failed leave the close buttons are enabled again so the user can
                    // retry.
                    setLeaveChannelUiEnable(true);
                }
            }
        });
    }

    @Override
    public void showJoinChannelTips(final boolean isSuccess, final boolean isLeaveAndRejoin) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isSuccess) {
                    // Of these states, only STATE_AUTO_JOIN_CHANNEL_FAILED makes updateState close
                    // the page.
                    updateState(isLeaveAndRejoin ? Constants.STATE_AUTO_WAITING_JOIN_CHANNEL : Constants.STATE_JOIN_CHANNEL_SUCCESS);
                } else {
                    updateState(Constants.STATE_AUTO_JOIN_CHANNEL_FAILED);
                }
            }
        });
    }

    private void cancelCountDownTimer() {
        if (null != countDownTimer) {
            // The field is nulled so a later call sees no timer to cancel.
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    @Override
    public void perJoinChannel() {
        // Builds the camera and local renderer that must exist before joinChannel; processToken
        // calls this just before joining.
        initFuTexture();
    }

    @Override
    public void switchAudioMuteUi(boolean isSuccess, boolean isMute) {
        if (null != mRoleLayout) {
            mRoleLayout.switchAudioMuteUi(isSuccess, isMute);
        }
    }

    @Override
    public void switchCameraUi(boolean isSuccess) {
        // Only the seller layout has a camera-switch button.
        if (null != mRoleLayout
                && mRoleLayout instanceof SellerLayout) {
            ((SellerLayout) mRoleLayout).switchCameraUi(isSuccess);
        }
    }

    @Override
    public void muteLocalVideoStream(boolean mute) {
        Logger.i(TAG + "::muteLocalVideoStream mute = " + mute);
        // Only the buyer layout has a mute-camera button, which is kept in step with the mute
        // state.
        if (null != mRoleLayout && mRoleLayout instanceof BuyerLayout) {
            ((BuyerLayout) mRoleLayout).setMuteCameraLayoutSelected(mute);
        }
        // Muting removes the buyer's own preview, or on the seller's side the buyer's remote view;
        // unmuting sets the same one up again.
        if (mute) {
            if (isBuyer) {
                removeLocalVideo();
            } else {
                removeRemoveVideo();
            }
        } else {
            if (isBuyer) {
                // User ids are narrowed to int to match the uid type the RTC view methods take.
                setupLocalVideo((int) currentUser.userId);
            } else {
                setupRemoteVideo((int) toUser.userId);
            }
        }
    }

    @Override
    protected IP2PVideoCallContract.IView createView() {
        return this;
    }

    @Override
    public void processToken(boolean renew, int state, String token) {
        if (renew) {
            // With renew true, state 0 renews the current token, and any other state closes
            // the page.
            if (state == 0) {
                if (null != presenter) {
                    presenter.renewToken(token);
                }
            } else {
                showLeaveChannelTips(true);
            }
        } else {
            switch (state) {
                case 0:
                    // With renew false and state 0, the token is used to join the channel.
                    // perJoinChannel must run first so the camera source and local renderer exist
                    // before joinChannel.
                    perJoinChannel();
                    if (null != presenter) {
                        presenter.joinChannel(token);
                    }
                    break;
                // States 1 and 3 close the page. Other states fall through with no action.
                case 1:
                case 3:
                    showLeaveChannelTips(true);
                    break;
            }
        }
    }

    @Override
    public void showUserAnswerTips() {
        // Answering starts the call timer and the floating service through updateState, then stops
        // the ringing countdown.
        updateState(Constants.STATE_USER_ANSWER);
        cancelCountDownTimer();
    }

    @Override
    public void showUserOfflineTips() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateState(Constants.STATE_CONNECT_OFFLINE);
            }
        });
    }

    @Override
    public void visibleControlPanel() {
        // Marks the call as accepted, which stops the 15 s hang-up check, restartPlayer and the
        // pre-answer recharge data.
        mAccept = true;
        // The avatar and intro video are hidden after a 2 s delay.
        hideBeforeAcceptLayout();
        mRoleLayout.showAnsweredUi();
        toggleControlPanel(true);
        // PcRtcManager is unregistered once the call is answered, and again in onDestroy.
        PcRtcManager.getInstance().unregister();
        if (null != presenter) {
            presenter.reportVideoDuration(0);// 接通后上报后台通话时间
        }
        // After an immediate report of 0, the runnable starts at once and then repeats every 5 s.
        MainThreadRunner.run(reportVideoDurationRunnable);
    }

    @Override
    public void initMuteLocalVideo() {
        // Only the buyer layout has a camera-mute icon, whose selected state is applied as the
        // initial mute; presenter is used without a null check.
        if (mRoleLayout instanceof BuyerLayout) {
            boolean mute = ((BuyerLayout) mRoleLayout).muteCameraIconIsSelected();
            presenter.initMuteLocalVideoStream(mute);
        }
    }

    @Override
    public void showSwitchCameraTips(final boolean success) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The failure state has no case in updateState, so it leads to no close action.
                if (!success) {
                    updateState(Constants.STATE_SWITCH_CAMERA_FAILED);
                }
                // The switch icon is re-enabled whether or not the switch succeeded.
                if (mRoleLayout instanceof SellerLayout) {
                    ((SellerLayout) mRoleLayout).getSwitchCamearIcon().setEnabled(true);
                }
            }
        });
    }

    /**
     * 更新连麦状态
     *
     * @param state 状态信息
     */
    private void updateState(int state) {
        // 是否需要关闭 0不操作 1操作
        int closeOperate = 0;
        // Answer states start timing; offline, busy, no-answer, cancel and join-failure states
        // close the page.
        switch (state) {
            case Constants.STATE_CONNECT_SUCCESS://确认接听
            case Constants.STATE_USER_ANSWER://确认接听
                Intent intent = new Intent(this, ChatHeadService.class);
                // baseTime marks the answer moment and is passed to ChatHeadService, both here and
                // in viewFloating.
                baseTime = SystemClock.elapsedRealtime();
                intent.putExtra(ChatHeadService.EXTRA_BASE_TIME, baseTime);
                final boolean serviceIsRunning = isServiceRunning(ChatHeadService.class.getName());
                Logger.i(TAG + " service running is " + serviceIsRunning + "      " + ChatHeadService.class.getName());
                // If the floating service was not already running it starts with its view hidden,
                // so it only tracks time until the user opens floating mode.
                intent.putExtra(ChatHeadService.EXTRA_HIDE_VIEW, !serviceIsRunning);
                startService(intent);
                final View closeUi = getCloseUiByRole();//closeUi
                if (null != closeUi) {
                    closeUi.setVisibility(View.VISIBLE);
                }
                if (isBuyer) {
                    vBuyerChronometer.setVisibility(View.VISIBLE);
                } else {
                    vSellerTimerLayout.setVisibility(View.VISIBLE);
                }
                // startTimer resets mStartTime, so elapsed call time and billing count from the
                // answer.
                startTimer();
                break;
            case Constants.STATE_CONNECT_OFFLINE://挂断
            case Constants.STATE_CONNECT_FAIL://忙碌
            case Constants.STATE_USER_NO_ANSWER:// 买家余额不足
            case Constants.STATE_CHANNEL_CANNEL://正常挂断,退出界面倒计时,挂断
                // Each of these states ends the call from the page's side.
                closeOperate = 1;
                break;
            case Constants.STATE_AUTO_JOIN_CHANNEL_FAILED://joinRtcFailed
                closeOperate = 1;
                break;
        }
        // Closing stops the floating service. The page is left through delayExit unless
        // mAfterRechargedExit is set, in which case a recharge result decides.
        if (closeOperate == 1) {
            destroyFloatingView();
            if (!mAfterRechargedExit) {
                delayExit();
            }
        }
    }

    /**
     * A cancelled Timer cannot be scheduled again, so startTimer always creates a new one;
     * mRunInBackground comes from the runInBackground notification.
     */
    private Timer mTimer;
    private boolean mRunInBackground = false;

    private void startTimer() {
        // Any earlier timer is cancelled so two never tick at once.
        if (null != mTimer) {
            mTimer.cancel();
        }
        mTimer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // Each tick is handed to MainThreadRunner instead of running on the Timer's own
                // background thread, because it updates views.
                MainThreadRunner.run(new Runnable() {
                    @Override
                    public void run() {
                        // Elapsed time is taken from the clock each tick rather than added up, so
                        // late ticks cause no drift.
                        mConsumptionTime = SystemClock.elapsedRealtime() - mStartTime;
                        Logger.i(TAG + "::mCurrentConsumeTime = " + mConsumptionTime);
                        if (isBuyer) {
                            vBuyerChronometer.setText(StringUtil.getTextByTime(mConsumptionTime));
                        } else {
                            vSellerTimerLayout.getTickListener().updateTime(mConsumptionTime);
                        }
                        // Remaining bought time: above one minute nothing is shown, below zero the
                        // call ends, and in between a countdown tip is shown.
                        long remainingTime = mCanConsumeTime - mConsumptionTime;
                        // 如果是计算卖家的时间
                        if (!isBuyer && mConsumptionTime >= ONE_SECOND) {
                            // Seller income counts whole seconds at the per-minute price; for
                            // example 90500 ms at price 30 gives 90 * 30 / 60 = 45.
                            long incomeInSeconds = mConsumptionTime / ONE_SECOND * mSellerUnitPrice / ONE_MINUTE_UNIT_SECONDS;
                            vSellerTimerLayout.updateIncomeUi(incomeInSeconds, false);
                            vSellerTimerLayout.startAddCoinsAnimation(incomeInSeconds);
                        }
                        // 如果当前大于一分钟就不处理了
                        if (remainingTime > ONE_MINUTE) {
                            return;
                        }
                        //余额不够
                        if (remainingTime < 0) {
                            // A buyer whose time runs out in the foreground keeps the page for the
                            // recharge result; in the background the page closes normally.
                            if (isBuyer) {
                                if (mRunInBackground) {
                                    mAfterRechargedExit = false;
                                } else {
                                    mAfterRechargedExit = true;
                                }
                            }
                            // The order matters: the timer is paused so mConsumptionTime is fixed,
                            // then the channel is left, then the duration is reported.
                            pauseTimer();
                            leaveRtcChannelAndClosePage();
                            reportVideoTotalDurationAfterTimerPause();
                            hideTipsUi();
                            if (isBuyer) {
                                showRechargeDialog(Constants.TYPE_RUNNING_OUT_OF_BALANCE);
                            }
                            return;
                        }
                        // 如果是买家，显示剩余聊天多少分钟提示
                        if (isBuyer) {
                            // The buyer sees time remaining with a recharge prompt; the seller
                            // sees how long the buyer's balance lasts.
                            showBuyerRechargeTipsUi(remainingTime);
                        } else {
                            showSellerTip(Constants.SELLER_TIP_BUYER_RECHARGE_TYPE, remainingTime);
                        }
                    }
                });
            }
        };
        // mStartTime is set before the schedule with no delay, so the first tick already measures
        // from this moment.
        mStartTime = SystemClock.elapsedRealtime();
        mTimer.schedule(timerTask, 0, ONE_SECOND);
    }

    /**
     * 判断指定服务是否在运行
     *
     * @param className 服务完整类名
     * @return true-服务在运行，false-服务停止
     */
    private boolean isServiceRunning(String className) {
        // An empty class name returns false before any system call.
        if (TextUtils.isEmpty(className)) {
            return false;
        }
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        if (null == manager) {
            return false;
        }
        // Looks at up to 100 running services and compares each one's class name.
        List<ActivityManager.RunningServiceInfo> infos = manager.getRunningServices(100);
        for (int i = 0; i < infos.size(); i++) {
            ActivityManager.RunningServiceInfo info = infos.get(i);
            if (TextUtils.equals(info.service.getClassName(), className)) {
                return true;
            }
        }
        return false;
    }

    private void destroyFloatingView() {
        // Stopping the service removes the floating window; stopping a service that is not running
        // has no effect.
        Intent intent = new Intent(this, ChatHeadService.class);
        stopService(intent);
    }

    private void hideBeforeAcceptLayout() {
        // The avatar and intro video stay visible for 2 s after the answer before they are hidden.
        MainThreadRunner.run(new Runnable() {
            @Override
            public void run() {
                vRemoteVideoAvatar.setVisibility(View.GONE);
                vRemoteSellerVideo.setVisibility(View.GONE);
            }
        }, 2000);
    }

    /**
     * Handles a cancelled dial sent by cancelDial through LocalBroadcastManager.
     */
    class LocalReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Other actions or a null Intent are ignored.
            if (null == intent || !TextUtils.equals(Constants.CANCEL_DIAL_ACTION, intent.getAction())) {
                return;
            }
            final UserEntity cancelDialUser = intent.getParcelableExtra(Constants.ARG_TO_USER);
            final String channelName = intent.getStringExtra(Constants.ARG_CHANNEL_NAME);
            // Without both users there is nothing to compare.
            if (null == toUser || null == cancelDialUser) {
                return;
            }
            Logger.i(TAG + " onReceive canel dial action uid = " + cancelDialUser.userId
                    + " ,channel =" + channelName + " ,toUserId = " + toUser.userId);
            // Acts only when the cancel is for the current peer and names a channel.
            if (toUser.userId == cancelDialUser.userId && !TextUtils.isEmpty(channelName)) {
                // A zero-coin buyer who has seen the no-balance dialog stays on the page; the
                // presenter is told the other side hung up before answering, for the recharge flow
                // to handle.
                if (isBuyer && mUserCoins == 0 && mHasShowNoBalanceDialog) {
                    if (null != presenter) {
                        presenter.setOtherHasHangUpBeforeAnswer(true);
                        presenter.setCreatorDisConnect(true);
                    }
                } else {
                    updateState(Constants.STATE_CHANNEL_CANNEL);
                }
            }
        }
    }

    private void updateTestBuyerCoins() {
        if (null != vTestBuyerCoin) {
            vTestBuyerCoin.setText("买家代币余额：" + CoinUtil.numberConvertToStr(mUserCoins));
        }
    }

    private void pauseTimer() {
        // Only the first pause records mConsumptionTime; nothing in this class clears
        // hasCallPaused afterwards, so later calls return at once.
        if (hasCallPaused) {
            return;
        }
        stopTimer();
        // Measured here rather than taken from the last tick, so up to a second of time is not
        // lost.
        mConsumptionTime = SystemClock.elapsedRealtime() - mStartTime;
        hasCallPaused = true;
        Logger.i(TAG + "::pauseTimer mConsumptionTime = " + mConsumptionTime);
    }

    private void stopTimer() {
        // Timer.cancel also drops any pending task.
        if (null != mTimer) {
            mTimer.cancel();
        }
    }

    private void hideTipsUi() {
        // Hides the shared tip container and the recharged message, along with the role's own tip
        // layout.
        vTipLayout.setVisibility(View.GONE);
        vBuyerRechargedSuccess.setVisibility(View.GONE);
        if (isBuyer) {
            //买家显示的类型
            vBuyerRechargeTipsLayout.setVisibility(View.GONE);
        } else {
            //卖家显示的类型
            vSellerRechargeTips.setVisibility(View.GONE);
        }
    }

    private void showBuyerRechargeTipsUi(long remainingTime) {
        // Shows the container each time, because hideTipsUi may have hidden it.
        vTipLayout.setVisibility(View.VISIBLE);
        vBuyerRechargeTipsLayout.setVisibility(View.VISIBLE);
        updateBuyerRemainingTimeUi(remainingTime);
    }

    private void updateBuyerRemainingTimeUi(long remainingTime) {
        // The spans assume the formatted string starts with the prefix text, immediately followed
        // by the time string.
        String coinRemainingPrefix = getString(R.string.buyer_coins_short_prefix);
        String remainingTimeText = getRemainingTimeStr(remainingTime);
        String coinRemainingFormatText = getString(R.string.buyer_coins_short, remainingTimeText);
        mSpannableString = new SpannableString(coinRemainingFormatText);
        // The same three span objects are applied to each new SpannableString, and the previous
        // string is simply replaced.
        mSpannableString.setSpan(mStyleSpan, coinRemainingPrefix.length(),
                coinRemainingPrefix.length() + remainingTimeText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mSpannableString.setSpan(mSizeSpan, coinRemainingPrefix.length(),
                coinRemainingPrefix.length() + remainingTimeText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mSpannableString.setSpan(mColorSpan, coinRemainingPrefix.length(),
                coinRemainingPrefix.length() + remainingTimeText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        vRemainingTime.setText(mSpannableString);
    }

    private void showSellerTip(int type, long remainingTime) {
        Logger.i(TAG + ":: showSellerTip type = " + type);
        // The container is shown and any running animation cleared before the tip changes.
        vTipLayout.setVisibility(View.VISIBLE);
        vSellerRechargeTips.setVisibility(View.VISIBLE);
        vSellerRechargeTips.clearAnimation();
        switch (type) {
            case Constants.SELLER_TIP_BUYER_RECHARGE_TYPE:
                updateSellerTimeTipUi(remainingTime);
                break;
            // The buyer-recharged tip shows an icon and text, then hides all tips when its 500 ms
            // alpha animation ends.
            case Constants.SELLER_TIP_BUYER_RECHARGED_TYPE:
                vSellerTimerLayout.updateSellerEarnUi(false);
                vSellerTimeTip.setCompoundDrawablesWithIntrinsicBounds(R.drawable.call_icon_rechared, 0, 0, 0);
                vSellerTimeTip.setText(getString(R.string.buyer_recharged));
                vSellerRechargeTips.animate().alpha(1.0f)
                        .setDuration(500)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                vSellerRechargeTips.clearAnimation();
                                hideTipsUi();
                            }
                        })
                        .start();
                break;
        }
    }

    private void updateSellerTimeTipUi(long remainingTime) {
        // Clears the recharged icon that the other tip type may have set.
        vSellerTimeTip.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        String sellerRemainingTimeText = getRemainingTimeStr(remainingTime);
        String sellerRemainingTimePrifix = getString(R.string.seller_time_tip_prefix);
        String sellerRemainingTimeFormatText = getString(R.string.seller_time_tip, sellerRemainingTimeText);
        mSpannableString = new SpannableString(sellerRemainingTimeFormatText);
        // The styled range covers the time text, right after the prefix, as for the buyer.
        mSpannableString.setSpan(mStyleSpan, sellerRemainingTimePrifix.length(),
                sellerRemainingTimePrifix.length() + sellerRemainingTimeText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mSpannableString.setSpan(mSizeSpan, sellerRemainingTimePrifix.length(),
                sellerRemainingTimePrifix.length() + sellerRemainingTimeText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mSpannableString.setSpan(mColorSpan, sellerRemainingTimePrifix.length(),
                sellerRemainingTimePrifix.length() + sellerRemainingTimeText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        vSellerTimeTip.setText(mSpannableString);
    }

    private String getRemainingTimeStr(long remainingTime) {
        // Integer division truncates: 125000 ms gives 125 s and 2 whole minutes, shown as a
        // minutes string, while 45000 ms gives 0 minutes and falls through to seconds.
        long timeInSeconds = remainingTime / ONE_SECOND;
        long numberOfMinutes = timeInSeconds / ONE_MINUTE_UNIT_SECONDS;
        if (numberOfMinutes > 0) {
            return numberOfMinutes + "分钟";
        }
        // Zero or negative remaining time is shown as zero seconds.
        if (timeInSeconds <= 0) {
            return "0秒";
        }
        if (timeInSeconds / 10 < 0) {
            return "0" + timeInSeconds + "秒";
        }
        return timeInSeconds + "秒";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.i(TAG + "::WWS onActivityResult requestCode = " + requestCode);
        // If the other side hung up while the buyer was recharging, any returning page just leaves
        // the channel.
        if (null != presenter && presenter.isOtherHangUpAfterAnswer()) {
            presenter.leaveChannel();
            return;
        }
        // Result codes other than OK and CANCELED are ignored.
        switch (resultCode) {
            case Activity.RESULT_OK:
                processResultOk(requestCode, resultCode, data);
                break;
            case Activity.RESULT_CANCELED:
                processResultCancel(requestCode);
                break;
            default:
                break;
        }
    }

    private void processResultCancel(int requestCode) {
        switch (requestCode) {
            // A cancelled recharge clears mRecharging first; the steps below depend on the current
            // balance.
            case Const.REQUEST_CODE_FAST_RECHARGE:
            case Const.REQUEST_CODE_RECHARGE_CENTER:
                mRecharging = false;// 充值页面关闭
                // A buyer still at zero coins sees the dialog again: no-balance after fast
                // recharge, running-out after the recharge center.
                if (null != presenter && presenter.isBuyerCoinsNone()) {
                    showRechargeDialog(requestCode == Const.REQUEST_CODE_FAST_RECHARGE ? Constants.TYPE_NO_BALANCE : Constants.TYPE_RUNNING_OUT_OF_BALANCE);
                    return;
                }
                // A buyer who ran out during the call leaves without resuming.
                if (mAfterRechargedExit) {
                    exitActivity();
                    return;
                }
                // Otherwise the other side is told the call continues with the time used so far.
                if (null != presenter) {
                    presenter.noticeVideoCallState(toUser.userId, PcMsg.VideoCallState.VideoCallStateRechargeToContinue, mConsumptionTime, 0);
                }
                break;
            // Even a cancelled login requests a token, so the call flow goes on without login.
            case Const.REQEUST_CODE_LOGIN:
                if (null != presenter) {
                    presenter.getRtcToken(false);
                }
                break;
        }
    }

    private void processResultOk(int requestCode, int resultCode, @Nullable Intent data) {
        // Every case below reads extras, so a missing data Intent ends here.
        if (null == data) {
            Logger.w(TAG + "::processResultOk return because data is null");
            return;
        }
        switch (requestCode) {
            case Const.REQUEST_CODE_RECHARGE_CENTER:
            case Const.REQUEST_CODE_FAST_RECHARGE:
                mRecharging = false;// 充值页面关闭
                // resultType 0 adds the returned coins; any other value is handled like a cancel.
                int resultType = data.getIntExtra("rechargeResult", 0);
                long coins = data.getLongExtra("coins", 0);
                Logger.i(TAG + "::onActivityResult resultType = " + resultType + " coins = " + coins);

                if (resultType == 0) {
                    if (mAfterRechargedExit) {
                        exitActivity();
                        return;
                    }
                    // The zero-coin flag is read before the coins are added, because the path
                    // below depends on whether the call had been waiting on a recharge.
                    boolean isBuyerCoinsNone = presenter.isBuyerCoinsNone();
                    mUserCoins += coins;
                    updateConsumeTime();
                    // A buyer who had no coins tries to connect again; if invited, the other side
                    // is told to continue, unless it has already hung up.
                    if (isBuyerCoinsNone) {
                        if (isInvited && !presenter.isOtherHangUpAfterAnswer()) {
                            presenter.noticeVideoCallState(toUser.userId,
                                    PcMsg.VideoCallState.VideoCallStateRechargeToContinue, mConsumptionTime, coins);
                        }
                        presenter.setBuyerCoinsNone(mUserCoins == 0);
                        presenter.tryConnectAfterRechared();
                    } else {
                        // During a live call, the other side is told to continue with the added
                        // coins, and the success tip replaces the low-balance tip.
                        presenter.noticeVideoCallState(toUser.userId,
                                PcMsg.VideoCallState.VideoCallStateRechargeToContinue, mConsumptionTime, coins);
                        showRechargeSuccessToast();
                    }
                    // The balance is then fetched from the server, and updateBuyerBalance replaces
                    // mUserCoins with it.
                    presenter.getBuyerBalance();
                } else {
                    // A zero-coin buyer goes through the cancel path and sees the recharge dialog
                    // again.
                    if (presenter.isBuyerCoinsNone()) {
                        processResultCancel(requestCode);
                        return;
                    }
                    if (mAfterRechargedExit) {
                        exitActivity();
                        return;
                    }
                    // Otherwise the call continues with the coins from the result.
                    presenter.noticeVideoCallState(toUser.userId, PcMsg.VideoCallState.VideoCallStateRechargeToContinue, mConsumptionTime, coins);
                }
                break;
            case Const.REQEUST_CODE_LOGIN:
                if (null != presenter) {
                    // The presenter takes the newly logged-in user before asking for a token.
                    presenter.setMyUser(PcUserManager.getInstance().getCurrentUser());
                    presenter.getRtcToken(false);
                }
                break;
            case Const.REQUEST_CODE_GIFT:
                // The gift chosen on the gift page is added to the layout and shown.
                PcTypes.Gift gift = (PcTypes.Gift) data.getSerializableExtra(Const.ARG_GIFT);
                if (null != mRoleLayout) {
                    mRoleLayout.addGiftAndShow(gift);
                }
                break;
        }
    }

    private void showRechargeSuccessToast() {
        Logger.i(TAG + "::showRechargeSuccessToast");
        // Replaces the low-balance tip with the success message for 1.5 s.
        vBuyerRechargeTipsLayout.setVisibility(View.GONE);
        vBuyerRechargedSuccess.setVisibility(View.VISIBLE);
        // The end listener resets alpha to 1 so the next fade starts from fully opaque.
        vBuyerRechargedSuccess.animate().alpha(0.5f)
                .setDuration(1500)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        vBuyerRechargedSuccess.setAlpha(1.0f);
                        vBuyerRechargedSuccess.setVisibility(View.GONE);
                        hideTipsUi();
                    }
                })
                .start();
    }

    @Override
    public void phoneCall() {// 来电时静音
        // Mutes the microphone while a phone call is active and unmutes it afterwards.
        if (null != presenter) {
            presenter.audioMute(true);
        }
    }

    @Override
    public void phoneOutgoing() {// 通话结束后取消静音
        if (null != presenter) {
            presenter.audioMute(false);
        }
    }

    @Override
    public void onNotification(PcNotification notification) {
        Logger.i(TAG + "::onNotification type = " + notification.type);
        // Notifications without a case here, including rechargeSuccess, are ignored.
        switch (notification.type) {
            case rechargeFailed: {
                ToastUtils.toastNormal("充值失败");
                break;
            }
            // Only the null check runs; nothing else is done for this type.
            case buyerRecharging: {
                if (null == presenter) {
                    return;
                }
                break;
            }
            case buyerRecharged: {
                if (null == presenter) {
                    return;
                }
                // Handles the other side returning from recharge: the presenter learns the
                // stop-to-recharge state and any added coins extend the call time.
                presenter.receiptVideoCallState(PcMsg.VideoCallState.VideoCallStateStopToRecharge);
                PcMsg.UpdateVideoCallState buyerRecharged = (PcMsg.UpdateVideoCallState) notification.data;
                Logger.i(TAG + "::buyerRecharged mHasRecharged = " + mHasRecharged);
                // Only recharges in plain coins extend the time.
                if (buyerRecharged.getCoinsType() == PcTypes.CoinsType.Coin) {
                    if (buyerRecharged.getRecharge() > 0) {//充值金币后更新可通话时长
                        mUserCoins += buyerRecharged.getRecharge();
                        updateConsumeTime();
                    }
                }
                // Before the answer only the coin count changes; the seller tips below apply to a
                // live call.
                if (!mAccept) {
                    return;
                }
                mOtherReturnFromRecharged = true;
                // The seller sees a recharged tip when coins were added, or only refreshed
                // earnings when none were.
                mHasRecharged = buyerRecharged.getRecharge() > 0L;
                if (!isBuyer) {
                    if (mOtherReturnFromRecharged) {
                        if (mHasRecharged) {
                            mHasRecharged = false;
                            showSellerTip(Constants.SELLER_TIP_BUYER_RECHARGED_TYPE, mCanConsumeTime - mConsumptionTime);
                        } else {
                            vSellerTimerLayout.updateSellerEarnUi(false);
                        }
                        mOtherReturnFromRecharged = false;
                    }
                }
                break;
            }
            case openRechargePage: {
                // Only the buyer's flag follows recharge pages opened or closed outside this
                // activity.
                if (isBuyer) {
                    mRecharging = true;
                }
                break;
            }
            case closeRechargePage: {
                if (isBuyer) {
                    mRecharging = false;
                }
                break;
            }
            case closeChannel: {
                // Treated as the other side going offline only when a presenter exists and the
                // message names a channel.
                if (null != presenter && notification.data instanceof PcMsg.UpdateCloseChannel
                        && !TextUtils.isEmpty(((PcMsg.UpdateCloseChannel) notification.data).getChannelName())) {
                    otherOffline();
                }
                break;
            }
            case runInBackground: {
                // Records whether the app is in the background; the timer uses it to decide how to
                // close when time runs out.
                if (notification.data instanceof Boolean) {
                    mRunInBackground = (Boolean) notification.data;
                }
                break;
            }
            case closeVirtualCallPage: {
                // A virtual call page is closed from elsewhere in the app.
                exitActivity();
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void animationFinished(PcTypes.Gift gift, int count) {
        // Adds diamonds times count to the seller's gift income when the gift exists and the count
        // is positive.
        if (null != gift && count > 0) {
            vSellerTimerLayout.updateGiftIncomeUi(gift.getDiamonds() * count);
        }
    }

    @Override
    public void switchCamera(boolean isSelected) {
        // Only the seller layout has a camera-switch button; other roles return.
        if (!(mRoleLayout instanceof SellerLayout)) {
            return;
        }
        ((SellerLayout) mRoleLayout).getSwitchCamearIcon();
        // Switching needs the texture camera from initFuTexture; without it the failure tip is
        // shown.
        if (null != mFuTextureCamera) {
            mFuTextureCamera.switchCameraFacing();
            ((SellerLayout) mRoleLayout).switchCameraUi(!isSelected);
            showSwitchCameraTips(true);
        } else {
            showSwitchCameraTips(false);
        }
    }

    @Override
    public void muteCamera(boolean isSelected) {
        if (null != presenter) {
            // 选中状态与静音参数相反
            presenter.muteLocalVideoStream(!isSelected);
        }
    }

    @Override
    public void openGiftPage() {
        // presenter and toUser are used without null checks; the chosen gift returns as
        // REQUEST_CODE_GIFT in processResultOk.
        GiftActivity.startActivityForResult(this, toUser.userId,
                presenter.getChannelName(), "视频通话页送礼物按钮", Const.REQUEST_CODE_GIFT);
    }

    @Override
    public void updateBuyerBalance(long coins) {
        Logger.i(TAG + "::WWS updateBuyerBalance coins = " + coins);
        // A zero or negative balance from the server leaves the current coin count and call time
        // unchanged.
        if (coins <= 0) {
            return;
        }
        mUserCoins = coins;
        updateConsumeTime();
    }

    @Override
    public void getBuyerBalanceFailed(int resultCode) {
        Logger.i(TAG + "::WWS getBuyerBalanceFailed code = " + resultCode);
    }

    @Override
    public void toastTips(final int id) {
        // Posted to the UI thread so the presenter can call this from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastUtils.toastNormal(id);
            }
        });
    }

    /**
     * Not calling super means the back button does nothing on this screen.
     */
    @Override
    public void onBackPressed() {
    }
}
