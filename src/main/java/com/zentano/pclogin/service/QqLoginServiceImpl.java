/*
 * Runs QQ sign-in in two stages: the QQ SDK authorizes the user, then the returned open id and
 * access token are sent to the backend login call. SDK results arrive on the listener built in the
 * constructor, which reports the auth outcome, stores the token on the SDK and calls qqLogin. The
 * backend result ends in success, in an error callback, or, when the account is not yet bound, in
 * a handoff to the registration screen with the QQ credentials saved in RegisterDataHelper. One
 * ILoginListener is held at a time: each requestAuth replaces it and clear drops it.
 */
package com.zentano.pclogin.service;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import com.zentano.loginbase.LoginManager;
import com.zentano.pccommon.param.OnOperationCallback;
import com.zentano.pclogger.Logger;
import com.zentano.pclogin.common.ChannelType;
import com.zentano.pclogin.common.Constants;
import com.zentano.pclogin.common.ReportPageBehaviorUtils;
import com.zentano.pclogin.login.main.LoginActivity;
import com.zentano.pclogin.login.main.QQUiListenr;
import com.zentano.pclogin.register.RegisterDataHelper;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;

import java.lang.ref.WeakReference;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class QqLoginServiceImpl implements ILoginService {
    /**
     * Weak, so a pending login does not keep the screen alive; it is read only when the unbound
     * flow needs an Activity to start registration.
     */
    private WeakReference<Activity> mContext;
    private WeakReference<Fragment> mFragment;
    private Tencent mTencent;
    private IUiListener mUiListener;
    private ILoginListener mLoginListener;

    public QqLoginServiceImpl() {
        if (mTencent != null) {
            return;
        }
        // If the SDK cannot be created, the failure is only logged and mTencent stays null, so
        // requestAuth later returns without notifying the listener.
        try {
            mTencent = Tencent.createInstance(Constants.getQqAppId(), LoginManager.getInstance()
                    .getAppContext());
        } catch (final Exception e) {
            Logger.e("regToQq exception = " + e.toString());
        }

        // A single SDK listener is reused for every attempt; it reads mLoginListener at callback
        // time, so it reports to whichever listener the latest requestAuth stored.
        mUiListener = new QQUiListenr() {
            @Override
            protected void doOnComplete(Object o, int code) {
                Logger.i("qqLogin doOnComplete  Code = " + code);
                // A non-OK result ends the flow after reporting a failed auth; no login error is
                // sent in that case.
                if (code != QQ_OK) {
                    if (mLoginListener != null) {
                        mLoginListener.onAuthComplete(false);
                    }
                    return;
                }
                if (mLoginListener != null) {
                    mLoginListener.onAuthComplete(true);
                }
                // The response must carry openid, access_token and expires_in. A missing key
                // throws JSONException, which is reported as a QQ login error after
                // onAuthComplete(true) was already sent.
                JSONObject jsonObject = (JSONObject) o;
                try {
                    String openId = jsonObject.getString("openid");
                    String accessToken = jsonObject.getString("access_token");
                    String expiresIn = jsonObject.getString("expires_in");
                    // The token and open id are set on the SDK instance before the backend call,
                    // which receives the same values.
                    if (mTencent != null) {
                        mTencent.setAccessToken(accessToken, expiresIn);
                        mTencent.setOpenId(openId);
                    }
                    qqLogin(openId, accessToken);
                } catch (JSONException e) {
                    Logger.w("qqLogin JSONException " + code);
                    if (mLoginListener != null) {
                        mLoginListener.onLoginError(ChannelType.CHANNEL_TYPE_QQ, e.toString());
                    }
                }
            }

            @Override
            public void onCancel() {
                if (mLoginListener != null) {
                    mLoginListener.onCancel();
                }
                Logger.i("qqLogin onCancel");
            }
        };
    }

    private void setServiceContext(Activity context, Fragment fragment) {
        mContext = new WeakReference<>(context);
        mFragment = new WeakReference<>(fragment);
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
        // The context is recorded before the SDK check, so it is updated even when the call
        // returns early.
        setServiceContext(context, null);
        if (mTencent == null) {
            return;
        }
        // The parameter shadows the field, hence the explicit this. The listener is stored only
        // after the SDK check, so a null SDK leaves the previous listener in place.
        this.mLoginListener = mLoginListener;
        if (!mTencent.isQQInstalled(LoginManager.getInstance().getAppContext())) {
            if (this.mLoginListener != null) {
                this.mLoginListener.appNotInstall(ChannelType.CHANNEL_TYPE_QQ);
            }
            return;
        }
        mTencent.login(context, QQUiListenr.SCOPE, mUiListener);
    }

    @Override
    public void requestAuth(Fragment fragment, final ILoginListener mLoginListener) {
        if (fragment == null) {
            return;
        }
        // getActivity() can return null for a detached fragment; the weak reference then holds
        // null and the unbound flow cannot start registration.
        setServiceContext(fragment.getActivity(), fragment);
        if (mTencent == null) {
            return;
        }
        this.mLoginListener = mLoginListener;
        if (!mTencent.isQQInstalled(LoginManager.getInstance().getAppContext())) {
            if (this.mLoginListener != null) {
                this.mLoginListener.appNotInstall(ChannelType.CHANNEL_TYPE_QQ);
            }
            return;
        }
        mTencent.login(fragment, QQUiListenr.SCOPE, mUiListener);
    }

    private void qqLogin(final String openId, final String accessToken) {
        // Inside this callback, mLoginListener is the field, read when the backend answers rather
        // than when the call was made.
        LoginManager.getDefault().getLoginInterface().qqLogin(openId, accessToken, new OnOperationCallback() {
            @Override
            public void beforeOperation() {
            }

            @Override
            public void onSuccessResult(Map<String, Object> data) {
                if (data == null) {
                    return;
                }
                Object code = data.get("code");
                if (code == null) {
                    return;
                }
                // The code value is unboxed as an Integer, and only 1022 is acted on here. The
                // nickname is saved, as an empty string if absent, before switching to
                // registration; for example, {code=1022, nick_name=null} stores "" and calls
                // onQqNotBound.
                if ((int) code == 1022) {
                    String nickName = data.get("nick_name") != null ? (String) data.get("nick_name") : "";

                    RegisterDataHelper.clear();
                    RegisterDataHelper.setNickname(nickName);
                    onQqNotBound(openId, accessToken);
                }
            }

            @Override
            public void onOperationFinish(int code, String errorMsg) {
                Logger.i("qqLogin  Code = " + code);
                // QQ account not bound yet; handled in onSuccessResult
                if (code == 1022) {
                    return;
                }
                // Code 0 clears registration data and reports success, and 500 goes to
                // onServerError. Every other code reports a login error, with 1021 also reporting
                // onAuthLoginFailed first; for example, 1021 yields onAuthLoginFailed, then
                // onLoginError(QQ, "Code = 1021").
                if (code == 0) {
                    onLoginSuccess();
                } else if (code == 500) {
                    if (mLoginListener != null) {
                        mLoginListener.onServerError(ChannelType.CHANNEL_TYPE_QQ);
                    }
                } else {
                    if (code == 1021) {
                        if (mLoginListener != null) {
                            mLoginListener.onAuthLoginFailed();
                        }
                    }
                    if (mLoginListener != null) {
                        mLoginListener.onLoginError(ChannelType.CHANNEL_TYPE_QQ, "Code = " + code);
                    }
                }
            }
        });
    }

    private void onQqNotBound(String openId, String accessToken) {
        // Both the reference and the Activity it holds must still exist; otherwise the unbound
        // account is dropped with no callback to the listener.
        if (mContext == null) {
            return;
        }
        Activity activity = mContext.get();
        if (activity == null) {
            return;
        }
        ReportPageBehaviorUtils.reportPageBehavior("QQ未绑定过且授权成功");
        // Credentials are added after the nickname saved in onSuccessResult, which had already
        // cleared older registration data.
        RegisterDataHelper.setOpenId(openId);
        RegisterDataHelper.setAccessToken(accessToken);
        LoginActivity.startRegister(activity, ChannelType.CHANNEL_TYPE_QQ);
    }

    /**
     * The hosting screen forwards its activity results here; the SDK parses them and invokes
     * mUiListener, which drives doOnComplete or onCancel.
     */
    public void onActivityResultData(int requestCode, int resultCode, @Nullable Intent data) {
        Tencent.onActivityResultData(requestCode, resultCode, data, mUiListener);
    }

    private void onLoginSuccess() {
        // Registration data is cleared on success so values from an earlier unbound attempt do not
        // remain.
        RegisterDataHelper.clear();
        if (mLoginListener != null) {
            mLoginListener.onLoginSuccess();
        }
    }
}
