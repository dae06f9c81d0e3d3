/*
 * Pairs the settings view's logout-outcome callbacks with presenter actions for logging out and
 * checking for an upgrade.
 */
package com.zentano.sutang.setting;

import android.support.v7.app.AppCompatActivity;

import com.zentano.pcuikit.mvp.IBaseView;

public interface SettingContract {

    interface ISettingView extends IBaseView {
        void onLogoutSuccess();

        void onLogoutError(String msg);
    }

    interface ISettingPresenter {
        void logout();

        void checkAndShowUpgrade(AppCompatActivity appCompatActivity, String upgradeType);
    }
}
