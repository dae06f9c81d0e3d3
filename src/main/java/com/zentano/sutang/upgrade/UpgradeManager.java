/*
 * Singleton that decides when to show UpgradeDialog and answers whether a newer version is
 * available. It reads Bugly's cached UpgradeInfo and asks Beta for a check when none is cached.
 * checkUpgrade applies an interval gate and an activity check before showUpgrade replaces any
 * current dialog with a new one. The dialog field and the static sShowingDialog flag are set on
 * show and cleared by dismissUpdateDialog or by the dialog's dismiss listener.
 */
package com.zentano.sutang.upgrade;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.support.v7.app.AppCompatActivity;

import com.zentano.pclogger.Logger;
import com.zentano.pcuikit.util.ToastUtils;
import com.zentano.pcuikit.widget.dialog.BaseDialogFragment;
import com.tencent.bugly.beta.Beta;
import com.tencent.bugly.beta.UpgradeInfo;

public class UpgradeManager {

    private static final String TAG = "UpgradeManager";

    private UpgradeDialog dialog;

    private static UpgradeManager sInstance = null;

    /**
     * Set to true when a dialog is shown, back to false when it dismisses.
     */
    public static boolean sShowingDialog = false;

    private UpgradeManager() {
    }

    /**
     * Double-checked locking creates the single instance lazily on the first call.
     */
    public static UpgradeManager getInstance() {
        if (null == sInstance) {
            synchronized (UpgradeManager.class) {
                if (null == sInstance) {
                    sInstance = new UpgradeManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * 检测是否有更新,有更新并显示弹窗
     *
     * @param activity AppCompatActivity对象
     * @param tag      弹窗的tag
     * @param force    是否强制检测升级
     */
    public void checkUpgrade(AppCompatActivity activity, String tag, boolean force, long upgradeTime, long checkUpgradeInterval) {
        // Unless the check is forced, a nonzero upgradeTime still inside checkUpgradeInterval
        // skips it. With upgradeTime 1000, interval 500 and time 1400, 1500 >= 1400, so it
        // returns. An upgradeTime of 0 always proceeds.
        long currentTime = System.currentTimeMillis();
        if (!force) {
            long checkTime = upgradeTime;
            if (checkTime != 0 && checkTime + checkUpgradeInterval >= currentTime) {
                // 未到检测间隔
                return;
            }
        }
        // Activity.isDestroyed exists from API 17; older versions only check for null.
        if (Build.VERSION.SDK_INT >= 17) {
            if (!activity.isDestroyed()) {
                showUpgrade(activity, tag, force);
            }
        } else {
            if (null != activity) {
                showUpgrade(activity, tag, force);
            }
        }
    }

    private void showUpgrade(AppCompatActivity activity, String tag, boolean force) {
        // With nothing cached, Beta.checkUpgrade(false, true) is called and the info is read again
        // at once. If it is still null, the method ends here and shows a toast only for a forced
        // check.
        UpgradeInfo upgradeInfo = Beta.getUpgradeInfo();
        if (null == upgradeInfo) {
            Beta.checkUpgrade(false, true);
            upgradeInfo = Beta.getUpgradeInfo();
            if (null == upgradeInfo) {
                Logger.e(TAG + " checkAndShowUpgrade return because upgradeInfo is null");
                if (force) {
                    ToastUtils.toastError("已经是最新版本");
                }
                return;
            }
        }
        // Any earlier dialog is dismissed first, so the manager holds one dialog at a time.
        dismissUpdateDialog();
        dialog = new UpgradeDialog();
        sShowingDialog = true;
        dialog.setUpgradeInfo(upgradeInfo).setUpgradeListener(new UpgradeDialog.OnUpgradeListener() {
            @Override
            public void upgradeNow() {
            }

            @Override
            public void upgradeAbort() {
                VersionUtils.updateAbortUpgrade();
            }

            @Override
            public void installNow() {
            }
        }).show(activity.getSupportFragmentManager(), tag);
        // Registered after show(); on dismissal it drops the reference and clears sShowingDialog.
        dialog.setOnDismissListener(new BaseDialogFragment.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                UpgradeManager.this.dialog = null;
                sShowingDialog = false;
            }
        });
    }

    public void dismissUpdateDialog() {
        if (null != dialog) {
            // The flag is cleared here as well as in the dismiss listener, so it is false before
            // that listener runs.
            sShowingDialog = false;
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * 获取是否有新版本
     */
    public boolean checkNewVersion(Context context) {
        // Any failure while reading the installed package info makes the method return false.
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        if (null == packageInfo) {
            return false;
        }
        UpgradeInfo upgradeInfo = Beta.getUpgradeInfo();
        Logger.d(TAG + " checkNewVersion first time upgradeInfo = " + upgradeInfo + " version = " + (upgradeInfo == null ? 0 : upgradeInfo.versionCode) + " packageInfo.versionCode = " + packageInfo.versionCode);
        if (null == upgradeInfo) {
            Beta.checkUpgrade(false, true);
            upgradeInfo = Beta.getUpgradeInfo();
            if (null == upgradeInfo) {
                Logger.d(TAG + " checkNewVersion return because upgradeInfo is null");
                return false;
            }
        }
        // A newer remote versionCode still gives false if the user has ignored it for the setting
        // type. With installed 10 and remote 12, an ignored code of 12 gives false and 11 gives
        // true.
        if (upgradeInfo.versionCode <= packageInfo.versionCode) {
            return false;
        }
        return VersionUtils.getIgnoreVersionCode(Version.VERSION_TYPE_SETTING) < upgradeInfo.versionCode;
    }

    /**
     * True only when cached info exists and has upgradeType 2; unlike checkNewVersion, it never
     * asks Beta to check.
     */
    public boolean isForecedUpgrade() {
        UpgradeInfo upgradeInfo = Beta.getUpgradeInfo();
        return upgradeInfo != null && upgradeInfo.upgradeType == 2;
    }
}
