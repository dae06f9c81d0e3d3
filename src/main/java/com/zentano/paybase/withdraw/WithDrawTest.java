/*
 * Manually drives WxWithDrawImpl.asyncWithDrawMoney and logs the finish code and the success map
 * through Logger; the int arguments widen to the long parameters.
 */
package com.zentano.paybase.withdraw;

import com.zentano.pccommon.param.OnOperationCallback;
import com.zentano.pclogger.Logger;

import java.util.Map;

public class WithDrawTest {
    private WxWithDrawImpl weixin;

    public WithDrawTest(WxWithDrawImpl weixin) {
        this.weixin = weixin;
    }

    public void withDrawWxMoney(int money, int coins) {
        weixin.asyncWithDrawMoney(money, coins, new OnOperationCallback() {
            @Override
            public void beforeOperation() {

            }

            @Override
            public void onOperationFinish(int retCode, String retMessage) {
                Logger.i("TEst retCode = " + retCode);
            }

            @Override
            public void onSuccessResult(Map<String, Object> result) {
                Logger.i("TEST map = " + result);
            }
        });
    }
}
