/*
 * Alipay payment: order asks the backend for a new order, then runs the Alipay SDK's PayTask.payV2
 * on a worker thread from the thread service. The client's numeric status is passed straight into
 * getResult. getResult queries the backend by the stored orderId, shows a loading dialog after a
 * delay unless the answer has already arrived, and maps the backend state through
 * returnResultByState. orderId, money, coins, the dialog and mResultReturned are fields shared by
 * the order and query steps.
 */
package com.zentano.pcpay.manager;

import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;

import com.alipay.sdk.app.PayTask;
import com.zentano.paybase.PayManager;
import com.zentano.paybase.recharge.IRechargeCenterInterface;
import com.zentano.pccommon.CommonServiceManager;
import com.zentano.pccommon.param.OnOperationCallback;
import com.zentano.pccommon.service.IThreadService;
import com.zentano.pccommon.thread.MainThreadRunner;
import com.zentano.pccommon.thread.PcThreadTask;
import com.zentano.pccommon.thread.ThreadResult;
import com.zentano.pclogger.Logger;
import com.zentano.pcpay.alipay.PayResult;
import com.zentano.pcuikit.widget.dialog.WithdrawLoadingDialog;

import java.util.HashMap;
import java.util.Map;

/**
 * @desc 支付宝支付
 * <p>
 */

public class ZhifuBaoPay extends IPay {
    private static final String TAG = "ZhifuBaoPay";
    /**
     * Created only by getResult's delayed task and set back to null once the query finishes.
     */
    private WithdrawLoadingDialog mLoadingDialog;

    private String orderId;

    private long money, coins;

    /**
     * Set when the query finishes, so the delayed dialog task does not show a dialog that nothing
     * would dismiss. Nothing in this class resets it to false.
     */
    private boolean mResultReturned = false;

    /**
     * 进行支付宝支付
     *
     * @param activity 发起支付的页面
     */

    @Override
    public synchronized void order(final AppCompatActivity activity, final long money, final long coins, @NonNull final String orderInfo,
                                   final int coinsType, String pageName, long toUserId, long id, long orderId) {
        // Stored for interrupt, which reports these amounts when the result query fails after a
        // paid status.
        this.money = money;
        this.coins = coins;
        final WithdrawLoadingDialog loadingDialog = new WithdrawLoadingDialog().setContent("正在拉起微信充值");
        PayManager.getDefault().getRechargeInterface().asyncNewPayOrder(money, coins, orderInfo,
                coinsType, IRechargeCenterInterface.PayType.ZhiFuBao, pageName, toUserId, id, orderId, new OnOperationCallback() {
                    @Override
                    public void beforeOperation() {
                        // The dialog is shown in beforeOperation and dismissed in
                        // onOperationFinish for every return code; activity must be non-null here.
                        loadingDialog.show(activity.getSupportFragmentManager(), "orderRequest");
                    }

                    @Override
                    public void onSuccessResult(Map<String, Object> map) {
                        Logger.i(TAG + " asyncNewPayOrder::onSuccessResult");
                        // Cleared first, so an id from an earlier response is not reused when this
                        // response lacks one.
                        ZhifuBaoPay.this.orderId = null;
                        Object orderIdObj = map.get("orderId");
                        if (orderIdObj != null) {
                            ZhifuBaoPay.this.orderId = (String) orderIdObj;
                        }
                        Object requestStringObj = map.get("requestString");
                        final String requestString = requestStringObj != null ? (String) requestStringObj : null;
                        //支付宝支付
                        IThreadService service = (IThreadService) CommonServiceManager.getService(CommonServiceManager.ServiceType.THREAD);
                        // Without a thread service, the payment is reported as failed with code -2
                        // and the SDK is never called.
                        if (service != null) {
                            service.execute(new PcThreadTask(true, true, null) {
                                @Override
                                public ThreadResult onExecute() {
                                    // payV2 waits for the client's answer, which is why it runs
                                    // inside the worker task rather than on the calling thread.
                                    PayTask payTask = new PayTask(activity);
                                    Map<String, String> stringMap = payTask.payV2(requestString, true);
                                    Logger.i(ZhifuBaoPay.TAG + stringMap.toString());
                                    PayResult payResult = new PayResult(stringMap);

                                    String resultInfo = payResult.getResult();// 同步返回需要验证的信息
                                    // The status string is parsed with Integer.valueOf, so a null
                                    // or non-numeric status throws NumberFormatException here
                                    // instead of reaching getResult. getResult treats 9000 as
                                    // paid.
                                    String resultStatus = payResult.getResultStatus();
                                    Logger.i(ZhifuBaoPay.TAG + "resultInfo = " + resultInfo + " resultStatus = " + resultStatus);
                                    //验证支付宝状态是否正确
                                    ZhifuBaoPay.this.getResult(activity, Integer.valueOf(resultStatus), coinsType);
                                    return null;
                                }
                            });
                        } else {
                            Logger.i(TAG + "::get thread from threadPool failed,pay failed");
                            if (resultCallback != null) {
                                resultCallback.failed(-2);
                            }
                        }

                    }

                    @Override
                    public void onOperationFinish(int ret, String message) {
                        Logger.i(TAG + " asyncNewPayOrder::retCode = " + ret + " message = " + message);
                        // Dismissed for every return code, including 0 when the payment task has
                        // just been started.
                        loadingDialog.dismissAllowingStateLoss();
                        // A non-zero backend code goes straight to failed with that code.
                        if (ret != 0) {
                            if (resultCallback != null) {
                                resultCallback.failed(ret);
                            }
                        }
                    }

                });


    }

    /**
     * 向后台查询支付结果
     *
     * @param coinsType 金币类型
     */
    @Override
    public void getResult(final AppCompatActivity activity, final int resultStatus, int coinsType) {
        // The query carries the stored orderId and the coin type passed in.
        HashMap<String, Object> params = new HashMap<>();
        params.put("orderId", orderId);
        params.put("coins_type", coinsType);
        // Posted with a delay argument of 200, so a quick answer skips the dialog: if
        // onOperationFinish has already set mResultReturned, nothing is shown.
        MainThreadRunner.run(new Runnable() {
            @Override
            public void run() {
                if (activity != null && !mResultReturned) {
                    mLoadingDialog = new WithdrawLoadingDialog().setContent("获取支付结果");
                    mLoadingDialog.show(activity.getSupportFragmentManager(), "getResultRequest");
                }
            }
        }, 200);
        PayManager.getDefault().getRechargeInterface().asyncGetPayResult(IRechargeCenterInterface.PayType.ZhiFuBao,
                params, new OnOperationCallback() {
                    @Override
                    public void beforeOperation() {

                    }

                    @Override
                    public void onOperationFinish(int retCode, String message) {
                        // Set before the dismiss, so a dialog task that runs later sees the flag
                        // and shows nothing.
                        mResultReturned = true;
                        if (mLoadingDialog != null) {
                            mLoadingDialog.dismissAllowingStateLoss();
                            mLoadingDialog = null;
                        }
                        if (retCode != 0) {
                            //向后台请求查询订单结果失败

                            Logger.i(TAG + "查询支付宝订单结果失败，请检查原因");

                            if (resultCallback != null) {

                                // Backend query failed: a client status of 9000 reports interrupt
                                // with the order's money and coins, and any other status reports
                                // cancel with a null message.
                                if (resultStatus == 9000) {//支付宝客户端返回支付成功
                                    resultCallback.interrupt(money, coins);
                                } else {
                                    resultCallback.cancel(null);
                                }
                            }
                        }
                    }

                    //向后台请求查询订单信息成功
                    @Override
                    public void onSuccessResult(Map<String, Object> resMap) {
                        Logger.i(TAG + " 查询支付宝订单结果成功");

                        Object codeObj = resMap.get("code");
                        final int code = codeObj != null ? (int) codeObj : -1;

                        Object stateObj = resMap.get("state");
                        // A missing state defaults to -1, which no case in returnResultByState
                        // matches, so no callback is made. The casts require Integer and Long
                        // values in the map.
                        final int state = stateObj != null ? (int) stateObj : -1;

                        Object moneyObj = resMap.get("money");
                        final long money = moneyObj != null ? (long) moneyObj : 0;

                        Object coinsObj = resMap.get("coins");
                        final long coins = coinsObj != null ? (long) coinsObj : 0;
                        // Example: state 7 with money 600 and coins 60 leads to interrupt(600, 60)
                        // on the registered callback.
                        returnResultByState(state, money, coins);

                    }
                });

    }
}
