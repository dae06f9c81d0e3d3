package com.zentano.paybase;

/**
 * Entry of the pay module: hands out the one PayBaseServiceImpl, whose recharge and withdraw
 * interfaces the pay screens and the WeChat and Alipay payers use.
 */
public class PayManager {

    private static volatile PayBaseServiceImpl payBaseService;

    private PayManager() {
    }

    public static PayBaseServiceImpl getDefault() {
        if (payBaseService == null) {
            synchronized (PayManager.class) {
                if (payBaseService == null) {
                    payBaseService = new PayBaseServiceImpl();
                }
            }
        }
        return payBaseService;
    }
}
