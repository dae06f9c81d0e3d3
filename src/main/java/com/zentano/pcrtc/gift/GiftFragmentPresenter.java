/*
 * Loads the diamond balance and the gift config through IGiftInterface, sends gifts, and reports
 * every outcome to the view. mDiamondCount is a local copy of the balance. getCoins sets it,
 * giftGift lowers it before the trade request, and a failed trade adds it back. The default
 * constructor uses GiftImpl and SchedulerProvider, while the second constructor takes both as
 * parameters. When the test flag is set, fixed data replaces the remote calls.
 */
package com.zentano.pcrtc.gift;

import android.support.annotation.IntRange;
import android.support.annotation.NonNull;

import com.zentano.pccommon.utils.RxLifeCycleHelper;
import com.zentano.pcproto.PcCfg;
import com.zentano.pcproto.PcCoins;
import com.zentano.pcproto.PcTypes;
import com.zentano.pcrtc.base.GiftImpl;
import com.zentano.pcrtc.base.IGiftInterface;
import com.zentano.pcuikit.mvp.BasePresenter;
import com.zentano.pcuikit.schedulers.BaseSchedulerProvider;
import com.zentano.pcuikit.schedulers.SchedulerProvider;
import com.zentano.pcyinboentity.error.BaseError;
import com.zentano.pcyinboentity.rxentity.BaseObserver;

import java.util.ArrayList;
import java.util.List;

public class GiftFragmentPresenter extends BasePresenter<GiftFragmentContract.IView> implements GiftFragmentContract.IPresenter {
    private IGiftInterface mGiftInterface;
    /**
     * Starts at 0, so a send before the balance arrives fails the check. For example, a gift
     * costing 10 gives -10 and calls showDiamondShort.
     */
    private long mDiamondCount = 0;
    private long mToUserId;
    private String channelName;
    /**
     * When true, getCoins reports 1000 and the gift list becomes 8 sample gifts priced 180 through
     * 1440.
     */
    private boolean test = false;//测试
    public GiftFragmentPresenter() {
        mGiftInterface = new GiftImpl();
        schedulerProvider = new SchedulerProvider();
    }

    public GiftFragmentPresenter(IGiftInterface giftInterface, BaseSchedulerProvider schedulerProvider) {
        mGiftInterface = giftInterface;
        this.schedulerProvider = schedulerProvider;
    }

    @Override
    public void getCoins() {
        if (test) {
            view.showCoins(1000);
            return;
        }
        // Only this request is bound to the view's lifecycle, while the gift-list and trade
        // requests are not.
        mGiftInterface.asyncCheckBalance()
                .compose(schedulerProvider.applySchedulers())
                .compose(RxLifeCycleHelper.bindLifecycle(view))
                .subscribe(new BaseObserver<PcCoins.CheckBalanceResponse>(view) {
                    @Override
                    public void onNext(PcCoins.CheckBalanceResponse value) {
                        if (GiftFragmentPresenter.this.view == null || value == null) {
                            return;
                        }
                        // The diamondRecharge field of the response becomes the local balance and
                        // the displayed count.
                        setDiamondCount(value.getDiamondRecharge());
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        // Only BaseError failures reach the view with a code. Other errors are
                        // handled by BaseObserver.onError alone.
                        if (GiftFragmentPresenter.this.view != null && e instanceof BaseError) {
                            GiftFragmentPresenter.this.view.getCoinsFailed(((BaseError) e).code);
                        }
                    }
                });
    }

    @Override
    public void getGiftListConfig() {

        if (test) {
            List<PcTypes.Gift> list = new ArrayList<>();
            for (int i = 0; i < 8; i++) {
                PcTypes.Gift.Builder builder = PcTypes.Gift.newBuilder();
                builder.setDiamonds((i + 1) * 180);
                builder.setName("小心心");
                list.add(builder.build());
            }
            view.showGiftListConfig(list);
            return;
        }
        mGiftInterface.asyncGetGifts().compose(schedulerProvider.applySchedulers())
                .subscribe(new BaseObserver<PcCfg.GetGiftsResponse>(view) {
                    @Override
                    public void onNext(PcCfg.GetGiftsResponse value) {
                        if (GiftFragmentPresenter.this.view == null || value == null) {
                            return;
                        }
                        GiftFragmentPresenter.this.view.showGiftListConfig(value.getGiftsList());
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        if (GiftFragmentPresenter.this.view != null && e instanceof BaseError) {
                            GiftFragmentPresenter.this.view.getGiftListConfigFailed(((BaseError) e).code);
                        }
                    }
                });
    }


    @Override
    public void giftGift(@NonNull PcTypes.Gift gift, @IntRange(from = 1) int num) {
        if (view == null) {
            return;
        }
        // For example, a balance of 500 and a 180-diamond gift with num 2 leaves 140, which is
        // stored. num 3 would give -40 and trigger showDiamondShort.
        long result = mDiamondCount - gift.getDiamonds() * num;
        if (result >= 0) {//可以送
            // The deduction happens before the server answers, so a second send before the
            // response checks against the reduced balance.
            mDiamondCount = result;
        } else {
            view.showDiamondShort();
            return;
        }
        mGiftInterface.asyncTradeDiamonds(channelName, gift.getId(), gift.getDiamonds(), num, mToUserId)
                .compose(schedulerProvider.applySchedulers())
                .subscribe(new BaseObserver<Integer>(view) {
                    @Override
                    public void onNext(Integer value) {
                        if (GiftFragmentPresenter.this.view == null) {
                            return;
                        }
                        GiftFragmentPresenter.this.view.showGiftGiftSuccess(gift);
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        // Restores the amount deducted above. The displayed balance is not touched
                        // here or on success.
                        mDiamondCount += gift.getDiamonds() * num;
                        if (GiftFragmentPresenter.this.view != null && e instanceof BaseError) {
                            GiftFragmentPresenter.this.view.giftGiftFailed(((BaseError) e).code);
                        }
                    }
                });
    }

    /**
     * Pushes the new value to the view as well as storing it.
     */
    public void setDiamondCount(long count) {
        mDiamondCount = count;
        if (view != null) {
            view.showCoins(mDiamondCount);
        }
    }

    public long getDiamondCount() {
        return mDiamondCount;
    }

    /**
     * Used in every trade request, so it must be set before giftGift runs.
     */
    public void setToUserId(long toUserId) {
        mToUserId = toUserId;
    }

    /**
     * Passed as the channel of each trade request, and null until set.
     */
    public void setChannelName(String name) {
        channelName = name;
    }

}
