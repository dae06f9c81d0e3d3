/*
 * Callback contract for payment cancel, failure, and success with int money and coins.
 */
package com.zentano.pcpay.manager;

/**
 * 定义支付状态接口接口
 * <p>
 */

public interface IResult {
    void payCancel();

    void payFailed();

    void paySuccess(int money, int coins);
}
