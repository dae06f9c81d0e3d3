/*
 * Connects the withdraw service to the withdraw view for two flows. The regular flow loads
 * withdraw info and submits an Alipay money withdrawal; the distribution flow loads bounty info
 * and submits a bounty withdrawal. Each service request runs on the scheduler provider's threads
 * through a BaseObserver. A response goes to the matching view callback, and a BaseError code goes
 * to a failure callback while the view is still set. withdraw is the only request also composed
 * with the view lifecycle helper.
 */
package com.zentano.pcpay.withdraw;

import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;

import com.zentano.paybase.withdraw.IWithDraw;
import com.zentano.paybase.withdraw.WxWithDrawImpl;
import com.zentano.pccommon.thread.MainThreadRunner;
import com.zentano.pccommon.utils.RxLifeCycleHelper;
import com.zentano.pcproto.PcWithdraw;
import com.zentano.pcuikit.mvp.BasePresenter;
import com.zentano.pcuikit.schedulers.BaseSchedulerProvider;
import com.zentano.pcuikit.schedulers.SchedulerProvider;
import com.zentano.pcyinboentity.error.BaseError;
import com.zentano.pcyinboentity.rxentity.BaseObserver;

public class WithdrawPresenter extends BasePresenter<WithDrawContract.IView> implements WithDrawContract.IPresenter {

    private IWithDraw wxWithDraw;

    private boolean isTest = false;

    public WithdrawPresenter() {
        wxWithDraw = new WxWithDrawImpl();
        schedulerProvider = new SchedulerProvider();
    }

    /**
     * Lets tests supply their own withdraw service and scheduler provider in place of the
     * defaults.
     */
    @VisibleForTesting
    public WithdrawPresenter(IWithDraw wxWithDraw, BaseSchedulerProvider schedulerProvider) {
        this.wxWithDraw = wxWithDraw;
        this.schedulerProvider = schedulerProvider;
    }

    @Override
    public void getWithdrawInfo() {
        if (isTest) {
            PcWithdraw.GetWithdrawInfoResponse.Builder builder =
                    PcWithdraw.GetWithdrawInfoResponse.newBuilder();
            builder.setCoins(35648L);
            builder.setUnlockedCoins(25684L);
            builder.setLockedCoins(200L);
            builder.setPoundage(0.1f);
            builder.setWithdraw(0.8f);
            builder.setDescription("提现测试文案");
            builder.setWithdrawTypeValue(2);


            PcWithdraw.AlipayWithdrawParamRecord.Builder alipayBuilder =
                    PcWithdraw.AlipayWithdrawParamRecord.newBuilder();
            alipayBuilder.setPhone("10000000000");
            alipayBuilder.setRealName("好孩子");

            builder.setAlipayWithdrawParamRecord(alipayBuilder.build());
            PcWithdraw.GetWithdrawInfoResponse response = builder.build();
            view.showWithdrawInfo(response);

        } else {
            wxWithDraw.asyncGetWithDrawInfo()
                    .compose(schedulerProvider.applySchedulers())
                    .subscribe(new BaseObserver<PcWithdraw.GetWithdrawInfoResponse>(view) {
                        @Override
                        public void onNext(PcWithdraw.GetWithdrawInfoResponse response) {
                            // The response is passed on without a null check; only a missing view
                            // drops it.
                            if (view != null) {
                                view.showWithdrawInfo(response);
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            // super.onError runs first. A failure that is not a BaseError is not
                            // reported to any view callback here.
                            super.onError(e);
                            if (view == null) {
                                return;
                            }
                            if (e instanceof BaseError) {
                                view.getWithdrawInfoFailed(((BaseError) e).code);
                            }
                        }
                    });
        }
    }

    private int mInt = 0;
    @Override
    public void withdraw(String account, String accountName, long coins, long unlockedCoins, double poundage,
                         double withdraw, String description, int withdrawType) {
        if (isTest) {
            MainThreadRunner.run(new Runnable() {
                @Override
                public void run() {
                    view.withdrawSuccess(mInt++, mInt * 1000);
                }
            }, 2000);
        } else {
            // All eight arguments pass straight through, in the same order, to the service's
            // Alipay money withdrawal call.
            wxWithDraw.asyncwithDrawAliPayMoney(account, accountName, coins, unlockedCoins, poundage, withdraw, description, withdrawType)
                    .compose(schedulerProvider.applySchedulers())
                    .compose(RxLifeCycleHelper.bindLifecycle(view))
                    .subscribe(new BaseObserver<PcWithdraw.WithDrawAliPayMoneyResponse>(view) {
                        @Override
                        public void onNext(PcWithdraw.WithDrawAliPayMoneyResponse response) {

                            // A null response is dropped before the view check, so neither success
                            // nor failure is reported for it.
                            if (response == null) {
                                return;
                            }
                            if (view != null) {
                                // withdrawSuccess gets the numeric value of the response's state
                                // enum plus the money amount.
                                view.withdrawSuccess(response.getStateValue(), response.getMoney());
                            }

                        }

                        @Override
                        public void onError(Throwable e) {
                            super.onError(e);
                            if (view == null) {
                                return;
                            }
                            if (e == null || !(e instanceof BaseError)) {
                                return;
                            }
                            // The BaseError code is the only detail forwarded; the message is not
                            // passed on.
                            int errCode = ((BaseError) e).code;
                            view.withdrawFailure(errCode);
                        }
                    });
        }


    }

    /**
     * ============================= 分销提现 =======================================
     **/
    @Override
    public void getDistributionWithdrawInfo() {
        // Bounty info uses its own service call but shares getWithdrawInfoFailed with the regular
        // flow for errors.
        wxWithDraw.getWithdrawBountyInfo()
                .compose(schedulerProvider.applySchedulers())
                .subscribe(new BaseObserver<PcWithdraw.GetWithdrawBountyInfoResponse>(view) {
                    @Override
                    public void onNext(PcWithdraw.GetWithdrawBountyInfoResponse response) {
                        // Null responses are skipped here, as in both submission paths.
                        if (response == null) {
                            return;
                        }
                        if (view != null) {
                            view.showDistributionWithdrawInfo(response);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        if (view == null) {
                            return;
                        }
                        if (e instanceof BaseError) {
                            view.getWithdrawInfoFailed(((BaseError) e).code);
                        }
                    }
                });
    }

    @Override
    public void distributionWithdraw(@NonNull String alipayLoginId,
                                     final String realName,
                                     long withdrawBounty,
                                     final String alipayUserId) {
        // The login id, name, bounty amount and user id go to the service in that order. The
        // amount is named withdrawBounty here and amount in the contract.
        wxWithDraw.getWithdrawAliPayBounty(alipayLoginId, realName, withdrawBounty, alipayUserId)
                .compose(schedulerProvider.applySchedulers())
                .subscribe(new BaseObserver<PcWithdraw.WithdrawAliPayBountyResponse>(view) {
                    @Override
                    public void onNext(PcWithdraw.WithdrawAliPayBountyResponse response) {
                        if (response == null) {
                            return;
                        }
                        if (view != null) {
                            // distrbutionWithdrawSuccess receives the state enum's numeric value,
                            // the order id and the money.
                            view.distrbutionWithdrawSuccess(response.getStateValue(), response
                                    .getOrderId(), response.getMoney());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        if (view == null) {
                            return;
                        }
                        if (e instanceof BaseError) {
                            // Failures share withdrawFailure with regular withdrawals, so the
                            // callback alone does not tell the view which flow failed.
                            view.withdrawFailure(((BaseError) e).code);
                        }
                    }
                });
    }
}
