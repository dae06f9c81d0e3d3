/*
 * Fetches the invite share detail and the withdraw bounty info and passes each result to the view.
 * Each request runs on the provider's schedulers and is bound to the view's lifecycle through
 * RxLifeCycleHelper. Its observer then calls the view's success method, or the failure method with
 * an error code. Success is skipped for a null response, and a failure reaches the view only when
 * the error is a BaseError.
 */
package com.zentano.sutang.invite.home;

import com.zentano.pccommon.utils.RxLifeCycleHelper;
import com.zentano.pcproto.PcCfg;
import com.zentano.pcproto.PcWithdraw;
import com.zentano.pcuikit.mvp.BasePresenter;
import com.zentano.pcuikit.schedulers.BaseSchedulerProvider;
import com.zentano.pcuikit.schedulers.SchedulerProvider;
import com.zentano.pcyinboentity.error.BaseError;
import com.zentano.pcyinboentity.rxentity.BaseObserver;
import com.zentano.sutang.invite.IInviteInterface;
import com.zentano.sutang.invite.InviteImpl;

public class InviteHomePresenter extends BasePresenter<InviteHomeContract.IView> implements InviteHomeContract.IPresenter{

    private IInviteInterface mInvite;
    /**
     * The no-argument constructor builds the default SchedulerProvider and InviteImpl.
     */
    public InviteHomePresenter() {
        schedulerProvider = new SchedulerProvider();
        mInvite = new InviteImpl();
    }

    /**
     * Lets callers supply both the data source and the schedulers, e.g. immediate schedulers with
     * a stub source.
     */
    public InviteHomePresenter(IInviteInterface invite, BaseSchedulerProvider provider) {
        mInvite = invite;
        schedulerProvider = provider;
    }

    @Override
    public void getShareDetail() {
        mInvite.getShareDetail()
                .compose(schedulerProvider.<PcCfg.GetShareDetailResponse>applySchedulers())
                .compose(RxLifeCycleHelper.<PcCfg.GetShareDetailResponse>bindLifecycle(view))
                .subscribe(new BaseObserver<PcCfg.GetShareDetailResponse>(view) {

                    @Override
                    public void onNext(PcCfg.GetShareDetailResponse rsp) {
                        // The view may be gone by the time the response arrives, so each callback
                        // checks it before use.
                        if (view == null) {
                            return;
                        }
                        if (rsp != null) {
                            view.showShareDetail(rsp);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // The base observer gets the error first; only then is the code passed on.
                        // Errors that are not BaseError are never reported to the view.
                        super.onError(e);
                        if (view == null) {
                            return;
                        }

                        if (e instanceof BaseError) {
                            BaseError error = (BaseError) e;
                            view.getShareDetailFailed(error.code);
                        }
                    }
                });
    }

    @Override
    public void getWithdrawBountyInfo() {
        mInvite.getWithdrawBountyInfo()
                .compose(schedulerProvider.<PcWithdraw.GetWithdrawBountyInfoResponse>applySchedulers())
                .compose(RxLifeCycleHelper.<PcWithdraw.GetWithdrawBountyInfoResponse>bindLifecycle(view))
                .subscribe(new BaseObserver<PcWithdraw.GetWithdrawBountyInfoResponse>(view) {

                    @Override
                    public void onNext(PcWithdraw.GetWithdrawBountyInfoResponse rsp) {
                        if (view == null) {
                            return;
                        }
                        if (rsp != null) {
                            // Only the money field of the bounty response is used.
                            view.showTotalWithdrawAmount(rsp.getMoney());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        if (view == null) {
                            return;
                        }

                        // Non-BaseError failures are not forwarded, so the activity's failure
                        // callback sees only coded errors.
                        if (e instanceof BaseError) {
                            BaseError error = (BaseError) e;
                            view.getTotalWithdrawAmountFailed(error.code);
                        }
                    }
                });
    }
}
