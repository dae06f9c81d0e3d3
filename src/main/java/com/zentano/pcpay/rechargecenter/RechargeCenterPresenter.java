/*
 * Loads recharge package configs and account balances for the recharge center and hands the
 * results to the attached view. Each request goes through the recharge interface, switches threads
 * with the inherited scheduler provider, and is bound to the view's lifecycle. Its observer then
 * forwards the response, or a BaseError code, to the view. Both observers check the view for null
 * again, because a result can arrive after the view has gone.
 */
package com.zentano.pcpay.rechargecenter;

import com.zentano.paybase.recharge.IRechargeCenterInterface;
import com.zentano.paybase.recharge.RechargeInterfaceImpl;
import com.zentano.pccommon.utils.RxLifeCycleHelper;
import com.zentano.pcproto.PcCoins;
import com.zentano.pcproto.PcRecharge;
import com.zentano.pcuikit.mvp.BasePresenter;
import com.zentano.pcuikit.schedulers.BaseSchedulerProvider;
import com.zentano.pcuikit.schedulers.SchedulerProvider;
import com.zentano.pcyinboentity.error.BaseError;
import com.zentano.pcyinboentity.rxentity.BaseObserver;

import java.util.ArrayList;
import java.util.List;

public class RechargeCenterPresenter
        extends BasePresenter<IRechargeCenterContract.IView>
        implements IRechargeCenterContract.IPresenter {

    private static final String TAG = "RechargeCenterPresenter";
    /**
     * When true, getPayConfigs shows canned configs instead of calling the recharge interface.
     */
    private boolean isTest = false; //用于运行测试

    private IRechargeCenterInterface rechargeCenterInterface;

    /**
     * Uses the concrete recharge implementation and the default scheduler provider.
     */
    public RechargeCenterPresenter() {
        this.rechargeCenterInterface = new RechargeInterfaceImpl();
        this.schedulerProvider = new SchedulerProvider();
    }

    /**
     * Lets a caller supply both the recharge interface and the scheduler provider, so requests can
     * run against a replacement and on chosen threads.
     */
    public RechargeCenterPresenter(
            IRechargeCenterInterface rechargeCenterInterface,
            BaseSchedulerProvider schedulerProvider
    ) {
        this.rechargeCenterInterface = rechargeCenterInterface;
        this.schedulerProvider = schedulerProvider;
    }


    @Override
    public void getPayConfigs(int coinType) {
        // Builds four configs in which coins equal money: 1000, 2000, 3000 and 4000. They are
        // shown with activity id 100 and a null page icon.
        if (isTest) {
            List<PcRecharge.RechargeCoinsCfg> configsList = new ArrayList<>();
            for (int i = 0; i < 4; i++) {
                PcRecharge.RechargeCoinsCfg item = PcRecharge.RechargeCoinsCfg.newBuilder()
                        .setCoins(1000L * (i + 1))
                        .setMoney(1000L * (i + 1))
                        .build();
                configsList.add(item);
            }

            view.showPayConfigs(100L, configsList, null);
            return;
        }

        rechargeCenterInterface.asyncRechargeCoinsCfg(coinType)
                .compose(schedulerProvider.applySchedulers())
                .compose(RxLifeCycleHelper.bindLifecycle(view))
                .subscribe(new BaseObserver<PcRecharge.GetRechargeCoinsConfigsResponse>(view) {
                    @Override
                    public void onNext(PcRecharge.GetRechargeCoinsConfigsResponse rspModel) {
                        if (view == null || rspModel == null) {
                            return;
                        }
                        List<PcRecharge.RechargeCoinsCfg> configsList = rspModel.getConfigsList();
                        view.showPayConfigs(rspModel.getActivityId(), configsList, rspModel.getRechargePageIcon());
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        super.onError(throwable);
                        // Only a BaseError carries a code for the view; other failures end after
                        // the base observer's onError.
                        if (view == null || !(throwable instanceof BaseError)) {
                            return;
                        }
                        view.getPayConfigsFailed(((BaseError) throwable).code);
                    }
                });
    }

    @Override
    public void getCoins(final boolean isRecharge, final int coinsType) {
        rechargeCenterInterface.asyncCheckBalance()
                .compose(schedulerProvider.applySchedulers())
                .compose(RxLifeCycleHelper.bindLifecycle(view))
                .subscribe(new BaseObserver<PcCoins.CheckBalanceResponse>(view) {
                    @Override
                    public void onNext(PcCoins.CheckBalanceResponse rspModel) {
                        if (view == null || rspModel == null) {
                            return;
                        }

                        // coinsType 0 reads the coin fields and 1 reads the diamond fields.
                        // isRecharge true shows the income field and false shows the recharge
                        // field. Any other type shows nothing; for example, coinsType 2 leaves the
                        // view unchanged.
                        if (coinsType == 0) {
                            view.showCoins(isRecharge ? rspModel.getIncome() : rspModel.getRecharge());
                        } else if (coinsType == 1) {
                            view.showCoins(isRecharge ? rspModel.getDiamondIncome() : rspModel.getDiamondRecharge());
                        }
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        super.onError(throwable);
                        if (view == null || !(throwable instanceof BaseError)) {
                            return;
                        }
                        view.getCoinsFailed(((BaseError) throwable).code);
                    }
                });
    }

}
