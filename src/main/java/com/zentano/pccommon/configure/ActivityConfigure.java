/*
 * Fetches two remote settings and stores them in static fields of ConfigurationCenter: whether the
 * user takes part in a recharge activity (with its icon), and the first-choice coins and diamonds
 * recharge options. onGetHasActivity clears the activity state, announces that loading has begun,
 * and starts both requests without waiting on either. Each request is built and sent inside an
 * Observable and passed through a scheduler transformer before its observer writes the result. A
 * failed request retries by calling its own method again. A per-request counter caps the attempts,
 * and nothing in this class resets the counters, so one instance makes at most MAX_REPORT_TIME
 * attempts per request in total.
 */
package com.zentano.pccommon.configure;

import com.zentano.pccommon.notify.PcNotification;
import com.zentano.pccommon.notify.PcNotificationManager;
import com.zentano.pccommon.utils.ApiUtil;
import com.zentano.pccommon.utils.ConfigurationCenter;
import com.zentano.pccommon.utils.RxResponseHelper;
import com.zentano.pccommon.utils.RxSchedulersHelper;
import com.zentano.pclogger.Logger;
import com.zentano.pcproto.PcCfg;
import com.zentano.pcproto.PcRecharge;
import com.zentano.pcuikit.schedulers.SchedulerProvider;
import com.zentano.pcyinboentity.error.BaseError;
import com.zentano.pcyinboentity.rxentity.BaseObserver;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

/**
 * 拉取配置中心类
 */

public class ActivityConfigure {
    private static final String TAG = ActivityConfigure.class.getSimpleName();
    /**
     * Attempt cap per request for the life of this instance. With 3, attempts 1, 2 and 3 run; on
     * the fourth call the counter already reads 3, so the method returns without sending anything.
     */
    private static final int MAX_REPORT_TIME = 3;

    /**
     * Counts started has-activity attempts. It is raised inside subscribe, not at the call site.
     */
    private int mGetHasRechargeActivityTime = 0;
    /**
     * Counts started first-choice attempts, including those that stop at the network check.
     */
    private int mGetRechargeFirstChoiceTime = 0;

    /**
     * Resets the flag and icon first so stale values are not read while loading. The matching
     * activityConfigureInited notice is sent only when the has-activity request succeeds; the
     * first-choice request sends no notice.
     */
    public void onGetHasActivity() {
        // ConfigurationCenter属性重置
        ConfigurationCenter.mHasActivity = false;
        ConfigurationCenter.mActivityIcon = null;
        PcNotificationManager.getInstance()
            .notifyData(new PcNotification(PcNotification.PcNotifyType.activityConfigureIniting, null));

        // The two requests run independently, and their success or failure does not affect each
        // other.
        getHasRechargeActivity();
        getRechargeFirstChoice();
    }

    /**
     * 参与充值活动查询
     */
    private void getHasRechargeActivity() {
        // The cap is checked before subscribing, while the counter is raised inside subscribe, so
        // this sees the number of attempts already started.
        if (mGetHasRechargeActivityTime >= MAX_REPORT_TIME) {
            return;
        }
        Observable.create(new ObservableOnSubscribe<PcRecharge.HasRechargeActivityResponse>() {
            @Override
            public void subscribe(@io.reactivex.annotations.NonNull ObservableEmitter<PcRecharge.HasRechargeActivityResponse> emitter)
                throws Exception {
                mGetHasRechargeActivityTime++;
                PcRecharge.HasRechargeActivityRequest.Builder builder = PcRecharge.HasRechargeActivityRequest.newBuilder();
                builder.setBaseRequest(ApiUtil.getBaseRequest());
                PcRecharge.HasRechargeActivityResponse resp = ApiUtil.requestHttps(builder.build(),
                    PcRecharge.HasRechargeActivityResponse.class);
                // The response is emitted only when both the response check and the base-response
                // check return true. The emitter is handed to the helpers along with the data.
                if (RxResponseHelper.checkResponse(resp, emitter) && RxResponseHelper.checkBaseResponse(
                    resp.getBaseResponse(), emitter)) {
                    Logger.d(TAG + "::getHasRechargeActivity mHasActivity = "
                        + resp.getHasActivity() + " icon = " + resp.getIcon() + " userId = " + ApiUtil.getBaseRequest()
                        .getUserId());
                    emitter.onNext(resp);
                    emitter.onComplete();
                }
            }
        }).compose(RxSchedulersHelper.<PcRecharge.HasRechargeActivityResponse>io2main())
            .subscribe(new BaseObserver<PcRecharge.HasRechargeActivityResponse>(null) {
                @Override
                public void onNext(@io.reactivex.annotations.NonNull PcRecharge.HasRechargeActivityResponse resp) {
                    // The values are stored before the notice is sent, so listeners that react to
                    // activityConfigureInited read the new values.
                    ConfigurationCenter.mActivityIcon = resp.getIcon();
                    ConfigurationCenter.mHasActivity = resp.getHasActivity();
                    PcNotificationManager.getInstance()
                        .notifyData(new PcNotification(PcNotification.PcNotifyType.activityConfigureInited, null));
                }

                @Override
                public void onError(Throwable e) {
                    super.onError(e);
                    // Only a BaseError leads to a retry. A null or any other throwable ends the
                    // attempts, leaving the reset values from onGetHasActivity in place and never
                    // sending the inited notice.
                    if (e == null || e instanceof BaseError == false) {
                        return;
                    }
                    // Retries by starting a fresh subscription. After three BaseError failures,
                    // the fourth call hits the cap and returns.
                    getHasRechargeActivity();
                }
            });
    }

    private void getRechargeFirstChoice() {
        if (mGetRechargeFirstChoiceTime >= MAX_REPORT_TIME) {
            return;
        }

        Observable.create(new ObservableOnSubscribe<PcCfg.GetRechargeFirstChoiceConfigResponse>() {
            @Override
            public void subscribe(
                @io.reactivex.annotations.NonNull ObservableEmitter<PcCfg.GetRechargeFirstChoiceConfigResponse> emitter)
                throws Exception {
                mGetRechargeFirstChoiceTime++;
                // This return comes after the counter increment, so a failed network check
                // uses up an attempt.
                if (!RxResponseHelper.checkNetWork(emitter)) {
                    return;
                }
                PcCfg.GetRechargeFirstChoiceConfigRequest.Builder builder = PcCfg.GetRechargeFirstChoiceConfigRequest
                    .newBuilder();
                builder.setBaseRequest(ApiUtil.getBaseRequest());
                PcCfg.GetRechargeFirstChoiceConfigResponse resp = ApiUtil.requestHttps(
                    builder.build(),
                    PcCfg.GetRechargeFirstChoiceConfigResponse.class);
                if (RxResponseHelper.checkResponse(resp, emitter) && RxResponseHelper.checkBaseResponse(
                    resp.getBaseResponse(), emitter)) {
                    emitter.onNext(resp);
                    emitter.onComplete();
                }
            }
        }).compose(new SchedulerProvider().<PcCfg.GetRechargeFirstChoiceConfigResponse>applySchedulers())
            .subscribe(new BaseObserver<PcCfg.GetRechargeFirstChoiceConfigResponse>(null) {
                @Override
                public void onNext(@io.reactivex.annotations.NonNull PcCfg.GetRechargeFirstChoiceConfigResponse resp) {
                    Logger.d(TAG + "::GetRechargeFirstChoiceConfig success");
                    Logger.i(TAG
                        + "::coinsChoice = " + resp.getCoinsChoice()
                        + " diamondsChoice = " + resp.getDiamondsChoice());
                    // These fields are not cleared by onGetHasActivity, so earlier values stay
                    // until a later request succeeds.
                    ConfigurationCenter.sCoinsChoice = resp.getCoinsChoice();
                    ConfigurationCenter.sDiamondsChoice = resp.getDiamondsChoice();
                }

                @Override
                public void onError(Throwable e) {
                    super.onError(e);
                    Logger.w(TAG
                        + "::GetRechargeFirstChoiceConfig onError code = "
                        + (e instanceof BaseError ? String.valueOf(((BaseError) e).code) : String.valueOf(e)));
                    // Unlike the has-activity request, this retries on any error, not just a
                    // BaseError. The log shows the BaseError code, or otherwise the throwable's
                    // string form.
                    getRechargeFirstChoice();
                }
            });
    }
}
