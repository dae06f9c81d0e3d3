/*
 * Drives identity verification and SMS code handling for a view. verifyUser hands the name, ID
 * number and image to UserVerifyModel and reads the result map it returns. On success it marks the
 * cached current user as verified before telling the view. getSmsCode and verificationSmsCode each
 * build a protobuf request and run it inside an Observable, using shared helpers for its
 * schedulers and lifecycle. Each passes the response code and message, or an error mapped to a
 * code and message, back to the view. When BindPhonePresenter.sTest is set, both SMS methods
 * answer the view at once with fixed values and send nothing.
 */
package com.zentano.sutang.skillaudit.vertify;

import android.text.TextUtils;

import com.zentano.pccommon.param.OnOperationCallback;
import com.zentano.pccommon.utils.ApiUtil;
import com.zentano.pccommon.utils.RxLifeCycleHelper;
import com.zentano.pccommon.utils.RxResponseHelper;
import com.zentano.pclogger.Logger;
import com.zentano.pcproto.PcBase;
import com.zentano.pcproto.PcSms;
import com.zentano.pcuikit.mvp.BasePresenter;
import com.zentano.pcuikit.schedulers.SchedulerProvider;
import com.zentano.pcuser.PcUserManager;
import com.zentano.pcyinboentity.entity.UserEntity;
import com.zentano.pcyinboentity.error.BaseError;
import com.zentano.pcyinboentity.rxentity.BaseObserver;
import com.zentano.sutang.invite.bindphone.BindPhonePresenter;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.util.Map;

public class UserVerifyPresenter
    extends BasePresenter<UserVerifyContract.UserVerifyView>
    implements UserVerifyContract.IUserVerifyPresenter {
    private static final String TAG = "UserVerifyPresenter";
    /**
     * One model per presenter; it performs the verification request and reports back through the
     * callback given in verifyUser.
     */
    private UserVerifyModel userVerifyModel = new UserVerifyModel();

    @Override
    public void verifyUser(String realName, String idcardNo, String idcardImage) {
        // Only onSuccessResult reaches the view; beforeOperation and onOperationFinish are empty,
        // so anything the model reports through them produces no view callback.
        userVerifyModel.verifyUser(realName, idcardNo, idcardImage, new OnOperationCallback() {
            @Override
            public void beforeOperation() {
            }

            @Override
            public void onSuccessResult(Map<String, Object> map) {
                // A null result map counts as a failure with an empty message.
                if (map == null) {
                    if (view != null) {
                        view.onVerifyFailed("");
                    }
                    return;
                }
                Object codeObj = map.get("code");
                // Starts at -1 so a missing code is treated as failure; a present value must be an
                // Integer, or the cast throws ClassCastException.
                int code = -1;
                if (codeObj != null) {
                    code = (int) codeObj;
                }
                // Success needs code 0 and data 0. Example: code 0 with data 0 gives
                // onVerifySuccess; code 0 with data 1 gives onVerifyFailed with the map's msg;
                // code 2 gives onVerifyFailed with an empty message.
                if (code == 0) {
                    Object dataObj = map.get("data");
                    int data = -1;
                    if (dataObj != null) {
                        data = (int) dataObj;
                    }
                    if (data == 0) {
                        // The cached user is updated before the view is told, so verified is
                        // already true when onVerifySuccess runs; with no current user only the
                        // view is notified.
                        UserEntity userEntity = PcUserManager.getInstance().getCurrentUser();
                        if (userEntity != null) {
                            userEntity.verified = true;
                            PcUserManager.getInstance().setCurrentUser(userEntity,true);
                        }
                        if (view != null) {
                            view.onVerifySuccess();
                        }
                    } else {
                        // msg stays empty when absent; a present value must be a String.
                        String msg = "";
                        if (map.get("msg") != null) {
                            msg = (String) map.get("msg");
                        }
                        if (view != null) {
                            view.onVerifyFailed(msg);
                        }
                    }
                } else {
                    if (view != null) {
                        view.onVerifyFailed("");
                    }
                }
            }

            @Override
            public void onOperationFinish(int errorCode, String message) {

            }
        });
    }

    @Override
    public void getSmsCode(final String phone) {
        if (TextUtils.isEmpty(phone)){
            return;
        }
        // With the flag set the view immediately gets code 1002 and message 222, and no request is
        // made.
        if(BindPhonePresenter.sTest) {
            view.onGetSmsResult(phone, 1002, "222");
            return;
        }
        // Nothing runs until subscribe: applySchedulers sets the threads, bindLifecycle ties the
        // subscription to the view, and the BaseObserver receives the single response or the
        // error.
        Observable.create(new ObservableOnSubscribe<PcBase.BaseResponse>() {
            @Override
            public void subscribe(ObservableEmitter<PcBase.BaseResponse> e) throws Exception {
                if (!RxResponseHelper.checkNetWork(e)) {
                    return;
                }
                PcSms.SendCodeRequest.Builder request = PcSms.SendCodeRequest.newBuilder();
                //设置baseRequest基础参数
                request.setBaseRequest(ApiUtil.getBaseRequest());
                //设置手机号
                request.setPhone(phone);
                // requestHttps returns the parsed response, so this body waits for it before the
                // checks below.
                PcSms.SendCodeResponse response = ApiUtil.requestHttps(request.build(),
                        PcSms.SendCodeResponse.class);
                // onNext and onComplete fire only when both the response and its base response
                // pass their checks; each check is given the emitter.
                if (RxResponseHelper.checkResponse(response, e)
                        && RxResponseHelper.checkBaseResponse(response.getBaseResponse(), e)) {
                    e.onNext(response.getBaseResponse());
                    e.onComplete();
                }
            }
        }).compose(new SchedulerProvider().applySchedulers())
                .compose(RxLifeCycleHelper.<PcBase.BaseResponse>bindLifecycle(view))
                .subscribe(new BaseObserver<PcBase.BaseResponse>(view) {
                    @Override
                    public void onNext(PcBase.BaseResponse baseResponse) {
                        Logger.i(TAG + " getSmsCode result " + baseResponse);
                        // A null view or response is dropped without any view callback.
                        if (view == null || baseResponse == null) {
                            return;
                        }
                        view.onGetSmsResult(phone, baseResponse.getCodeValue(),
                                baseResponse.getMessage());
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        // The base observer's handling runs first, then the view gets a code and
                        // message.
                        super.onError(throwable);
                        Logger.i(TAG + " getSmsCode error " + throwable);
                        if (view == null) {
                            return;
                        }
                        // An error that is not a BaseError is reported as code -2 with a null
                        // message; a BaseError passes its own code and message.
                        int errorCode = -2;
                        String errorMsg = null;
                        if (throwable instanceof BaseError) {
                            BaseError baseError = (BaseError) throwable;
                            errorCode = baseError.code;
                            errorMsg = baseError.message;
                        }
                        view.onGetSmsResult(phone, errorCode, errorMsg);
                    }
                });
    }

    /**
     * Same request flow as getSmsCode, but it checks a code the user entered; phone and code must
     * both be non-empty or nothing happens.
     */
    @Override
    public void verificationSmsCode(final String phone, final String code) {
        if(TextUtils.isEmpty(phone) || TextUtils.isEmpty(code)) {
            return;
        }
        if(BindPhonePresenter.sTest) {
            // With the flag set the view gets code 1003 and message 222, and no request is made.
            view.onVerifySmsResult(1003, "222");
            return;
        }
        Observable.create(new ObservableOnSubscribe<PcBase.BaseResponse>() {
            @Override
            public void subscribe(ObservableEmitter<PcBase.BaseResponse> e) throws Exception {
                if (!RxResponseHelper.checkNetWork(e)) {
                    return;
                }
                // The request carries both the phone and the entered code so the server can
                // compare them.
                PcSms.CompareVerificationCodeRequest.Builder request = PcSms.CompareVerificationCodeRequest
                        .newBuilder();
                //设置baseRequest基础参数
                request.setBaseRequest(ApiUtil.getBaseRequest());
                request.setPhone(phone);
                request.setCode(code);
                PcSms.CompareVerificationCodeResponse response = ApiUtil.requestHttps
                        (request.build(),
                                PcSms.CompareVerificationCodeResponse.class);
                if (RxResponseHelper.checkResponse(response, e)
                        && RxResponseHelper.checkBaseResponse(response.getBaseResponse(), e)) {
                    e.onNext(response.getBaseResponse());
                    e.onComplete();
                }
            }
        }).compose(new SchedulerProvider().applySchedulers())
                .compose(RxLifeCycleHelper.<PcBase.BaseResponse>bindLifecycle(view))
                .subscribe(new BaseObserver<PcBase.BaseResponse>(view) {
                    @Override
                    public void onNext(PcBase.BaseResponse baseResponse) {
                        if (view == null || baseResponse == null) {
                            return;
                        }
                        view.onVerifySmsResult(baseResponse.getCodeValue(), baseResponse.getMessage());
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        super.onError(throwable);
                        if (view == null) {
                            return;
                        }
                        // Same mapping as getSmsCode: -2 and a null message unless the error is a
                        // BaseError.
                        int errorCode = -2;
                        String errorMsg = null;
                        if (throwable instanceof BaseError) {
                            BaseError baseError = (BaseError) throwable;
                            errorCode = baseError.code;
                            errorMsg = baseError.message;
                        }
                        view.onVerifySmsResult(errorCode, errorMsg);
                    }
                });
    }
}
