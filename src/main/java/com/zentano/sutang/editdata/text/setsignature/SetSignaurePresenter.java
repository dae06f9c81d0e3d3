/*
 * Sends a new signature through PcUserInterfaceImp on an io-to-main scheduler tied to the view's
 * lifecycle, then reports back to the view. A returned user replaces the cached current user
 * before onUpdateSuccess runs. Errors are split into network failures (BaseError code -1) and
 * server failures.
 */
package com.zentano.sutang.editdata.text.setsignature;

import com.zentano.pccommon.utils.RxLifeCycleHelper;
import com.zentano.pccommon.utils.RxSchedulersHelper;
import com.zentano.pcuikit.mvp.BasePresenter;
import com.zentano.pcuikit.schedulers.SchedulerProvider;
import com.zentano.pcuser.PcUserInterfaceImp;
import com.zentano.pcuser.PcUserManager;
import com.zentano.pcyinboentity.entity.UserEntity;
import com.zentano.pcyinboentity.error.BaseError;
import com.zentano.pcyinboentity.rxentity.BaseObserver;

public class SetSignaurePresenter extends BasePresenter<SetSignatureContract.ISignaureView> implements
    SetSignatureContract.ISignaurePresenter {

  private PcUserInterfaceImp userInterfaceImp;

  public SetSignaurePresenter() {
    schedulerProvider = new SchedulerProvider();
    userInterfaceImp = new PcUserInterfaceImp();
  }

  @Override
  public void setSignature(String signature) {
    userInterfaceImp.setSignature(signature)
        .compose(RxSchedulersHelper.io2main())
        .compose(RxLifeCycleHelper.bindLifecycle(view)).subscribe(new BaseObserver<UserEntity>(view) {
      @Override
      public void onNext(UserEntity userEntity) {
        // The view can be gone by the time the response arrives, and then no callback is made.
        if (SetSignaurePresenter.this.view == null) {
          return;
        }
        if (userEntity != null) {
          // A null response still counts as success but leaves the cached user unchanged.
          PcUserManager.getInstance().setCurrentUser(userEntity);
        }
        SetSignaurePresenter.this.view.onUpdateSuccess();
      }

      @Override
      public void onError(Throwable t) {
        // The base observer's handling runs before the view is told which kind of error happened.
        super.onError(t);
        if (SetSignaurePresenter.this.view == null) {
          return;
        }
        if (t instanceof BaseError) {
          // code -1 marks a network failure
          if (-1 == ((BaseError) t).code) {
            SetSignaurePresenter.this.view.errorNetwork();
          } else {
            SetSignaurePresenter.this.view.onServerError();
          }
        } else {
          // Any throwable that is not a BaseError is reported as a server error.
          SetSignaurePresenter.this.view.onServerError();
        }
      }
    });
  }
}
