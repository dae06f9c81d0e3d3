/*
 * Lets a signed-in user see, link and unlink third-party accounts, where platform 1 is QQ and 2 is
 * WeChat in every call here. regToWx and regToQq must run first: wxAuth and qqAuth return silently
 * while their SDK object is null. A QQ login result comes back through onResult into the listener
 * built in regToQq, whose success branch stores the token and calls bindQQ. A WeChat authorization
 * code is bound through bindWx. Every server call runs on the scheduler provider and is tied to
 * the view's lifecycle. Bind failures go through parseCode, which maps server error codes to view
 * callbacks and refreshes the account list for conflicts.
 */
package com.zentano.sutang.platformbinding;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.Nullable;

import com.zentano.pccommon.utils.RxLifeCycleHelper;
import com.zentano.pclogger.Logger;
import com.zentano.pclogin.PcLogin;
import com.zentano.pclogin.common.Constants;
import com.zentano.pclogin.login.main.QQUiListenr;
import com.zentano.pcproto.PcProfile;
import com.zentano.pcuikit.mvp.BasePresenter;
import com.zentano.pcuikit.schedulers.SchedulerProvider;
import com.zentano.pcuser.PcUserManager;
import com.zentano.pcyinboentity.entity.UserEntity;
import com.zentano.pcyinboentity.error.BaseError;
import com.zentano.pcyinboentity.rxentity.BaseObserver;
import com.zentano.sutang.CustomApplication;
import com.zentano.sutang.base.profile.IProfileInterface;
import com.zentano.sutang.base.profile.ProfileInterfaceImpl;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PfBindPresenter extends BasePresenter<PfBindContract.IPfBindView> implements PfBindContract.IPfBindPresenter {

    /**
     * Created by regToWx; until then wxAuth builds its request but returns without sending it.
     */
    private IWXAPI mWxApi;
    /**
     * Set by regToQq and left null if createInstance throws, in which case qqAuth does nothing.
     */
    private Tencent mTencent;
    /**
     * Built in regToQq and shared by the login call in qqAuth and the result forwarding in
     * onResult, so regToQq has to run before either of them.
     */
    private IUiListener mUiListener;
    private IProfileInterface mProfileInterface = new ProfileInterfaceImpl();

    public PfBindPresenter() {
        // Every request chain below composes with schedulerProvider, so it has to be set here
        // before any of them runs.
        schedulerProvider = new SchedulerProvider();
    }

    @Override

    public void initBindingMsg() {
        // Loads the accounts bound to the current user and passes them to the view. parseCode also
        // calls this after a conflict so the list is reloaded. Errors only get BaseObserver's own
        // handling.
        mProfileInterface.getBindAccounts()
                .compose(schedulerProvider.<List<PcProfile.Bind>>applySchedulers())
                .compose(RxLifeCycleHelper.<List<PcProfile.Bind>>bindLifecycle(view))
                .subscribe(new BaseObserver<List<PcProfile.Bind>>(view) {
                    @Override
                    public void onNext(List<PcProfile.Bind> binds) {
                        // The view is read again when the result is delivered instead of relying
                        // on its value at subscription time.
                        if (view != null) {
                            view.onGetBindAccounts(binds);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                    }
                });
    }

    @Override
    public void unbindPlatform(final int platform) {
        UserEntity userEntity = PcUserManager.getInstance().getCurrentUser();
        // A missing or logged-out user is reported as an unbind error at once, without a server
        // call.
        if (userEntity == null || !userEntity.isLogin()) {
            if (view != null) {
                view.onUnbindindError(platform);
            }
        } else {
            mProfileInterface.unBindAccount(platform)
                    .compose(schedulerProvider.<Boolean>applySchedulers())
                    .compose(RxLifeCycleHelper.<Boolean>bindLifecycle(view))
                    .subscribe(new BaseObserver<Boolean>(view) {
                        @Override
                        public void onNext(Boolean success) {
                            if (view != null) {
                                view.onUnbindSuccess(platform);
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            // The base handling runs first; the platform-specific callback
                            // follows.
                            super.onError(e);
                            if (view != null && e != null) {
                                if (e instanceof BaseError) {
                                    BaseError error = (BaseError) e;
                                    // Only a BaseError with code -1 becomes a network error. Any
                                    // other BaseError or any other throwable becomes an unbind
                                    // error for the same platform.
                                    if (error.code == -1) { //网络错误
                                        view.onNetworkError();
                                    } else {
                                        view.onUnbindindError(platform);
                                    }
                                } else {
                                    view.onUnbindindError(platform);
                                }
                            }
                        }
                    });
        }
    }

    @Override
    public void regToWx() {
        // The same app id is used to create the API object and to register it; the object is kept
        // for wxAuth.
        mWxApi = WXAPIFactory.createWXAPI(CustomApplication.getAppContext(), Constants.WX_APP_ID, false);
        mWxApi.registerApp(Constants.WX_APP_ID);
    }

    @Override
    public void regToQq() {
        // A creation failure is only logged. The listener below is still built, so onResult always
        // has a listener after this method runs.
        try {
            mTencent = Tencent.createInstance(Constants.QQ_APP_ID, CustomApplication.getAppContext());
        } catch (Exception e) {
            Logger.e("regToQq exception = " + e.toString());
        }

        mUiListener = new QQUiListenr() {
            @Override
            protected void doOnComplete(Object o, int code) {
                Logger.i("qqLogin doOnComplete  Code = " + code);
                // The QQ result code picks the branch. Only QQ_OK goes on to bind. The
                // no-permission branch closes the dialog without any error callback.
                switch (code) {
                    //成功
                    case QQ_OK:
                        if (view != null) {
                            // This progress dialog stays open through bindQQ. Inside this class it
                            // is closed only on that method's not-logged-in path.
                            view.showDialog();
                        }

                        try {
                            // All three keys are required: if any of them is missing, getString
                            // throws JSONException and the catch below reports a QQ bind error.
                            JSONObject obj = (JSONObject) o;
                            String openID = obj.getString("openid");
                            String accessToken = obj.getString("access_token");
                            String expires = obj.getString("expires_in");

                            // The token and openid are stored on the SDK instance when it exists,
                            // but bindQQ runs either way.
                            if (mTencent != null) {
                                mTencent.setAccessToken(accessToken, expires);
                                mTencent.setOpenId(openID);
                            }

                            bindQQ(accessToken, openID);
                        } catch (JSONException e) {
                            Logger.w("qqLogin JSONException " + code);
                            if (view != null) {
                                view.dismissDialog();
                                view.onBindindError(1);
                            }
                        }

                        break;
                    case QQ_ERROR:
                        Logger.i("o为null，未知错误");
                        if (view != null) {
                            view.dismissDialog();
                            view.onBindindError(1);
                        }
                        break;
                    case QQERRORCODE_NOPERMISSION:
                        Logger.i("用户没有对该api进行授权，或用户在腾讯侧删除了该api的权限。请用户重新走登录、授权流程，对该api进行授权  code " + code);
                        if (view != null) {
                            view.dismissDialog();
                        }
                        break;
                    case QQERRORCODE_UNSTABLEETWORD:
                        if (view != null) {
                            view.dismissDialog();
                            // Unlike the other failures, an unstable network shows a retry message
                            // instead of a bind error.
                            view.showErrorDiaolog("操作未成功，请到网络环境较好的地方再试");
                        }
                        break;
                    default:
                        if (view != null) {
                            view.dismissDialog();
                            view.onBindindError(1);
                        }
                        break;
                }
            }
        };
    }

    /**
     * Binds QQ (platform 1) using the access token and openid with an empty code, the reverse of
     * bindWx, which sends only a code. The login state is checked again here because it can change
     * while the QQ login screen is open.
     */
    private void bindQQ(String token, String openId) {
        UserEntity userEntity = PcUserManager.getInstance().getCurrentUser();
        if (userEntity == null || !userEntity.isLogin()) {
            if (view != null) {
                view.dismissDialog();
                view.onBindindError(1);
            }
        } else {
            mProfileInterface.bindAccount(1, token, openId, "")
                    .compose(schedulerProvider.<Boolean>applySchedulers())
                    .compose(RxLifeCycleHelper.<Boolean>bindLifecycle(view))
                    .subscribe(new BaseObserver<Boolean>(view) {
                        @Override
                        public void onNext(Boolean success) {
                            if (view != null) {
                                view.onBindSuccess(1);
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            super.onError(e);
                            // A BaseError goes to parseCode with platform 1; any other throwable
                            // is a plain bind error.
                            if (view != null && e != null) {
                                if (e instanceof BaseError) {
                                    BaseError error = (BaseError) e;
                                    parseCode(error.code, 1);
                                } else {
                                    view.onBindindError(1);
                                }
                            }

                        }
                    });
        }
    }

    /**
     * Callers only reach this after checking that view is non-null, which is why the -1 case has
     * no check of its own. Example: code 1050 for platform 2 calls onBindedOtherUserError(2) and
     * then reloads the bound list. Codes 1023 and 1053 do the same with the phone-conflict
     * callback. Any other code is a generic bind error with no reload.
     */
    private void parseCode(int code, int platform) {
        switch (code) {
            case -1:
                view.onNetworkError();
                break;
            case 1025:
            case 1050:
                if (view != null) {
                    view.onBindedOtherUserError(platform);
                }
                initBindingMsg();
                break;
            case 1023:
            case 1053:
                if (view != null) {
                    view.onPhoneBindedOtherError(platform);
                }
                initBindingMsg();
                break;
            default:
                if (view != null) {
                    view.onBindindError(platform);
                }
                break;
        }
    }

    @Override
    public void onResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Hands an activity result to the QQ SDK together with mUiListener. This is how a login
        // started by qqAuth reaches doOnComplete.
        Tencent.onActivityResultData(requestCode, resultCode, data, mUiListener);
    }

    @Override
    public void qqAuth(Activity activity) {
        // Returns with no feedback when regToQq has not run or failed to create the instance.
        if (mTencent == null) {
            return;
        }

        // An uninstalled QQ is reported through appNotInstall(1), and no login is started.
        if (!mTencent.isQQInstalled(CustomApplication.getAppContext())) {
            if (view != null) {
                view.appNotInstall(1);
            }
        } else {
            // Uses the same listener that onResult forwards to, so the login result arrives in
            // doOnComplete.
            mTencent.login(activity, QQUiListenr.SCOPE, mUiListener);
        }

    }

    @Override
    public void wxAuth() {
        // The request is built before the null check but is only sent when the API exists and
        // WeChat is installed.
        final SendAuth.Req req = new SendAuth.Req();
        req.scope = PcLogin.WX_SCOPE_API_USERINFO;
        req.state = PfBindActivity.WX_STATE;
        if (mWxApi == null) {
            return;
        }
        final boolean wxInstalled = mWxApi.isWXAppInstalled();
        if (!wxInstalled) {
            if (view != null) {
                // A missing WeChat app is reported as appNotInstall(2) and no request is sent.
                view.appNotInstall(2);
            }
        } else {
            mWxApi.sendReq(req);
        }
    }

    @Override
    public void bindWx(String code) {
        UserEntity userEntity = PcUserManager.getInstance().getCurrentUser();
        if (userEntity == null || !userEntity.isLogin()) {
            if (view != null) {
                view.onBindindError(2);
            }
        } else {
            // WeChat binds with only the authorization code; the token and openid arguments are
            // empty strings.
            mProfileInterface.bindAccount(2, "", "", code)
                    .compose(schedulerProvider.<Boolean>applySchedulers())
                    .compose(RxLifeCycleHelper.<Boolean>bindLifecycle(view))
                    .subscribe(new BaseObserver<Boolean>(view) {
                        @Override
                        public void onNext(Boolean success) {
                            if (view != null) {
                                view.onBindSuccess(2);
                            }

                        }

                        @Override
                        public void onError(Throwable e) {
                            super.onError(e);
                            // Failures are handled the same way as in bindQQ, but with platform 2.
                            if (view != null && e != null) {
                                if (e instanceof BaseError) {
                                    BaseError error = (BaseError) e;
                                    parseCode(error.code, 2);
                                } else {
                                    view.onBindindError(2);
                                }
                            }
                        }
                    });
        }
    }

}
