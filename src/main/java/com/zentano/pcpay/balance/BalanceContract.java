/*
 * Defines the view callbacks that receive balance results and failure codes, and the single
 * presenter request that triggers a fetch.
 */
package com.zentano.pcpay.balance;

import com.zentano.pcproto.PcWithdraw;
import com.zentano.pcuikit.mvp.IBaseView;

public interface BalanceContract {
    interface IView extends IBaseView {
        void showUserBalance(long count);

        void showSellerBalance(PcWithdraw.GetWithdrawInfoResponse getWithdrawInfoResponse);

        void checkBalanceFailed(int code);
    }

    interface IPresenter {
        void getUserBalance();
    }
}
