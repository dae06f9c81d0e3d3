/*
 * An immutable result of a recharge: the coin type, the coin amount and whether it succeeded, all
 * fixed at construction and read through getters.
 */
package com.zentano.pcyinboentity.entity;

import com.zentano.pcproto.PcTypes;

public class RechargeResultEntity {

    private PcTypes.CoinsType mCoinsType;
    private long mCoins;
    private boolean mSuccess;

    public RechargeResultEntity(PcTypes.CoinsType coinsType, long coins, boolean isSuccess) {
        mCoinsType = coinsType;
        mCoins = coins;
        mSuccess = isSuccess;
    }

    public PcTypes.CoinsType getCoinsType() {
        return mCoinsType;
    }

    public long getCoins() {
        return mCoins;
    }

    public boolean isSuccess() {
        return mSuccess;
    }
}
