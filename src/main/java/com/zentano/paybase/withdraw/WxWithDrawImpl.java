/*
 * Sends withdrawal-related requests to a server and delivers the outcome in two styles. The first
 * two methods hand a ThreadTask to a thread service looked up for the callback. In that task,
 * beforeExecute notifies the callback, and onExecute makes the blocking request and wraps it in a
 * ThreadResult. That result holds -1 for no network or no response, the server's code and message
 * when the base response fails its check, or 0 with the response otherwise. onFinish then passes
 * code and message to the callback. The other methods return Observables whose subscribe body
 * builds the request, calls the server and emits one response then completes, but only when both
 * response checks pass.
 */
package com.zentano.paybase.withdraw;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.zentano.paybase.withdraw.api.IWithDrawApi;
import com.zentano.paybase.withdraw.api.WithDrawApiImpl;
import com.zentano.pccommon.CommonServiceManager;
import com.zentano.pccommon.param.OnOperationCallback;
import com.zentano.pccommon.service.IThreadService;
import com.zentano.pccommon.thread.ThreadResult;
import com.zentano.pccommon.thread.ThreadTask;
import com.zentano.pccommon.utils.ApiUtil;
import com.zentano.pccommon.utils.RxResponseHelper;
import com.zentano.pclogger.Logger;
import com.zentano.pcproto.PcBase.BaseResponse;
import com.zentano.pcproto.PcWithdraw.GetAliPayWithdrawBountyResultRequest;
import com.zentano.pcproto.PcWithdraw.GetAliPayWithdrawBountyResultResponse;
import com.zentano.pcproto.PcWithdraw.GetWXWithDrawResultRequest;
import com.zentano.pcproto.PcWithdraw.GetWXWithDrawResultResponse;
import com.zentano.pcproto.PcWithdraw.GetWithDrawInfoRequest;
import com.zentano.pcproto.PcWithdraw.GetWithdrawBountyInfoRequest;
import com.zentano.pcproto.PcWithdraw.GetWithdrawBountyInfoResponse;
import com.zentano.pcproto.PcWithdraw.GetWithdrawInfoResponse;
import com.zentano.pcproto.PcWithdraw.WithDrawAliPayMoneyRequest;
import com.zentano.pcproto.PcWithdraw.WithDrawAliPayMoneyResponse;
import com.zentano.pcproto.PcWithdraw.WithDrawWxMoenyRequest;
import com.zentano.pcproto.PcWithdraw.WithDrawWxMoenyResponse;
import com.zentano.pcproto.PcWithdraw.WithdrawAliPayBountyRequest;
import com.zentano.pcproto.PcWithdraw.WithdrawAliPayBountyResponse;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.util.HashMap;
import java.util.Map;

/**
 * The api field is used only by asyncGetWithDrawInfo and asyncwithDrawAliPayMoney; every other
 * method calls ApiUtil.requestHttps directly.
 */
public class WxWithDrawImpl implements IWithDraw {
    private static final String TAG = "WxWithDrawImpl";

    private IWithDrawApi api;

    public WxWithDrawImpl() {
        this.api = new WithDrawApiImpl();
    }

    @Override
    public void asyncWithDrawMoney(final long coins, final long reserved, final OnOperationCallback callback) {
        // The thread service is looked up with the callback; when none comes back the method
        // returns before any task is scheduled.
        IThreadService threadService = CommonServiceManager.getThreadService(callback);
        if (threadService == null) {
            return;
        }

        threadService.execute(new ThreadTask<WithDrawWxMoenyResponse>() {
            @Override
            public void beforeExecute() {
                ApiUtil.callbackBeforeOperation(callback);
            }

            @Override
            public ThreadResult<WithDrawWxMoenyResponse> onExecute() {
                // Having no network and getting a null response both map to code -1 with no
                // message, so a callback cannot tell them apart by code alone.
                if (!ApiUtil.isNetworkConnected()) {
                    return new ThreadResult<>(-1, null, null);
                }
                WithDrawWxMoenyRequest.Builder builder = WithDrawWxMoenyRequest.newBuilder();
                builder.setBaseRequest(ApiUtil.getBaseRequest());
                builder.setCoins(coins);

                WithDrawWxMoenyResponse response = ApiUtil.requestHttps(builder.build(), WithDrawWxMoenyResponse.class);
                if (response == null) {
                    return new ThreadResult<>(-1, null, null);
                }

                BaseResponse baseResponse = response.getBaseResponse();
                // A failed base-response check carries the server's own code value and message
                // into the result instead of -1, so the callback sees the server's reason.
                if (!ApiUtil.checkResponse(baseResponse)) {
                    return new ThreadResult<>(baseResponse.getCodeValue(), baseResponse.getMessage(), null);
                }
                return new ThreadResult<>(0, null, response);
            }

            @Override
            public void onFinish(ThreadResult<WithDrawWxMoenyResponse> result) {
                // With no callback, onFinish does nothing at all, including the logging below.
                if (callback == null) {
                    return;
                }

                // The callback gets code and message before the success test, so it is notified on
                // failure as well as on success.
                ApiUtil.callbackFinishOperation(result.getRetCode(), result.getRetMsg(), callback);

                if (!result.isRetSuccess()) {
                    return;
                }
                // On success the amount and state value are gathered into a map that is only
                // written to the log; the callback is not given them.
                Map<String, Object> map = new HashMap<>();
                map.put("amount", result.getResult().getAmount());
                map.put("withDrawState", result.getResult().getStateValue());
                Logger.i(TAG + "::WithDrawWxMoeny map = " + map);
            }
        });
    }


    @Override
    public void asyncGetWithDrawResult(final long tradeNo, final OnOperationCallback callback) {
        IThreadService threadService = CommonServiceManager.getThreadService(callback);
        if (threadService == null) {
            return;
        }

        threadService.execute(new ThreadTask<GetWXWithDrawResultResponse>() {
            @Override
            public void beforeExecute() {
                ApiUtil.callbackBeforeOperation(callback);
            }

            @Override
            public ThreadResult<GetWXWithDrawResultResponse> onExecute() {
                if (!ApiUtil.isNetworkConnected()) {
                    return new ThreadResult<>(-1, null, null);
                }
                GetWXWithDrawResultRequest.Builder builder = GetWXWithDrawResultRequest.newBuilder();
                builder.setBaseRequest(ApiUtil.getBaseRequest());
                // The numeric trade number is sent as its decimal string; for example, 12345
                // becomes "12345".
                builder.setPartnerTradeNo(String.valueOf(tradeNo));

                GetWXWithDrawResultResponse response = ApiUtil.requestHttps(builder.build(), GetWXWithDrawResultResponse.class);
                if (response == null) {
                    return new ThreadResult<>(-1, null, null);
                }

                BaseResponse baseResponse = response.getBaseResponse();
                if (!ApiUtil.checkResponse(baseResponse)) {
                    return new ThreadResult<>(baseResponse.getCodeValue(), baseResponse.getMessage(), null);
                }
                return new ThreadResult<>(0, null, response);
            }

            @Override
            public void onFinish(ThreadResult<GetWXWithDrawResultResponse> result) {
                if (callback == null) {
                    return;
                }

                ApiUtil.callbackFinishOperation(result.getRetCode(), result.getRetMsg(), callback);

                if (!result.isRetSuccess()) {
                    return;
                }
                // Only the state value is logged, under the key "data".
                Map<String, Object> map = new HashMap<>();
                map.put("data", result.getResult().getStateValue());
                Logger.i(TAG + "::GetWXWithDrawResult map = " + map);
            }
        });
    }

    @Override
    public Observable<GetWithdrawInfoResponse> asyncGetWithDrawInfo() {
        return Observable.create(new ObservableOnSubscribe<GetWithdrawInfoResponse>() {
            @Override
            public void subscribe(ObservableEmitter<GetWithdrawInfoResponse> emitter) throws Exception {
                GetWithDrawInfoRequest.Builder builder = GetWithDrawInfoRequest.newBuilder();
                builder.setBaseRequest(ApiUtil.getBaseRequest());
                GetWithDrawInfoRequest request = builder.build();
                GetWithdrawInfoResponse withDrawInfoRequest = api.getWithDrawInfoRequest(request);

                // The helpers are given the emitter; when a helper returns false, this body
                // returns without calling onNext or onComplete.
                if (!RxResponseHelper.checkResponse(withDrawInfoRequest, emitter)) {
                    return;
                }

                // The base response is read only after the response itself has passed the null
                // check above.
                if (!RxResponseHelper.checkBaseResponse(withDrawInfoRequest.getBaseResponse(), emitter)) {
                    return;
                }
                emitter.onNext(withDrawInfoRequest);
                emitter.onComplete();
            }
        });
    }

    @Override
    public Observable<WithDrawAliPayMoneyResponse> asyncwithDrawAliPayMoney(final String payeeAccount,
                                                                             final String payeeRealName,
                                                                             final long money, final long coins,
                                                                             final double poundage, final double withdraw,
                                                                             final String clientOrderId, final int coinsType) {
        return Observable.create(new ObservableOnSubscribe<WithDrawAliPayMoneyResponse>() {
            @Override
            public void subscribe(ObservableEmitter<WithDrawAliPayMoneyResponse> emitter) throws Exception {
                WithDrawAliPayMoneyRequest.Builder builder = WithDrawAliPayMoneyRequest.newBuilder();
                builder.setBaseRequest(ApiUtil.getBaseRequest());
                builder.setPayeeAccount(payeeAccount);
                builder.setPayeeRealName(payeeRealName);
                builder.setMoney(money);
                builder.setCoins(coins);
                builder.setPoundage(poundage);
                builder.setWithdraw(withdraw);
                builder.setClientOrderId(clientOrderId);
                // Only coinsType 0 or 1 is copied into the request; any other value, such as 2,
                // leaves the field at the builder's default.
                if (coinsType == 1) {
                    builder.setCoinsTypeValue(1);
                } else if (coinsType == 0) {
                    builder.setCoinsTypeValue(0);
                }

                WithDrawAliPayMoneyRequest request = builder.build();

                // Goes through api, whose implementation of this call forwards to
                // ApiUtil.requestHttps.
                WithDrawAliPayMoneyResponse response = api.withDrawAliPayMoneyRequest(request);
                if (!RxResponseHelper.checkResponse(response, emitter)) {
                    return;
                }

                if (!RxResponseHelper.checkBaseResponse(response.getBaseResponse(), emitter)) {
                    return;
                }

                emitter.onNext(response);
                emitter.onComplete();
            }
        });
    }

    @Override
    public Observable<GetWithdrawBountyInfoResponse> getWithdrawBountyInfo() {
        return Observable.create(new ObservableOnSubscribe<GetWithdrawBountyInfoResponse>() {
            @Override
            public void subscribe(ObservableEmitter<GetWithdrawBountyInfoResponse> emitter) throws Exception {
                // checkNetWork is given the emitter; on false this body stops before building or
                // sending the request.
                if (!RxResponseHelper.checkNetWork(emitter)) {
                    return;
                }

                GetWithdrawBountyInfoRequest.Builder builder = GetWithdrawBountyInfoRequest.newBuilder();
                builder.setBaseRequest(ApiUtil.getBaseRequest());
                GetWithdrawBountyInfoResponse response = ApiUtil.requestHttps(builder.build(), GetWithdrawBountyInfoResponse.class);

                if (!RxResponseHelper.checkResponse(response, emitter)) {
                    return;
                }

                if (!RxResponseHelper.checkBaseResponse(response.getBaseResponse(), emitter)) {
                    return;
                }

                emitter.onNext(response);
                emitter.onComplete();
            }
        });
    }

    @Override
    public Observable<WithdrawAliPayBountyResponse> getWithdrawAliPayBounty(@NonNull final String payeeAccount,
                                                                            @NonNull final String payeeRealName,
                                                                            final long money,
                                                                            @NonNull final String clientOrderId) {
        return Observable.create(new ObservableOnSubscribe<WithdrawAliPayBountyResponse>() {
            @Override
            public void subscribe(ObservableEmitter<WithdrawAliPayBountyResponse> emitter) throws Exception {
                if (!RxResponseHelper.checkNetWork(emitter)) {
                    return;
                }

                WithdrawAliPayBountyRequest.Builder builder = WithdrawAliPayBountyRequest.newBuilder();
                builder.setBaseRequest(ApiUtil.getBaseRequest());
                if (!TextUtils.isEmpty(payeeAccount)) {
                    builder.setPayeeAccount(payeeAccount);
                }
                if (!TextUtils.isEmpty(payeeRealName)) {
                    builder.setPayeeRealName(payeeRealName);
                }
                // money is set unconditionally, whatever its value.
                builder.setMoney(money);
                if (!TextUtils.isEmpty(clientOrderId)) {
                    builder.setClientOrderId(clientOrderId);
                }

                WithdrawAliPayBountyResponse response = ApiUtil.requestHttps(builder.build(), WithdrawAliPayBountyResponse.class);
                if (!RxResponseHelper.checkResponse(response, emitter)) {
                    return;
                }

                if (!RxResponseHelper.checkBaseResponse(response.getBaseResponse(), emitter)) {
                    return;
                }

                emitter.onNext(response);
                emitter.onComplete();
            }
        });
    }

    @Override
    public Observable<GetAliPayWithdrawBountyResultResponse> getAliPayWithdrawBountyResult(@NonNull final String orderId) {
        return Observable.create(new ObservableOnSubscribe<GetAliPayWithdrawBountyResultResponse>() {
            @Override
            public void subscribe(ObservableEmitter<GetAliPayWithdrawBountyResultResponse> emitter) throws Exception {
                if (!RxResponseHelper.checkNetWork(emitter)) {
                    return;
                }

                GetAliPayWithdrawBountyResultRequest.Builder builder = GetAliPayWithdrawBountyResultRequest.newBuilder();
                builder.setBaseRequest(ApiUtil.getBaseRequest());
                if (!TextUtils.isEmpty(orderId)) {
                    builder.setOrderId(orderId);
                }

                GetAliPayWithdrawBountyResultResponse response = ApiUtil.requestHttps(builder.build(),
                        GetAliPayWithdrawBountyResultResponse.class);
                if (!RxResponseHelper.checkResponse(response, emitter)) {
                    return;
                }

                if (!RxResponseHelper.checkBaseResponse(response.getBaseResponse(), emitter)) {
                    return;
                }

                emitter.onNext(response);
                emitter.onComplete();
            }
        });
    }
}
