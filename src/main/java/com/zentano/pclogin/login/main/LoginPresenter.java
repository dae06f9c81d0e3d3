/*
 * Runs the WeChat and QQ login flows for the login screen. It starts the provider's authorization,
 * passes the returned code or token to the shared login interface, and turns each outcome into
 * calls on the view. attachContext must run before startWxLogin, and attachActivity before
 * qqLogin(Activity) and handleActivityResult, because those calls use the SDK objects and the QQ
 * listener that these two methods create. When a result shows an unbound account, the nickname
 * (and gender for WeChat) goes into RegisterDataHelper before the view is told. A separate path
 * checks the phone-state permission and reports device identifiers unless the saved IS_REPORT flag
 * is true.
 */
package com.zentano.pclogin.login.main;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;

import com.zentano.loginbase.LoginManager;
import com.zentano.pccommon.param.OnOperationCallback;
import com.zentano.pccommon.utils.PermissionsUtil;
import com.zentano.pccommon.utils.SharedPreferenceKey;
import com.zentano.pccommon.utils.SharedPreferenceUtil;
import com.zentano.pclogger.Logger;
import com.zentano.pclogin.PcLogin;
import com.zentano.pclogin.common.ChannelType;
import com.zentano.pclogin.common.Constants;
import com.zentano.pclogin.register.RegisterDataHelper;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginPresenter extends LoginContract.ILoginPresenter {

    private IWXAPI mWxApi;
    private IUiListener mUiListener;
    private Tencent mTencent;
    /**
     * Shared by every instance; this is the permission set handed to view.checkPermissions before
     * device identifiers are reported.
     */
    private static String[] mPhonePermissions = {
            Manifest.permission.READ_PHONE_STATE};

    @Override
    void attachContext(Context context) {
        mWxApi = WXAPIFactory.createWXAPI(context.getApplicationContext(), Constants.getWxAppId(), false);
        // If this method never runs, mWxApi stays null and startWxLogin returns without telling
        // the view anything.
        mWxApi.registerApp(Constants.getWxAppId());
    }


    @Override
    void startWxLogin() {
        SendAuth.Req req = new SendAuth.Req();
        req.scope = PcLogin.WX_SCOPE_API_USERINFO;
        req.state = PcLogin.WX_STATE_LOGIN;
        if (null == mWxApi) return;
        if (!mWxApi.isWXAppInstalled()) {
            if (null != view) {
                view.appNotInstall(ChannelType.CHANNEL_TYPE_WX);
            }
        } else {
            // The auth code does not come back through this call; the caller later passes it to
            // loginWithWxAuthCode.
            mWxApi.sendReq(req);
        }
    }


    @Override
    void loginWithWxAuthCode(String code) {
        LoginManager.getDefault().getLoginInterface().wxLogin(code, new OnOperationCallback() {
            @Override
            public void beforeOperation() {

            }

            @Override
            public void onOperationFinish(int code, String errorMsg) {
                // The dialog is dismissed first, whatever the code, so every branch below leaves
                // it closed.
                if (null != view) {
                    view.dismissDialog();
                }
                Logger.i("wxLogin  Code = " + code);
                switch (code) {
                    case 500:
                        if (null != view) {
                            view.onLoginServerError(ChannelType.CHANNEL_TYPE_WX);
                        }
                        break;
                    // Codes 0 and 1052 leave the view untouched here; the view hears of such
                    // outcomes only if onSuccessResult is called with a matching map.
                    case 0:
                        break;
                    // Code 1051 makes two view calls in order: onAuthLoginFail and then
                    // onLoginError.
                    case 1051:
                        if (null != view) {
                            view.onAuthLoginFail(ChannelType.CHANNEL_TYPE_WX);
                        }
                        if (null != view) {
                            view.onLoginError(ChannelType.CHANNEL_TYPE_WX);
                        }
                        break;
                    case 1052:
                        break;
                    default:
                        if (null != view) {
                            view.onLoginError(ChannelType.CHANNEL_TYPE_WX);
                        }
                        break;
                }
            }

            @Override
            public void onSuccessResult(Map<String, Object> result) {
                if (null == result) return;
                // The "gender" key is checked before "data", so a map holding both takes the
                // unbound path and never reports success.
                if (result.containsKey("gender")) {
                    // This is an unboxing cast: a non-Integer value throws ClassCastException and
                    // a null value throws NullPointerException.
                    int gender = (int) result.get("gender");
                    // Missing open id, token or nickname keys fall back to empty strings.
                    String openId = "";
                    if (result.containsKey(Constants.KEY_OPEN_ID)) {
                        openId =(String) result.get(Constants.KEY_OPEN_ID) ;
                    }

                    String accessToken = "";
                    if (result.containsKey(Constants.KEY_ACCESS_TOKEN)) {
                        accessToken = (String) result.get(Constants.KEY_ACCESS_TOKEN);
                    }
                    String nickName = "";
                    if (result.containsKey("nick_name")) {
                        nickName = (String) result.get("nick_name");
                     }
                    // Clearing first keeps values from an earlier registration attempt out of the
                    // new one.
                    RegisterDataHelper.clear();
                    RegisterDataHelper.setGender(gender);
                    RegisterDataHelper.setNickname(nickName);
                    if (null != view) {
                        view.onWxNotBound(openId, accessToken, gender);
                    }
                } else if (result.containsKey("data")) {
                    if (null != view) {
                        view.onLoginSuccess(ChannelType.CHANNEL_TYPE_WX);
                    }
                }
            }
        });

    }

    @Override
    void attachActivity(Activity activity) {
        // 创建QQ对象
        try {
            // If this throws, mTencent keeps its earlier value (null on the first call), and
            // qqLogin(Activity) then returns without doing anything.
            mTencent = Tencent.createInstance(Constants.getQqAppId(), activity.getApplicationContext());
        } catch (Exception e) {
            Logger.e("LoginPresenter reqToQq exception = " + e.toString());
        }
        // This single listener serves both mTencent.login and handleActivityResult, so both must
        // see the same instance.
        mUiListener = new QQUiListenr() {
            @Override
            protected void doOnComplete(Object o, int Code) {
                Logger.i("qqLogin doOnComplete  Code = " + Code);
                switch (Code) {
                    // QQUiListenr sends QQ_ERROR when the response is null or is not parsable
                    // JSON.
                    case QQ_ERROR:
                        Logger.i("o为null，未知错误");
                        if (null != view) {
                            view.dismissDialog();
                            view.onLoginError(ChannelType.CHANNEL_TYPE_QQ);
                        }
                        break;
                    // Missing permission only closes the dialog; no error is shown.
                    case QQERRORCODE_NOPERMISSION:
                        // 用户没有对该api进行授权，或用户在腾讯侧删除了该api的权限。请用户重新走登录、授权流程，对该api进行授权
                        Logger.i("用户没有对该api进行授权，或用户在腾讯侧删除了该api的权限。请用户重新走登录、授权流程，对该api进行授权  code " + Code);
                        if (null != view) {
                            view.dismissDialog();
                        }
                        break;
                    case QQ_OK:
                        if (null != view) {
                            // The dialog opened here is closed in the private qqLogin's
                            // onOperationFinish once the server answers.
                            view.showLoadingDiaolog("");
                        }
                        try {
                            // The cast holds because QQUiListenr passes its parsed JSONObject
                            // whenever the code came from "ret". A missing key throws
                            // JSONException, which is handled below.
                            JSONObject jsonObject = (JSONObject) o;
                            String openID = jsonObject.getString("openid");
                            String accessToken = jsonObject.getString("access_token");
                            String expires = jsonObject.getString("expires_in");
                            if (null != mTencent) {
                                mTencent.setAccessToken(accessToken, expires);
                                mTencent.setOpenId(openID);
                            }
                            qqLogin(openID, accessToken);
                        } catch (JSONException e) {
                            Logger.w("qqLogin JSONException " + Code);
                            if (null != view) {
                                view.dismissDialog();
                                view.onLoginError(ChannelType.CHANNEL_TYPE_QQ);
                            }
                        }
                        break;
                    // This unstable-state code shows a network message instead of the generic
                    // login error.
                    case QQERRORCODE_UNSTABLEETWORD:
                        if (null != view) {
                            view.dismissDialog();
                            view.showErrorDiaolog("操作未成功，请到网络环境较好的地方再试");
                        }
                        break;
                    default:
                        if (null != view) {
                            view.dismissDialog();
                            view.onLoginError(ChannelType.CHANNEL_TYPE_QQ);
                        }
                        break;
                }

            }
        };

    }

    /**
     * 重新授权
     */
    private void qqReAuth(Activity activity) {
        if (null == mTencent) return;
        // Re-authorization uses its own listener rather than mUiListener.
        mTencent.reAuth(activity, QQUiListenr.SCOPE, new QQUiListenr() {
            @Override
            protected void doOnComplete(Object o, int Code) {
                Logger.i("重新授权 code " + Code);
                // Every code except QQ_OK shows the failure message. The dialog is then dismissed
                // in all cases.
                switch (Code) {
                    case QQ_OK:
                        break;
                    default:
                        if (null != view) {
                            view.showErrorDiaolog("绑定未成功，请稍后再试");
                        }
                        break;
                }
                if (null != view) {
                    view.dismissDialog();
                }
            }

            // Cancel and error are overridden as empty methods, so the base class logging does not
            // run and the dialog stays open.
            @Override
            public void onCancel() {

            }

            @Override
            public void onError(UiError uiError) {

            }
        });
    }


    @Override
    public void qqLogin(Activity activity) {
        if (null == mTencent) {
            return;
        }
        // If QQ is not installed, only the view is told and no login is attempted.
        if (!mTencent.isQQInstalled(activity.getApplicationContext())) {
            if (null != view) {
                view.appNotInstall(ChannelType.CHANNEL_TYPE_QQ);
            }
        } else {
            // mUiListener gets the result, so attachActivity must have run. Its QQ_OK branch calls
            // the private qqLogin below.
            mTencent.login(activity, QQUiListenr.SCOPE, mUiListener);
        }
    }

    private void qqLogin(String openId, String accessToken) {
        LoginManager.getDefault().getLoginInterface().qqLogin(openId, accessToken, new OnOperationCallback() {
            @Override
            public void beforeOperation() {

            }

            @Override
            public void onOperationFinish(int code, String errorMsg) {
                if (null != view) {
                    view.dismissDialog();
                }
                Logger.i("qqLogin  Code = " + code);
                // Unlike WeChat, code 0 reports success directly from here.
                switch (code) {
                    case 500:
                        if (null != view) {
                            view.onLoginServerError(ChannelType.CHANNEL_TYPE_QQ);
                        }
                        break;
                    case 0:
                        if (null != view) {
                            view.onLoginSuccess(ChannelType.CHANNEL_TYPE_QQ);
                        }
                        break;
                    // Code 1021 makes two view calls in order: onAuthLoginFail and then
                    // onLoginError.
                    case 1021:
                        if (null != view) {
                            view.onAuthLoginFail(ChannelType.CHANNEL_TYPE_QQ);
                        }
                        if (null != view) {
                            view.onLoginError(ChannelType.CHANNEL_TYPE_QQ);
                        }
                        break;
                    // Code 1022 is silent here; onSuccessResult handles it by reading "code" from
                    // the result map.
                    case 1022:
                        break;
                    default:
                        if (null != view) {
                            view.onLoginError(ChannelType.CHANNEL_TYPE_QQ);
                        }
                        break;
                }
            }

            @Override
            public void onSuccessResult(Map<String, Object> result) {
                if (null == result) return;
                // The code is read from the map, not from onOperationFinish. A missing code ends
                // processing with no view call.
                Object codeObj = result.get("code");
                if (null == codeObj) return;
                int code = (int) codeObj;
                if (code == 1022) {             // QQ账号未绑定自己的账号
                    String nickName = "";
                    if (null != result.get("nick_name")) {
                        nickName = (String) result.get("nick_name");
                    }
                    RegisterDataHelper.clear();
                    RegisterDataHelper.setNickname(nickName);
                    if (null != view) {
                        // The arguments are passed as access token first and open id second.
                        view.onQqNotBound(accessToken, openId);
                    }
                }
            }
        });
    }

    @Override
    void handleActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // The activity result is forwarded to the QQ SDK together with mUiListener, so the QQ
        // login result reaches the shared listener.
        Tencent.onActivityResultData(requestCode, resultCode, data, mUiListener);
    }

    public void checkAndReportImei() {
        // When the saved flag is true, neither the permission check nor the report happens.
        if (SharedPreferenceUtil.getBoolean(SharedPreferenceKey.IS_REPORT)) {
            return;
        }
        if (null != view) {
            view.checkPermissions(mPhonePermissions, new PermissionsUtil.IPermissionsResult() {
                @Override
                public void passPermissions() {
                    if (null != view) {
                        view.reportImei();
                    }
                }

                @Override
                public void forbidPermissions(List<String> permissions) {
                }
            });
        }
    }

    @Override
    public void reportImei(String imei, String imsi, String meid) {
        // The null callback means the report's outcome is never seen by this presenter.
        LoginManager.getDefault().getReportInterface().reportImei(imei, imsi, meid, null);
    }


}
