/*
 * Loads startup configuration from the server and stores it in static fields that other classes
 * read: the home list column count and two hide flags, the recharge activity flag and icon, and
 * the virtual-call setup. getAllConfigure issues the style and recharge requests on the calling
 * thread and repeats until each has succeeded or used up MAX_REPORT_TIME attempts. The
 * virtual-call check is started only once and finishes asynchronously.
 */
package com.zentano.sutang.home;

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

public class ConfigureCenter {
    private static final String TAG = "ConfigureCenter";
    /**
     * These success flags also serve as give-up flags: when attempts run out they are set true as
     * well, which lets getAllConfigure stop.
     */
    private boolean mGetStyleSuccess = false;
    private boolean mGetHasRechargeActivitySuccess = false;
    private static final int MAX_REPORT_TIME = 3;
    private int mGetStyleTime = 0;
    private int mGetHasRechargeActivityTime = 0;
    /**
     * Set before the virtual-call request is sent, not when it answers, so that request goes out
     * only once per instance.
     */
    private boolean mHasCallCanDialVirtual = false;

    public ConfigureCenter() {

    }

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
        // Worked case: if style requests always fail, getStyle sends requests on passes 1 to 3 and
        // marks itself done on pass 4, so the recursion ends after four calls.
        if (!mGetStyleSuccess || !mGetHasRechargeActivitySuccess || !mHasCallCanDialVirtual) {
            getAllConfigure();
        }
    }

    private void getStyle() {
        if (mGetStyleTime >= MAX_REPORT_TIME) {
            mGetStyleSuccess = true;
            return;
        }
        mGetStyleTime++;
        PcCfg.GetStyleRequest.Builder builder = PcCfg.GetStyleRequest.newBuilder();
        builder.setBaseRequest(ApiUtil.getBaseRequest());
        // requestHttps returns the response object directly, so this call waits on the caller's
        // thread.
        PcCfg.GetStyleResponse response = ApiUtil
                .requestHttps(builder.build(), PcCfg.GetStyleResponse.class);
        // A missing or rejected response leaves mGetStyleSuccess false, so the next pass retries.
        if (response == null || !ApiUtil.checkResponse(response.getBaseResponse())) {
            return;
        }
        int style = response.getStyle();
        // Style 0 gives a one-column home list; any other value gives two columns.
        HomeFragment.SPAN_COUNT = (style == 0 ? 1 : 2);
        ConfigurationCenter.HIDE_MONEY = response.getHideMoney();
        ConfigurationCenter.HIDE_VIDEO = response.getHideVideo();
        Logger.i(TAG + "::getStyle style = " + style
                + " ,hideMoney = " + ConfigurationCenter.HIDE_MONEY
                + " ,hideVideo = " + ConfigurationCenter.HIDE_VIDEO);
        mGetStyleSuccess = true;
    }

    private void getHasRechargeActivity() {
        if (mGetHasRechargeActivityTime >= MAX_REPORT_TIME) {
            mGetHasRechargeActivitySuccess = true;
            return;
        }
        mGetHasRechargeActivityTime++;
        PcRecharge.HasRechargeActivityRequest.Builder builder = PcRecharge.HasRechargeActivityRequest.newBuilder();
        builder.setBaseRequest(ApiUtil.getBaseRequest());
        PcRecharge.HasRechargeActivityResponse response = ApiUtil
                .requestHttps(builder.build(), PcRecharge.HasRechargeActivityResponse.class);
        // Only a null response causes a retry here; any returned body is stored and ends the
        // retries.
        if (response == null) {
            return;
        }
        HomeFragment.mHasActivity = response.getHasActivity();
        HomeFragment.mActivityIcon = response.getIcon();
        Logger.d(TAG + "::getHasRechargeActivity mHasActivity = " + response.getHasActivity()
                + " icon = " + response.getIcon());
        mGetHasRechargeActivitySuccess = true;
    }

    private void canDialVirtual() {
        mHasCallCanDialVirtual = true;
        Logger.i(TAG + "::canDialVirtual");
        // Reads HIDE_MONEY as last set by getStyle; because getStyle runs first in each pass, a
        // successful first style request decides whether this check is skipped.
        if(ConfigurationCenter.HIDE_MONEY){
            return;
        }
        Observable.create(new ObservableOnSubscribe<PcCfg.CanDialVirtualResponse>() {
            @Override
            public void subscribe(ObservableEmitter<PcCfg.CanDialVirtualResponse> emitter)
                    throws Exception {
                // Returns early when the network check fails, and also on a rejected response,
                // without emitting anything, so no VirtualCallHelper is started.
                if (!RxResponseHelper.checkNetWork(emitter)) return;
                PcCfg.CanDialVirtualRequest.Builder builder = PcCfg.CanDialVirtualRequest.newBuilder();
                builder.setBaseRequest(ApiUtil.getBaseRequest());
                PcCfg.CanDialVirtualResponse pcResponse = ApiUtil
                        .requestHttps(builder.build(), PcCfg.CanDialVirtualResponse.class);
                if (pcResponse == null || !ApiUtil.checkResponse(pcResponse.getBaseResponse())) {
                    return;
                }
                emitter.onNext(pcResponse);
                emitter.onComplete();
            }
        }).compose(new SchedulerProvider<PcCfg.CanDialVirtualResponse>().applySchedulers())
                .subscribe(new BaseObserver<PcCfg.CanDialVirtualResponse>(null) {
                    @Override
                    public void onNext(PcCfg.CanDialVirtualResponse response) {
                        Logger.d(TAG + "::CanDialVirtual success");
                        // Starts a VirtualCallHelper with the server's permission flag and
                        // duration.
                        new VirtualCallHelper(response.getCanDialVirtual(), response.getDuration()).start();
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        Logger.w(TAG + "::CanDialVirtual onError code = " + ((BaseError) e).code);
                    }
                });
    }
}
