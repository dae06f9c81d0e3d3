/*
 * Sends the SMS code and checks a code through IInviteInterface, runs each request on the
 * schedulers from SchedulerProvider, and reports to the view. Any onNext counts as success,
 * whatever its value. Only errors of type BaseError pass their code on to the view. Other errors
 * get only BaseObserver's own handling. The static sTest switch skips both requests and reports
 * fixed failure codes.
 */
package com.zentano.sutang.invite.bindphone;

import android.support.annotation.NonNull;

import com.zentano.pcuikit.mvp.BasePresenter;
import com.zentano.pcuikit.schedulers.SchedulerProvider;
import com.zentano.pcyinboentity.error.BaseError;
import com.zentano.pcyinboentity.rxentity.BaseObserver;
import com.zentano.sutang.invite.IInviteInterface;
import com.zentano.sutang.invite.InviteImpl;

public class BindPhonePresenter extends BasePresenter<BindPhoneContract.IView> implements BindPhoneContract.IPresenter {


    /**
     * 测试开关
     * true -> 不请求接口，直接回调失败
     */
    public static boolean sTest = false;

    private IInviteInterface mInterface;

    /**
     * Default wiring with the real InviteImpl and a new SchedulerProvider.
     */
    public BindPhonePresenter() {
        mInterface = new InviteImpl();
        schedulerProvider = new SchedulerProvider();
    }

    /**
     * Lets a caller supply its own interface and schedulers instead of the defaults.
     */
    public BindPhonePresenter(IInviteInterface fInterface, SchedulerProvider provider) {
        mInterface = fInterface;
        schedulerProvider = provider;
    }

    @Override
    public void sendCode(@NonNull String phone) {
        if (sTest) {
            // Reports 1002, which the activity shows as the send-limit message.
            view.sendCodeFailed(1002);
            return;
        }
        mInterface.sendCode(phone)
                .compose(schedulerProvider.<Integer>applySchedulers())
                .subscribe(new BaseObserver<Integer>(view) {
                    @Override
                    public void onNext(Integer integer) {
                        // The view may have been detached before the async result arrives, so
                        // callbacks are skipped when it is null.
                        if (view == null) {
                            return;
                        }
                        // The Integer from the response is ignored; the phone passed in is echoed
                        // back so the view can start the countdown for it.
                        view.sendCodeSuccess(phone);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // The base observer's handling runs first; only BaseError carries a code
                        // to forward to the view.
                        super.onError(e);
                        if (view == null) {
                            return;
                        }
                        if (e instanceof BaseError) {
                            view.sendCodeFailed(((BaseError) e).code);
                        }
                    }
                });
    }

    @Override
    public void compareVerificationCode(@NonNull String phone, @NonNull String verificationCode) {
        if (sTest) {
            // Reports 1003, which the activity shows as the verification-limit message.
            view.compareVerificationFailed(1003);
            return;
        }

        mInterface.compareVerificationCode(phone, verificationCode)
                .compose(schedulerProvider.<Integer>applySchedulers())
                .subscribe(new BaseObserver<Integer>(view) {
                    @Override
                    public void onNext(Integer integer) {
                        if (view == null) {
                            return;
                        }
                        // Any value emitted counts as a match; the Integer itself is not checked.
                        view.compareVerificationSuccess();
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        if (view == null) {
                            return;
                        }
                        if (e instanceof BaseError) {
                            view.compareVerificationFailed(((BaseError) e).code);
                        }
                    }
                });
    }
}
