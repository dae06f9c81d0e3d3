/*
 * Pairs the withdraw screen's view callbacks with the presenter requests for regular and
 * distribution withdrawals. Each request is answered by a success or a failure callback.
 */
package com.zentano.pcpay.withdraw;

import android.support.annotation.NonNull;

import com.zentano.pcproto.PcWithdraw;
import com.zentano.pcuikit.mvp.IBaseView;

public interface WithDrawContract {

    interface IView extends IBaseView {

        void showWithdrawInfo(PcWithdraw.GetWithdrawInfoResponse info);

        /**
         * In WithdrawPresenter this also reports distribution info failures, and withdrawFailure
         * also reports distribution withdraw failures.
         */
        void getWithdrawInfoFailed(int errCode);

        void withdrawSuccess(int state, long orderMoney);

        void withdrawFailure(int errCode);

        void showDistributionWithdrawInfo(PcWithdraw.GetWithdrawBountyInfoResponse info);

        void distrbutionWithdrawSuccess(int state, String orderId, long orderMoney);
    }

    interface IPresenter {

        void getWithdrawInfo();

        void withdraw(String account, String accountName, long coins, long unlockedCoins, double poundage,
                      double withdraw, String description, int withdrawType) throws InterruptedException;

        void getDistributionWithdrawInfo();

        void distributionWithdraw(@NonNull String alipayLoginId, String realName, long amount, String alipayUserId);
    }
}
