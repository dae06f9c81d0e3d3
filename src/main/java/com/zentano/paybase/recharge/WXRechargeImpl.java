/*
 * Handles the WX payment channel on the shared thread service. asyncNewPayOrder builds an order
 * request from the caller's values and sends it through rechargeApi. On success it gives the
 * callback the fields needed to start payment. asyncGetPayResult reads ids and coins type from a
 * params map and queries the order's state, money and coins. Both report -1 when offline, the
 * server's code on rejection, and 0 on success. A null response becomes -1 for orders but -2 for
 * results.
 */
package com.zentano.paybase.recharge;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.zentano.paybase.recharge.api.IWXRechargeApi;
import com.zentano.paybase.recharge.api.WXRechargeApiImpl;
import com.zentano.pccommon.CommonServiceManager;
import com.zentano.pccommon.param.OnOperationCallback;
import com.zentano.pccommon.service.IThreadService;
import com.zentano.pccommon.thread.ThreadResult;
import com.zentano.pccommon.thread.ThreadTask;
import com.zentano.pccommon.utils.ApiUtil;
import com.zentano.pclogger.Logger;
import com.zentano.pcproto.PcBase;
import com.zentano.pcproto.PcRecharge;

import java.util.HashMap;
import java.util.Map;

public class WXRechargeImpl implements IRechargeInterface {

    private static final String TAG = "WXRechargeImpl";

    /**
     * The API object is created once per channel handler and used by both calls.
     */
    private IWXRechargeApi rechargeApi = new WXRechargeApiImpl();

    @Override
    public void asyncNewPayOrder( long money, long coins, @NonNull String clientOrderId, int coinsType,
                                  String page, long touid, long activityId, long add, OnOperationCallback callback) {
        IThreadService asyncThread = CommonServiceManager.getService(CommonServiceManager.ServiceType.THREAD);
        asyncThread.execute(new ThreadTask<PcRecharge.NewRechargeWXOrderResponse>() {
            @Override
            public void beforeExecute() {
                ApiUtil.callbackBeforeOperation(callback);
            }

            @Override
            public ThreadResult<PcRecharge.NewRechargeWXOrderResponse> onExecute() {
                if (!ApiUtil.isNetworkConnected()) {
                    return new ThreadResult<>(-1, null, null);
                }
                PcRecharge.NewRechargeWXOrderRequest.Builder builder = PcRecharge.NewRechargeWXOrderRequest.newBuilder();
                builder.setBaseRequest(ApiUtil.getBaseRequest());
                builder.setMoney(money);
                builder.setCoins(coins);
                builder.setClientOrderId(clientOrderId);
                // Only 0 and 1 are sent, as in asyncRechargeCoinsCfg; any other coinsType leaves
                // the field at the builder default.
                if (coinsType == 1) {
                    builder.setCoinsTypeValue(1);
                } else if (coinsType == 0) {
                    builder.setCoinsTypeValue(0);
                }
                // page is set only when non-empty, so null and "" both leave the field unset.
                if (!TextUtils.isEmpty(page)) {
                    builder.setPage(page);
                }
                // The receiving user, activity and add values are always sent, including when they
                // are 0.
                builder.setToUserId(touid);
                builder.setActivityId(activityId);
                builder.setAdd(add);

                PcRecharge.NewRechargeWXOrderRequest request = builder.build();
                PcRecharge.NewRechargeWXOrderResponse response = rechargeApi.newWxPayOrder(request);
                // A null response uses -1, the same code as being offline, so the callback cannot
                // tell these two cases apart.
                if (response == null) {
                    return new ThreadResult<>(-1, null, null);
                }
                PcBase.BaseResponse baseResponse = response.getBaseResponse();
                if (!ApiUtil.checkResponse(baseResponse)) {
                    return new ThreadResult<>(baseResponse.getCodeValue(), baseResponse.getMessage(), null);
                }
                return new ThreadResult<>(0, null, response);
            }

            @Override
            public void onFinish(ThreadResult<PcRecharge.NewRechargeWXOrderResponse> result) {
                // With a null callback the result is dropped here, and nothing is reported.
                if (callback == null) {
                    return;
                }
                ApiUtil.callbackFinishOperation(result.getRetCode(), result.getRetMsg(), callback);
                if (!result.isRetSuccess()) {
                    return;
                }
                Logger.d("WWS", "NewWXPayOrderResponse result = " + result.getResult().toString());
                Map<String, Object> map = new HashMap<>();
                // Only a success reaches this line, and onExecute returns code 0 for success, so
                // "code" is 0 here.
                map.put("code", result.getRetCode());
                // These string keys are what callers read to start payment; renaming one breaks
                // every reader.
                map.put("appId", result.getResult().getAppId());
                map.put("partnerId", result.getResult().getPartnerId());
                map.put("prepayId", result.getResult().getPrepayId());
                map.put("package", result.getResult().getPackage());
                map.put("nonceStr", result.getResult().getNoncestr());
                map.put("timeStamp", result.getResult().getTimestamp());
                map.put("sign", result.getResult().getSign());
                map.put("orderId", result.getResult().getOrderId());
                callback.onSuccessResult(map);
            }
        }, true);
    }

    @Override
    public void asyncGetPayResult(HashMap<String, Object> params, OnOperationCallback callback) {
        IThreadService asyncThread = CommonServiceManager.getService(CommonServiceManager.ServiceType.THREAD);
		// params is read on the calling thread before the task starts, so a null map throws here.
		// The id values must be Strings and coins_type an Integer, or the casts throw
		// ClassCastException.
		final String tranId = params.get("transactionId") != null ? (String) params.get("transactionId") : null;
		final String orderId = params.get("orderId") != null ? (String) params.get("orderId") : null;
        // A missing coins_type becomes -1. The cast unboxes an Integer, so a Long value fails.
        final int coins_type = params.get("coins_type") != null ? (int) params.get("coins_type") : -1;

        asyncThread.execute(new ThreadTask<PcRecharge.GetRechargeWXOrderResultResponse>() {
            @Override
            public void beforeExecute() {
                ApiUtil.callbackBeforeOperation(callback);
            }

            @Override
            public ThreadResult<PcRecharge.GetRechargeWXOrderResultResponse> onExecute() {
                if (!ApiUtil.isNetworkConnected()) {
                    return new ThreadResult<>(-1, null, null);
                }
                PcRecharge.GetRechargeWXOrderResultRequest.Builder builder = PcRecharge.GetRechargeWXOrderResultRequest.newBuilder();
                builder.setBaseRequest(ApiUtil.getBaseRequest());
				// Each id is set only when present; with both absent the request carries just the
				// base request and coins type.
				if (tranId != null) {
					builder.setTransactionId(tranId);
				}

				if (orderId != null) {
					builder.setOrderId(orderId);
				}
				// Sent as given with no 0 or 1 filter, so a missing coins_type sends -1.
				builder.setCoinsTypeValue(coins_type);

                PcRecharge.GetRechargeWXOrderResultRequest request = builder.build();
                PcRecharge.GetRechargeWXOrderResultResponse response = rechargeApi.getWxPayResult(request);
                if (response == null) {
                    // A null response gives -2 here, unlike the -1 used for a null order response.
                    return new ThreadResult<>(-2, null, null);
                }
                PcBase.BaseResponse baseResponse = response.getBaseResponse();
                if (!ApiUtil.checkResponse(baseResponse)) {
                    return new ThreadResult<>(baseResponse.getCodeValue(), baseResponse.getMessage(), null);
                }
                return new ThreadResult<>(0, null, response);
            }

            @Override
            public void onFinish(ThreadResult<PcRecharge.GetRechargeWXOrderResultResponse> result) {
                if (callback == null) {
                    return;
                }

                ApiUtil.callbackFinishOperation(result.getRetCode(), result.getRetMsg(), callback);
                if (!result.isRetSuccess()) {
                    return;
                }
                // This single-argument call joins TAG and the message into one string.
                Logger.d(TAG + "GetWXPayResult onFinish result = " + result.getResult().toString());
                Map<String, Object> map = new HashMap<>();
                map.put("code", result.getRetCode());
                // The state is passed as its numeric enum value, not as an enum constant.
                map.put("state", result.getResult().getStateValue());
                map.put("money", result.getResult().getMoney());
                map.put("coins", result.getResult().getCoins());
                callback.onSuccessResult(map);
            }
        }, true);
    }
}
