package com.zentano.sutang.home;

import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.zentano.pcchat.PcChatManager;
import com.zentano.pcchat.chat.IChatInterface;
import com.zentano.pccommon.CommonServiceManager;
import com.zentano.pccommon.bean.CallItem;
import com.zentano.pccommon.param.OnOperationCallback;
import com.zentano.pccommon.service.IDatabaseService;
import com.zentano.pccommon.utils.ApiUtil;
import com.zentano.pccommon.utils.RxLifeCycleHelper;
import com.zentano.pccommon.utils.RxResponseHelper;
import com.zentano.pccommon.utils.SharedPreferenceKey;
import com.zentano.pccommon.utils.SharedPreferenceUtil;
import com.zentano.pcdatabase.IPcDatabase;
import com.zentano.pclogger.Logger;
import com.zentano.pclogin.PcLogin;
import com.zentano.pcproto.PcProfile;
import com.zentano.pcuikit.mvp.BasePresenter;
import com.zentano.pcuikit.schedulers.SchedulerProvider;
import com.zentano.pcuikit.schedulers.SchedulerTestProvider;
import com.zentano.pcuser.PcUserManager;
import com.zentano.pcyinboentity.YinboConfig;
import com.zentano.pcyinboentity.entity.UserEntity;
import com.zentano.pcyinboentity.error.BaseError;
import com.zentano.pcyinboentity.rxentity.BaseObserver;
import com.zentano.pcyinboentity.util.IEntityUtils;
import com.zentano.sutang.BuildConfig;
import com.zentano.sutang.base.cfg.CfgInterfaceImpl;
import com.zentano.sutang.base.cfg.ICfgInterface;
import com.zentano.sutang.base.profile.IProfileInterface;
import com.zentano.sutang.base.profile.ProfileInterfaceImpl;
import com.zentano.sutang.upgrade.UpgradeManager;
import com.zentano.sutang.upgrade.VersionUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HomeActivityPresenter extends BasePresenter<HomeActivitiyContract.IView> implements HomeActivitiyContract.IPresenter {

    private static final String TAG = "HomeActivityPresenter";

    private IChatInterface mChatInterface;
    private IProfileInterface profileInterface;

    private ICfgInterface mCfgInterface;
    /*上报用户在线时长重试次数*/
    private static final int REPORT_USED_TIME_RETRY_TIMES = 3;

    public HomeActivityPresenter() {
        this.mChatInterface = PcChatManager.getInstance().getChatInterface();
        this.schedulerProvider = new SchedulerProvider();
        this.mCfgInterface = new CfgInterfaceImpl();
        this.profileInterface = new ProfileInterfaceImpl();
    }

    // For UnitTest
    public HomeActivityPresenter(IChatInterface chatInterface) {
        this.mChatInterface = chatInterface;
        this.schedulerProvider = new SchedulerTestProvider();
        this.mCfgInterface = new CfgInterfaceImpl();
        this.profileInterface = new ProfileInterfaceImpl();
    }


    @Override
    public void reportUserUseTime(long time) {
        reportUserUseTime(time / 1000, 0);
    }

    /**
     * 上报用户在线时长
     *
     * @param time     时长
     * @param retryTimes 重试次数
     */
    private void reportUserUseTime(final long time, final int retryTimes) {
        profileInterface.reportUsedTime(time).compose(schedulerProvider.applySchedulers())
            .subscribe(new BaseObserver<Integer>(view) {
                @Override
                public void onNext(Integer code) {
                    Logger.d("HomeActivityPresenter::reportUsedTime code = " + code);
                }

                @Override
                public void onError(Throwable e) {
                    super.onError(e);
                    if (e instanceof BaseError) {
                        Logger.d("HomeActivityPresenter::reportUsedTime errorCode = " + ((BaseError) e).code
                            + " retryTimes = " + retryTimes);
                    }
                    if (retryTimes < REPORT_USED_TIME_RETRY_TIMES) {
                        reportUserUseTime(time, retryTimes + 1);
                    }
                }
            });
    }

    @Override
    public void getDialUser(long userId, @NonNull final CallItem callItem, final boolean isDialUser) {
        PcUserManager.getInstance().getUserById(userId, false, new OnOperationCallback() {
            @Override
            public void beforeOperation() {
            }

            @Override
            public void onOperationFinish(int code, String reason) {
                if (view == null) {
                    // 跳过逻辑处理
                    return;
                }
                if (code != 0) {
                    if (isDialUser) {
                        view.getDialUserFailed(code, callItem.mChannelName);
                    } else {
                        view.getCancelDialUserFailed(code, callItem.mChannelName);
                    }
                }
            }

            @Override
            public void onSuccessResult(Map<String, Object> data) {
                if (view == null) {
                    // 跳过逻辑处理
                    return;
                }
                if (data == null) {
                    if (isDialUser) {
                        view.getDialUserFailed(-2, callItem.mChannelName);
                    } else {
                        view.getCancelDialUserFailed(-2, callItem.mChannelName);
                    }
                    return;
                }
                List<UserEntity> userEntities = (List<UserEntity>) data.get("list");
                if (userEntities == null || userEntities.size() <= 0) {
                    if (isDialUser) {
                        view.getDialUserFailed(-2, callItem.mChannelName);
                    } else {
                        view.getCancelDialUserFailed(-2, callItem.mChannelName);
                    }
                    return;
                }

                if (isDialUser) {
                    view.getDialUserSuccess(userEntities.get(0), callItem);
                } else {
                    view.getCancelDialUserSuccess(userEntities.get(0), callItem.mChannelName);
                }
            }
        });
    }

    @Override
    public void checkAndReportImei() {
        if (SharedPreferenceUtil.getBoolean(SharedPreferenceKey.IS_REPORT)) {
            return;
        }
        // 由界面获取设备信息后上报
        if (view != null) {
            view.reportImei();
        }
    }

    @Override
    public void reportImei(String imei, String androidId, String mac) {
        Logger.i("HomeActivityPresenter reportImei imei = " + imei + "  androidId = " + androidId + "  mac = "
            + mac + "  channel = st_huawei");
        profileInterface.reportImei(imei, androidId, mac, !PcUserManager.getInstance().isLogin(), BuildConfig.FLAVOR)
            .compose(schedulerProvider.applySchedulers())
            .compose(RxLifeCycleHelper.bindLifecycle(view))
            .subscribe(new BaseObserver(view) {
                @Override
                public void onNext(Object result) {
                    Logger.i("reportImei success");
                    SharedPreferenceUtil.saveBoolean(SharedPreferenceKey.IS_REPORT, true);
                }

                @Override
                public void onError(Throwable e) {
                    super.onError(e);
                    Logger.i("reportImei error " + e);
                }
            });
    }

    @Override
    public void logoutKicked() {
        PcLogin.logout(1, new OnOperationCallback() {
            @Override
            public void beforeOperation() {
            }

            @Override
            public void onOperationFinish(int code, String reason) {
                if (view != null) {
                    view.onKickedLogout();
                }
            }

            @Override
            public void onSuccessResult(Map<String, Object> data) {

            }
        });
    }

    @Override
    public void getUnreadMsgCount() {
        mChatInterface.getUnreadMsgCount()
            .compose(schedulerProvider.applySchedulers())
            .compose(RxLifeCycleHelper.<Long>bindLifecycle(view))
            .subscribe(new BaseObserver<Long>(view) {
                @Override
                public void onNext(Long count) {
                    if (view == null || count == null) {
                        return;
                    }
                    view.updateMsgUnreadCount(count);
                }

                @Override
                public void onError(Throwable e) {
                    super.onError(e);
                    if (view == null || !(e instanceof BaseError)) {
                        return;
                    }
                    view.updateMsgUnreadCountFailed(((BaseError) e).code);
                }
            });
    }

    @Override
    public void beSellerSuccess() {
        Observable.create(new ObservableOnSubscribe<UserEntity>() {
            @Override
            public void subscribe(ObservableEmitter<UserEntity> emitter) throws Exception {
                final UserEntity currentUser = PcUserManager.getInstance().getCurrentUser();
                if (currentUser == null) {
                    return;
                }
                if (!RxResponseHelper.checkNetWork(emitter)) {
                    currentUser.role = IEntityUtils.ROLE_SELLER;
                    saveUserToDb(currentUser);
                    emitter.onNext(currentUser);
                    emitter.onComplete();
                    return;
                }
                UserEntity remoteLatestEntity = PcUserManager.getInstance().getUserById(currentUser.userId, true);
                if (remoteLatestEntity != null) {
                    saveUserToDb(currentUser);
                    emitter.onNext(remoteLatestEntity);
                    emitter.onComplete();
                }
            }
        }).compose(schedulerProvider.<UserEntity>applySchedulers())
            .compose(RxLifeCycleHelper.<UserEntity>bindLifecycle(view))
            .subscribe(new BaseObserver<UserEntity>(view) {
                @Override
                public void onNext(UserEntity userEntity) {
                    PcUserManager.getInstance().setCurrentUser(userEntity);
                }

                @Override
                public void onError(Throwable e) {
                    super.onError(e);
                    UserEntity currentUser = PcUserManager.getInstance().getCurrentUser();
                    if (currentUser == null) {
                        return;
                    }
                    currentUser.role = IEntityUtils.ROLE_SELLER;
                    PcUserManager.getInstance().setCurrentUser(currentUser);
                }
            });
    }

    private void saveUserToDb(UserEntity userEntity) {
        IDatabaseService service = CommonServiceManager.getService(CommonServiceManager.ServiceType.DATABASE);
        if (service == null) {
            return;
        }
        IPcDatabase database = service.getDatabase(YinboConfig.USER_DB_NAME);
        if (database == null) {
            return;
        }
        List<UserEntity> updateEntities = new ArrayList<>();
        updateEntities.add(userEntity);
        database.insert(updateEntities, IPcDatabase.InsertType.TYPE_INSERT_REPLACE_ON_CONFLICT);

    }

    @Override
    public void checkAndShowUpgrade(final AppCompatActivity context, final String url) {
        // 上次放弃升级的时间
        final long abortTime = VersionUtils.getAbortUpgradeTime();
        // 获取忽略升级的时长（秒）
        mCfgInterface.getIgnoreUpdateDuration()
            .compose(schedulerProvider.applySchedulers())
            .compose(RxLifeCycleHelper.<Long>bindLifecycle(view))
            .subscribe(new Observer<Long>() {
                @Override
                public void onSubscribe(Disposable d) {

                }

                @Override
                public void onNext(Long duration) {
                    duration = duration * 1000;
                    // 继续校验版本
                    UpgradeManager.getInstance().checkUpgrade(context,
                        url, false, abortTime, duration);

                }

                @Override
                public void onError(Throwable e) {
                    // 默认三天
                    UpgradeManager.getInstance().checkUpgrade(context,
                        url, false, abortTime, 259200000L);

                }

                @Override
                public void onComplete() {

                }
            });
    }

    @Override
    public void reportCId(final String clientId) {
        if (TextUtils.isEmpty(clientId)) {
            return;
        }
        Logger.i("HomeActivityPresenter reportCId clientId = " + clientId);
        Observable.create(new ObservableOnSubscribe<Integer>() {
            @Override
            public void subscribe(ObservableEmitter<Integer> emitter) throws Exception {
                if (!RxResponseHelper.checkNetWork(emitter)) {
                    return;
                }
                if (TextUtils.isEmpty(clientId)) {
                    emitter.onError(new BaseError(-2, null));
                    return;
                }

                if (ApiUtil.getBaseRequest().getUserId() <= 0) {
                    emitter.onError(new BaseError(1006, null));
                    return;
                }

                PcProfile.SetCIDRequest.Builder builder = PcProfile.SetCIDRequest.newBuilder();
                builder.setBaseRequest(ApiUtil.getBaseRequest());
                builder.setClientId(clientId);

                PcProfile.SetCIDResponse response = ApiUtil.requestHttps(builder.build(), PcProfile.SetCIDResponse.class);
                if (!RxResponseHelper.checkResponse(response, emitter)
                    || !RxResponseHelper.checkBaseResponse(response.getBaseResponse(), emitter)) {
                    return;
                }
                emitter.onNext(response.getBaseResponse().getCodeValue());
                emitter.onComplete();
            }
        }).compose(new SchedulerProvider().<Integer>applySchedulers())
            .subscribe(new BaseObserver<Integer>(null) {
                @Override
                public void onNext(Integer code) {
                    Logger.i("HomeActivityPresenter reportCId ::onNext code = " + code);
                }

                @Override
                public void onError(Throwable e) {
                    super.onError(e);
                    if (e == null || !(e instanceof BaseError)) {
                        return;
                    }
                    Logger.i("HomeActivityPresenter reportCId ::onError code = " + ((BaseError) e).code);
                }
            });
    }
}
