/*
 * Declares the contract between the login screen and its presenter. The presenter drives WX and QQ
 * login, IMEI reporting and activity results, and it reports outcomes, dialogs and permission
 * requests back through the view. Callers must attach a context and an activity before starting a
 * platform login.
 */
package com.zentano.pclogin.login.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;

import com.zentano.pccommon.utils.PermissionsUtil;
import com.zentano.pcuikit.mvp.BasePresenter;
import com.zentano.pcuikit.mvp.IBaseView;

public interface LoginContract {
    interface ILoginView extends IBaseView {

        void appNotInstall(int platformType);

        void dismissDialog();

        void onLoginSuccess(int can);

        void onLoginServerError(int can);

        void onAuthLoginFail(int can);

        /**
         * Implementations receive the token first and the openId second.
         */
        void onQqNotBound(String accessToken, String openId);

        void onWxNotBound(String openId, String token, int type);

        void onLoginError(int platformType);

        void reportImei();

        void showErrorDiaolog(String message);

        void showLoadingDiaolog(String message);

        void checkPermission(final String[] permissions, int callbackId);

        void checkPermissions(String[] permissions, PermissionsUtil.IPermissionsResult callback);


    }

    /**
     * Its methods are package-private abstract, so only implementations in this package can
     * provide them.
     */
    abstract class ILoginPresenter extends BasePresenter<ILoginView> {
        abstract void loginWithWxAuthCode(String wxAuthCode);

        abstract void attachContext(Context context);

        abstract void attachActivity(Activity activity);

        abstract void startWxLogin();

        abstract void qqLogin(Activity context);

        abstract void reportImei(String imei, String androidId, String mac);

        /**
         * Receives every activity result of the hosting activity, not only those started for
         * login.
         */
        abstract void handleActivityResult(int requestCode, int resultCode, @Nullable Intent data);

    }
}
