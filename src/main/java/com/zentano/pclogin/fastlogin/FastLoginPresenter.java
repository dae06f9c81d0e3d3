/*
 * Runs a fast login through LoginInterfaceImp and reports the result to the attached view. The
 * request goes through RxSchedulersHelper.io2main and is bound to the view's lifecycle before
 * subscribing; a user entity goes to onFastLoginSuccess, and any error goes to onServerError after
 * BaseObserver has handled it.
 */
package com.zentano.pclogin.fastlogin;

import com.zentano.loginbase.login.ILoginInterface;
import com.zentano.loginbase.login.LoginInterfaceImp;
import com.zentano.pccommon.utils.RxLifeCycleHelper;
import com.zentano.pccommon.utils.RxSchedulersHelper;
import com.zentano.pclogin.fastlogin.FastLoginContract.IFastLoginPresenter;
import com.zentano.pclogin.fastlogin.FastLoginContract.IFastLoginView;
import com.zentano.pcuikit.mvp.BasePresenter;
import com.zentano.pcyinboentity.entity.UserEntity;
import com.zentano.pcyinboentity.rxentity.BaseObserver;

public class FastLoginPresenter extends BasePresenter<IFastLoginView> implements IFastLoginPresenter {
    /**
     * One login interface is created with each presenter and used for all its requests.
     */
    private ILoginInterface loginInterface = new LoginInterfaceImp();

    @Override
    public void fastLogin(String phone) {
        loginInterface.fastLogin(phone)
                .compose(RxSchedulersHelper.io2main())
                .compose(RxLifeCycleHelper.bindLifecycle(view))
                .subscribe(new BaseObserver<UserEntity>(view) {
                    @Override
                    public void onNext(UserEntity userEntity) {
                        // Each callback checks view for null rather than assuming it is still
                        // attached.
                        if (view != null) {
                            view.onFastLoginSuccess(userEntity);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // super.onError runs first, so BaseObserver's handling comes before the
                        // view's error callback.
                        super.onError(e);
                        if (view != null) {
                            view.onServerError();
                        }
                    }
                });
    }
}
