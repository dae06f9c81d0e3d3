/*
 * Loads recharge package configs and the account balance for the fast-recharge view through
 * IRechargeCenterInterface. Each request is run on the schedulers from the provider and bound to
 * the view's lifecycle before it is subscribed. Successful responses go to the view as
 * showPayConfigs or showCoins. BaseError failures reach the view as getPayConfigsFailed or
 * getCoinsFailed with their code. The no-argument constructor builds its own interface and
 * scheduler provider, while the other takes both from the caller.
 */
package com.zentano.pcpay.fastrecharge;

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

import java.util.List;

/**
 * 充值Presenter
 */
public class FastRechargePresenter extends BasePresenter<FastRechargeContract.IView> implements FastRechargeContract.IPresenter {
    private IRechargeCenterInterface rechargeCenterInterface;

    private static final String TAG = "FastRechargePresenter";

    /**
     * Takes both dependencies from the caller instead of building them.
     */
    public FastRechargePresenter(IRechargeCenterInterface rechargeCenterInterface, BaseSchedulerProvider schedulerProvider) {
        this.rechargeCenterInterface = rechargeCenterInterface;
        this.schedulerProvider = schedulerProvider;
    }

    public FastRechargePresenter() {
        this.rechargeCenterInterface = new RechargeInterfaceImpl();
        this.schedulerProvider = new SchedulerProvider();
    }


    @Override//获取充值配置
    public void getPayConfigs(int coinsType) {
        rechargeCenterInterface.asyncRechargeCoinsCfg(coinsType)
                .compose(schedulerProvider.<PcRecharge.GetRechargeCoinsConfigsResponse>applySchedulers())
                .compose(RxLifeCycleHelper.<PcRecharge.GetRechargeCoinsConfigsResponse>bindLifecycle(view))
                .subscribe(new BaseObserver<PcRecharge.GetRechargeCoinsConfigsResponse>(view) {

                    @Override
                    public void onNext(PcRecharge.GetRechargeCoinsConfigsResponse response) {
                        // Null checks keep a late or empty response from reaching a missing view.
                        if (view == null || response == null) {
                            return;
                        }
                        List<PcRecharge.RechargeCoinsCfg> configs = response.getConfigsList();
                        // The activity id and page icon from the response travel with the list so
                        // the view can use them when ordering and showing the icon.
                        view.showPayConfigs(response.getActivityId(), configs, response.getRechargePageIcon());
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        // Errors that are not BaseError get only the base observer handling, and
                        // the view receives no failure callback for them.
                        if (view == null || !(e instanceof BaseError)) {
                            return;
                        }
                        view.getPayConfigsFailed(((BaseError) e).code);
                    }
                });
    }

    @Override
    public void getCoins(final int coinsType) {
        // The balance request takes no type; coinsType only picks which field of the single
        // response is shown.
        rechargeCenterInterface.asyncCheckBalance()
                .compose(schedulerProvider.<PcCoins.CheckBalanceResponse>applySchedulers())
                .compose(RxLifeCycleHelper.<PcCoins.CheckBalanceResponse>bindLifecycle(view))
                .subscribe(new BaseObserver<PcCoins.CheckBalanceResponse>(view) {

                    @Override
                    public void onNext(PcCoins.CheckBalanceResponse checkBalanceResponse) {
                        if (view == null || checkBalanceResponse == null) {
                            return;
                        }
                        // Type 0 shows the recharge field and type 1 shows the diamond field; any
                        // other type shows nothing.
                        if (coinsType == 0) {
                            view.showCoins(checkBalanceResponse.getRecharge());
                        } else if (coinsType == 1) {
                            view.showCoins(checkBalanceResponse.getDiamondRecharge());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        if (view == null || !(e instanceof BaseError)) {
                            return;
                        }
                        view.getCoinsFailed(((BaseError) e).code);
                    }
                });
    }
}
