/*
 * Contract between the wallet presenter and screen: the presenter loads balances, and the view
 * shows them in buyer or seller form or receives a failure code.
 */
package com.zentano.pcpay.wallet;

import com.zentano.pcproto.PcTypes;
import com.zentano.pcproto.PcWithdraw;
import com.zentano.pcuikit.mvp.IBaseView;

public interface WalletContract {
    interface IPresenter {
        void getUserBalance();
    }

    interface IView extends IBaseView {

        void showUserBalance(long coins, long diamonds, PcTypes.EventIcon coinsActivityIcon);

        void showSellerBalance(PcWithdraw.GetWithdrawInfoResponse sellerBalance);

        void checkBalanceFailed(int errorCode);
    }
}
