/*
 * Implements the login operations with request messages built by the PcLogin builders and sent
 * through one ILoginApi. QQ login, WeChat login and logout run as PcThreadTask jobs on the thread
 * service. For a login, onExecute calls the server and, on success, updates the token, prefers the
 * stored user with the same id, fills in the token fields and login source, and hands that user to
 * UserHelper.initLogin. onFinish then reports the code through ApiUtil and passes a result map to
 * the callback. fastLogin does the same work inside an Observable and emits the user. Logout marks
 * the current user as logged out, saves it, and reinitializes the session with the visitor user.
 */
package com.zentano.loginbase.login;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.zentano.loginbase.common.UserHelper;
import com.zentano.loginbase.login.api.ILoginApi;
import com.zentano.loginbase.login.api.LoginApiImp;
import com.zentano.pccommon.CommonServiceManager;
import com.zentano.pccommon.param.OnOperationCallback;
import com.zentano.pccommon.service.IThreadService;
import com.zentano.pccommon.thread.PcThreadTask;
import com.zentano.pccommon.thread.ThreadResult;
import com.zentano.pccommon.utils.ApiUtil;
import com.zentano.pccommon.utils.RxResponseHelper;
import com.zentano.pcproto.PcBase;
import com.zentano.pcproto.PcErrorcode;
import com.zentano.pcproto.PcLogin;
import com.zentano.pcuser.PcUserManager;
import com.zentano.pcyinboentity.entity.UserEntity;
import com.zentano.pcyinboentity.util.IEntityUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.util.HashMap;
import java.util.Map;

public class LoginInterfaceImp implements ILoginInterface {

    /**
     * A single API client created in the constructor and used by every request this instance
     * sends.
     */
    private ILoginApi loginApi;

    public LoginInterfaceImp() {
        loginApi = new LoginApiImp();
    }

    @Override
    public Observable<UserEntity> phoneLogin(String phone, String password, String authCode) {

        return Observable.create(new ObservableOnSubscribe<UserEntity>() {
            @Override
            public void subscribe(ObservableEmitter<UserEntity> e) throws Exception {

            }
        });
    }

    @Override
    public void phoneLogin(final String phone, final String password, final String authCode, OnOperationCallback callback) {
    }

    @Override
    public void qqLogin(final String openId, final String accessToken, final OnOperationCallback callback) {
        // If no thread service is available, the method returns at once and no request is sent.
        IThreadService threadService = CommonServiceManager.getThreadService(callback);
        if (threadService == null) {
            return;
        }
        threadService.execute(new PcThreadTask(true, false, callback) {
            @Override
            public ThreadResult onExecute() {
                // A non-null result from the base task ends the job before any request is built
                // and is returned as this task's result.
                ThreadResult superResult = super.onExecute();
                if (superResult != null) {
                    return superResult;
                }

                PcBase.BaseRequest baseRequest = ApiUtil.getBaseRequest();
                PcLogin.SigninByQQRequest.Builder loginByQQRequest = PcLogin.SigninByQQRequest.newBuilder();
                loginByQQRequest.setBaseRequest(baseRequest);
                loginByQQRequest.setOpenid(openId);
                loginByQQRequest.setAccessToken(accessToken);

                PcLogin.SigninByQQRequest request = loginByQQRequest.build();
                // A null response yields code -2 with no message and no attached response.
                PcLogin.SigninByQQResponse loginByQQResponse = loginApi.qqLogin(request);
                if (loginByQQResponse == null) {
                    return new ThreadResult(-2, null, null);
                }
                PcBase.BaseResponse baseResponse = loginByQQResponse.getBaseResponse();
                // On a rejected base response, the server code and message are returned with the
                // full response attached, so onFinish can read the nickname for the 1022 case.
                if (!ApiUtil.checkResponse(loginByQQResponse.getBaseResponse())) {
                    return new ThreadResult(baseResponse.getCodeValue(), baseResponse.getMessage(), loginByQQResponse);
                }
                // If no entity can be built from the response user, the token update and initLogin
                // are skipped, yet the task still returns code 0 with the response.
                UserEntity user = UserEntity.createFromUser(loginByQQResponse.getUser());
                if (user != null) {
                    //更新Token
                    ApiUtil.updateToken(user.userId, loginByQQResponse.getToken(), loginByQQResponse.getExpiredTime());
                    // Prefers the entity already known for this id, so fields the response does
                    // not carry survive into initLogin; otherwise the freshly built entity is
                    // used.
                    UserEntity temp = PcUserManager.getInstance().getUserById(user.userId, true);
                    if (temp != null) {
                        //此处temp不为null,只需设置token,params,loginState
                        qqSetUser(temp, loginByQQResponse);
                        UserHelper.initLogin(temp);
                    } else {
                        qqSetUser(user, loginByQQResponse);
                        UserHelper.initLogin(user);
                    }
                }
                return new ThreadResult(0, null, loginByQQResponse);
            }

            @Override
            public void onFinish(ThreadResult threadResult) {
                if (callback == null) {
                    return;
                }
                // The finish report always runs first, before the code checks, so for code 1022
                // the callback receives this report and then onSuccessResult as well.
                ApiUtil.callbackFinishOperation(threadResult.getRetCode(), threadResult.getRetMsg(), callback);
                PcLogin.SigninByQQResponse tempResponse = (PcLogin.SigninByQQResponse) threadResult.getResult();
                // For code 1022, the callback gets a map holding the code and the nickname from
                // the response, and the user-building path below is skipped.
                if (threadResult.getRetCode() == 1022) {
                    //返回前端，需要完善个人信息
                    Map<String, Object> returnData = new HashMap<>(16);
                    returnData.put("code", threadResult.getRetCode());
                    returnData.put("nick_name", tempResponse.getNickname());
                    callback.onSuccessResult(returnData);
                    return;
                }
                // Any other failure stops after the finish report, and onSuccessResult is not
                // called.
                if (!threadResult.isRetSuccess()) {
                    return;
                }
                Map<String, Object> resultMap = new HashMap<>(16);
                resultMap.put("code", threadResult.getRetCode());
                // Builds a new entity from the response rather than reusing the one given to
                // initLogin, so the "data" entry carries only response fields plus those set by
                // qqSetUser; if none can be built, the map holds just "code".
                UserEntity user = UserEntity.createFromUser(tempResponse.getUser());
                if (user != null) {
                    qqSetUser(user, tempResponse);
                    resultMap.put("data", user);
                }

                callback.onSuccessResult(resultMap);
            }
        });
    }

    /**
     * qq登陆设置用户信息
     */
    private void qqSetUser(@NonNull UserEntity user, @NonNull PcLogin.SigninByQQResponse response) {
        // Copies the token, its expiry and the password-set flag from the response, and records QQ
        // as the login source; used both before initLogin and when building the callback data.
        user.token = response.getToken();
        user.tokenExpiredTime = response.getExpiredTime();
        user.hasPassword = response.getPasswordSet();
        user.loginState = IEntityUtils.LOGIN_STATE_FROM_QQ;
    }

    @Override
    public void wxLogin(final String wxAuthCode, final OnOperationCallback callback) {

        // An empty code is reported as a task-execute error through ApiUtil before any thread work
        // starts.
        if (TextUtils.isEmpty(wxAuthCode)) {
            ApiUtil.callbackFinishOperation(PcErrorcode.ErrorCode.ErrorTaskExecute.getNumber(),
                    "wxAuthCode为空", callback);
            return;
        }

        IThreadService threadService = CommonServiceManager.getThreadService(callback);
        if (threadService == null) {
            return;
        }
        // Follows the same steps as qqLogin, with the WeChat request, response and setter.
        threadService.execute(new PcThreadTask(true, false, callback) {
            @Override
            public ThreadResult onExecute() {
                ThreadResult superResult = super.onExecute();
                if (superResult != null) {
                    return superResult;
                }
                PcBase.BaseRequest baseRequest = ApiUtil.getBaseRequest();
                PcLogin.SigninByWeiXinRequest.Builder wxRequestBuilder = PcLogin.SigninByWeiXinRequest.newBuilder();
                wxRequestBuilder.setBaseRequest(baseRequest);
                wxRequestBuilder.setCode(wxAuthCode);
                PcLogin.SigninByWeiXinRequest request = wxRequestBuilder.build();
                PcLogin.SigninByWeiXinResponse wxSignInResponse = loginApi.wxLogin(request);
                if (wxSignInResponse == null) {
                    return new ThreadResult(-2, null, null);
                }
                PcBase.BaseResponse baseResponse = wxSignInResponse.getBaseResponse();
                if (!ApiUtil.checkResponse(baseResponse)) {
                    // A rejected response keeps the full response attached so onFinish can read
                    // the WeChat profile fields for code 1052.
                    return new ThreadResult(baseResponse.getCodeValue(), baseResponse.getMessage(), wxSignInResponse);
                }
                UserEntity user = UserEntity.createFromUser(wxSignInResponse.getUser());
                if (user != null) {
                    //更新Token
                    ApiUtil.updateToken(user.userId, wxSignInResponse.getToken(), wxSignInResponse.getExpiredTime());
                    UserEntity temp = PcUserManager.getInstance().getUserById(user.userId, true);
                    if (temp != null) {
                        //此处temp不为null,只需设置token,params,loginState
                        wxSetUser(temp, wxSignInResponse);
                        UserHelper.initLogin(temp);
                    } else {
                        wxSetUser(user, wxSignInResponse);
                        UserHelper.initLogin(user);
                    }
                }
                return new ThreadResult(0, null, wxSignInResponse);
            }

            @Override
            public void onFinish(ThreadResult threadResult) {
                if (callback == null) {
                    return;
                }
                ApiUtil.callbackFinishOperation(threadResult.getRetCode(), threadResult.getRetMsg(), callback);
                PcLogin.SigninByWeiXinResponse tempResponse = (PcLogin.SigninByWeiXinResponse) threadResult.getResult();
                // For code 1052, the map holds gender, nickname, open id and WeChat token, and
                // unlike the QQ branch it has no "code" entry.
                if (threadResult.getRetCode() == 1052) {
                    //返回前端，需要完善个人信息
                    Map<String, Object> returnData = new HashMap<>(16);
                    returnData.put("gender", tempResponse.getGenderValue());
                    returnData.put("nick_name", tempResponse.getNickname());
                    returnData.put("KEY_OPEN_ID", tempResponse.getOpenId());
                    returnData.put("KEY_ACCESS_TOKEN", tempResponse.getWxToken());
                    callback.onSuccessResult(returnData);
                    return;
                }
                if (!threadResult.isRetSuccess()) {
                    return;
                }
                Map<String, Object> resultMap = new HashMap<>(16);
                resultMap.put("code", threadResult.getRetCode());
                // As in qqLogin, a new entity is built from the response for the callback,
                // separate from the one passed to initLogin.
                UserEntity user = UserEntity.createFromUser(tempResponse.getUser());
                if (user != null) {
                    wxSetUser(user, tempResponse);
                    resultMap.put("data", user);
                }

                callback.onSuccessResult(resultMap);
            }
        });
    }

    /**
     * 微信登陆设置用户信息
     */
    private void wxSetUser(@NonNull UserEntity user, @NonNull PcLogin.SigninByWeiXinResponse response) {
        // Same copying as qqSetUser, but records WeChat as the login source.
        user.token = response.getToken();
        user.tokenExpiredTime = response.getExpiredTime();
        user.hasPassword = response.getPasswordSet();
        user.loginState = IEntityUtils.LOGIN_STATE_FROM_WX;
    }

    @Override
    public void logout(final int type, final OnOperationCallback callback) {
        IThreadService threadService = CommonServiceManager.getThreadService(callback);
        if (threadService == null) {
            return;
        }
        // The second task flag is true here, where both login tasks pass false; this task defines
        // no onFinish, so this class builds no result map for the callback.
        threadService.execute(new PcThreadTask(true, true, callback) {
            @Override
            public ThreadResult onExecute() {
                ThreadResult superResult = super.onExecute();
                if (superResult != null) {
                    return superResult;
                }
                // The visitor is fetched before contacting the server, so if none is available,
                // logout fails with code -2 and nothing is sent.
                UserEntity visitor = PcUserManager.getInstance().getVisitor();
                if (visitor == null) {
                    return new ThreadResult(-2, "getVisitor failed", null);
                }
                PcBase.BaseRequest baseRequest = ApiUtil.getBaseRequest();
                PcLogin.LogoutRequest.Builder logoutRequest = PcLogin.LogoutRequest.newBuilder();
                logoutRequest.setBaseRequest(baseRequest);
                logoutRequest.setType(type);
                PcLogin.LogoutRequest request = logoutRequest.build();
                PcLogin.LogoutResponse logoutResponse = loginApi.logout(request);
                if (logoutResponse == null) {
                    return new ThreadResult(-2, null, null);
                }
                PcBase.BaseResponse baseResponse = logoutResponse.getBaseResponse();
                if (!ApiUtil.checkResponse(baseResponse)) {
                    // A rejected logout returns the server code and message without an attached
                    // result.
                    return new ThreadResult(baseResponse.getCodeValue(), baseResponse.getMessage(), null);
                }

                // The order matters: setUserLogoutState reads the current user, and initLogout
                // then makes the visitor current, so swapping these two calls would mark the
                // visitor as logged out instead of the user who left.
                setUserLogoutState();
                UserHelper.initLogout(visitor);
                PcUserManager.getInstance().reportPhoneInfo();
                // On success the task result is the visitor entity.
                return new ThreadResult(0, null, visitor);
            }
        });
    }

    @Override
    public Observable<UserEntity> fastLogin(final String phone) {
        // The body runs on each subscription, so every subscriber triggers its own sign-in
        // request.
        return Observable.create(new ObservableOnSubscribe<UserEntity>() {
            @Override
            public void subscribe(ObservableEmitter<UserEntity> e) throws Exception {

                PcBase.BaseRequest baseRequest = ApiUtil.getBaseRequest();
                PcLogin.SigninRequest.Builder loginRequestBuilder = PcLogin.SigninRequest.newBuilder();
                loginRequestBuilder.setBaseRequest(baseRequest);
                // The request carries only the base request and the phone number.
                loginRequestBuilder.setPhone(phone);

                PcLogin.SigninRequest request = loginRequestBuilder.build();

                PcLogin.SigninResponse loginResponse = loginApi.fastLogin(request);
                // When the helper rejects the response, emission stops here without onNext or
                // onComplete from this method.
                if (!RxResponseHelper.checkResponse(loginResponse, e)) {
                    return;
                }
                PcBase.BaseResponse baseResponse = loginResponse.getBaseResponse();
                if (!RxResponseHelper.checkBaseResponse(baseResponse, e)) {
                    return;
                }

                UserEntity user = UserEntity.createFromUser(loginResponse.getUser());
                // If no entity can be built, the stream completes without emitting a user.
                if (user != null) {
                    //更新Token
                    ApiUtil.updateToken(user.userId, loginResponse.getToken(), loginResponse.getExpiredTime());
                    UserEntity temp = PcUserManager.getInstance().getUserById(user.userId, true);
                    if (temp != null) {
                        //此处temp不为null,只需设置token,params,loginState
                        fastSetUser(temp, phone, loginResponse);
                        UserHelper.initLogin(temp);
                        // Emits the stored entity that was passed to initLogin, not the freshly
                        // built one.
                        e.onNext(temp);
                    } else {
                        fastSetUser(user, phone, loginResponse);
                        UserHelper.initLogin(user);
                        e.onNext(user);
                    }
                }
                e.onComplete();
            }
        });
    }

    /**
     * 快捷登陆设置
     */
    private void fastSetUser(@NonNull UserEntity user, String phone, @NonNull PcLogin.SigninResponse loginResponse) {
        // Sets the token and expiry, forces hasPassword to false, stores the phone number passed
        // to fastLogin, and records SMS code as the login source.
        user.token = loginResponse.getToken();
        user.tokenExpiredTime = loginResponse.getExpiredTime();
        user.hasPassword = false;
        user.phoneNumber = phone;
        user.loginState = IEntityUtils.LOGIN_STATE_FROM_SMS_CODE;
    }

    /**
     * 设置退出状态
     */
    private void setUserLogoutState() {
        // Marks the current user as not logged in and saves it through insertUerToDb, which
        // replaces the stored row with the same key.
        UserEntity user = PcUserManager.getInstance().getCurrentUser();
        user.loginState = IEntityUtils.LOGIN_STATE_NONE;
        UserHelper.insertUerToDb(user);
    }

}
