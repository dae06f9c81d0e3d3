/*
 * Settings screen that shows the installed version and an update marker, with entries for account
 * binding, a manual update check and logout. onResume reads the version name and asks
 * UpgradeManager whether a newer version exists; that answer sets mNewVersion and shows the tip.
 * Tapping the version entry while online can mark the available version as ignored for settings,
 * then asks the presenter to check and show an upgrade. Logout disables its button, shows progress
 * and calls the presenter. The result comes back through onLogoutSuccess or onLogoutError.
 */
package com.zentano.sutang.setting;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentano.pccommon.utils.ApiUtil;
import com.zentano.pclogger.Logger;
import com.zentano.pclogin.common.util.CommonDialogUtils;
import com.zentano.pcuikit.activity.BasePresenterActivity;
import com.zentano.pcuikit.util.ToastUtils;
import com.zentano.pcuikit.widget.CustomClickListener;
import com.zentano.pcuikit.widget.dialog.BottomTipDialog;
import com.zentano.pcuikit.widget.dialog.DialogMaker;
import com.zentano.sutang.R;
import com.zentano.sutang.home.HomeActivity;
import com.zentano.sutang.platformbinding.PfBindActivity;
import com.zentano.sutang.upgrade.UpgradeManager;
import com.zentano.sutang.upgrade.Version;
import com.zentano.sutang.upgrade.VersionUtils;
import com.tencent.bugly.beta.Beta;
import com.tencent.bugly.beta.UpgradeInfo;

public class SettingActivity extends BasePresenterActivity<SettingPresenter, SettingContract.ISettingView> implements SettingContract.ISettingView {

    private TextView vPlatformBinding;
    private TextView vVersionUpdateDes;
    private TextView vVersionUpdateValue;
    private ImageView vVersionUpdateTip;
    private TextView vLogout;

    /**
     * Set by onResume from UpgradeManager and cleared by the first tap on the version entry, so
     * the ignore step below runs at most once per resume.
     */
    private boolean mNewVersion = false;

    /**
     * Adds no flags, so a context that is not an Activity would need FLAG_ACTIVITY_NEW_TASK for
     * this start to work.
     */
    public static void start(Context context) {
        Intent starter = new Intent(context, SettingActivity.class);
        context.startActivity(starter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected SettingContract.ISettingView createView() {
        return this;
    }

    @Override
    protected SettingPresenter initPresenter() {
        return new SettingPresenter();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_setting;
    }

    @Override
    protected void initContentView() {
        super.initContentView();
        vPlatformBinding = findViewById(R.id.vPlatformBinding);
        vVersionUpdateDes = findViewById(R.id.vVersionUpdateDes);
        vVersionUpdateValue = findViewById(R.id.vVersionUpdateValue);
        vVersionUpdateTip = findViewById(R.id.vVersionUpdateTip);
        vLogout = findViewById(R.id.vLogout);
        // headerCenter comes from the base activity and is used here as the screen title.
        headerCenter.setText(R.string.setting);
    }

    @Override
    protected void initViewListener() {
        super.initViewListener();
        vPlatformBinding.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View view) {
                PfBindActivity.start(mContext);
            }
        });
        vVersionUpdateDes.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View view) {
                // When offline, the failure dialog is shown and neither the ignore step nor the
                // presenter check runs.
                if (!ApiUtil.isNetworkConnected()) {
                    CommonDialogUtils.showOperationFailedDialog(SettingActivity.this);
                    return;
                }
                if (mNewVersion) {
                    mNewVersion = false;
                    // If no upgrade info is cached, a check is triggered and the info is read
                    // again right away. If it is still null, the ignore step is skipped.
                    UpgradeInfo upgradeInfo = Beta.getUpgradeInfo();
                    if (upgradeInfo == null) {
                        Beta.checkUpgrade(false, true);
                        upgradeInfo = Beta.getUpgradeInfo();
                    }
                    if (upgradeInfo != null) {
                        mNewVersion = false;
                        vVersionUpdateTip.setVisibility(View.GONE);
                        // Records this version code as ignored for the settings entry and hides
                        // the tip.
                        VersionUtils.setIgnoreVersionCode(Version.VERSION_TYPE_SETTING, upgradeInfo.versionCode);
                    }
                }
                // The presenter check runs whether or not a new version was flagged.
                if (presenter != null) {
                    presenter.checkAndShowUpgrade(SettingActivity.this, "upgrade");
                }
            }
        });
        vLogout.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View view) {
                // Disabled before logging out so repeated taps cannot start a second logout. Only
                // onLogoutError enables it again, because success leaves the screen.
                vLogout.setClickable(false);
                if (presenter != null) {
                    DialogMaker.showProgressDialog(mContext, "", false);
                    presenter.logout();
                }
            }
        });
    }

    /**
     * Unlike the logout button, confirming this dialog calls logout without showing the progress
     * dialog or disabling vLogout.
     */
    private void showLogoutTip() {
        new BottomTipDialog().setTitle(getString(R.string.tips_logout))
                .setOk(getString(R.string.action_logout))
                .setCancel(getString(R.string.cancel))
                .setPositiveButtonClickListener(new BottomTipDialog.OnPositiveButtonClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (presenter != null) {
                            presenter.logout();
                        }
                    }
                })
                .show(getSupportFragmentManager(), "showLogoutTip");
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);
    }

    @Override
    public void onLogoutSuccess() {
        DialogMaker.dismissProgressDialog();
        Logger.i(TAG + " onLogoutSuccess, try to go to home");
        Intent i = HomeActivity.newIntent(mContext);
        // These flags clear the whole task, so home becomes the only activity and back cannot
        // return to settings.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
        exitActivity();
    }

    @Override
    public void onLogoutError(String msg) {
        DialogMaker.dismissProgressDialog();
        Logger.i(TAG + " onLogoutError message = " + msg);

        // A network error gets the operation-failed dialog; any other failure gets a toast.
        if (ApiUtil.isNetworkError()) {
            CommonDialogUtils.showOperationFailedDialog(this);
        } else {
            ToastUtils.toastError("登出失败，请稍后再试");
        }

        vLogout.setClickable(true);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // pi stays null if the lookup fails, and the version text is then left unchanged.
        PackageInfo pi = null;
        try {
            PackageManager pm = getPackageManager();
            pi = pm.getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (pi != null) {
            String version = pi.versionName;
            vVersionUpdateValue.setText(version);
        }
        // Checked on every resume. The tip is only made visible here; a false result does not hide
        // a tip that is already shown.
        mNewVersion = UpgradeManager.getInstance().checkNewVersion(this);
        if (mNewVersion) {
            vVersionUpdateTip.setVisibility(View.VISIBLE);
        }
    }
}
