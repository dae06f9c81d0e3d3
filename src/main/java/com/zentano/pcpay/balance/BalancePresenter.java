/*
 * Fetches the current user's balance from one of two sources chosen by a seller flag and delivers
 * the result to the view. Sellers query withdraw info and receive showSellerBalance; buyers query
 * the recharge balance and receive showUserBalance with its recharge figure. setSeller must be
 * called before getUserBalance, since the flag defaults to false and is read at fetch time. Both
 * streams run on the provider's schedulers and are bound to the view's lifecycle; failures that
 * are BaseError pass their code to checkBalanceFailed.
 */
package com.zentano.pcpay.balance;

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

public class BalancePresenter extends BasePresenter<BalanceContract.IView> implements BalanceContract.IPresenter {
    private IRechargeCenterInterface mRechargeCenterInterface;
    private IWithDraw mWithDraw;
    private boolean mIsSeller = false;

    /**
     * Builds the default recharge, withdraw and scheduler implementations.
     */
    public BalancePresenter() {
        mRechargeCenterInterface = new RechargeInterfaceImpl();
        mWithDraw = new WxWithDrawImpl();
        schedulerProvider = new SchedulerProvider();
    }

    /**
     * Takes all three collaborators from the caller instead of building defaults.
     */
    public BalancePresenter(IRechargeCenterInterface rechargeCenterInterface, IWithDraw withDraw, BaseSchedulerProvider schedulerProvider) {
        mRechargeCenterInterface = rechargeCenterInterface;
        mWithDraw = withDraw;
        this.schedulerProvider = schedulerProvider;
    }

    @Override
    public void getUserBalance() {
        if (mIsSeller) {
            // Each request is moved onto the provider's schedulers and tied to the view's
            // lifecycle before subscribing.
            mWithDraw.asyncGetWithDrawInfo()
                    .compose(schedulerProvider.applySchedulers())
                    .compose(RxLifeCycleHelper.bindLifecycle(view))
                    .subscribe(new BaseObserver<PcWithdraw.GetWithdrawInfoResponse>(view) {
                        @Override
                        public void onNext(PcWithdraw.GetWithdrawInfoResponse getWithdrawInfoResponse) {
                            // The seller response is passed on without a null check, unlike the
                            // buyer path.
                            if (null != view) {
                                view.showSellerBalance(getWithdrawInfoResponse);
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            // Base handling runs first; only BaseError failures reach the view
                            // with their code, and other throwables produce no view callback.
                            super.onError(e);
                            if (null == view) {
                                return;
                            }
                            if (e instanceof BaseError) {
                                BaseError error = (BaseError) e;
                                view.checkBalanceFailed(error.code);
                            }
                        }
                    });
        } else {
            mRechargeCenterInterface.asyncCheckBalance()
                    .compose(schedulerProvider.applySchedulers())
                    .compose(RxLifeCycleHelper.bindLifecycle(view))
                    .subscribe(new BaseObserver<PcCoins.CheckBalanceResponse>(view) {
                        @Override
                        public void onNext(PcCoins.CheckBalanceResponse checkBalanceResponse) {
                            // A null response is dropped; otherwise only the recharge figure is
                            // shown.
                            if (null == view || null == checkBalanceResponse) {
                                return;
                            }
                            view.showUserBalance(checkBalanceResponse.getRecharge());
                        }

                        @Override
                        public void onError(Throwable e) {
                            super.onError(e);
                            if (null == view) {
                                return;
                            }
                            if (e instanceof BaseError) {
                                BaseError error = (BaseError) e;
                                view.checkBalanceFailed(error.code);
                            }

                        }
                    });
        }


    }

    /**
     * Must be called before getUserBalance; changing it later affects only the next fetch.
     */
    public void setSeller(boolean sellerFlag) {
        mIsSeller = sellerFlag;
    }
}
