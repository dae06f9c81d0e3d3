/*
 * Runs WeChat sign-in: requestAuth sends an authorization request to the WeChat app, and the
 * resulting authorization code is passed back through onWxServiceAuthSuccess, which exchanges it
 * at the backend. The backend response decides between success, an error callback, or, for an
 * unbound account, saving the profile and credentials in RegisterDataHelper and opening the
 * registration screen. The API object is created and registered with the app id once, in the
 * constructor, and reused for every request. One listener is held at a time: each requestAuth
 * replaces it and clear drops it.
 */
package com.zentano.pclogin.service;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.zentano.loginbase.LoginManager;
import com.zentano.pccommon.param.OnOperationCallback;
import com.zentano.pclogger.Logger;
import com.zentano.pclogin.PcLogin;
import com.zentano.pclogin.common.ChannelType;
import com.zentano.pclogin.common.Constants;
import com.zentano.pclogin.common.ReportPageBehaviorUtils;
import com.zentano.pclogin.login.main.LoginActivity;
import com.zentano.pclogin.register.RegisterDataHelper;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.lang.ref.WeakReference;
import java.util.Map;

public class WxLoginServiceImpl implements ILoginService {
    /**
     * Read only when an unbound account needs a live Activity to start registration.
     */
    private WeakReference<Activity> mContext;
    private WeakReference<Fragment> mFragment;
    private IWXAPI mWxApi;
    private ILoginListener mLoginListener;
    public WxLoginServiceImpl() {
        mWxApi  = WXAPIFactory.createWXAPI(LoginManager.getInstance().getAppContext(),
                Constants.getWxAppId(), false);
        mWxApi.registerApp(Constants.getWxAppId());
    }

    @Override
    public void clear() {
        mLoginListener = null;
    }

    @Override
    public void requestAuth(Activity context, final ILoginListener mLoginListener) {
        if (context == null) {
            return;
        }
        mContext = new WeakReference<>(context);
        // The request is built before the API null check, with scope and state taken from PcLogin
        // constants.
        final SendAuth.Req req = new SendAuth.Req();
        req.scope = PcLogin.WX_SCOPE_API_USERINFO;
        req.state = PcLogin.WX_STATE_LOGIN_SERVICE;
        if (mWxApi == null) {
            return;
        }
        // The parameter shadows the field. The listener is stored before the install check so that
        // appNotInstall reaches it.
        this.mLoginListener = mLoginListener;
        if (!mWxApi.isWXAppInstalled()) {
            if (this.mLoginListener != null) {
                this.mLoginListener.appNotInstall(ChannelType.CHANNEL_TYPE_WX);
            }
            return;
        }
        // No response handler exists in this class; the code returned by WeChat has to come in
        // through onWxServiceAuthSuccess for login to continue.
        mWxApi.sendReq(req);
    }

    @Override
    public void requestAuth(Fragment fragment, final ILoginListener mLoginListener) {
        // A detached fragment yields a null Activity, and the Activity overload then returns
        // without any callback.
        requestAuth(fragment.getActivity(), mLoginListener);
    }

    private void wxLogin(String code) {
        LoginManager.getDefault().getLoginInterface().wxLogin(code, new OnOperationCallback() {
            @Override
            public void beforeOperation() {
            }

            @Override
            public void onSuccessResult(Map<String, Object> data) {
                if (data == null) {
                    return;
                }
                // The response shape picks the path: a gender key marks an unbound account,
                // otherwise a data key means success, and a map with neither does nothing. Gender
                // is unboxed as an Integer, and a missing open id, token or nickname defaults to
                // an empty string.
                if (data.containsKey("gender")) {
                    int gender = (int) data.get("gender");
                    String openId = data.containsKey(Constants.KEY_OPEN_ID) ? (String) data.get(Constants.KEY_OPEN_ID) : "";
                    String accessToken = data.containsKey(Constants.KEY_ACCESS_TOKEN) ? (String) data.get(Constants.KEY_ACCESS_TOKEN) : "";
                    String nickName = data.containsKey("nick_name") ? (String) data.get("nick_name") : "";
                    RegisterDataHelper.clear();
                    RegisterDataHelper.setGender(gender);
                    RegisterDataHelper.setNickname(nickName);
                    onWxNotBound(openId, accessToken, gender);
                } else if (data.containsKey("data")) {
                    onLoginSuccess();
                }
            }

            @Override
            public void onOperationFinish(int code, String errorMsg) {
                Logger.i("wxLogin  Code = " + code);
                // WeChat account not bound yet; handled in onSuccessResult
                if (code == 1052) {
                    return;
                }
                // Unlike the QQ flow, code 0 does nothing here, because success is reported from
                // onSuccessResult. Code 500 goes to onServerError. Any other nonzero code reports
                // a login error carrying the server's message, preceded by onAuthLoginFailed when
                // the code is 1051.
                if (code == 500) {
                   if (mLoginListener != null) {
                       mLoginListener.onServerError(ChannelType.CHANNEL_TYPE_WX);
                   }
                } else if (code != 0) {
                    if (code == 1051) {
                        if (mLoginListener != null) {
                            mLoginListener.onAuthLoginFailed();
                        }
                    }

                    if (mLoginListener != null) {
                        mLoginListener.onLoginError(ChannelType.CHANNEL_TYPE_WX, errorMsg);
                    }
                }
            }
        });
    }

    /**
     * Entry point for the authorization code obtained from WeChat; it starts the backend exchange.
     */
    public void onWxServiceAuthSuccess(String code) {
        wxLogin(code);
    }

    private void onWxNotBound(String openId, String accessToken, int gender) {
        // Without a live Activity, the unbound account is dropped without notifying the listener.
        if (mContext == null) {
            return;
        }
        Activity activity = mContext.get();
        if (activity == null) {
            return;
        }
        ReportPageBehaviorUtils.reportPageBehavior("微信未绑定过且授权成功");
        RegisterDataHelper.setOpenId(openId);
        RegisterDataHelper.setAccessToken(accessToken);
        // Gender is stored again here, alongside the credentials, after onSuccessResult had
        // already cleared and refilled the registration data.
        RegisterDataHelper.setGender(gender);
        LoginActivity.startRegister(activity, ChannelType.CHANNEL_TYPE_WX);
    }

    private void onLoginSuccess() {
        // Registration data left by an earlier unbound attempt is cleared before success is
        // reported.
        RegisterDataHelper.clear();
        if (mLoginListener != null) {
            mLoginListener.onLoginSuccess();
        }
    }
}
