/*
 * Carries out password login for the phone screen and turns the outcome into one of three view
 * callbacks. pwdLogin subscribes to the login interface's phoneLogin stream on the provider's
 * schedulers, bound to the view's lifecycle. Success goes to onLoginSuccess, a BaseError goes
 * through processError, and any other error goes to onServerError.
 */
package com.zentano.pclogin.login.phone;

import com.zentano.loginbase.login.ILoginInterface;
import com.zentano.loginbase.login.LoginInterfaceImp;
import com.zentano.pccommon.utils.RxLifeCycleHelper;
import com.zentano.pcuikit.mvp.BasePresenter;
import com.zentano.pcuikit.schedulers.BaseSchedulerProvider;
import com.zentano.pcuikit.schedulers.SchedulerProvider;
import com.zentano.pcyinboentity.entity.UserEntity;
import com.zentano.pcyinboentity.error.BaseError;
import com.zentano.pcyinboentity.rxentity.BaseObserver;

public class PhoneLoginPresenter extends BasePresenter<IPhoneLoginContract.IPhoneLoginView>
        implements IPhoneLoginContract.IPhoneLoginPresenter {
    private ILoginInterface loginInterface;

    /**
     * Default wiring uses LoginInterfaceImp and SchedulerProvider; the second constructor lets
     * callers supply both.
     */
    public PhoneLoginPresenter() {
        this.loginInterface = new LoginInterfaceImp();
        this.schedulerProvider = new SchedulerProvider();
    }

    public PhoneLoginPresenter(ILoginInterface loginInterface, BaseSchedulerProvider schedulerProvider) {
        this.loginInterface = loginInterface;
        this.schedulerProvider = schedulerProvider;
    }

    @Override
    public void smsLogin(String phone) {
    }

    @Override
    public void pwdLogin(String phone, String password) {
        loginInterface.phoneLogin(phone, password, "")
                .compose(schedulerProvider.<UserEntity>applySchedulers())
                .compose(RxLifeCycleHelper.<UserEntity>bindLifecycle(view))
                .subscribe(new BaseObserver<UserEntity>(view) {
                    @Override
                    public void onNext(UserEntity entity) {
                        // Every call on view is guarded for null, since the view may be gone by
                        // the time the result arrives.
                        if (view != null) {
                            view.onLoginSuccess(entity);
                        }

                    }

                    @Override
                    public void onError(Throwable e) {
                        // The base observer's onError runs first. The error is then classified: a
                        // BaseError goes to processError, and anything else is reported as a
                        // server error.
                        super.onError(e);
                        if (e instanceof BaseError) {

                            processError((BaseError) e);
                        } else {
                            if (view != null) {
                                view.onServerError();
                            }
                        }
                    }
                });
    }

    private void processError(BaseError baseError) {
        // Codes 1004 and 1006 are reported as a wrong password; every other code is reported as a
        // server error.
        switch (baseError.code) {
            case 1004:
            case 1006:
                if (view != null) {
                    view.onPasswordError();
                }
                break;

            default:
                if (view != null) {
                    view.onServerError();
                }
                break;

        }
    }


}
