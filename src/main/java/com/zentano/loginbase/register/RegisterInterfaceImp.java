/*
 * Both methods look up the thread service, then run a three-step task: beforeExecute notifies the
 * callback, onExecute builds and sends the signup request and, on an accepted response, signs the
 * new user in, and onFinish reports the outcome. Results travel as ThreadResult codes: -1 for no
 * network, -2 for no response, the server's own code for a rejected response, and 0 on success.
 * The created UserEntity is kept in a field of the task so that onFinish can hand it to the
 * callback under "data".
 */
package com.zentano.loginbase.register;

import android.text.TextUtils;

import com.fm.openinstall.OpenInstall;
import com.zentano.loginbase.common.UserHelper;
import com.zentano.loginbase.register.api.IRegisterApi;
import com.zentano.loginbase.register.api.RegisterApiImp;
import com.zentano.pccommon.CommonServiceManager;
import com.zentano.pccommon.param.OnOperationCallback;
import com.zentano.pccommon.service.IThreadService;
import com.zentano.pccommon.thread.ThreadResult;
import com.zentano.pccommon.thread.ThreadTask;
import com.zentano.pccommon.utils.ApiUtil;
import com.zentano.pclogger.Logger;
import com.zentano.pcproto.PcBase;
import com.zentano.pcproto.PcErrorcode;
import com.zentano.pcproto.PcLogin;
import com.zentano.pcproto.PcTypes;
import com.zentano.pcyinboentity.entity.UserEntity;
import com.zentano.pcyinboentity.util.IEntityUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Signs a new user up through QQ or WeiXin on a worker thread, then signs the returned user in
 * through UserHelper.initLogin on that thread, as the login paths do.
 */
public class RegisterInterfaceImp implements IRegisterInterface{

    /**
     * One instance per object, shared by both signup methods and called from inside their tasks.
     */
    private IRegisterApi registerApi = new RegisterApiImp();

    @Override
    public void registerByQq(final String nickName, final int gender,final String openId, final String token,final String imei, final String androidId,final String mac, final long inviteId, final OnOperationCallback callback) {
        // Without a thread service the callback gets only the finish call with ErrorTaskExecute,
        // never the before call, and no request is sent.
        IThreadService threadService = CommonServiceManager.getService(CommonServiceManager.ServiceType.THREAD);
        if (threadService == null) {
            ApiUtil.callbackFinishOperation(PcErrorcode.ErrorCode.ErrorTaskExecute_VALUE,"无法开启线程",callback);
            Logger.i("无法开启线程");
            return;
        }
        threadService.execute(new ThreadTask<PcLogin.SignupByQQResponse>() {
            // Set only after the server accepts the signup; it stays null on every failure path,
            // and onFinish reads it to fill "data".
            private UserEntity signedUser;

            @Override
            public void beforeExecute() {
                ApiUtil.callbackBeforeOperation(callback);
            }

            @Override
            public ThreadResult<PcLogin.SignupByQQResponse> onExecute() {
                // No request is sent offline; onFinish then receives code -1 with an empty
                // message.
                if (!ApiUtil.isNetworkConnected()) {
                    return new ThreadResult<>(-1, "", null);
                }
                PcLogin.SignupByQQRequest.Builder builder = PcLogin.SignupByQQRequest.newBuilder();
                builder.setBaseRequest(ApiUtil.getBaseRequest());
                builder.setOpenid(openId);
                // gender must be a number defined in PcTypes.Gender, because forNumber returns
                // null for any other value and the builder setter does not accept null.
                builder.setGender(PcTypes.Gender.forNumber(gender));
                builder.setNickname(nickName);
                builder.setAccessToken(token);
                // TextUtils.isEmpty is true for both null and "", so each device id is left unset
                // unless it has content.
                if(!TextUtils.isEmpty(imei)){
                    builder.setImei(imei);
                }
                if(!TextUtils.isEmpty(androidId)){
                    builder.setAndroidid(androidId);
                }
                if(!TextUtils.isEmpty(mac)){
                    builder.setMac(mac);
                }
                // The inviter id is always sent, including 0 when there is no inviter.
                builder.setInviterId(inviteId);
                PcLogin.SignupByQQRequest request = builder.build();

                PcLogin.SignupByQQResponse response = registerApi.registerByQq(request);
                if (response == null) {
                    // -2 keeps a missing response apart from the no-network case (-1).
                    return new ThreadResult<>(-2, "", null);
                }

                PcBase.BaseResponse baseResponse = response.getBaseResponse();
                if (!ApiUtil.checkResponse(baseResponse)) {
                    // The server's code and message are passed through unchanged, so the caller
                    // sees the server's own error.
                    return new ThreadResult<>(baseResponse.getCodeValue(), baseResponse.getMessage(), null);
                }

                // 注册即登录：与登录相同，保存用户、设为当前用户并初始化 IM 与 TCP
                signedUser = UserEntity.createFromUser(response.getUser());
                // If no entity can be built, nobody is signed in, but the result is still code 0
                // with the response, and "data" is left out.
                if (signedUser != null) {
                    // Token and expiry come from the signup response, not the user message, and
                    // must be set before initLogin so that it sees them.
                    signedUser.token = response.getToken();
                    signedUser.tokenExpiredTime = response.getExpiredTime();
                    signedUser.hasPassword = false;
                    // The QQ path uses this state, while the WeiXin path uses
                    // LOGIN_STATE_FROM_WX_SIGNUP.
                    signedUser.loginState = IEntityUtils.LOGIN_STATE_FROM_QQ_BIND_PHONE;
                    UserHelper.initLogin(signedUser);
                }
                return new ThreadResult<>(0, "", response);
            }

            @Override
            public void onFinish(ThreadResult<PcLogin.SignupByQQResponse> result) {
                // With no callback nothing is reported, yet a successful signup has already signed
                // the user in during onExecute.
                if (callback == null){
                    return;
                }
                // Every outcome is reported here first; onSuccessResult follows only for a
                // successful result.
                ApiUtil.callbackFinishOperation(result.getRetCode(), result.getRetMsg(), callback);

                if (!result.isRetSuccess()){
                    return;
                }
                Map<String, Object> extra = new HashMap<>(16);
                // On this path "code" holds the success code, e.g. 0 from onExecute.
                extra.put("code", result.getRetCode());

                if (signedUser != null) {
                    extra.put("data", signedUser);
                }
                callback.onSuccessResult(extra);
            }
        });
    }

    /**
     * Runs the same flow as registerByQq; it differs in the WeiXin request fields, the login state
     * it stores and an OpenInstall report in onFinish.
     */
    @Override
    public void registerByWx(final String nickName, final int gender,final String openId, final String token,final String imei, final String androidId,final String mac, final long inviteId, final OnOperationCallback callback) {
        IThreadService threadService = CommonServiceManager.getService(CommonServiceManager.ServiceType.THREAD);
        if (threadService == null) {
            ApiUtil.callbackFinishOperation(PcErrorcode.ErrorCode.ErrorTaskExecute_VALUE,"无法开启线程",callback);
            Logger.i("无法开启线程");
            return;
        }
        threadService.execute(new ThreadTask<PcLogin.SignupByWeiXinResponse>() {
            private UserEntity signedUser;

            @Override
            public void beforeExecute() {
                ApiUtil.callbackBeforeOperation(callback);
            }

            @Override
            public ThreadResult<PcLogin.SignupByWeiXinResponse> onExecute() {
                if (!ApiUtil.isNetworkConnected()) {
                    return new ThreadResult<>(-1, "", null);
                }
                PcLogin.SignupByWeiXinRequest.Builder builder = PcLogin.SignupByWeiXinRequest.newBuilder();
                builder.setBaseRequest(ApiUtil.getBaseRequest());
                // The WeiXin request names its fields setOpenId and setWxToken, where the QQ
                // request uses setOpenid and setAccessToken.
                builder.setOpenId(openId);
                builder.setWxToken(token);
                builder.setNickname(nickName);
                builder.setGender(PcTypes.Gender.forNumber(gender));
                if(!TextUtils.isEmpty(imei)){
                    builder.setImei(imei);
                }
                if(!TextUtils.isEmpty(androidId)){
                    builder.setAndroidid(androidId);
                }
                if(!TextUtils.isEmpty(mac)){
                    builder.setMac(mac);
                }
                builder.setInviterId(inviteId);
                PcLogin.SignupByWeiXinRequest request = builder.build();

                PcLogin.SignupByWeiXinResponse response = registerApi.registerByWx(request);
                if (response == null) {
                    return new ThreadResult<>(-2, "", null);
                }

                PcBase.BaseResponse baseResponse = response.getBaseResponse();
                if (!ApiUtil.checkResponse(baseResponse)) {
                    return new ThreadResult<>(baseResponse.getCodeValue(), baseResponse.getMessage(), null);
                }

                signedUser = UserEntity.createFromUser(response.getUser());
                if (signedUser != null) {
                    signedUser.token = response.getToken();
                    signedUser.tokenExpiredTime = response.getExpiredTime();
                    signedUser.hasPassword = false;
                    // Marks the session as a WeiXin signup, so it can be told apart from the QQ
                    // path's state.
                    signedUser.loginState = IEntityUtils.LOGIN_STATE_FROM_WX_SIGNUP;
                    UserHelper.initLogin(signedUser);
                }
                return new ThreadResult<>(0, "", response);
            }

            @Override
            public void onFinish(ThreadResult<PcLogin.SignupByWeiXinResponse> result) {
                // Runs before the callback check, so a registration is reported on every finish,
                // including failures and calls made without a callback.
                OpenInstall.reportRegister();
                if (callback == null){
                    return;
                }
                ApiUtil.callbackFinishOperation(result.getRetCode(), result.getRetMsg(), callback);

                if (!result.isRetSuccess()){
                    return;
                }
                Map<String, Object> extra = new HashMap<>(16);
                extra.put("code", result.getRetCode());
                if (signedUser != null) {
                    extra.put("data", signedUser);
                }
                callback.onSuccessResult(extra);
            }
        });
    }

}
