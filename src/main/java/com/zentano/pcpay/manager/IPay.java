/*
 * Abstract base for a payment method: a subclass places an order, later queries the result, and
 * reports the outcome through the callback stored by setResult. returnResultByState maps a backend
 * payment state to exactly one callback. State 1 reports success, state 2 reports failed with code
 * 2, and state 7 reports interrupt. States 0, 3, 4, 5 and 6 report cancel with a null message, and
 * any other state produces no callback at all.
 */
package com.zentano.pcpay.manager;

import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;

import com.zentano.pclogger.Logger;

/**
 * 定义支付方式接口
 * <p>
 */

public abstract class IPay {
    private static final String TAG = "IPay";

    /**
     * Set by setResult and null until then; while it is null, every report in returnResultByState
     * is skipped without error.
     */
    IResult resultCallback;

    public abstract void order(AppCompatActivity activity, long money, long coins, @NonNull String price, int coinsType, String pageName, long toUserId, long id, long orderId);

    public abstract void getResult(AppCompatActivity activity, int resultStatus, int coinsType);

    public void setResult(IResult resultCallback) {
        this.resultCallback = resultCallback;
    }

    /**
     * 根据后台返回的支付状态回调结果
     */
    protected void returnResultByState(int state, long money, long coins) {
        Logger.i(TAG + "returnResultByState payState = " + state + " money = " + money + " coins = " + coins);
        // Example: state 1 with money 600 and coins 60 calls success(600, 60), while state 9 falls
        // through the switch and nothing happens.
        switch (state) {
            case 0:
            case 3:
            case 4:
            case 5:
            case 6:
                if (resultCallback != null) {
                    resultCallback.cancel(null);
                }

                break;
            case 1://充值成功
                if (resultCallback != null) {
                    resultCallback.success(money, coins);
                }
                break;
            case 2:
                if (resultCallback != null) {
                    resultCallback.failed(2);
                }
                break;
            case 7:
                if (resultCallback != null) {
                    resultCallback.interrupt(money, coins);
                }
                break;
        }
    }

    /**
     * Nested callback contract, separate from the top-level IResult interface in this package;
     * PaymentHelper implements this one.
     */
    interface IResult {
        void success(long money, long coins);

        void failed(int errorCode);

        void cancel(String message);

        void interrupt(long money, long coins);
    }


}
