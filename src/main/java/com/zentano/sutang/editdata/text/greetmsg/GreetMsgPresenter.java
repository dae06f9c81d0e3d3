/*
 * Sends a new greeting message through PcUserInterfaceImp, after composing the request with the
 * io2main scheduler helper and a lifecycle binding to the view. A returned user replaces the
 * cached current user before the view is told of success. Failures split on the BaseError code: -1
 * goes to errorNetwork, and anything else goes to onServerError.
 */
package com.zentano.sutang.editdata.text.greetmsg;

import com.zentano.pccommon.utils.RxLifeCycleHelper;
import com.zentano.pccommon.utils.RxSchedulersHelper;
import com.zentano.pcuikit.mvp.BasePresenter;
import com.zentano.pcuikit.schedulers.SchedulerProvider;
import com.zentano.pcuser.PcUserInterfaceImp;
import com.zentano.pcuser.PcUserManager;
import com.zentano.pcyinboentity.entity.UserEntity;
import com.zentano.pcyinboentity.error.BaseError;
import com.zentano.pcyinboentity.rxentity.BaseObserver;

public class GreetMsgPresenter extends BasePresenter<SetGreetMsgContract.ISetGreetMsgView> implements SetGreetMsgContract.ISetGreetMsgPresenter {

    private PcUserInterfaceImp userInterfaceImp;

    /**
     * Each presenter creates its own PcUserInterfaceImp; schedulerProvider is an inherited field
     * set here.
     */
    public GreetMsgPresenter() {
        this.userInterfaceImp = new PcUserInterfaceImp();
        schedulerProvider = new SchedulerProvider();
    }

    @Override
    public void setGreetMsg(String greetMsg) {
        userInterfaceImp.setGreetMsg(greetMsg)
                .compose(RxSchedulersHelper.<UserEntity>io2main())
                .compose(RxLifeCycleHelper.<UserEntity>bindLifecycle(view))
                .subscribe(new BaseObserver<UserEntity>(view) {
                    @Override
                    public void onNext(UserEntity entity) {
                        // With the view already null, the result is dropped, including the cached
                        // user update.
                        if (view != null) {
                            // A null entity still counts as success; only the cache update is
                            // skipped.
                            if (entity != null) {
                                PcUserManager.getInstance().setCurrentUser(entity);
                            }
                            view.onUpdateSuccess();
                        }
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        // The base observer's handling runs first, then the routing to the view.
                        super.onError(throwable);
                        if (view == null) {
                            return;
                        }
                        if (throwable instanceof BaseError) {
                            if (-1 == ((BaseError) throwable).code) {
                                view.errorNetwork();
                            } else {
                                view.onServerError();
                            }
                        } else {
                            // Throwables that are not a BaseError are treated like any non -1
                            // code.
                            view.onServerError();
                        }
                    }
                });
    }
}
