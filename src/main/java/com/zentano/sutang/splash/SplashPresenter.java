/*
 * Decides at launch whether a logged-in user exists, falls back to a visitor account if not, and
 * reports the outcome to the splash view. checkLogin and getVisitor each run their work as a task
 * on the common thread service. That work sets the current user through initLaunch, which then
 * starts chat, TCP, RTC, the configuration fetch and push, in that order. The logged-in path also
 * sends the user state to the server with a bounded retry driven by the shared reportTime counter.
 */
package com.zentano.sutang.splash;

import com.zentano.pcchat.PcChatManager;
import com.zentano.pccommon.CommonServiceManager;
import com.zentano.pccommon.service.IThreadService;
import com.zentano.pccommon.thread.PcThreadTask;
import com.zentano.pccommon.thread.ThreadResult;
import com.zentano.pccommon.utils.ApiUtil;
import com.zentano.pclogger.Logger;
import com.zentano.pcrtc.PcRtcManager;
import com.zentano.pcuikit.mvp.BasePresenter;
import com.zentano.pcuikit.schedulers.SchedulerProvider;
import com.zentano.pcuser.PcUserManager;
import com.zentano.pcyinboentity.entity.UserEntity;
import com.zentano.pcyinboentity.rxentity.BaseObserver;
import com.zentano.pcyinboentity.util.IEntityUtils;
import com.zentano.sutang.CustomApplication;
import com.zentano.sutang.getui.GeTuiManager;
import com.zentano.sutang.util.Constants;

public class SplashPresenter extends BasePresenter<SplashContract.IView> implements SplashContract.IPresenter {

    private static final String TAG = "SplashPresenter";

    /**
     * With reportTime starting at 1, updateUserState allows up to three retries, four requests in
     * all.
     */
    private static final int MAX_REPORT_TIME = 3;

    private int reportTime = 0;

    public SplashPresenter() {
        // schedulerProvider is the base-class field that updateUserState uses.
        schedulerProvider = new SchedulerProvider();
    }

    @Override
    public void checkLogin() {
        // If the thread service is unavailable, no task runs and the view gets no result.
        IThreadService service = CommonServiceManager.getService(CommonServiceManager.ServiceType.THREAD);
        if (service != null) {
            service.execute(new PcThreadTask(false, false, null) {

                @Override
                public ThreadResult<Boolean> onExecute() {
                    // A non-null base result is returned as is. Only a null result triggers the
                    // login lookup, whose user object becomes the task result with code 0.
                    ThreadResult res = super.onExecute();
                    if (res == null) {
                        UserEntity userEntity = PcUserManager.getInstance().getLoginUser();
                        initLaunch(userEntity);
                        PcUserManager.getInstance().tryToUpdateCurrentRole();
                        res = new ThreadResult<>(0, null, userEntity);
                    }
                    return res;
                }

                @Override
                public void onFinish(ThreadResult result) {
                    // Checked first because the task finishes asynchronously and the presenter may
                    // be detached by then.
                    if (view == null) {
                        return;
                    }
                    ApiUtil.callbackFinishOperation(result.getRetCode(), result.getRetMsg(), null);
                    // A failed task stops here without notifying the view.
                    if (!result.isRetSuccess()) {
                        return;
                    }
                    // A null user means no login, so a visitor account is fetched instead.
                    // Otherwise the state update starts with reportTime reset to 1.
                    if (result.getResult() == null) {
                        getVisitor();
                    } else {
                        reportTime = 1;
                        updateUserState(false);
                        if (view != null) {
                            view.checkLoginResult(true);
                        }
                    }
                }
            });
        }
    }

    private void updateUserState(final boolean hasContinuousState) {
        PcUserManager.getInstance().updateUserState(hasContinuousState)
                .compose(schedulerProvider.<Integer>applySchedulers())
                .subscribe(new BaseObserver<Integer>(null) {
                    @Override
                    public void onNext(Integer code) {
                        Logger.i(TAG + "::onNext code = " + code);
                        // Retries on a non-zero code or on an error, each time raising reportTime.
                        // Starting from 1, failed calls one to three raise it to 2, 3 and 4; after
                        // the fourth failure, 4 <= 3 is false and retrying stops. A code of 0 ends
                        // the chain.
                        if (0 != code && reportTime <= MAX_REPORT_TIME) {
                            ++reportTime;
                            updateUserState(hasContinuousState);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        Logger.i(TAG + "::onError");
                        if (reportTime <= MAX_REPORT_TIME) {
                            reportTime = reportTime + 1;
                            updateUserState(hasContinuousState);
                        }
                    }
                });
    }

    private void getVisitor() {
        IThreadService service = CommonServiceManager.getService(CommonServiceManager.ServiceType.THREAD);
        if (service != null) {
            service.execute(new PcThreadTask(false, false, null) {

                @Override
                public ThreadResult onExecute() {
                    ThreadResult res = super.onExecute();
                    if (res == null) {
                        UserEntity userEntity = PcUserManager.getInstance().getVisitor();
                        initLaunch(userEntity);
                        PcUserManager.getInstance().reportPhoneInfo();
                        res = new ThreadResult<>(0, null, userEntity);
                    }
                    return res;
                }

                @Override
                public void onFinish(ThreadResult result) {
                    // Reports false whatever the task's result, so the splash moves on even if the
                    // visitor lookup failed.
                    if (view != null) {
                        view.checkLoginResult(false);
                    }
                }
            });
        }
    }

    /**
     * 初始化IM
     */
    private void initLaunch(UserEntity userEntity) {
        // A null user skips everything below, including the configuration fetch and push setup.
        if (userEntity == null) {
            return;
        }
        // Only a visitor initializes the user database before becoming the current user. Both
        // branches then set up chat storage and the TCP connection, whose host and port come from
        // system properties with built-in fallbacks.
        if (userEntity.loginState == IEntityUtils.LOGIN_STATE_VISITOR) {
            PcUserManager.getInstance().initDataBase(CustomApplication.getAppContext());
            PcUserManager.getInstance().setCurrentUser(userEntity);
            PcChatManager.getInstance().getChatInterface().initManager(Constants.ALIYUN_BUCKET_NAME, Constants.ALIYUN_ENDPOINT, false, null);
            PcChatManager.getInstance().getChatInterface().initTcp(System.getProperty("sutang.tcp.host", "203.0.113.10"), Integer.getInteger("sutang.tcp.port", 18021));
        } else {
            PcUserManager.getInstance().setCurrentUser(userEntity);
            PcChatManager.getInstance().getChatInterface().initManager(Constants.ALIYUN_BUCKET_NAME, Constants.ALIYUN_ENDPOINT, false, null);
            PcChatManager.getInstance().getChatInterface().initTcp(System.getProperty("sutang.tcp.host", "203.0.113.10"), Integer.getInteger("sutang.tcp.port", 18021));
        }
        // Call reports are kept per user, so the RTC module starts once a user is current.
        PcRtcManager.getInstance().init(CustomApplication.getAppContext());
        // A new ConfigureCenter on each launch, so its attempt counters start at zero. Its
        // synchronous loaders run on this task's thread before GeTuiManager is initialized.
        new ConfigureCenter().getAllConfigure();
        GeTuiManager.getInstance().init();
        Logger.i(TAG + " GeTuiManager init finish");
    }
}
