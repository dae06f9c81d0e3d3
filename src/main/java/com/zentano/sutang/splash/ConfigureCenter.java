/*
 * Fetches the app's startup configuration from the server and stores it in static fields of
 * ConfigurationCenter, where the rest of the app reads it. getAllConfigure is the single entry
 * point. It calls four private loaders in a fixed order and calls itself again until the style,
 * recharge-activity and virtual-dial steps are marked done. The style and recharge-activity
 * loaders request on the calling thread and retry across passes, up to MAX_REPORT_TIME attempts
 * each. The virtual-dial and first-choice loaders each start one asynchronous request. All
 * progress lives in instance fields, so each new instance starts from scratch.
 */
package com.zentano.sutang.splash;

import com.zentano.pccommon.utils.ApiUtil;
import com.zentano.pccommon.utils.ConfigurationCenter;
import com.zentano.pccommon.utils.RxResponseHelper;
import com.zentano.pclogger.Logger;
import com.zentano.pcproto.PcCfg;
import com.zentano.pcproto.PcRecharge;
import com.zentano.pcuikit.schedulers.SchedulerProvider;
import com.zentano.pcyinboentity.error.BaseError;
import com.zentano.pcyinboentity.rxentity.BaseObserver;
import com.zentano.sutang.virtualcall.VirtualCallHelper;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

/**
 * 配置的管理类
 */
public class ConfigureCenter {

    private static final String TAG = "ConfigureCenter";

    /**
     * Attempt cap for each synchronous loader: with 3, a loader sends at most three requests and
     * is forced done on the fourth pass.
     */
    private static final int MAX_REPORT_TIME = 3;

    /**
     * These flags mean done, not strictly succeeded: they also become true once the attempt cap is
     * reached, which is what ends the recursion in getAllConfigure.
     */
    private boolean mGetStyleSuccess = false;
    private boolean mGetHasRechargeActivitySuccess = false;

    /**
     * Attempt counters, raised before each request so that null and rejected responses both count
     * toward MAX_REPORT_TIME.
     */
    private int mGetStyleTime = 0;
    private int mGetHasRechargeActivityTime = 0;
    /**
     * Set at the start of the first call, so the virtual-dial and first-choice requests go out at
     * most once per instance, whatever their outcome.
     */
    private boolean mHasCallCanDialVirtual = false;
    private boolean mGotRechargeFirstChoiceConfigure = false;

    /**
     * Each pass skips loaders already done. getStyle runs before canDialVirtual in the same first
     * pass, so HIDE_MONEY only reflects the server if that first getStyle call succeeded.
     */
    public void getAllConfigure() {
        if (!mGetStyleSuccess) {
            getStyle();
        }
        if (!mGetHasRechargeActivitySuccess) {
            getHasRechargeActivity();
        }
        if (!mHasCallCanDialVirtual) {
            canDialVirtual();
        }
        if (!mGotRechargeFirstChoiceConfigure) {
            getRechargeFirstChoice();
        }
        // Depth is bounded because each loader in this condition is done within MAX_REPORT_TIME +
        // 1 passes. For example, if the recharge request fails every time, passes one to three
        // each send a request and pass four forces the flag true, so no further call follows. The
        // first-choice flag is left out because it is set on the first call anyway.
        if (!mGetStyleSuccess || !mGetHasRechargeActivitySuccess || !mHasCallCanDialVirtual) {
            getAllConfigure();
        }
    }

    private void getStyle() {
        // Cap reached: marked done without applying any settings, so ConfigurationCenter keeps the
        // style values it already held.
        if (mGetStyleTime >= MAX_REPORT_TIME) {
            mGetStyleSuccess = true;
            return;
        }
        mGetStyleTime++;

        PcCfg.GetStyleRequest.Builder builder = PcCfg.GetStyleRequest.newBuilder();
        builder.setBaseRequest(ApiUtil.getBaseRequest());
        PcCfg.GetStyleResponse rsp = ApiUtil.requestHttps(builder.build(), PcCfg.GetStyleResponse.class);
        // A null or rejected response leaves mGetStyleSuccess false, so the next pass of
        // getAllConfigure tries again.
        if (rsp == null || !ApiUtil.checkResponse(rsp.getBaseResponse())) {
            return;
        }
        int style = rsp.getStyle();
        // style 为 0 时单列，否则双列
        ConfigurationCenter.SPAN_COUNT = (0 == style) ? 1 : 2;

        // 是否隐藏金币入口
        ConfigurationCenter.HIDE_MONEY = rsp.getHideMoney();

        // 是否隐藏私房录像
        ConfigurationCenter.HIDE_VIDEO = rsp.getHideVideo();
        Logger.i(TAG + "::getStyle style = " + style + " ,hideMoney = " + ConfigurationCenter.HIDE_MONEY + " ,hideVideo = " + ConfigurationCenter.HIDE_VIDEO);

        mGetStyleSuccess = true;
    }


    /***
     * 得到是否有充值活动
     */
    private void getHasRechargeActivity() {
        if (mGetHasRechargeActivityTime >= MAX_REPORT_TIME) {
            mGetHasRechargeActivitySuccess = true;
            return;
        }
        mGetHasRechargeActivityTime++;
        PcRecharge.HasRechargeActivityRequest.Builder builder = PcRecharge.HasRechargeActivityRequest.newBuilder();
        builder.setBaseRequest(ApiUtil.getBaseRequest());
        PcRecharge.HasRechargeActivityResponse rsp = ApiUtil.requestHttps(builder.build(), PcRecharge.HasRechargeActivityResponse.class);
        // A null or error response leaves the flag false so the next pass retries.
        if (rsp == null || !ApiUtil.checkResponse(rsp.getBaseResponse())) {
            return;
        }
        ConfigurationCenter.mHasActivity = rsp.getHasActivity();
        ConfigurationCenter.mActivityIcon = rsp.getIcon();
        Logger.d(TAG + "::getHasRechargeActivity mHasActivity = " + rsp.getHasActivity() + " icon = " + rsp.getIcon());
        mGetHasRechargeActivitySuccess = true;
    }

    /**
     * 是否可以拨打虚拟电话
     */
    private void canDialVirtual() {
        // The flag is set before the HIDE_MONEY check, so hidden money also counts as handled and
        // the request is never retried.
        mHasCallCanDialVirtual = true;
        Logger.i(TAG + "::canDialVirtual");
        if (ConfigurationCenter.HIDE_MONEY) {
            return;
        }
        Observable.create(new ObservableOnSubscribe<PcCfg.CanDialVirtualResponse>() {
            @Override
            public void subscribe(ObservableEmitter<PcCfg.CanDialVirtualResponse> e) throws Exception {
                // If the network check fails or the response is null or rejected, the emitter
                // returns without calling onNext, so no VirtualCallHelper is started.
                if (!RxResponseHelper.checkNetWork(e)) {
                    return;
                }

                PcCfg.CanDialVirtualRequest.Builder builder = PcCfg.CanDialVirtualRequest.newBuilder();
                builder.setBaseRequest(ApiUtil.getBaseRequest());
                PcCfg.CanDialVirtualResponse rsp =
                        ApiUtil.requestHttps(builder.build(), PcCfg.CanDialVirtualResponse.class);

                if (rsp == null || !ApiUtil.checkResponse(rsp.getBaseResponse())) {
                    return;
                }
                e.onNext(rsp);
                e.onComplete();
            }
        }).compose(new SchedulerProvider().<PcCfg.CanDialVirtualResponse>applySchedulers())
                .subscribe(new BaseObserver<PcCfg.CanDialVirtualResponse>(null) {
                    @Override
                    public void onNext(PcCfg.CanDialVirtualResponse response) {
                        Logger.d(TAG + "::CanDialVirtual success");
                        // The server's dial permission and duration go straight into a new
                        // VirtualCallHelper, which is started only on a valid response.
                        new VirtualCallHelper(response.getCanDialVirtual(), response.getDuration()).start();
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        Logger.w(TAG + "::CanDialVirtual onError code = " + ((BaseError) e).code);
                    }
                });
    }
    /**
     * 获取充值首选配置
     */
    private void getRechargeFirstChoice() {
        // Set before the request, so this loader runs once per instance and a failure is only
        // logged, never retried.
        mGotRechargeFirstChoiceConfigure = true;

        Observable.create(new ObservableOnSubscribe<PcCfg.GetRechargeFirstChoiceConfigResponse>() {
            @Override
            public void subscribe(ObservableEmitter<PcCfg.GetRechargeFirstChoiceConfigResponse> e) throws Exception {
                if (!RxResponseHelper.checkNetWork(e)) {
                    return;
                }

                PcCfg.GetRechargeFirstChoiceConfigRequest.Builder builder =
                        PcCfg.GetRechargeFirstChoiceConfigRequest.newBuilder();
                builder.setBaseRequest(ApiUtil.getBaseRequest());
                PcCfg.GetRechargeFirstChoiceConfigResponse rsp =
                        ApiUtil.requestHttps(
                                builder.build(),
                                PcCfg.GetRechargeFirstChoiceConfigResponse.class);

                if (rsp == null || !ApiUtil.checkResponse(rsp.getBaseResponse())) {
                    return;
                }
                e.onNext(rsp);
                e.onComplete();
            }
        }).compose(new SchedulerProvider().<PcCfg.GetRechargeFirstChoiceConfigResponse>applySchedulers())
                .subscribe(new BaseObserver<PcCfg.GetRechargeFirstChoiceConfigResponse>(null) {
                    @Override
                    public void onNext(PcCfg.GetRechargeFirstChoiceConfigResponse response) {
                        Logger.d(TAG + "::GetRechargeFirstChoiceConfig success");
                        Logger.i(TAG + "::coinsChoice = " + response.getCoinsChoice()
                                + " diamondsChoice = " + response.getDiamondsChoice());
                        // Stored only after a valid response; on failure the static choices keep
                        // their previous values.
                        ConfigurationCenter.sCoinsChoice = response.getCoinsChoice();
                        ConfigurationCenter.sDiamondsChoice = response.getDiamondsChoice();
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        Logger.w(TAG + "::GetRechargeFirstChoiceConfig onError code = " + ((BaseError) e).code);
                    }
                });
    }
}
