/*
 * Sends a new nickname through PcUserInterfaceImp, after composing the request with the io2main
 * scheduler helper and a lifecycle binding to the view. A returned user replaces the cached
 * current user before onUpdateSuccess runs, and SetNicknameActivity depends on that order for its
 * seller check. Failures split on the BaseError code: -1 goes to errorNetwork, and anything else
 * goes to onServerError.
 */
package com.zentano.sutang.editdata.text.setnickname;

import com.zentano.pccommon.utils.RxLifeCycleHelper;
import com.zentano.pccommon.utils.RxSchedulersHelper;
import com.zentano.pcuikit.mvp.BasePresenter;
import com.zentano.pcuikit.schedulers.SchedulerProvider;
import com.zentano.pcuser.PcUserInterfaceImp;
import com.zentano.pcuser.PcUserManager;
import com.zentano.pcyinboentity.entity.UserEntity;
import com.zentano.pcyinboentity.error.BaseError;
import com.zentano.pcyinboentity.rxentity.BaseObserver;

public class SetNicknamePresenter extends BasePresenter<SetNicknameContract.INicknameView> implements SetNicknameContract.INicknamePresenter {

    private PcUserInterfaceImp userInterfaceImp;

    /**
     * Each presenter creates its own PcUserInterfaceImp; schedulerProvider is an inherited field
     * set here.
     */
    public SetNicknamePresenter() {
        this.userInterfaceImp = new PcUserInterfaceImp();
        schedulerProvider = new SchedulerProvider();
    }

    @Override
    public void setNickname(String nickName) {
        userInterfaceImp.setNickname(nickName)
                .compose(RxSchedulersHelper.<UserEntity>io2main())
                .compose(RxLifeCycleHelper.<UserEntity>bindLifecycle(view))
                .subscribe(new BaseObserver<UserEntity>(view) {
                    @Override
                    public void onNext(UserEntity entity) {
                        // With the view already null, the result is dropped, including the cached
                        // user update.
                        if (view != null) {
                            // A null entity still reports success, but the seller check then reads
                            // the previously cached user.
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
                            // Throwables that are not a BaseError get the same send-failed toast
                            // as codes other than -1.
                            view.onServerError();
                        }
                    }
                });
    }
}
