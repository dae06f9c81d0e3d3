/*
 * Drives one side of a one-to-one paid video call by combining the Agora engine wrapper in
 * AgoraManager, server calls made through IRtcCallInterface, and an MVP view that shows dialogs
 * and video. The caller initializes the engine, asks the server to create a channel and joins it
 * with the returned token; the invited side instead fetches a token and joins the existing
 * channel, then reports that it answered. Engine callbacks arrive through IRtcEngineEventListener
 * and update shared flags such as hadJoined, which later decide whether hanging up closes, refuses
 * or cancels the channel. Balance flags decide whether a recharge dialog appears instead of
 * connecting.
 */
package com.zentano.pcrtc.p2pvideocall;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.zentano.pccommon.param.OnOperationCallback;
import com.zentano.pccommon.thread.MainThreadRunner;
import com.zentano.pccommon.utils.RxLifeCycleHelper;
import com.zentano.pclogger.Logger;
import com.zentano.pcproto.PcCoins;
import com.zentano.pcproto.PcMsg;
import com.zentano.pcproto.PcRtc;
import com.zentano.pcproto.PcTypes;
import com.zentano.pcrtc.R;
import com.zentano.pcrtc.base.IRtcCallInterface;
import com.zentano.pcrtc.base.RtcCallInterfaceImpl;
import com.zentano.pcrtc.config.Constants;
import com.zentano.pcrtc.rtc.AgoraManager;
import com.zentano.pcrtc.rtc.IRtcEngineEventListener;
import com.zentano.pcuikit.mvp.BasePresenter;
import com.zentano.pcuikit.schedulers.BaseSchedulerProvider;
import com.zentano.pcuikit.schedulers.SchedulerProvider;
import com.zentano.pcuser.PcUserManager;
import com.zentano.pcyinboentity.entity.UserEntity;
import com.zentano.pcyinboentity.error.BaseError;
import com.zentano.pcyinboentity.rxentity.BaseObserver;

import io.agora.rtc.IRtcEngineEventHandler;

import java.util.Map;

public class P2PVideoCallPresenter extends BasePresenter<IP2PVideoCallContract.IView>
    implements IRtcEngineEventListener, IP2PVideoCallContract.IPresenter {

    private static final String TAG = "P2PVideoCallPresenter";
    /**
     * Id of the other party in the call (the toUserId passed at initialization), used for balance
     * lookups and to recognise the peer's uid in engine callbacks.
     */
    private long userId = 0;
    /**
     * Starts as the name passed at initialization and is overwritten by the name the server
     * returns from createRtcChannel; every later server call sends the current value.
     */
    private String channelName;
    private boolean isInvited = false; //是否是被邀请，否则为主动邀请
    private boolean isBuyer = false; //是否是自己充值
    private boolean isBuyerMute = false;
    private boolean hadJoined = false; //是否通话双方已接通
    private boolean otherHasHangUpBeforeAnswer = false; //对方是否在我接听之前挂断
    private boolean otherHangUpAfterAnswer = false; // 对方是否在我接听之后挂断
    private boolean buyerCoinsNone = false; // 主动方余额为0
    private boolean creatorDisConnect = false; // 被动方网络异常
    private boolean mVirtualCall = false; // 是否是测试的虚拟用户拨打
    /**
     * Counts every attempt made by setUserBusy, including the first, and is reset to 0 by
     * initializeAgoraEngine, so it caps busy-state retries over a whole call rather than per
     * attempt.
     */
    private int reportBusyTime = 0; //RTC接通后上报自己忙碌的次数
    private String appId;
    private UserEntity myUser;
    private Context mContext;

    private IRtcCallInterface mInterface;

    /**
     * Registers this presenter with the AgoraManager singleton so engine events reach the
     * callbacks below, and builds the real server interface and schedulers.
     */
    public P2PVideoCallPresenter() {
        AgoraManager.getInstance().registenerRtcEngineEventListener(this);
        mInterface = new RtcCallInterfaceImpl();
        schedulerProvider = new SchedulerProvider();
    }

    /**
     * Takes the server interface and schedulers from the caller and does not register with
     * AgoraManager, so engine callbacks only arrive if they are invoked directly.
     */
    public P2PVideoCallPresenter(IRtcCallInterface mInterface, BaseSchedulerProvider mSchedulerProvider) {
        this.mInterface = mInterface;
        this.schedulerProvider = mSchedulerProvider;
    }

    @Override
    public void initializeAgoraEngine(final Context context, String appId, UserEntity myUser, final long toUserId, final String channelName, boolean isInvited,
                                      boolean isBuyer, boolean isBuyerCoinsNone, boolean isVirtual) {
        // Every argument is kept in a field so that tryConnectAfterRechared can replay this call
        // with the same values, plus whatever buyerCoinsNone holds by then.
        mContext = context;
        this.appId = appId;
        this.myUser = myUser;
        this.userId = toUserId;
        this.channelName = channelName;
        this.isInvited = isInvited;
        this.isBuyer = isBuyer;
        this.buyerCoinsNone = isBuyerCoinsNone;
        this.mVirtualCall = isVirtual;
        this.reportBusyTime = 0;

        //初始化引擎
        int initResult = AgoraManager.getInstance().initializeAgoraEngine(context.getApplicationContext(), appId);

        Logger.i(TAG + "WWS  initializeAgoraEngine result = " + initResult + " ,toUserId = " + userId + " ,channelName = " + channelName
            + " ,isInvited = " + this.isInvited + " ,isBuyer = " + this.isBuyer + " ,isBuyerCoinsNone = " + buyerCoinsNone + " mVirtualCall = " + mVirtualCall);

        // A virtual call never touches the engine result or the server: a logged-in buyer gets the
        // no-balance dialog and the tips report success with code 0.
        if (mVirtualCall) {//测试的虚拟用户不进行操作
            if (view == null) {
                return;
            }
            if (myUser != null && myUser.isLogin() && myUser.isBuyer()) {
                view.showRechargeDialog(Constants.TYPE_NO_BALANCE);
            }
            view.showInitEngineTips(0);
            return;
        }

        //设置主播音频视频属性
        if (checkAgoraCode(initResult) && checkAgoraCode(setupVideoConfig())) {
            //主动邀请方为付费方且余额为0则弹出充值框充值
            if (isBuyer && isBuyerCoinsNone && !this.isInvited) {
                if (view != null) {
                    view.showRechargeDialog(Constants.TYPE_NO_BALANCE);
                }
            } else {
                if (view != null) {
                    view.perJoinChannel();
                }
                //主动邀请请求创建频道
                if (!this.isInvited) {
                    createRtcChannel(toUserId);
                }
            }
            if (view != null) {
                view.showInitEngineTips(0);
            }
        } else if (view != null) {
            // Code -2 marks a failed engine or video setup, while 0 marks success and other values
            // come from server errors in createRtcChannel.
            view.showInitEngineTips(-2);
        }
    }

    private int setupVideoConfig() {
        int setupResult = AgoraManager.getInstance().setupVideoConfig();
        Logger.i(TAG + " setupVideoConfig result = " + setupResult);
        return setupResult;
    }

    @Override
    public void createRtcChannel(long toUserId) {
        Logger.i(TAG + " createRtcChannel for toUserId = " + toUserId);
        // The subscription is bound to the view's lifecycle, so the join below only happens while
        // the view is alive, and onNext again returns early when the view or response is null.
        mInterface.createRtcChannel(toUserId)
            .compose(schedulerProvider.applySchedulers())
            .compose(RxLifeCycleHelper.bindLifecycle(view))
            .subscribe(new BaseObserver<PcRtc.CreateRtcChannelResponse>(view) {
                @Override
                public void onNext(PcRtc.CreateRtcChannelResponse response) {
                    if (view == null || response == null) {
                        return;
                    }
                    channelName = response.getChannelName();
                    String token = response.getToken();
                    // Joins with getMyUserId, which yields 0 when no user is set, and with the
                    // server-issued token and channel name stored just above.
                    int result = AgoraManager.getInstance().joinChannel(token, channelName, getMyUserId());
                    Logger.i(TAG + " joinChannel result = " + result + " ,channelName = " + channelName);
                    if (result == Constants.AGORA_OK_CODE) {//主动邀请通知对方先走着
                        if (view != null) {
                            view.startTimingReNoticeNewDial();
                            // The second argument true marks the caller path; joinChannel on the
                            // invited path passes false.
                            view.showJoinChannelTips(true, true);
                        }
                    } else if (view != null) {
                        view.showJoinChannelTips(false, true);
                    }
                }

                @Override
                public void onError(Throwable e) {
                    super.onError(e);
                    if (view != null && e instanceof BaseError) {
                        view.showInitEngineTips(((BaseError) e).code);
                    }
                }
            });
    }

    @Override
    public void leaveChannel() {
        boolean isSuccess = checkAgoraCode(AgoraManager.getInstance().leaveChannel());
        Logger.i(TAG + " leaveChannel result = " + isSuccess);
        if (view != null) {
            view.showLeaveChannelTips(isSuccess);
        }
    }

    public void closeOrCancelRtcChannel() {
        closeOrCancelRtcChannel(0, Constants.NO_DEPLETE);
    }

    @Override
    public void closeOrCancelRtcChannel(long interval, int deplete) {
        Logger.i(TAG + " closeOrCancelRtcChannel duration = " + interval + " ,deplete = " + deplete
            + " ,otherHangUpAfterAnswer = " + otherHangUpAfterAnswer + " ,hadJoined = " + hadJoined + " ,isInvited = " + isInvited);
        // Once the other side has hung up before answering, no close or cancel request is sent
        // from this side.
        if (otherHasHangUpBeforeAnswer) {//如果已经挂断则无需继续
            return;
        }
        // After the peer has joined, the call is closed with its duration and charge; before that
        // an invited user sends a refusal and a caller sends a cancellation.
        if (hadJoined) {
            closeRtcChannel(interval, deplete);
        } else if (isInvited) {
            cancelChannel(PcRtc.RtcCancelType.CancelTypeRefuse);
        } else {
            cancelChannel(PcRtc.RtcCancelType.CancelTypeCancel);
        }
    }

    @Override
    public void cancelChannel(@NonNull PcRtc.RtcCancelType type) {
        Logger.i(TAG + "::cancelChannel type = " + type + " ，channelName = " + channelName);
        // With no channel name yet, for example when the caller's create request has not returned,
        // there is nothing to cancel and no request is made.
        if (TextUtils.isEmpty(channelName)) {
            return;
        }
        mInterface.cancelRtcChannel(channelName, type, null);
    }

    @Override
    public void reNoticeUpdateNewDial(long toUserId, int unit, int price, final long balance) {
        Logger.i(TAG + "::WWS reNoticeUpdateNewDial");
        // Fire-and-forget: a successful response is only logged and errors are only logged, with
        // no retry.
        mInterface.reNoticeUpdateNewDial(toUserId, channelName, unit, price, balance)
            .compose(schedulerProvider.applySchedulers())
            .subscribe(new BaseObserver<Integer>(view) {
                @Override
                public void onNext(Integer response) {
                    Logger.i(TAG + "::reNoticeUpdateNewDial onNext response = " + response);
                    if (view == null || response == null) {
                        return;
                    }
                }

                @Override
                public void onError(Throwable e) {
                    super.onError(e);
                    if (view != null && e instanceof BaseError) {

                        Logger.i(TAG + "::reNoticeUpdateNewDial onError e = " + ((BaseError) e).code);
                    }
                }
            });
    }

    @Override
    public void reportVideoDuration(int duration) {
        reportVideoDuration(duration, 0);
    }

    private void reportVideoDuration(final int duration, final int retryTimes) {
        Logger.i(TAG + "::reportVideoDuration duration = " + duration + " retryTimes = " + retryTimes);
        // Duration arrives in milliseconds and is rounded up to whole seconds, so 61500 ms is sent
        // as ceil(61.5) = 62 and 1 ms is sent as 1.
        mInterface.reportVideoDuration(channelName, (int) Math.ceil(duration / 1000.0)).compose(schedulerProvider.applySchedulers()).subscribe(new BaseObserver<Integer>(view) {
            @Override
            public void onNext(Integer result) {
                Logger.i(TAG + "::reportVideoDuration success");
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                if (view == null) {
                    return;
                }
                if (e != null && e instanceof BaseError) {
                    Logger.i(TAG + "::reportVideoDuration errorCode = " + ((BaseError) e).code);
                }
                // retryTimes starts at 0 and a retry happens while it is below NUMBER_OF_RETRIES
                // (3), giving at most four requests; nothing is retried once the view is gone.
                if (retryTimes >= NUMBER_OF_RETRIES) {
                    return;
                }
                reportVideoDuration(duration, retryTimes + 1);
            }
        });
    }

    private void closeRtcChannel(long interval, int deplete) {
        Logger.i(TAG + "::closeRtcChannel duration = " + interval + " deplete = " + deplete);
        // Converts milliseconds to whole seconds by rounding up, the same way as
        // reportVideoDuration, before closing the channel on the server.
        mInterface.closeRtcChannel((int) Math.ceil(interval / 1000.0), channelName, deplete, null);
    }

    @Override
    public void answerRtcChannel() {
        mInterface.answerRtcChannel(channelName, null);
    }

    @Override
    public void getRtcToken(final boolean renew) {
        Logger.i(TAG + " getRtcToken mVirtualCall = " + mVirtualCall + " ,isBuyer = " + isBuyer + " ,buyerCoinsNone = " + buyerCoinsNone
            + " ,creatorDisConnect = " + creatorDisConnect);
        // The checks run in a fixed order: virtual call, then a buyer with no coins, then a buyer
        // reconnecting after the other side's network failure; only when none applies is a token
        // actually requested.
        if (mVirtualCall) {//测试的虚拟用户不进行操作
            if (view == null) {
                return;
            }
            Logger.i(TAG + "::WWS myUser = " + myUser);
            if (myUser != null && myUser.isLogin()) {
                view.showRechargeDialog(Constants.TYPE_NO_BALANCE);
            } else {
                view.showRegisterDialog();
            }
            return;
        }
        if (isBuyer && buyerCoinsNone) {//支付方余额为0
            if (view != null) {
                view.showRechargeDialog(Constants.TYPE_NO_BALANCE);
            }
            return;
        }
        if (isBuyer && creatorDisConnect) {//被动方（普通用户）网络异常时的回连操作
            if (view != null) {
                view.reInitAndCreateChannel();
            }
            return;
        }
        // 开启计时，过后查看状态
        if (view != null) {
            // The countdown starts before the request is sent, so it runs even if the token
            // request never returns.
            view.startCheckAnswerResultCountDown();
        }
        mInterface.getRtcToken(channelName, new OnOperationCallback() {

            @Override
            public void beforeOperation() {

            }

            @Override
            public void onOperationFinish(int code, String message) {
                Logger.i(TAG + " getRtcToken finish code = " + code + "   message = " + message);
            }

            @Override
            public void onSuccessResult(Map<String, Object> result) {
                if (result == null || result.isEmpty()) {
                    return;
                }
                // Missing map entries fall back to code -1, state 5 and a null token, and the view
                // decides from renew, state and token what to do next.
                int code = -1;
                Object codeObject = result.get("code");
                if (codeObject != null) {
                    code = (int) codeObject;
                }
                int state = 5;
                Object stateObject = result.get("state");
                if (stateObject != null) {
                    state = (int) stateObject;
                }
                String token = null;
                Object tokenObject = result.get("token");
                if (tokenObject != null) {
                    token = (String) tokenObject;
                }
                Logger.i(TAG + " getRtcToken result code = " + code + " , state = " + state + " ,token == null ? " + TextUtils.isEmpty(token));
                if (view != null) {
                    view.processToken(renew, state, token);
                }
            }
        });
    }

    @Override
    public void renewToken(String token) {
        // A failed renewal is reported through showLeaveChannelTips(true); a successful one shows
        // nothing.
        int renewTokenResult = AgoraManager.getInstance().renewToken(token);
        Logger.i(TAG + " renewToken result = " + renewTokenResult);
        if (!checkAgoraCode(renewTokenResult)) {
            if (view != null) {
                view.showLeaveChannelTips(true);
            }
        }
    }

    @Override
    public void joinChannel(String token) {
        // Unlike createRtcChannel this reads myUser.userId directly, so myUser must be set before
        // the invited side joins.
        int joinResult = AgoraManager.getInstance().joinChannel(token, channelName, myUser.userId);
        Logger.i(TAG + " joinChannel result = " + joinResult + " ,isInvited " + isInvited);
        if (checkAgoraCode(joinResult)) {//接听方请求接听
            // Only the invited side tells the server it answered; the caller already joined in
            // createRtcChannel.
            if (isInvited) {
                answerRtcChannel();
            }
            if (view != null) {
                view.showJoinChannelTips(true, false);
            }
        } else if (view != null) {
            view.showJoinChannelTips(false, false);
        }
    }

    @Override
    public void audioMute(boolean mute) {
        int result = AgoraManager.getInstance().audioMute(mute);
        Logger.i(TAG + " audioMute mute = " + mute + " ,result = " + result);
        if (view != null) {
            // The second flag equals mute when the engine call succeeds and its opposite when it
            // fails; for example mute=true with a failure gives false, mute=false with a failure
            // gives true.
            view.switchAudioMuteUi(result == Constants.AGORA_OK_CODE, (result == Constants.AGORA_OK_CODE) == mute);
        }
    }

    @Override
    public void destroy() {
        Logger.i(TAG + " destroy");
        AgoraManager.getInstance().destroy();
    }

    @Override
    public void switchCamera() {
        int switchResult = AgoraManager.getInstance().switchCamera();
        Logger.i(TAG + " switchCamera result = " + switchResult);
        if (view != null) {
            view.showSwitchCameraTips(!checkAgoraCode(switchResult));
        }
    }

    @Override
    public void initMuteLocalVideoStream(final boolean mute) {
        int result = -1;
        // When unmuting, the local stream is first muted and the requested state is applied 200 ms
        // later on the main thread; when muting, only the delayed call runs and result stays -1 in
        // the log.
        if (!mute) {
            result = AgoraManager.getInstance().muteLocalVideoStream(true);
        }
        Logger.i(TAG + " initMuteLocalVideoStream mute result = " + result + " ,mute = " + mute);
        MainThreadRunner.run(new Runnable() {
            @Override
            public void run() {
                muteLocalVideoStream(mute);
            }
        }, 200);
    }

    @Override
    public void muteLocalVideoStream(boolean mute) {
        Logger.i(TAG + " muteLocalVideoStream mute = " + mute + "  hadJoined = " + hadJoined);
        // The engine is always updated, but the view is told only once the peer has joined.
        final int result = AgoraManager.getInstance().muteLocalVideoStream(mute);
        if (!hadJoined) {
            return;
        }
        if (view != null) {
            // The view shows the muted state only when the request was to mute and the engine
            // returned the OK code.
            view.muteLocalVideoStream(checkAgoraCode(result) && mute);
        }
    }

    @Override
    public void showControlPanel() {
        if (view != null) {
            view.showControlPanel(hadJoined, true);
        }
    }


    @Override
    public void setCameraFocusPosition(float x, float y) {
        int result = AgoraManager.getInstance().setCameraFocusPosition(x, y);
        Logger.i(TAG + " setCameraFocusPosition result = " + result);
    }

    public void noticeVideoCallState(long toId, PcMsg.VideoCallState state, long duration, long depleteNum) {
        // Convenience overload that charges in PcTypes.CoinsType.Coin.
        noticeVideoCallState(toId, state, duration, PcTypes.CoinsType.Coin, depleteNum);
    }

    @Override
    public void noticeVideoCallState(long toId, PcMsg.VideoCallState state, long duration, PcTypes.CoinsType type, long depleteNum) {
        Logger.i(TAG + "::noticeVideoCallState state = " + state + " duration = " + duration + " coinsType = " + type
            + " recharge = " + depleteNum + " channelName = " + channelName);
        noticeVideoCallState(toId, state, duration, type, depleteNum, 0);
    }

    private void noticeVideoCallState(final long toId, final PcMsg.VideoCallState state, final long duration, final PcTypes.CoinsType type,
                                      final long depleteNum, final int retryTimes) {
        mInterface.noticeVideoCallState(toId, channelName, state, duration, type, depleteNum)
            .compose(schedulerProvider.applySchedulers())
            .subscribe(new BaseObserver<Integer>(view) {
                @Override
                public void onNext(Integer response) {
                    Logger.i(TAG + "::noticeVideoCallState onNext response = " + response);
                    if (view == null || response == null) {
                        return;
                    }
                }

                @Override
                public void onError(Throwable e) {
                    super.onError(e);
                    if (view != null && e instanceof BaseError) {
                        Logger.i(TAG + "::noticeVideoCallState onError e = " + ((BaseError) e).code);
                        // Retries only errors that are BaseError while the view is alive; with
                        // NUMBER_OF_RETRIES at 3 the same state is sent at most four times.
                        if (retryTimes >= NUMBER_OF_RETRIES) {
                            return;
                        }
                        noticeVideoCallState(toId, state, duration, type, depleteNum, retryTimes + 1);
                    }
                }
            });
    }

    @Override
    public void receiptVideoCallState(@NonNull PcMsg.VideoCallState state) {
        // The server result is only logged; no state in this presenter changes.
        mInterface.receiptVideoCallState(channelName, state)
            .compose(schedulerProvider.applySchedulers())
            .subscribe(new BaseObserver<Integer>(view) {
                @Override
                public void onNext(Integer response) {
                    Logger.i(TAG + "::WWS receiptVideoCallState onNext " + response);
                    if (response == null) {
                        return;
                    }
                }

                @Override
                public void onError(Throwable e) {
                    super.onError(e);
                    if (!(e instanceof BaseError)) {
                        return;
                    }
                    Logger.i(TAG + "::WWS receiptVideoCallState failed code = " + ((BaseError) e).code);
                }
            });
    }

    @Override
    public void tryConnectAfterRechared() {
        Logger.i(TAG + " tryConnectAfterRechared isInvited = " + isInvited);
        // An invited user resumes by requesting a token, while a caller replays
        // initializeAgoraEngine with the stored arguments, which creates the channel if
        // buyerCoinsNone is now false.
        if (isInvited) {
            getRtcToken(false);
        } else {
            initializeAgoraEngine(mContext, appId, myUser, userId, channelName, isInvited, isBuyer, buyerCoinsNone, mVirtualCall);
        }
    }

    @Override
    public void getBuyerBalance() {
        // A buyer looks up their own balance, which needs myUser; a non-buyer looks up the other
        // party's balance by userId.
        if (isBuyer && myUser == null) {
            return;
        }
        mInterface.getUserBalance(isBuyer ? myUser.userId : userId)
            .compose(schedulerProvider.applySchedulers())
            .subscribe(new BaseObserver<PcCoins.CheckBalanceResponse>(view) {
                @Override
                public void onNext(PcCoins.CheckBalanceResponse response) {
                    // Keeps the flag in step with the server so getRtcToken and
                    // tryConnectAfterRechared see the new balance; a recharge of 0 sets it true.
                    buyerCoinsNone = response.getRecharge() == 0;
                    if (view != null) {
                        view.updateBuyerBalance(response.getRecharge());
                    }
                }

                @Override
                public void onError(Throwable e) {
                    super.onError(e);
                    if (e instanceof BaseError) {
                        BaseError error = (BaseError) e;
                        Logger.w(TAG + "::getUserBalance failed code = " + error.code);
                        if (view != null) {
                            view.getBuyerBalanceFailed(error.code);
                        }
                    }
                }
            });
    }

    @Override
    public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
        Logger.i(TAG + " onFirstRemoteVideoDecoded uid = " + uid + " ,elapsed = " + elapsed);
        if (view == null) {
            return;
        }
        // Only the buyer shows the other party's video; the seller shows their own through
        // setupLocalVideo.
        if (isBuyer) {//只有买方才要显示对方的界面
            view.setupRemoteVideo(uid);
        }
    }

    @Override
    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
        Logger.i(TAG + " onJoinChannelSuccess channel = " + channel + " ,uid = " + uid + " ,elapsed = " + elapsed);
        // Only the invited side shows join tips here; the caller showed them already when
        // joinChannel returned the OK code.
        if (isInvited && view != null) {
            view.showJoinChannelTips(true, false);
        }
    }

    @Override
    public void onUserJoined(int uid, int elapsed) {
        // Set on the callback thread before the UI work is posted, so hang-up logic sees the call
        // as connected at once.
        hadJoined = true;
        Logger.i(TAG + " onUserJoined uid = " + uid + " ,elapsed = " + elapsed);
        MainThreadRunner.run(new Runnable() {
            @Override
            public void run() {
                // Runs on the main thread: marks this user busy, stops the caller's repeated dial
                // notices and switches the view into in-call mode.
                setUserBusy(true);
                if (!isInvited && view != null) {
                    view.cancelTimingReNoticeNewDial();
                }
                setupLocalVideo();
                if (view != null) {
                    view.showUserAnswerTips();
                    view.visibleControlPanel();
                    view.initMuteLocalVideo();
                    view.showControlPanel(hadJoined, false);
                }
            }
        });
    }

    // 只有卖方才显示自己的画面
    private void setupLocalVideo() {
        if (!isBuyer && view != null) {
            // The long user id is narrowed to int for the view's video setup.
            view.setupLocalVideo((int) getMyUserId());
        }
    }

    @Override
    public void onUserOffline(int uid, int reason) {
        Logger.i(TAG + " onUserOffline uid = " + uid + " ,reason = " + reason);
        if (view != null) {
            view.otherOffline();
        }
    }

    @Override
    public void onTokenPrivilegeWillExpire(String token) {
        //请求新token
        Logger.i(TAG + "  onTokenPrivilegeWillExpire, try to getRtcToken for channel " + channelName);
        // Token renewal goes through getRtcToken with renew=true, so the same virtual-call and
        // balance checks can replace the renewal with a dialog.
        getRtcToken(true);
    }

    @Override
    public void onRequestToken() {
        Logger.i(TAG + " onRequestToken");
    }

    @Override
    public void switchBeautyEffect(boolean enable) {
        int result = AgoraManager.getInstance().switchBeautyEffect(enable);
        Logger.i(TAG + " switchBeautyEffect result = " + result + "  enable = " + enable);
    }

    @Override
    public void onRtcStats(IRtcEngineEventHandler.RtcStats stats) {
        // noUserTime counts consecutive stats reports with no users and resets on any report with
        // users; at AUTO_LEAVE_CHANNEL_TIME (5) the stats are logged and the count starts again,
        // so 5 empty reports in a row produce one log line.
        if (stats.users <= 0) {
            noUserTime++;
        } else {
            noUserTime = 0;
        }
        if (noUserTime >= AUTO_LEAVE_CHANNEL_TIME) {
            Logger.i(TAG
                + " onRtcStats stats totalDuration = " + stats.totalDuration
                    + " ,users = " + stats.users + " ,lastmileDelay = " + stats.lastmileDelay
                    + " ,txPacketLossRate = " + stats.txPacketLossRate
                    + " ,rxPacketLossRate = " + stats.rxPacketLossRate
                    + " ,noUserTime = " + noUserTime);
            noUserTime = 0;
        }
    }

    @Override
    public void onNetworkQuality(int uid, int txQuality, int rxQuality) {
        boolean toast;
        // A report for uid 0 is counted as this device's network, and a report for the peer's
        // userId as the other party's; values 4, 5 or 6 count as bad, and 8 also counts for the
        // peer.
        if (uid == 0) {
            if (txQuality == 4 || txQuality == 5 || txQuality == 6 || rxQuality == 4 || rxQuality == 5 || rxQuality == 6) {
                mineBadNetworkTime++;
            } else {
                mineBadNetworkTime = 0;
            }
            if (mineBadNetworkTime >= TIP_BAD_NETWORK_TIME) {
                // After TIP_BAD_NETWORK_TIME (2) bad reports in a row, a toast appears on every
                // even count: 2 shows it, 3 only logs, 4 shows it again.
                toast = mineBadNetworkTime % 2 == 0;
                Logger.i(TAG
                    + " onNetworkQuality uid = " + uid
                        + " ,txQuality = " + txQuality + " ,rxQuality = " + rxQuality
                        + " ,mineBadNetworkTime = " + mineBadNetworkTime
                        + " ,otherBadNetworkTime = " + otherBadNetworkTime
                        + " ,showToast = " + toast);
                if (toast && view != null) {
                    view.toastTips(R.string.tips_videocall_mine_bad_network);
                }
            }
        } else if (uid == userId) {
            if (txQuality == 4 || txQuality == 5 || txQuality == 6 || txQuality == 8
                || rxQuality == 4 || rxQuality == 5 || rxQuality == 6 || rxQuality == 8) {
                otherBadNetworkTime++;
            } else {
                otherBadNetworkTime = 0;
            }
            if (otherBadNetworkTime >= TIP_BAD_NETWORK_TIME) {
                toast = otherBadNetworkTime % 2 == 0;
                Logger.i(TAG
                    + " onNetworkQuality uid = " + uid
                        + " ,txQuality = " + txQuality + " ,rxQuality = " + rxQuality
                        + " ,mineBadNetworkTime = " + mineBadNetworkTime
                        + " ,otherBadNetworkTime = " + otherBadNetworkTime
                        + " ,showToast = " + toast);
                if (toast && view != null) {
                    view.toastTips(R.string.tips_videocall_other_bad_network);
                }
            }
        }
    }

    @Override
    public void onConnectionStateChanged(int state, int reason) {
        Logger.i(TAG + " onConnectionStateChanged state = " + state + "  ,reason = " + reason);
        switch (state) {
        }
        switch (reason) {
        }
    }

    @Override
    public void onUserMuteVideo(final int uid, final boolean muted) {
        Logger.i(TAG + " onUserMuteVideo uid = " + uid + " ,muted = " + muted + " isBuyerMute = " + isBuyerMute);
        // The int uid is compared with the long userId, so only the peer's mute changes reach the
        // view.
        if (uid == userId) {//判断是否是对方
            if (view != null) {
                view.muteLocalVideoStream(muted);
            }
        }
    }

    private void setUserBusy(final boolean busy) {
        // The counter rises before each request; with NUMBER_OF_RETRIES at 3 the attempts go 1, 2,
        // 3 and the third failure stops, so there are at most three attempts until
        // initializeAgoraEngine resets it.
        reportBusyTime++;
        // Uses its own SchedulerProvider and a BaseObserver built with a null view, not the
        // injected schedulers or the view.
        PcUserManager.getInstance().updateUserState(busy)
            .compose(new SchedulerProvider().<Integer>applySchedulers())
            .subscribe(new BaseObserver<Integer>(null) {
                @Override
                public void onNext(Integer response) {
                    Logger.i(TAG + "::TEST setUserBusy busy = " + busy);
                    // A nonzero response is treated as a failed update and retried the same way as
                    // an error.
                    if (response != 0 && reportBusyTime < NUMBER_OF_RETRIES) {//如果修改错误，再次修改成忙碌状态
                        setUserBusy(busy);
                    }
                }

                @Override
                public void onError(Throwable e) {
                    super.onError(e);
                    if (reportBusyTime < NUMBER_OF_RETRIES) {
                        setUserBusy(busy);
                    }
                }
            });
    }

    public void setCreatorDisConnect(boolean creatorDisConnect) {
        this.creatorDisConnect = creatorDisConnect;
    }

    public void setBuyerCoinsNone(boolean buyerCoinsNone) {
        this.buyerCoinsNone = buyerCoinsNone;
    }

    public boolean isBuyerCoinsNone() {
        return buyerCoinsNone;
    }

    public void setOtherHasHangUpBeforeAnswer(boolean otherHasHangUpBeforeAnswer) {
        this.otherHasHangUpBeforeAnswer = otherHasHangUpBeforeAnswer;
    }

    public String getChannelName() {
        return channelName;
    }

    public boolean isOtherHangUpAfterAnswer() {
        return otherHangUpAfterAnswer;
    }

    public void setOtherHangUpAfterAnswer(boolean otherHangUpAfterAnswer) {
        this.otherHangUpAfterAnswer = otherHangUpAfterAnswer;
    }

    public void setVirtualCall(boolean virtualCall) {
        mVirtualCall = virtualCall;
    }

    public boolean isVirtualCall() {
        return mVirtualCall;
    }

    public long getMyUserId() {
        // Returns 0 when no user is set, which createRtcChannel then passes to the engine as the
        // uid.
        return myUser == null ? 0 : myUser.userId;
    }

    public void setMyUser(UserEntity user) {
        // A null user is logged and ignored, so the previous user stays in place.
        if (user == null) {
            Logger.w(TAG + "::setMyUser user is null!");
            return;
        }
        this.myUser = user;
    }

    /**
     * Engine calls report success only by returning Constants.AGORA_OK_CODE; any other value
     * counts as failure.
     */
    private boolean checkAgoraCode(int code) {
        return code == Constants.AGORA_OK_CODE;
    }

    /**
     * Number of consecutive bad network reports before toasts start.
     */
    private static final int TIP_BAD_NETWORK_TIME = 2;
    /**
     * Number of consecutive empty stats reports before a log line is written and the count
     * restarts.
     */
    private static final int AUTO_LEAVE_CHANNEL_TIME = 5;
    /**
     * Shared cap for retries in reportVideoDuration, noticeVideoCallState and setUserBusy.
     */
    private static final int NUMBER_OF_RETRIES = 3;
    private int noUserTime = 0;
    private int mineBadNetworkTime = 0;
    private int otherBadNetworkTime = 0;
}
