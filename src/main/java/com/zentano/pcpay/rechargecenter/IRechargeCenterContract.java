/*
 * Defines the presenter and view roles for the recharge screen: the presenter loads package
 * configs and the balance for one currency type, and the view receives either the results or an
 * error code.
 */
package com.zentano.pcpay.rechargecenter;

import com.zentano.pcproto.PcRecharge;
import com.zentano.pcproto.PcTypes;
import com.zentano.pcuikit.mvp.IBaseView;

import java.util.List;

public interface IRechargeCenterContract {

    /**
     * Both calls take the currency type, and each answers through the matching IView method.
     */
    interface IPresenter {
        /**
         * 获取支付金额配置
         */
        void getPayConfigs(int coinsType);

        /**
         * 获取金币数目或钻石数目
         */
        void getCoins(boolean isSeller, int coinsType);
    }

    /**
     * Every request has one success callback and one failure callback, and each failure carries
     * only an int error code.
     */
    interface IView extends IBaseView {
        /**
         * 显示充值配置
         *
         * @param activityId 充值活动ID
         */
        void showPayConfigs(long activityId, List<PcRecharge.RechargeCoinsCfg> configs,
                            PcTypes.EventIcon rechargePageIcon);

        /**
         * 获取支付金额配置失败
         */
        void getPayConfigsFailed(int errorCode);

        /**
         * 显示金币数目或钻石数目
         */
        void showCoins(long coins);

        /**
         * 获取金币数目或钻石数目失败
         */
        void getCoinsFailed(int errorCode);
    }
}
