/*
 * Contract linking the fast-recharge view and presenter: the presenter loads coin balances and
 * package configs for a coins type, and reports each outcome through the view's matching success
 * or failure callback.
 */
package com.zentano.pcpay.fastrecharge;

import com.zentano.pcproto.PcRecharge;
import com.zentano.pcproto.PcTypes;
import com.zentano.pcuikit.mvp.IBaseView;

import java.util.List;

public interface FastRechargeContract {
    interface IView extends IBaseView {
        void showCoins(long coins);
        void getCoinsFailed(int errCode);
        /**
         * The coins argument comes ahead of the config list; FastRechargeActivity ignores it and
         * the event icon.
         */
        void showPayConfigs(long coins, List<PcRecharge.RechargeCoinsCfg> configs, PcTypes.EventIcon eventIcon);
        void getPayConfigsFailed(int errCode);
    }

    interface IPresenter {
        void getCoins(int coinsType);
        void getPayConfigs(int coinsType);
    }
}
