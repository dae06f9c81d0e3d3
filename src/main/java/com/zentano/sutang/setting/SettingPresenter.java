/*
 * Handles logout and the manual upgrade check for the settings view. logout hands off to PcLogin
 * and reports the final return code through onLogoutFinish. checkAndShowUpgrade fetches the ignore
 * duration from config and passes it, with the stored abort time, to UpgradeManager. If the fetch
 * fails, it uses a fixed default instead.
 */
package com.zentano.sutang.setting;

import android.support.v7.app.AppCompatActivity;

import com.zentano.pccommon.param.OnOperationCallback;
import com.zentano.pccommon.utils.RxLifeCycleHelper;
import com.zentano.pclogger.Logger;
import com.zentano.pclogin.PcLogin;
import com.zentano.pcuikit.mvp.BasePresenter;
import com.zentano.pcuikit.schedulers.SchedulerProvider;
import com.zentano.sutang.base.cfg.CfgInterfaceImpl;
import com.zentano.sutang.base.cfg.ICfgInterface;
import com.zentano.sutang.upgrade.UpgradeManager;
import com.zentano.sutang.upgrade.VersionUtils;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.Map;

public class SettingPresenter extends BasePresenter<SettingContract.ISettingView> implements SettingContract.ISettingPresenter {

    private static final String TAG = "SettingPresenter";
    private ICfgInterface mCfgInterface = new CfgInterfaceImpl();

    public SettingPresenter() {
        schedulerProvider = new SchedulerProvider();
    }

    @Override
    public void logout() {
        // Only onOperationFinish is used; the other two callbacks are left empty.
        PcLogin.logout(0, new OnOperationCallback() {
            @Override
            public void beforeOperation() {

            }

            @Override
            public void onSuccessResult(Map<String, Object> map) {

            }

            @Override
            public void onOperationFinish(int retCode, String msg) {
                onLogoutFinish(retCode, msg);
            }
        });
    }

    /**
     * A retCode of 0 is success; any other value goes to onLogoutError with the message.
     */
    private void onLogoutFinish(int retCode, String msg) {
        Logger.i(TAG + "::WWS logout retCode = " + retCode + " msg = " + msg);
        if (retCode != 0) {
            if (view != null) {
                view.onLogoutError(msg);
            }
        } else {
            if (view != null) {
                view.onLogoutSuccess();
            }
        }
    }

    @Override
    public void checkAndShowUpgrade(final AppCompatActivity appCompatActivity, final String type) {
        // The abort time is read when the check starts, before the duration request is made.
        final long timeStamp = VersionUtils.getAbortUpgradeTime();
        mCfgInterface.getIgnoreUpdateDuration()
                .compose(schedulerProvider.<Long>applySchedulers())
                .compose(RxLifeCycleHelper.<Long>bindLifecycle(view))
                .subscribe(new Observer<Long>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(Long duration) {
                        // Example: 86400 seconds becomes 86,400,000 ms.
                        long durationInMillis = duration * 1000;
                        //服务器返回的时长单位为秒，这里转成毫秒
                        UpgradeManager.getInstance().checkUpgrade(appCompatActivity, type, true, timeStamp, durationInMillis);
                    }

                    @Override
                    public void onError(Throwable e) {
                        //获取失败时使用默认时长
                        UpgradeManager.getInstance().checkUpgrade(appCompatActivity, type, true, timeStamp, 259200000L);
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }
}
