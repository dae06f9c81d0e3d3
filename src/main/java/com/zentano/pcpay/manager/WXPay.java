/*
 * WeChat payment: order shows a loading dialog, asks the backend for a new order, and on success
 * builds a PayReq from the returned fields and sends it through the WeChat SDK. Nothing here waits
 * for the client. Instead, getResult is called later with the client's status; it queries the
 * backend by the stored orderId and maps the answer through returnResultByState. The dialog,
 * orderId, money and coins are fields shared between the two calls, so getResult depends on order
 * having run first on the same instance. Each failure is reported to resultCallback as failed,
 * cancel or interrupt.
 */
package com.zentano.pcpay.manager;

import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;

import com.zentano.paybase.PayManager;
import com.zentano.paybase.recharge.IRechargeCenterInterface;
import com.zentano.pccommon.param.OnOperationCallback;
import com.zentano.pclogger.Logger;
import com.zentano.pcuikit.widget.dialog.WithdrawLoadingDialog;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * @desc 微信支付
 * <p>
 */

public class WXPay extends IPay {
    private static final String TAG = "WXPay";
    /**
     * 调起微信支付的api
     */
    private IWXAPI api;

    /**
     * Created in order and reused by getResult, which updates its text instead of showing a second
     * dialog.
     */
    private WithdrawLoadingDialog mLoadingDialog;

    /**
     * Backend order id from the new-order response; it is the query key sent by getResult.
     */
    private String orderId;

    /**
     * Amounts of the current order, reported through interrupt when the result query fails after
     * the client returned 0.
     */
    private long money, coins;


    @Override
    public void order(final AppCompatActivity activity, final long money, final long coins, @NonNull final String price,
                      final int coinsType, final String pageName, final long toUserId, final long id, final long orderId) {
        this.money = money;
        this.coins = coins;
        // The dialog object is created even without an activity, so later dismiss calls have a
        // target; it is only shown when an activity exists.
        mLoadingDialog = new WithdrawLoadingDialog().setContent("跳转至微信，请稍等");
        if (activity != null) {
            mLoadingDialog.show(activity.getSupportFragmentManager(), "payRequest");
        }
        PayManager.getDefault().getRechargeInterface().asyncNewPayOrder(money, coins, price, coinsType,
                IRechargeCenterInterface.PayType.WeiXin, pageName, toUserId, id, orderId,
                new OnOperationCallback() {
                    @Override
                    public void beforeOperation() {

                    }

                    @Override
                    public void onOperationFinish(int retCode, String message) {
                        // Only non-zero codes are handled here. Code 0 leaves the dialog showing,
                        // and getResult's query dismisses it when it finishes.
                        if (retCode != 0) {
                            //向后台请求订单信息失败
                            Logger.i(TAG + " NewWxPayOrder fail!");
                            if (mLoadingDialog != null) {
                                mLoadingDialog.dismissAllowingStateLoss();
                            }
                            if (resultCallback != null) {
                                resultCallback.failed(retCode);
                            }
                        }
                    }

                    //向后台请求订单信息成功
                    @Override
                    public void onSuccessResult(Map<String, Object> resMap) {
                        if (resMap != null) {
                            // Cleared first, so an id from an earlier response is not reused when
                            // this response has none.
                            WXPay.this.orderId = null;
                            Object partnerIdObj = resMap.get("partnerId");
                            // Each value is cast to String, so a non-String value throws
                            // ClassCastException inside this callback.
                            final String partnerId = partnerIdObj != null ? (String) partnerIdObj : null;

                            final Object prepayIdObj = resMap.get("prepayId");
                            final String prepayId = prepayIdObj != null ? (String) prepayIdObj : null;

                            final Object packageObj = resMap.get("package");
                            final String packageValue = packageObj != null ? (String) packageObj : null;

                            final Object nonceStrObj = resMap.get("nonceStr");
                            final String nonceStr = nonceStrObj != null ? (String) nonceStrObj : null;

                            final Object timeStampObj = resMap.get("timeStamp");
                            final String timeStamp = timeStampObj != null ? (String) timeStampObj : null;

                            final Object signObj = resMap.get("sign");
                            final String sign = signObj != null ? (String) signObj : null;

                            final Object appIdObj = resMap.get("appId");
                            final String appId = appIdObj != null ? (String) appIdObj : null;

                            final Object orderIdObj = resMap.get("orderId");
                            if (orderIdObj != null) {
                                WXPay.this.orderId = (String) orderIdObj;
                            }

                            // With no activity, the SDK object cannot be created, so this path
                            // reports cancel with an install prompt and returns before touching
                            // the SDK.
                            if (activity == null) {
                                if (mLoadingDialog != null) {
                                    mLoadingDialog.dismissAllowingStateLoss();
                                }
                                if (resultCallback != null) {
                                    resultCallback.cancel("本机未安装微信，请先安装微信再用微信支付");
                                }
                                return;
                            }
                            //请求后台成功，返回微信支付所需参数后，尝试调起微信支付
                            api = WXAPIFactory.createWXAPI(activity, appId);
                            // The app id comes from the backend response, not from local
                            // configuration.
                            api.registerApp(appId);
                            Logger.d(TAG + " partnerId = " + partnerId + " prepayId = " + prepayId + " packageValue = " + packageValue + "nonceStr = " + nonceStr + " timeStamp = " + timeStamp + " sign =" + sign);
                            //检查微信是否支持支付
                            if (checkPaySupported()) {
                                Logger.i(TAG + "支持微信支付");
                                PayReq request = new PayReq();
                                request.appId = appId;
                                request.partnerId = partnerId;
                                request.prepayId = prepayId;
                                request.packageValue = packageValue;
                                request.nonceStr = nonceStr;
                                request.timeStamp = timeStamp;
                                request.sign = sign;
                                // The request is handed to the client and the method returns; the
                                // loading dialog stays up until getResult's query finishes.
                                api.sendReq(request);
                                Logger.i(TAG + "waiting pay result's callback...");
                            } else {
                                Logger.e(TAG + "不支持微信支付");
                                if (mLoadingDialog != null) {
                                    mLoadingDialog.dismissAllowingStateLoss();
                                }
                                if (resultCallback != null) {
                                    resultCallback.cancel("请先安装微信再支付");
                                }
                            }
                        }
                    }
                });
    }


    /**
     * 查询支付结果
     *
     * @param resultStatus 微信客户端返回的状态
     */
    @Override
    public void getResult(AppCompatActivity activity, final int resultStatus, int coinsType) {
        // The query carries the stored orderId, which is null if no new-order response supplied
        // one, and the coin type passed in.
        HashMap<String, Object> params = new HashMap<>();
        params.put("orderId", orderId);
        params.put("coins_type", coinsType);
        Logger.i(TAG + "发起查询订单结果请求，订单id = " + orderId);
        // Reuses the dialog from order when it exists, so only one loading dialog is on screen.
        if (mLoadingDialog == null) {
            mLoadingDialog = new WithdrawLoadingDialog().setContent("获取支付结果");
            if (activity != null) {
                mLoadingDialog.show(activity.getSupportFragmentManager(), "getPayResult");
            }
        } else {
            mLoadingDialog.updateContent("获取支付结果");
        }
        PayManager.getDefault().getRechargeInterface().asyncGetPayResult(
                IRechargeCenterInterface.PayType.WeiXin, params,
                new OnOperationCallback() {
                    @Override
                    public void beforeOperation() {

                    }

                    @Override
                    public void onOperationFinish(int retCode, String message) {
                        Logger.i(TAG + "onOperationFinish retCode = " + retCode + " message = " + message);
                        if (mLoadingDialog != null) {
                            mLoadingDialog.dismissAllowingStateLoss();
                        }
                        // When the backend query fails, the client's own status decides the
                        // outcome: 0 reports interrupt with the order's money and coins, while -2
                        // and every other status report cancel with a null message.
                        if (retCode != 0) {
                            Logger.e(TAG + "onOperationFinish向后台查询订单失败！");
                            if (resultCallback != null) {
                                switch (resultStatus) {
                                    case 0:
                                        resultCallback.interrupt(money, coins);
                                        break;
                                    case -2:
                                        resultCallback.cancel(null);
                                        break;
                                    default:
                                        resultCallback.cancel(null);
                                        break;
                                }

                            }
                        }
                    }

                    @Override
                    public void onSuccessResult(Map<String, Object> map) {
                        Logger.i(TAG + "向后台查询订单成功");
                        if (map != null) {
                            Object stateObj = map.get("state");
                            // A missing state defaults to -2, which matches no case in
                            // returnResultByState, so no callback fires. The casts require Integer
                            // and Long values in the map. Example: state 1, money 600, coins 60
                            // leads to success(600, 60).
                            final int state = stateObj != null ? (int) stateObj : -2;

                            Object moneyObj = map.get("money");
                            final long money = moneyObj != null ? (long) moneyObj : 0;

                            Object coinsObj = map.get("coins");
                            final long coins = coinsObj != null ? (long) coinsObj : 0;

                            returnResultByState(state, money, coins);
                        } else {
                            // A null map ends here without any callback.
                            Logger.e(TAG + "onSuccessResult 后台返回参数为空，请检查原因!");
                        }
                    }
                });

    }


    // 检测微信APP是否支持支付
    private boolean checkPaySupported() {
        // Without an SDK object, payment counts as unsupported.
        if (api == null) {
            Logger.e(TAG + "api == null");
            return false;
        }
        // Compares the API level reported by the installed client with a fixed minimum; a lower
        // level takes the unsupported branch in order.
        return api.getWXAppSupportAPI() >= 570425345;
    }
}
