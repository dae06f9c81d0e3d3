/*
 * Declares the view and presenter sides of the account-binding screen. The presenter receives user
 * actions and activity results; the view receives results as callbacks. In the activity, each int
 * platform is compared with the Constants QQ and WeChat values.
 */
package com.zentano.sutang.platformbinding;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.Nullable;

import com.zentano.pcproto.PcProfile;
import com.zentano.pcuikit.mvp.IBaseView;

import java.util.List;

public interface PfBindContract {
    interface IPfBindView extends IBaseView {
        //绑定成功
        void onBindSuccess(int platform);

        //绑定失败
        void onBindindError(int platform);

        //解绑成功
        void onUnbindSuccess(int platform);

        //解绑失败
        void onUnbindindError(int platform);

        /**
         * The activity shows a dialog naming the platform.
         */
        void onPhoneBindedOtherError(int platform);

        /**
         * The activity shows a dialog naming the platform.
         */
        void onBindedOtherUserError(int platform);

        //显示错误弹窗
        void showErrorDiaolog(String errorMsg);

        //获得已绑定的帐号
        void onGetBindAccounts(List<PcProfile.Bind> bindList);

        //应用未安装
        void appNotInstall(int platform);

        //网络错误
        void onNetworkError();
    }

    interface IPfBindPresenter {
        void initBindingMsg();

        void bindWx(String code);

        void unbindPlatform(int platform);

        void wxAuth();

        void qqAuth(Activity activity);

        void regToWx();

        void regToQq();

        /**
         * Receives every activity result, which is how the QQ authorization result reaches the
         * presenter.
         */
        void onResult(int requestCode, int resultCode, @Nullable Intent data);
    }
}
