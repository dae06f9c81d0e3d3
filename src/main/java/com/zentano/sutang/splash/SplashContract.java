package com.zentano.sutang.splash;

import com.zentano.pcuikit.mvp.IBaseView;

/**
 * Pairs a splash view, which receives the login-check result, with the presenter that starts that
 * check.
 */
public interface SplashContract {

    interface IView extends IBaseView {
        void checkLoginResult(boolean isLogin);
    }

    interface IPresenter {
        void checkLogin();
    }
}
