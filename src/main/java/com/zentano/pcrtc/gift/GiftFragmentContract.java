/*
 * MVP contract between GiftFragment and GiftFragmentPresenter. The presenter offers balance
 * lookup, gift list loading and gift sending, and the view receives each result or an error code.
 */
package com.zentano.pcrtc.gift;

import android.support.annotation.IntRange;
import android.support.annotation.NonNull;

import com.zentano.pcproto.PcTypes;
import com.zentano.pcuikit.mvp.IBaseView;

import java.util.List;

public interface GiftFragmentContract {
    interface IView extends IBaseView {
        void showDiamondShort();

        void giftGiftFailed(int errCode);

        void showCoins(long coins);

        void getCoinsFailed(int code);

        void showGiftListConfig(List<PcTypes.Gift> gifts);

        void getGiftListConfigFailed(int errorCode);

        void showGiftGiftSuccess(@NonNull PcTypes.Gift gift);
    }

    interface IPresenter {
        void getCoins();

        void getGiftListConfig();

        /**
         * count must be at least 1 and is multiplied by the gift's diamond price when checking the
         * balance.
         */
        void giftGift(PcTypes.Gift gift, @IntRange(from = 1) int count);
    }

}
