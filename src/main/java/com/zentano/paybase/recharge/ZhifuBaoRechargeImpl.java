/*
 * Creates and polls ZhifuBao recharge orders asynchronously: each public method queues a
 * ThreadTask on the THREAD service, which reports start to the callback, builds a request, sends
 * it through rechargeApi and folds the outcome into a ThreadResult. The outcome is folded into a
 * code: -1 when offline, the server's code and message when checkResponse rejects the base
 * response, and 0 with the response on success. onFinish passes the code and message to the
 * callback. Only a result that passes isRetSuccess also produces a map of response fields for
 * onSuccessResult.
 */
package com.zentano.paybase.recharge;

import android.text.TextUtils;

import com.zentano.paybase.recharge.api.IZhifuBaoRechargeApi;
import com.zentano.paybase.recharge.api.ZhifuBaoApiImpl;
import com.zentano.pccommon.CommonServiceManager;
import com.zentano.pccommon.param.OnOperationCallback;
import com.zentano.pccommon.service.IThreadService;
import com.zentano.pccommon.thread.ThreadResult;
import com.zentano.pccommon.thread.ThreadTask;
import com.zentano.pccommon.utils.ApiUtil;
import com.zentano.pcproto.PcBase;
import com.zentano.pcproto.PcRecharge;

import java.util.HashMap;
import java.util.Map;

public class ZhifuBaoRechargeImpl implements IRechargeInterface {

    /**
     * Transport used by both tasks; it is set once in the constructor to a ZhifuBaoApiImpl, so
     * every request ends in ApiUtil.requestHttps.
     */
    private IZhifuBaoRechargeApi rechargeApi;

    public ZhifuBaoRechargeImpl() {
        rechargeApi = new ZhifuBaoApiImpl();
    }

    /**
     * Starts a new order; the arguments are captured as finals and copied into the request inside
     * the task, and a null callback skips everything in onFinish.
     */
    @Override
    public void asyncNewPayOrder(final long money, final long coins, final String qid, final int coins_type, final String page, final long toUserId, final long activityId, final long add, final OnOperationCallback callback) {
        CommonServiceManager.getService(CommonServiceManager.ServiceType.THREAD).execute(new ThreadTask<PcRecharge.NewRechargeAliOrderResponse>() {
            @Override
            public void beforeExecute() {
                ApiUtil.callbackBeforeOperation(callback);
            }

            @Override
            public ThreadResult<PcRecharge.NewRechargeAliOrderResponse> onExecute() {
                // Checked before any request is built, so an offline device yields code -1 with no
                // message and no response, and the server is never contacted.
                if (!ApiUtil.isNetworkConnected()) {
                    return new ThreadResult<>(-1, null, null);
                }

                //构造命令对象
                PcRecharge.NewRechargeAliOrderRequest.Builder builder = PcRecharge.NewRechargeAliOrderRequest.newBuilder();
                builder.setBaseRequest(ApiUtil.getBaseRequest());
                builder.setMoney(money);
                builder.setCoins(coins);
                builder.setClientOrderId(qid);
                // Only 1 and 0 are copied into the request; any other coins_type, such as 2,
                // leaves the field unset on the builder.
                if (coins_type == 1) {
                    builder.setCoinsTypeValue(1);
                } else if (coins_type == 0) {
                    builder.setCoinsTypeValue(0);
                }
                // TextUtils.isEmpty covers both null and "", so either kind of page is skipped
                // rather than set.
                if (!TextUtils.isEmpty(page)) {
                    builder.setPage(page);
                }
                builder.setToUserId(toUserId);
                builder.setActivityId(activityId);
                builder.setAdd(add);

                PcRecharge.NewRechargeAliOrderRequest request = builder.build();
                // 发送请求,获取返回
                PcRecharge.NewRechargeAliOrderResponse response = rechargeApi.newAliPayOrder(request);
                // A null response is reported with the same -1 as being offline, so callers cannot
                // tell the two apart by code alone.
                if (response == null) {
                    return new ThreadResult<>(-1, null, null);
                }

                PcBase.BaseResponse baseResponse = response.getBaseResponse();
                boolean success = ApiUtil.checkResponse(baseResponse);
                // On server-side rejection the base response's own code and message are passed
                // through unchanged, with no payload.
                if (!success) {
                    return new ThreadResult<>(baseResponse.getCodeValue(), baseResponse.getMessage(), null);
                }

                return new ThreadResult<>(0, null, response);
            }

            @Override
            public void onFinish(ThreadResult<PcRecharge.NewRechargeAliOrderResponse> threadResult) {
                // With no listener, neither the finish notice nor the result map is produced.
                if (callback == null) {
                    return;
                }
                // 通知用户数据执行结果
                ApiUtil.callbackFinishOperation(threadResult.getRetCode(), threadResult.getRetMsg(), callback);
                // Failures stop here after the finish notice, so the map below is only built from
                // a result that passed isRetSuccess.
                if (!threadResult.isRetSuccess()) {
                    return;
                }
                // The callback receives keys code, requestString and orderId; code is the
                // ThreadResult code, which is 0 on the success path of onExecute.
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("code", threadResult.getRetCode());
                map.put("requestString", threadResult.getResult().getRequestString());
                map.put("orderId", threadResult.getResult().getOrderId());
                callback.onSuccessResult(map);
            }
        });
    }

    /**
     * Queries an order's outcome. params may hold transactionId and orderId as String and
     * coins_type as Integer, each optional. A value of another type throws ClassCastException
     * here, before anything is queued.
     */
    @Override
    public void asyncGetPayResult(HashMap<String, Object> params, final OnOperationCallback callback) {
        IThreadService service = CommonServiceManager.getService(CommonServiceManager.ServiceType.THREAD);

        // Parameters are read on the calling thread before the task is queued
        Object transactionIdValue = params.get("transactionId");
        final String transactionId = transactionIdValue != null ? (String) transactionIdValue : null;

        Object orderIdValue = params.get("orderId");
        final String orderId = orderIdValue != null ? (String) orderIdValue : null;

        Object coinsTypeValue = params.get("coins_type");
        // A missing coins_type becomes -1, which, unlike in order creation, is still written into
        // the request at setCoinsTypeValue.
        final int coins_type = coinsTypeValue != null ? ((Integer) coinsTypeValue).intValue() : -1;

        service.execute(new ThreadTask<PcRecharge.GetRechargeAliOrderResultResponse>() {
            @Override
            public void beforeExecute() {
                ApiUtil.callbackBeforeOperation(callback);
            }

            @Override
            public ThreadResult<PcRecharge.GetRechargeAliOrderResultResponse> onExecute() {
                if (!ApiUtil.isNetworkConnected()) {
                    return new ThreadResult<>(-1, null, null);
                }

                //构造命令对象
                PcRecharge.GetRechargeAliOrderResultRequest.Builder builder = PcRecharge.GetRechargeAliOrderResultRequest.newBuilder();
                builder.setBaseRequest(ApiUtil.getBaseRequest());
                // Each identifier is set only when present, so the request may carry one, both or
                // neither.
                if (transactionId != null) {
                    builder.setTransactionId(transactionId);
                }
                if (orderId != null) {
                    builder.setOrderId(orderId);
                }

                builder.setCoinsTypeValue(coins_type);

                PcRecharge.GetRechargeAliOrderResultRequest request = builder.build();
                // 发送请求,获取返回
                PcRecharge.GetRechargeAliOrderResultResponse response = rechargeApi.getAliPayResult(request);
                // Here a missing response gives -2, not -1, which keeps it apart from the offline
                // case.
                if (response == null) {
                    return new ThreadResult<>(-2, null, null);
                }

                PcBase.BaseResponse baseResponse = response.getBaseResponse();
                boolean success = ApiUtil.checkResponse(baseResponse);
                if (!success) {
                    return new ThreadResult<>(baseResponse.getCodeValue(), baseResponse.getMessage(), null);
                }

                return new ThreadResult<>(0, null, response);
            }


            @Override
            public void onFinish(ThreadResult<PcRecharge.GetRechargeAliOrderResultResponse> threadResult) {
                if (callback == null) {
                    return;
                }
                // 通知用户数据执行结果
                ApiUtil.callbackFinishOperation(threadResult.getRetCode(), threadResult.getRetMsg(), callback);
                if (!threadResult.isRetSuccess()) {
                    return;
                }
                // The success map carries code, the numeric state value, money and coins, all read
                // from the response.
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("code", threadResult.getRetCode());
                map.put("state", threadResult.getResult().getStateValue());
                map.put("money", threadResult.getResult().getMoney());
                map.put("coins", (threadResult.getResult().getCoins()));
                callback.onSuccessResult(map);
            }
        });
    }

}
