/*
 * Entry point to the login module. The static init copies LoginContainer values into Constants and
 * LoginConstant, stores the app context and name, and passes the context to LoginManager.
 * Instances come from from(Activity) or from(Fragment). Each launch method goes through the
 * fragment when one is held and otherwise through the activity, so results come back to whichever
 * started the request. The static callbacks pass activity results and auth codes on to the
 * services that LoginServiceManager holds.
 */
package com.zentano.pclogin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import com.zentano.loginbase.LoginManager;
import com.zentano.loginbase.common.LoginConstant;
import com.zentano.pccommon.param.OnOperationCallback;
import com.zentano.pclogger.Logger;
import com.zentano.pclogin.common.Constants;
import com.zentano.pclogin.login.main.LoginActivity;
import com.zentano.pclogin.service.ILoginListener;
import com.zentano.pclogin.service.LoginServiceManager;

import java.lang.ref.WeakReference;

/**
 * 登录模块对外引入接口.
 *
 */
public class PcLogin {
    public static final String WX_STATE_LOGIN_SERVICE = "login_by_wx_service";
    public static final String WX_STATE_LOGIN = "LOGIN_BY_WX";
    public static final String WX_SCOPE_API_USERINFO = "snsapi_userinfo";

    private static String sAppName;

    /**
     * 发起登录的Activity.
     *
     */
    private WeakReference<Activity> mContext;

    /**
     * Both references are weak, so a PcLogin does not keep its screen alive. Once the activity is
     * collected, every launch method returns without doing anything.
     */
    private WeakReference<Fragment> mFragment;

    /**
     * Resolves to "PcLogin" and prefixes the log lines.
     */
    private final String TAG = getClass().getSimpleName();

    private PcLogin(Activity activity, Fragment fragment) {
        mContext = new WeakReference<>(activity);
        mFragment = new WeakReference<>(fragment);
    }

    private PcLogin(Activity activity) {
        this(activity, null);
    }

    private PcLogin(Fragment fragment) {
        // If the fragment is not attached, getActivity returns null, and every launch method on
        // this instance then returns early.
        this(fragment.getActivity(), fragment);
    }

    public static PcLogin from(Activity activity) {
        return new PcLogin(activity);
    }

    public static PcLogin from(Fragment fragment) {
        return new PcLogin(fragment);
    }

    public static void init(LoginContainer loginContainer, Context appContext, String appName) {
        // A null container skips the constant copying, but the context and app name are still
        // stored.
        if (loginContainer != null) {
            Constants.setWxAppId(loginContainer.wxAppId);
            Constants.setQqAppId(loginContainer.qqAppId);
            LoginConstant.ALIYUN_BUCKET_NAME = loginContainer.aliyunBucketName;
            LoginConstant.ALIYUN_ENDPOINT = loginContainer.aliyunEndpoint;
            LoginConstant.TCP_HOST = loginContainer.tcpHost;
            // If the container never set tcpPort, it stays at 0.
            LoginConstant.TCP_PORT = loginContainer.tcpPort;
        }
        mAppContext = appContext;
        sAppName = appName;
        // The context goes to LoginManager.getInstance(), while logout uses
        // LoginManager.getDefault().
        LoginManager.getInstance().setAppContext(mAppContext);
    }

    public static void onWxAuthSuccess(Activity activity, String authCode) {
        // Opens LoginActivity directly with the auth code instead of going through the wx login
        // service.
        LoginActivity.start(activity, authCode);
    }

    public static void onActivityResultData(int requestCode, int resultCode, Intent data) {
        // The host must call this from its own onActivityResult, or the result never reaches the
        // qq login service.
        LoginServiceManager.getInstance().getQqLoginService().onActivityResultData(requestCode, resultCode, data);
    }

    public static void onWxServiceAuthSuccess(String authCode) {
        LoginServiceManager.getInstance().getWxLoginService().onWxServiceAuthSuccess(authCode);
    }

    public void start(int requestCode) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        Logger.i(TAG + " start " + requestCode);

        Intent intent = LoginActivity.newIntent(activity);
        Fragment fragment = getFragment();
        if (fragment != null) {
            // Going through the fragment delivers the result to the fragment's onActivityResult
            // and not the activity's.
            fragment.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivityForResult(intent, requestCode);
        }
    }

    public void startAndLogin(int loginType, int requestCode) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        Logger.i(TAG + " start " + requestCode);

        // Works like start, except newLoginIntent also carries loginType. It logs the same "start"
        // message.
        Intent intent = LoginActivity.newLoginIntent(activity, loginType);
        Fragment fragment = getFragment();
        if (fragment != null) {
            fragment.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivityForResult(intent, requestCode);
        }
    }

    public void qqLogin(ILoginListener listener) {
        Activity activity = getActivity();
        // The activity must still be alive even when the request goes through the fragment.
        if (activity == null) {
            return;
        }

        Fragment fragment = getFragment();
        if (fragment != null) {
            LoginServiceManager.getInstance().getQqLoginService().requestAuth(fragment, listener);
        } else {
            LoginServiceManager.getInstance().getQqLoginService().requestAuth(activity, listener);
        }
    }

    public void wxLogin(ILoginListener listener) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        Fragment fragment = getFragment();
        if (fragment != null) {
            LoginServiceManager.getInstance().getWxLoginService().requestAuth(fragment, listener);
        } else {
            LoginServiceManager.getInstance().getWxLoginService().requestAuth(activity, listener);
        }
    }

    public static void logout(int logoutWay, OnOperationCallback operationCallback) {
        // A static method, so logging out does not need an instance tied to a screen.
        LoginManager.getDefault().getLoginInterface().logout(logoutWay, operationCallback);
    }

    @Nullable
    public Activity getActivity() {
        return mContext.get();
    }

    @Nullable
    public Fragment getFragment() {
        // For instances built from an Activity, the reference wraps null, so this returns null.
        return mFragment != null ? mFragment.get() : null;
    }

    public static void clear() {
        // Releases whatever LoginServiceManager holds.
        LoginServiceManager.getInstance().clear();
    }

    /**
     * Set only by init, so it is null until then.
     */
    private static Context mAppContext;

    public static Context getAppContext() {
        return mAppContext;
    }

    public static String getAppName() {
        return sAppName;
    }
}
