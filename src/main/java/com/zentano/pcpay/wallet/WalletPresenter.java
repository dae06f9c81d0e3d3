/*
 * Loads the wallet balance for either a seller or a buyer and hands the result to the wallet view.
 * The mSeller flag, set through setSeller before getUserBalance, picks the source: the withdraw
 * service's withdraw info for sellers, or the recharge service's balance check for buyers. Both
 * requests run on the scheduler provider's threads and are composed with the view lifecycle
 * helper. Both report BaseError codes through the same checkBalanceFailed callback.
 */
package com.zentano.pcpay.wallet;

import android.support.annotation.VisibleForTesting;

import com.zentano.paybase.recharge.IRechargeCenterInterface;
import com.zentano.paybase.recharge.RechargeInterfaceImpl;
import com.zentano.paybase.withdraw.IWithDraw;
import com.zentano.paybase.withdraw.WxWithDrawImpl;
import com.zentano.pccommon.utils.RxLifeCycleHelper;
import com.zentano.pcproto.PcCoins;
import com.zentano.pcproto.PcWithdraw;
import com.zentano.pcuikit.mvp.BasePresenter;
import com.zentano.pcuikit.schedulers.BaseSchedulerProvider;
import com.zentano.pcuikit.schedulers.SchedulerProvider;
import com.zentano.pcyinboentity.error.BaseError;
import com.zentano.pcyinboentity.rxentity.BaseObserver;

public class WalletPresenter extends BasePresenter<WalletContract.IView> implements WalletContract.IPresenter {

    /**
     * Defaults to false, so getUserBalance takes the buyer path until setSeller(true) is called.
     */
    private boolean mSeller = false;

    private IRechargeCenterInterface mRechargeCenterInterface;
    private IWithDraw mWithDraw;

    /**
     * Builds the concrete recharge and withdraw services and a real scheduler provider.
     * schedulerProvider is the field inherited from BasePresenter, and both balance requests
     * compose with it.
     */
    public WalletPresenter() {
        mRechargeCenterInterface = new RechargeInterfaceImpl();
        mWithDraw = new WxWithDrawImpl();
        schedulerProvider = new SchedulerProvider();
    }

    /**
     * Lets tests supply their own services and scheduler provider in place of the defaults.
     */
    @VisibleForTesting
    public WalletPresenter(IRechargeCenterInterface rechargeCenterInterface, IWithDraw withDraw, BaseSchedulerProvider
            schedulerProvider) {
        mRechargeCenterInterface = rechargeCenterInterface;
        mWithDraw = withDraw;
        this.schedulerProvider = schedulerProvider;
    }

    @Override
    public void getUserBalance() {
        if (mSeller) {
            getSellerBalance();
        } else {
            getBuyerBalance();
        }
    }

    private void getSellerBalance() {
        mWithDraw.asyncGetWithDrawInfo()
                .compose(schedulerProvider.applySchedulers())
                .compose(RxLifeCycleHelper.bindLifecycle(view))
                .subscribe(new BaseObserver<PcWithdraw.GetWithdrawInfoResponse>(view) {
                    @Override
                    public void onNext(PcWithdraw.GetWithdrawInfoResponse response) {
                        // view may be null when the response arrives, and then the result is
                        // dropped. Sellers get the whole withdraw info response.
                        if (view != null) {
                            view.showSellerBalance(response);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // super.onError runs first for BaseObserver's own handling. Only a
                        // BaseError reaches the view, as its code; any other throwable stops here.
                        super.onError(e);
                        if (view == null) {
                            return;
                        }
                        if (e instanceof BaseError) {
                            view.checkBalanceFailed(((BaseError) e).code);
                        }
                    }
                });
    }

    private void getBuyerBalance() {
        mRechargeCenterInterface.asyncCheckBalance().compose(schedulerProvider.applySchedulers())
                .compose(RxLifeCycleHelper.bindLifecycle(view))
                .subscribe(new BaseObserver<PcCoins.CheckBalanceResponse>(view) {
                    @Override
                    public void onNext(PcCoins.CheckBalanceResponse response) {
                        // Buyers get three fields of the response, in this order: the recharge
                        // balance, the diamond recharge balance and the wallet page icon.
                        if (view == null || response == null) {
                            return;
                        }
                        view.showUserBalance(response.getRecharge(), response
                                .getDiamondRecharge(), response.getWalletPageIcon());
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        if (view == null) {
                            return;
                        }
                        if (e instanceof BaseError) {
                            view.checkBalanceFailed(((BaseError) e).code);
                        }
                    }
                });
    }

    public void setSeller(boolean seller) {
        mSeller = seller;
    }
}
