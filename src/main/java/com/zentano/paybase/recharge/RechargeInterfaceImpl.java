/*
 * Implements the recharge center. Each query builds a cold Observable whose subscribe performs a
 * blocking request, so the work runs on whichever scheduler the subscriber chooses. Each query
 * then emits one response and completes. Coin config and balance go through rechargeApi, while the
 * two log queries call ApiUtil.requestHttps directly. Order creation and result polling are
 * forwarded unchanged to RechargeStrategy, which picks the channel handler by PayType.
 */
package com.zentano.paybase.recharge;

import android.support.annotation.NonNull;

import com.zentano.paybase.recharge.api.IRechargeApi;
import com.zentano.paybase.recharge.api.RechargeApiImpl;
import com.zentano.pccommon.param.OnOperationCallback;
import com.zentano.pccommon.utils.ApiUtil;
import com.zentano.pccommon.utils.RxResponseHelper;
import com.zentano.pcproto.PcCoins;
import com.zentano.pcproto.PcRecharge;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.util.HashMap;

/**
 * 充值中心接口的实现
 */
public class RechargeInterfaceImpl implements IRechargeCenterInterface {

    private static final String TAG = "RechargeInterfaceImpl";
    /**
     * Created per instance; PayBaseServiceImpl keeps a single RechargeInterfaceImpl, so calls made
     * through the service share this strategy and its channel handlers.
     */
    private RechargeStrategy rechargeStrategy = new RechargeStrategy();
    private IRechargeApi rechargeApi = new RechargeApiImpl();


    @Override
    public Observable<PcRecharge.GetRechargeCoinsConfigsResponse> asyncRechargeCoinsCfg(int coinsType) {
        // Nothing is sent until subscription, and each new subscription repeats the whole request.
        return Observable.create(new ObservableOnSubscribe<PcRecharge.GetRechargeCoinsConfigsResponse>() {
            @Override
            public void subscribe(ObservableEmitter<PcRecharge.GetRechargeCoinsConfigsResponse> e) throws Exception {
                // When the helper reports false, subscribe returns here without calling onNext or
                // onComplete itself.
                if (!RxResponseHelper.checkNetWork(e)) {
                    return;
                }
                PcRecharge.GetRechargeCoinsConfigsRequest.Builder builder =
                        PcRecharge.GetRechargeCoinsConfigsRequest.newBuilder();
                builder.setBaseRequest(ApiUtil.getBaseRequest());
                // Only 0 and 1 are copied. Any other value, for example 2, leaves the coins type
                // unset, so the request carries the builder default.
                switch (coinsType) {
                    case 1:
                        builder.setCoinsTypeValue(1);
                        break;
                    case 0:
                        builder.setCoinsTypeValue(0);
                        break;
                }
                PcRecharge.GetRechargeCoinsConfigsRequest request = builder.build();
                PcRecharge.GetRechargeCoinsConfigsResponse response = rechargeApi.getPayCoinsConfig(request);
                // Checks run in order: first whether a response arrived, then the status inside
                // its base response. The second check would read from a null response without the
                // first.
                if (!RxResponseHelper.checkResponse(response, e)) {
                    return;
                }
                if (!RxResponseHelper.checkBaseResponse(response.getBaseResponse(), e)) {
                    return;
                }
                // onNext then onComplete makes this a single-item stream; subscribers get exactly
                // one config response on success.
                e.onNext(response);
                e.onComplete();
            }
        });
    }

    @Override
    public Observable<PcCoins.GetNewCoinsLogsResponse> asyncGetCoinsLogs(int page) {
        return Observable.create(new ObservableOnSubscribe<PcCoins.GetNewCoinsLogsResponse>() {
            @Override
            public void subscribe(ObservableEmitter<PcCoins.GetNewCoinsLogsResponse> e) throws Exception {
                if (!RxResponseHelper.checkNetWork(e)) {
                    return;
                }
                PcCoins.GetNewCoinsLogsRequest.Builder builder = PcCoins.GetNewCoinsLogsRequest.newBuilder();
                builder.setBaseRequest(ApiUtil.getBaseRequest());
                // The page number is sent as given, without a range check.
                builder.setPage(page);
                // Unlike the config and balance queries, this goes straight through
                // ApiUtil.requestHttps instead of rechargeApi.
                PcCoins.GetNewCoinsLogsResponse response = ApiUtil.requestHttps(
                        builder.build(), PcCoins.GetNewCoinsLogsResponse.class);
                if (!RxResponseHelper.checkResponse(response, e)) {
                    return;
                }
                if (!RxResponseHelper.checkBaseResponse(response.getBaseResponse(), e)) {
                    return;
                }
                e.onNext(response);
                e.onComplete();
            }
        });
    }

    @Override
    public Observable<PcCoins.GetDiamondLogsResponse> asyncGetDiamonLogs(int page) {
        return Observable.create(new ObservableOnSubscribe<PcCoins.GetDiamondLogsResponse>() {
            @Override
            public void subscribe(ObservableEmitter<PcCoins.GetDiamondLogsResponse> e) throws Exception {
                if (!RxResponseHelper.checkNetWork(e)) {
                    return;
                }
                PcCoins.GetDiamondLogsRequest.Builder builder = PcCoins.GetDiamondLogsRequest.newBuilder();
                builder.setBaseRequest(ApiUtil.getBaseRequest());
                // Same page handling as the coin logs query, but it requests diamond logs and gets
                // a diamond log response type.
                builder.setPage(page);
                PcCoins.GetDiamondLogsResponse response = ApiUtil.requestHttps(
                        builder.build(), PcCoins.GetDiamondLogsResponse.class);
                if (!RxResponseHelper.checkResponse(response, e)) {
                    return;
                }
                if (!RxResponseHelper.checkBaseResponse(response.getBaseResponse(), e)) {
                    return;
                }
                e.onNext(response);
                e.onComplete();
            }
        });
    }

    @Override
    public Observable<PcCoins.CheckBalanceResponse> asyncCheckBalance() {
        return Observable.create(new ObservableOnSubscribe<PcCoins.CheckBalanceResponse>() {
            @Override
            public void subscribe(ObservableEmitter<PcCoins.CheckBalanceResponse> e) throws Exception {
                if (!RxResponseHelper.checkNetWork(e)) {
                    return;
                }
				PcCoins.CheckBalanceRequest.Builder builder = PcCoins.CheckBalanceRequest.newBuilder();
				builder.setBaseRequest(ApiUtil.getBaseRequest());
                PcCoins.CheckBalanceRequest request = builder.build();

				// Balance goes through rechargeApi, like the coin config query. It takes no
				// parameters beyond the base request.
				PcCoins.CheckBalanceResponse response = rechargeApi.checkBalance(request);

				if (!RxResponseHelper.checkResponse(response, e)) {
                    return;
                }
                if (!RxResponseHelper.checkBaseResponse(response.getBaseResponse(), e)) {
                    return;
                }
                e.onNext(response);
                e.onComplete();
            }
        });
    }

    /**
     * Returns at once. The outcome arrives only through the callback, and only for a PayType that
     * has a handler.
     */
    @Override
    public void asyncNewPayOrder( long money, long coins, @NonNull String clientOrderId, int coinsType, PayType payType,
                                  String page, long touid, long activityId, long add, OnOperationCallback callback) {
        rechargeStrategy.dispatchNewPayOrder( money, coins, clientOrderId, coinsType, payType,
                page, touid, activityId, add, callback);
    }

    @Override
    public void asyncGetPayResult(PayType payType, HashMap<String, Object> params, OnOperationCallback callback) {
        // params is passed through untouched; the channel handler decides which keys it reads.
        rechargeStrategy.dispatchPayResult(payType, params, callback);
    }

}
