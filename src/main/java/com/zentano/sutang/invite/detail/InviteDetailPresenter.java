/*
 * Loads the user's share posters through IInviteInterface and reports them to the bound view. The
 * call runs with the provider's schedulers and is bound to the view's lifecycle. Success passes a
 * copied list, and a BaseError passes its code.
 */
package com.zentano.sutang.invite.detail;

import com.zentano.pccommon.utils.RxLifeCycleHelper;
import com.zentano.pcproto.PcCfg;
import com.zentano.pcproto.PcTypes;
import com.zentano.pcuikit.mvp.BasePresenter;
import com.zentano.pcuikit.schedulers.SchedulerProvider;
import com.zentano.pcyinboentity.error.BaseError;
import com.zentano.pcyinboentity.rxentity.BaseObserver;
import com.zentano.sutang.invite.IInviteInterface;
import com.zentano.sutang.invite.InviteImpl;

import java.util.ArrayList;

/**
 * Desc: 分享数据
 */

public class InviteDetailPresenter extends BasePresenter<InviteDetailContract.IView> implements InviteDetailContract.IPresenter {
  private IInviteInterface mInviteInterface;

  /**
   * The default constructor builds the production InviteImpl and SchedulerProvider. The second
   * constructor lets callers inject both.
   */
  public InviteDetailPresenter() {
    mInviteInterface = new InviteImpl();
    schedulerProvider = new SchedulerProvider();
  }

  public InviteDetailPresenter(IInviteInterface inviteInterface, SchedulerProvider schedulerProvider) {
    mInviteInterface = inviteInterface;
    this.schedulerProvider = schedulerProvider;
  }

  @Override
  public void getUserShareBill() {
    mInviteInterface.getUserShareBill()
        .compose(schedulerProvider.applySchedulers())
        .compose(RxLifeCycleHelper.bindLifecycle(view))
        .subscribe(new BaseObserver<PcCfg.GetUserShareBillResponse>(view) {
          @Override
          public void onNext(PcCfg.GetUserShareBillResponse response) {
            if (view == null) {
              return;
            }

            // Wraps the response's list in a new ArrayList before handing it to the view.
            view.showUserShareBill(new ArrayList<PcTypes.ShareInfo>(response.getShareInfosList()));
          }

          @Override
          public void onError(Throwable e) {
            super.onError(e);
            if (view == null) {
              return;
            }
            // Errors that are not BaseError go only to the base observer, and the view is not
            // told.
            if (e instanceof BaseError) {
              view.getUserShareBillFailed(((BaseError) e).code);
            }
          }
        });
  }
}
