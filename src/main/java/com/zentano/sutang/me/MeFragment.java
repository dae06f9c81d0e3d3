/*
 * Draws the profile tab for the current account and keeps it in step with account, union and
 * balance changes. The cached user from PcUserManager goes through updateUserUI, which picks
 * showVisitorUI or showUserUI on the main thread. showUserUI ends in updateUnionUI, which reads
 * UnionManager for the union rows. checkUserInfo schedules delayCheckRunnable, which asks the
 * presenter to run its verify, seller and union checks. The presenter answers through the
 * MeContract.IView methods below: onCheckSellerCallback redraws the header and asks for seller or
 * user figures, and showBalance or showSellerBalance fill them in. The user-update and
 * notification listeners are added in onViewCreated and removed in onDestroyView, so they are
 * active only while the views exist.
 */
package com.zentano.sutang.me;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jakewharton.rxbinding3.view.RxView;
import com.zentano.makeupmirror.activity.FUBeautyActivity;
import com.zentano.pccommon.notify.PcNotification;
import com.zentano.pccommon.notify.PcNotificationManager;
import com.zentano.pccommon.thread.MainThreadRunner;
import com.zentano.pccommon.utils.CoinUtil;
import com.zentano.pccommon.utils.ConfigurationCenter;
import com.zentano.pclogger.Logger;
import com.zentano.pclogin.PcLogin;
import com.zentano.pclogin.WebActivity;
import com.zentano.pclogin.common.ChannelType;
import com.zentano.pclogin.common.util.CommonDialogUtils;
import com.zentano.pclogin.common.widget.PrivacyTextView;
import com.zentano.pclogin.common.widget.span.TouchableSpan;
import com.zentano.pclogin.service.ILoginListener;
import com.zentano.pcpay.PcPayManager;
import com.zentano.pcuikit.fragment.BasePresenterFragment;
import com.zentano.pcuikit.imageloader.ImageLoader;
import com.zentano.pcuikit.util.Const;
import com.zentano.pcuikit.util.StatusBarUtils;
import com.zentano.pcuikit.util.ToastUtils;
import com.zentano.pcuikit.widget.CustomClickListener;
import com.zentano.pcuikit.widget.dialog.CommonDialog;
import com.zentano.pcuikit.widget.dialog.DialogMaker;
import com.zentano.pcuser.IUserUpdateListener;
import com.zentano.pcuser.PcUserManager;
import com.zentano.pcyinboentity.entity.UnionEntity;
import com.zentano.pcyinboentity.entity.UserEntity;
import com.zentano.pcyinboentity.rxentity.BaseObserver;
import com.zentano.pcyinboentity.util.IEntityUtils;
import com.zentano.sutang.R;
import com.zentano.sutang.editdata.EditDataActivity;
import com.zentano.sutang.invite.home.InviteHomeActivity;
import com.zentano.sutang.personal.PersonalActivity;
import com.zentano.sutang.personal.UserDetailActivity;
import com.zentano.sutang.setting.SettingActivity;
import com.zentano.sutang.skillaudit.SkillAuditActivity;
import com.zentano.sutang.skillmanage.SkillManageActivity;
import com.zentano.sutang.union.UnionManager;
import com.zentano.sutang.union.unionmanage.UnionManageActivity;
import com.zentano.sutang.upgrade.UpgradeManager;

import java.util.concurrent.TimeUnit;

/**
 * 我的 tab
 */

public class MeFragment extends BasePresenterFragment<MePresenter, MeContract.IView> implements
        PcNotification.PcNotificationListener, MeContract.IView {
    private static final String TAG = "MeFragment";
    private static final int REQUEST_CODE_TEST_LOGIN = 80;
    private ViewGroup vHeadLayout;
    /**
     * Filled in initContentView. The seller figures (vCoinsValue, vDiamonValue) and the user
     * figures (vCoinsBalance, vBalanceValue) are separate views, and showUserUI shows only one of
     * the two groups at a time.
     */
    private TextView vTitle, vNickname, vUnionFlag, vUserName, vCopyUsername, vHomepage, vCoinsValue, vDiamonValue, vSkill,
            vSkillValue, vMakeupMirror, vGuild, vGuildValue, vGuildRefuse, vGuildAccept, vUnionManage, vUnionManageValue,
            vWithdraw, vSetting, vBalance, vBalanceValue, vInviteMakeMoney, vTakeTheCommission, vCoinsBalance, vRecharge,
            vLoginWx, vLoginQq;
    private ImageView vVersionUpdateTip, vAvatar, vActivityIcon;
    private ViewGroup vMyIncomeLayout;
    private View vUserLayout, vVisitorLayout, vBalanceLayout;
    private PrivacyTextView vAgreement;
    /**
     * Latest answer from onCheckVerifyCallback, handed to SkillAuditActivity by editSkill. It
     * stays false until the presenter reports, so a tap made before the check returns passes
     * false.
     */
    private boolean mVerified = false;
    /**
     * Set by the first onResume, which then does no check because loadData and onVisibleToUser
     * already cover the first display. Every later resume, for example after returning from
     * SettingActivity, runs checkUserInfo again.
     */
    private boolean isLoaded = false;
    /**
     * Delay in milliseconds before delayCheckRunnable runs, which is also the window in which
     * repeated checkUserInfo calls merge into one.
     */
    private long delayTime = 100;

    /**
     * Result of the most recent UpgradeManager.checkNewVersion call. It is only read inside
     * checkUserInfo.
     */
    private boolean mNewVersion = false;
    /**
     * While true, checkUserInfo may show the update tip. viewSetting clears it once the user opens
     * settings, and loadData sets it back to true.
     */
    private boolean clickVersion = true;

    @Override
    protected MePresenter initPresenter() {
        return new MePresenter();
    }

    @Override
    protected MeContract.IView createView() {
        // The fragment is its own contract view, so every presenter callback arrives in the
        // MeContract.IView overrides of this class.
        return this;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_me;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Paired with registerObserver(false) in onDestroyView. Listener callbacks that touch
        // views can then only arrive after initContentView has found them.
        registerObserver(true);
    }

    @Override
    protected void loadData() {
        // Reset first so that checkUserInfo below can show the update tip again on a fresh load.
        clickVersion = true;
        UserEntity userEntity = PcUserManager.getInstance().getCurrentUser();
        // Draws from the locally cached user at once. checkUserInfo then schedules the server
        // checks, which redraw the header through onCheckSellerCallback.
        updateUserUI(userEntity);
        checkUserInfo(userEntity);
    }

    private void checkUserInfo(UserEntity userEntity) {
        // This branch can only show the tip and never hides it. Hiding happens only in
        // viewSetting, so once shown the tip stays until settings are opened.
        mNewVersion = UpgradeManager.getInstance().checkNewVersion(mActivity);
        if (mNewVersion && clickVersion) {
            vVersionUpdateTip.setVisibility(View.VISIBLE);
        }
        // Cancelling before posting debounces the check. loadData, onVisibleToUser, onResume and
        // user updates can all call this within delayTime (100 ms), and they then produce one
        // checkVerify/checkSeller/checkUnion round instead of several. A sign-out drops the check
        // still pending for the user who left, so its seller check cannot redraw the user's header.
        MainThreadRunner.cancel(delayCheckRunnable);
        //检查信息
        if (userEntity != null && userEntity.isLogin()) {
            // Only a logged-in user schedules the checks. A visitor gets none, because the cancel
            // above already dropped any pending run.
            MainThreadRunner.run(delayCheckRunnable, delayTime);
        }
    }

    @Override
    protected void onVisibleToUser() {
        super.onVisibleToUser();
        UserEntity userEntity = PcUserManager.getInstance().getCurrentUser();
        // Runs when the tab becomes visible again. The debounce inside checkUserInfo merges this
        // call with a near-simultaneous onResume.
        checkUserInfo(userEntity);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Skips only the first resume after creation. isLoaded is never reset, so every later
        // resume takes the else branch.
        if (!isLoaded) {
            isLoaded = true;
        } else {
            UserEntity userEntity = PcUserManager.getInstance().getCurrentUser();
            checkUserInfo(userEntity);
        }
    }

    @Override
    protected void initContentView(View rootView) {
        super.initContentView(rootView);
        // The header's top margin is set to the status bar height at the end of this method, so
        // the header starts below the status bar.
        vHeadLayout = rootView.findViewById(R.id.vHeadLayout);
        vTitle = rootView.findViewById(R.id.vTitle);
        //用户信息模块
        vUserLayout = rootView.findViewById(R.id.vUserLayout);
        // The inline comments give the on-screen label of each view.
        vCoinsValue = rootView.findViewById(R.id.vCoinsValue);//糖果
        vDiamonValue = rootView.findViewById(R.id.vDiamonValue);//钻石
        vSkill = rootView.findViewById(R.id.vSkill);//技能管理/技能申请
        vSkillValue = rootView.findViewById(R.id.vSkillValue);
        vMakeupMirror = rootView.findViewById(R.id.vMakeupMirror);//美颜
        vGuild = rootView.findViewById(R.id.vGuild);//公会邀请
        vGuildValue = rootView.findViewById(R.id.vGuildValue);
        vGuildRefuse = rootView.findViewById(R.id.vGuildRefuse);//拒绝
        vGuildAccept = rootView.findViewById(R.id.vGuildAccept);//接受
        vUnionManage = rootView.findViewById(R.id.vUnionManage);//公会管理
        vUnionManageValue = rootView.findViewById(R.id.vUnionManageValue);
        vMyIncomeLayout = rootView.findViewById(R.id.vMyIncomeLayout);//我的收益标题
        vWithdraw = rootView.findViewById(R.id.vWithdraw);//提现
        vSetting = rootView.findViewById(R.id.vSetting);//设置
        vVersionUpdateTip = rootView.findViewById(R.id.vVersionUpdateTip);

        vAvatar = rootView.findViewById(R.id.vAvatar);
        vNickname = rootView.findViewById(R.id.vNickname);
        vUnionFlag = rootView.findViewById(R.id.vUnionFlag);//公会长 标识
        vUserName = rootView.findViewById(R.id.vUserName);
        vCopyUsername = rootView.findViewById(R.id.vCopyUsername);
        vHomepage = rootView.findViewById(R.id.vHomepage);
        vBalance = rootView.findViewById(R.id.vBalance);//糖果余额（用户角色专属）
        vBalanceValue = rootView.findViewById(R.id.vBalanceValue);
        vActivityIcon = rootView.findViewById(R.id.vActivityIcon);//余额icon
        vBalanceLayout = rootView.findViewById(R.id.vBalanceLayout);//余额View
        vInviteMakeMoney = rootView.findViewById(R.id.vInviteMakeMoney);//邀请赚钱
        vTakeTheCommission = rootView.findViewById(R.id.vTakeTheCommission);//带单赚钱
        vCoinsBalance = rootView.findViewById(R.id.vCoinsBalance);//糖果余额
        vRecharge = rootView.findViewById(R.id.vRecharge);//充值
        // 访客相关
        vVisitorLayout = rootView.findViewById(R.id.vVisitorLayout);
        vLoginWx = rootView.findViewById(R.id.vLoginWx);
        vLoginQq = rootView.findViewById(R.id.vLoginQq);
        vAgreement = rootView.findViewById(R.id.vAgreement);

        ((ViewGroup.MarginLayoutParams) vHeadLayout.getLayoutParams()).topMargin = StatusBarUtils.getStatusBarHeight(mActivity);
    }

    //==========初始化事件监听==========================
    @Override
    protected void initViewListener(View rootView) {
        // Every RxView stream below uses throttleFirst to keep the first tap and drop the rest for
        // CLICK_THROTTLE_TIME milliseconds. bindLifecycle ends each subscription with the
        // fragment's lifecycle.
        super.initViewListener(rootView);
        RxView.clicks(vMakeupMirror).throttleFirst(Const.CLICK_THROTTLE_TIME, TimeUnit.MILLISECONDS)
                .compose(bindLifecycle())
                .subscribe(new BaseObserver(this) {
                    @Override
                    public void onNext(Object object) {
                        Intent intent = FUBeautyActivity.newIntent(mActivity);
                        startActivity(intent);
                    }
                });
        //顶部详情页
        RxView.clicks(vHomepage).throttleFirst(Const.CLICK_THROTTLE_TIME, TimeUnit.MILLISECONDS)
                .compose(bindLifecycle())
                .subscribe(new BaseObserver(this) {
                    @Override
                    public void onNext(Object object) {
                        viewUserInfo();
                    }
                });
        // Tapping the user name does the same as tapping the copy button below it.
        RxView.clicks(vUserName).throttleFirst(Const.CLICK_THROTTLE_TIME, TimeUnit.MILLISECONDS)
                .compose(bindLifecycle())
                .subscribe(new BaseObserver(this) {
                    @Override
                    public void onNext(Object object) {
                        copyUsername();
                    }
                });
        RxView.clicks(vCopyUsername).throttleFirst(Const.CLICK_THROTTLE_TIME, TimeUnit.MILLISECONDS)
                .compose(bindLifecycle())
                .subscribe(new BaseObserver(this) {
                    @Override
                    public void onNext(Object object) {
                        copyUsername();
                    }
                });
        //设置
        RxView.clicks(vSetting).throttleFirst(Const.CLICK_THROTTLE_TIME, TimeUnit.MILLISECONDS)
                .compose(bindLifecycle())
                .subscribe(new BaseObserver(this) {
                    @Override
                    public void onNext(Object object) {
                        viewSetting();
                    }
                });
        //找接单
        RxView.clicks(vSkill).throttleFirst(Const.CLICK_THROTTLE_TIME, TimeUnit.MILLISECONDS)
                .compose(bindLifecycle())
                .subscribe(new BaseObserver(this) {
                    @Override
                    public void onNext(Object object) {
                        editSkill();
                    }
                });

        //余额
        RxView.clicks(vBalance).throttleFirst(Const.CLICK_THROTTLE_TIME, TimeUnit.MILLISECONDS)
                .compose(bindLifecycle())
                .subscribe(new BaseObserver(this) {
                    @Override
                    public void onNext(Object object) {
                        // Checks mActivity first because openBalance needs an activity to launch
                        // from.
                        if (mActivity == null) {
                            return;
                        }
                        // vMyIncomeLayout opens the same balance screen. showUserUI shows vBalance
                        // only to non-sellers and vMyIncomeLayout only to sellers.
                        PcPayManager.getInstance().openBalance(mActivity);
                    }
                });
        //充值
        RxView.clicks(vRecharge).throttleFirst(Const.CLICK_THROTTLE_TIME, TimeUnit.MILLISECONDS)
                .compose(bindLifecycle())
                .subscribe(new BaseObserver(this) {
                    @Override
                    public void onNext(Object object) {
                        if (mActivity == null) {
                            return;
                        }
                        PcPayManager.getInstance().openRechargeCenter(mActivity);
                    }
                });
        //拒绝公会
        RxView.clicks(vGuildRefuse).throttleFirst(Const.CLICK_THROTTLE_TIME, TimeUnit.MILLISECONDS)
                .compose(bindLifecycle())
                .subscribe(new BaseObserver(this) {
                    @Override
                    public void onNext(Object object) {
                        // Both checks happen before the progress dialog is shown, so no dialog
                        // appears when no request is sent. The dialog is closed by dismissDialog,
                        // unionIsNull or onStop.
                        if (presenter == null || mActivity == null) {
                            return;
                        }
                        DialogMaker.showProgressDialog(mActivity, "", null);
                        presenter.refuseUnion();
                    }
                });
        //接受公会
        RxView.clicks(vGuildAccept).throttleFirst(Const.CLICK_THROTTLE_TIME, TimeUnit.MILLISECONDS)
                .compose(bindLifecycle())
                .subscribe(new BaseObserver(this) {
                    @Override
                    public void onNext(Object object) {
                        if (presenter == null || mActivity == null) {
                            return;
                        }
                        // Same guard and dialog as the refuse button. Success is handled in
                        // onAcceptUnionSuccess and failure in onAcceptUnionError.
                        DialogMaker.showProgressDialog(mActivity, "", null);
                        presenter.acceptUnion();
                    }
                });
        //公会管理
        RxView.clicks(vUnionManage).throttleFirst(Const.CLICK_THROTTLE_TIME, TimeUnit.MILLISECONDS)
                .compose(bindLifecycle())
                .subscribe(new BaseObserver(this) {
                    @Override
                    public void onNext(Object object) {
                        if (mActivity == null) {
                            return;
                        }
                        // vUnionManage is visible only on the manager branch of updateUnionUI, so
                        // this runs only for a union manager.
                        UnionManageActivity.start(mActivity);
                    }
                });
        //我的收益（钱包）
        RxView.clicks(vMyIncomeLayout).throttleFirst(Const.CLICK_THROTTLE_TIME, TimeUnit.MILLISECONDS)
                .compose(bindLifecycle())
                .subscribe(new BaseObserver(this) {
                    @Override
                    public void onNext(Object object) {
                        if (mActivity == null) {
                            return;
                        }
                        PcPayManager.getInstance().openBalance(mActivity);
                    }
                });
        //登录
        RxView.clicks(vLoginWx).throttleFirst(Const.CLICK_THROTTLE_TIME, TimeUnit.MILLISECONDS)
                .compose(bindLifecycle())
                .subscribe(new BaseObserver(this) {
                    @Override
                    public void onNext(Object object) {
                        // The listener is created on the first login tap and then reused by both
                        // login buttons.
                        if (mLoginListener == null) {
                            initLoginListener();
                        }
                        // When wxLogin starts the login app and this fragment stops, onStop closes
                        // this dialog. appNotInstall also closes it.
                        DialogMaker.showProgressDialog(mActivity, "正在跳转到微信...", null);
                        // PcLogin.from(MeFragment.this) ties the login to this fragment.
                        // onActivityResult forwards results to PcLogin.onActivityResultData, and
                        // onDestroyView calls PcLogin.clear().
                        PcLogin.from(MeFragment.this).wxLogin(mLoginListener);
                    }
                });
        RxView.clicks(vLoginQq).throttleFirst(Const.CLICK_THROTTLE_TIME, TimeUnit.MILLISECONDS)
                .compose(bindLifecycle())
                .subscribe(new BaseObserver(this) {
                    @Override
                    public void onNext(Object object) {
                        if (mLoginListener == null) {
                            initLoginListener();
                        }
                        DialogMaker.showProgressDialog(mActivity, "正在跳转到QQ...", null);
                        // Same flow as the button above, but through qqLogin with its own progress
                        // text.
                        PcLogin.from(MeFragment.this).qqLogin(mLoginListener);
                    }
                });

        // Uses a plain CustomClickListener instead of an RxView stream. onSingleClick still needs
        // mActivity to build the intent.
        vInviteMakeMoney.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (mActivity == null) {
                    return;
                }
                Intent intent = InviteHomeActivity.newIntent(mActivity);
                startActivity(intent);
            }
        });

        // Called after the click handlers so the agreement text becomes tappable in the same setup
        // pass.
        appendString();
    }

    /**
     * 我的主页
     */
    private void viewUserInfo() {
        // The target screen depends on the cached user's role. A seller goes to PersonalActivity
        // when ConfigurationCenter.SPAN_COUNT is more than 1, for example 2, and to
        // UserDetailActivity when it is 1. A non-seller goes to EditDataActivity, which matches
        // the edit_data label set in showUserUI.
        if (mActivity == null) {
            return;
        }
        UserEntity userEntity = PcUserManager.getInstance().getCurrentUser();
        if (userEntity == null) {
            return;
        }
        if (userEntity.isSeller()) {
            if (ConfigurationCenter.SPAN_COUNT > 1) {
                Intent intent = PersonalActivity.newIntent(mActivity, userEntity);
                startActivity(intent);
            } else {
                Intent intent = UserDetailActivity.newIntent(mActivity, userEntity);
                startActivity(intent);
            }
        } else {
            EditDataActivity.start(mActivity);
        }
    }

    /**
     * 设置
     */
    private void viewSetting() {
        if (mActivity == null) {
            return;
        }
        // Once cleared, later checkUserInfo calls within this load cannot bring the tip back, even
        // if a new version is still reported.
        if (clickVersion) {
            clickVersion = false;
        }
        // Hidden on every visit to settings, whatever clickVersion was.
        vVersionUpdateTip.setVisibility(View.GONE);
        SettingActivity.start(mActivity);
    }

    /**
     * 编辑签约（专业技能）
     */
    private void editSkill() {
        if (mActivity == null) {
            return;
        }
        UserEntity userEntity = PcUserManager.getInstance().getCurrentUser();
        if (userEntity == null) {
            return;
        }
        // isSeller picks between managing skills and applying for them. The application screen
        // receives the last verification result held in mVerified.
        if (userEntity.isSeller()) { // 已经是技能接单者
            SkillManageActivity.start(mActivity);
        } else { //不是
            SkillAuditActivity.start(mActivity, mVerified);
        }
    }

    private void appendString() {
        // The span's updateDrawState only calls the superclass. A tap opens the fixed agreement
        // address through onPrivacyClick.
        TouchableSpan advertisementSpan = new TouchableSpan() {
            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
            }

            @Override
            public void onSpanClick(@NonNull View widget) {
                onPrivacyClick("https://www.app-site.example/user-agreement-privacy-policy.html");
            }
        };
        vAgreement.setClickableSpan(advertisementSpan);
    }

    private void onPrivacyClick(String privacyUrl) {
        if (mActivity == null) {
            return;
        }
        // First tries an ACTION_VIEW intent for the address. If startActivity throws, for example
        // when no app handles the link, it falls back to WebActivity with the address in the "url"
        // extra. If that also throws, the error is only logged.
        Uri uri = Uri.parse(privacyUrl);
        try {
            Intent intent = new Intent();
            intent.setAction("android.intent.action.VIEW");
            intent.setData(uri);
            startActivity(intent);
        } catch (Exception e) {
            try {
                Intent intent = new Intent(mActivity, WebActivity.class);
                intent.putExtra("url", privacyUrl);
                startActivity(intent);
            } catch (Exception e2) {
                Logger.e(TAG + " onPrivacyClick exception = " + e2.toString());
            }
        }
    }

    private ILoginListener mLoginListener;

    /**
     * Only failure paths give feedback. onLoginSuccess and onCancel are empty, and onAuthComplete
     * always returns false.
     */
    private void initLoginListener() {
        mLoginListener = new ILoginListener() {
            @Override
            public void onLoginSuccess() {

            }

            @Override
            public void appNotInstall(int channel) {
                DialogMaker.dismissProgressDialog();
                // Maps the channel constant to the name put into app_not_install. Any other
                // channel only closes the progress dialog.
                if (ChannelType.CHANNEL_TYPE_WX == channel) {
                    ToastUtils.toastError(getString(R.string.app_not_install, "微信"));
                } else if (ChannelType.CHANNEL_TYPE_QQ == channel) {
                    ToastUtils.toastError(getString(R.string.app_not_install, "QQ"));
                }
            }

            @Override
            public void onLoginError(int channel, String ret) {
                // Picks the channel name for the message. An unknown channel leaves it null and
                // the method returns without a dialog.
                String channelName = null;
                if (ChannelType.CHANNEL_TYPE_WX == channel) {
                    channelName = "微信";
                } else if (ChannelType.CHANNEL_TYPE_QQ == channel) {
                    channelName = "QQ";
                }
                if (channelName == null) {
                    return;
                }
                String content = getString(R.string.login_error_channel, channelName);
                showErrorDiaolog(content);
            }

            @Override
            public void onServerError(int channel) {
                // Uses the same name mapping and the same login_error_channel text as
                // onLoginError, so the user sees no difference between the two failure kinds.
                String channelName = null;
                if (ChannelType.CHANNEL_TYPE_WX == channel) {
                    channelName = "微信";
                } else if (ChannelType.CHANNEL_TYPE_QQ == channel) {
                    channelName = "QQ";
                }
                if (channelName == null) {
                    return;
                }
                String content = getString(R.string.login_error_channel, channelName);
                showErrorDiaolog(content);
            }

            @Override
            public void onAuthLoginFailed() {
                // Fixed text, shown whatever channel was used.
                showErrorDiaolog("登录未成功，请稍后再试");
            }

            @Override
            public void onCancel() {

            }

            @Override
            public boolean onAuthComplete(boolean isSuccess) {
                return false;
            }
        };
    }

    public void showErrorDiaolog(String message) {
        // Shown through getFragmentManager() with the tag "error". Each call creates a new dialog.
        CommonDialog dialog = new CommonDialog();
        dialog.setContent(message)
                .show(getFragmentManager(), "error");

    }


    /**复制用户名*/
    private void copyUsername() {
        // Copies the raw userName field with the clip label "copyUsername", not the username_with
        // text shown in vUserName.
        UserEntity userEntity = PcUserManager.getInstance().getCurrentUser();
        if (userEntity == null) {
            return;
        }
        ClipboardManager cmb = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
        cmb.setPrimaryClip(ClipData.newPlainText("copyUsername", userEntity.userName));
        ToastUtils.toastSuccess(R.string.copied_username);
    }

    @Override
    public void onDestroyView() {
        // The listeners are removed before super.onDestroyView(), so no user or notification
        // callback can reach views that are being torn down.
        registerObserver(false);
        PcLogin.clear();
        super.onDestroyView();
    }

    private void registerObserver(boolean isRegister) {
        if (isRegister) {
            // The same listener instance and this are passed on both paths, so the removal in
            // onDestroyView refers to the exact objects added here.
            PcUserManager.getInstance().registerUserUpdateListener(mUserUpdateListener);
            PcNotificationManager.getInstance().registerListener(this);
        } else {
            PcUserManager.getInstance().unRegisterUserUpdateListener(mUserUpdateListener);
            PcNotificationManager.getInstance().unRegisterListener(this);
        }
    }

    //===================UserManager====================
    private IUserUpdateListener mUserUpdateListener = new IUserUpdateListener() {
        @Override
        public void onUserUpdate(UserEntity oldEntity, final UserEntity newEntity) {
            // The old entity is ignored. newEntity drives both the redraw and the debounced check,
            // so on sign-out the visitor UI appears and any pending check is cancelled.
            updateUserUI(newEntity);
            checkUserInfo(newEntity);
        }
    };

    private void updateUserUI(UserEntity userEntity) {
        // Posted through MainThreadRunner, so the view changes run on the main thread whichever
        // thread calls this method.
        MainThreadRunner.run(new Runnable() {
            @Override
            public void run() {
                // A null user means the login state was cleared. showVisitorUI then resets the
                // avatar and layouts but keeps the last nickname text.
                if (userEntity == null) {//清除用户登录状态
                    showVisitorUI(userEntity);
                    return;
                }
                // The branch follows PcUserManager.isLogin(), not the entity's own flag, so a
                // non-null but signed-out entity still gets the visitor UI.
                if (PcUserManager.getInstance().isLogin()) {
                    showUserUI(userEntity);
                } else {
                    showVisitorUI(userEntity);
                }
            }
        });

    }

    //游客模式
    private void showVisitorUI(UserEntity userEntity) {
        // The avatar is always reset to the placeholder. The nickname changes only when an entity
        // is given: an empty display name becomes "游客", and any other value is shown as it is.
        ImageLoader.getInstance().load(R.drawable.common_avatar_placeholder)
                .placeholder(R.drawable.common_avatar_placeholder).into(vAvatar);
        if (userEntity != null) {
            String nickname = userEntity.getDisplayName();
            if (TextUtils.isEmpty(nickname)) {
                nickname = "游客";
            }
            vNickname.setText(nickname);
        }
        // Skill, makeup-mirror, user name, homepage and copy entries are all hidden. Union rows
        // are left as they were, because updateUnionUI is not called on this path.
        vUserLayout.setVisibility(View.GONE);
        vVisitorLayout.setVisibility(View.VISIBLE);

        vSkill.setVisibility(View.GONE);
        vSkillValue.setVisibility(View.GONE);
        vMakeupMirror.setVisibility(View.GONE);

        vUserName.setVisibility(View.GONE);
        vHomepage.setVisibility(View.GONE);
        vCopyUsername.setVisibility(View.GONE);
    }

    //用户模式
    private void showUserUI(@NonNull UserEntity userEntity) {
        //刷新头像等
        ImageLoader.getInstance().load(userEntity.avatar)
                .placeholder(R.drawable.common_avatar_placeholder).into(vAvatar);
        // Every visibility in this method is set on both branches, so switching between roles or
        // users never leaves a row from the previous state.
        vNickname.setText(userEntity.getDisplayName());
        vUserName.setText(getString(R.string.username_with, userEntity.userName));

        vUserLayout.setVisibility(View.VISIBLE);
        vVisitorLayout.setVisibility(View.GONE);

        vUserName.setVisibility(View.VISIBLE);
        vHomepage.setVisibility(View.VISIBLE);
        vCopyUsername.setVisibility(View.VISIBLE);

        // The makeup-mirror entry is shown only when gender equals GENDER_FEMALE.
        if (userEntity.gender == IEntityUtils.GENDER_FEMALE) {
            vMakeupMirror.setVisibility(View.VISIBLE);
        } else {
            vMakeupMirror.setVisibility(View.GONE);
        }
        // HIDE_MONEY hides both earning entries for every role. The seller and non-seller branches
        // below also read it for their own rows.
        if (ConfigurationCenter.HIDE_MONEY) {//隐藏 赚钱功能
            vInviteMakeMoney.setVisibility(View.GONE);
            vTakeTheCommission.setVisibility(View.GONE);
        } else {
            vInviteMakeMoney.setVisibility(View.VISIBLE);
            vTakeTheCommission.setVisibility(View.VISIBLE);
        }

        // Seller: the user balance views are always hidden, and the income block and skill-manage
        // entry are shown only when HIDE_MONEY is false.
        if (userEntity.isSeller()) { //技能接单者
            vHomepage.setText(R.string.personal_homepage);
            vSkill.setText(R.string.me_skill_manager);
            vSkill.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_me_service_setting, 0, 0, 0);

            vBalance.setVisibility(View.GONE);
            vActivityIcon.setVisibility(View.GONE);
            vBalanceLayout.setVisibility(View.GONE);


            if (!ConfigurationCenter.HIDE_MONEY) {
                vMyIncomeLayout.setVisibility(View.VISIBLE);
                vSkill.setVisibility(View.VISIBLE);
                vSkillValue.setVisibility(View.VISIBLE);
            } else {
                vMyIncomeLayout.setVisibility(View.GONE);
                vSkill.setVisibility(View.GONE);
                vSkillValue.setVisibility(View.GONE);
            }

        } else {//普通用户
            vHomepage.setText(R.string.edit_data);
            vSkill.setText(R.string.me_skill_apply);
            vSkill.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_apply_be_seller, 0, 0, 0);

            // Non-seller with money shown: the balance row appears, and the skill-apply entry is
            // hidden when gender equals GENDER_MALE and shown for any other value. With HIDE_MONEY
            // set, the balance and skill entries are all hidden.
            if (!ConfigurationCenter.HIDE_MONEY) {
                vBalance.setVisibility(View.VISIBLE);
                vBalanceLayout.setVisibility(View.VISIBLE);
                if (userEntity.gender == IEntityUtils.GENDER_MALE) {
                    vSkill.setVisibility(View.GONE);
                    vSkillValue.setVisibility(View.GONE);
                } else {
                    vSkill.setVisibility(View.VISIBLE);
                    vSkillValue.setVisibility(View.VISIBLE);
                }
            } else {
                vBalance.setVisibility(View.GONE);
                vBalanceLayout.setVisibility(View.GONE);

                vSkill.setVisibility(View.GONE);
                vSkillValue.setVisibility(View.GONE);
            }

            // The income block belongs to sellers only, so it is hidden for every non-seller.
            vMyIncomeLayout.setVisibility(View.GONE);
        }
        // Runs last because the union rows also set the nickname width through setMaxEms.
        updateUnionUI();
    }

    private boolean checkCompliance(String activityIcon) {
        // True for any non-empty icon address. null or "" returns false, and showBalance then
        // hides the icon.
        return !TextUtils.isEmpty(activityIcon);
    }


    //===================UnionManager====================
    private void updateUnionUI() {
        // Reads the current user again instead of taking a parameter, so callbacks such as
        // onGetUnionMemberInfo can call it without an entity.
        UserEntity userEntity = PcUserManager.getInstance().getCurrentUser();
        if (userEntity == null) {
            return;

        }
        if (!userEntity.isLogin()) {
            return;
        }
        UnionEntity unionEntity = UnionManager.getInstance().getUnion();
        // No union, or a unionId of 0 or less, clears every union row.
        if (unionEntity == null || unionEntity.unionId <= 0) {
            showNoUnionUI();
            return;
        }

        // The manager branch comes before the seller check, so a manager sees union management
        // whatever their seller status. setMaxEms(4) narrows the nickname to make room for
        // vUnionFlag, and every other path sets it back to 7.
        if (!ConfigurationCenter.HIDE_MONEY && unionEntity.isManager()) {//公会管理者
            vGuild.setVisibility(View.GONE);
            vGuildValue.setVisibility(View.GONE);
            vUnionManage.setVisibility(View.VISIBLE);
            vUnionManageValue.setText(unionEntity.unionName);
            vUnionManageValue.setVisibility(View.VISIBLE);
            vUnionFlag.setVisibility(View.VISIBLE);
            vNickname.setMaxEms(4);
            return;
        }

        // Invitation and membership rows are shown only to sellers. Anyone else gets every union
        // row cleared.
        if (!userEntity.isSeller()) { //后面的数据需要接单者状态才能显示
            showNoUnionUI();
            return;
        }
        // 接单者邀请进入公会
        if (!ConfigurationCenter.HIDE_MONEY && unionEntity.state == 2) {
            // The branch comments mark state 2 as a pending invitation, with accept and refuse
            // buttons, and state 1 as joined, with the union name. Any other state, or HIDE_MONEY,
            // hides the guild rows.
            vGuild.setText(getString(R.string.me_guild_invitation, unionEntity.unionName));
            vGuild.setVisibility(View.VISIBLE);
            vGuildValue.setVisibility(View.GONE);
            vGuildAccept.setVisibility(View.VISIBLE);
            vGuildRefuse.setVisibility(View.VISIBLE);
        } else if (!ConfigurationCenter.HIDE_MONEY && unionEntity.state == 1) { //已经加入公会
            vGuild.setText(R.string.me_guild);
            vGuild.setVisibility(View.VISIBLE);
            vGuildValue.setText(unionEntity.unionName);
            vGuildValue.setVisibility(View.VISIBLE);
            vGuildAccept.setVisibility(View.GONE);
            vGuildRefuse.setVisibility(View.GONE);
        } else {
            vGuild.setVisibility(View.GONE);
            vGuildValue.setVisibility(View.GONE);
            vGuildAccept.setVisibility(View.GONE);
            vGuildRefuse.setVisibility(View.GONE);
        }

        // Shared tail for every seller who is not a manager: the manager rows and the flag are
        // hidden and the nickname width goes back to 7.
        vUnionManage.setVisibility(View.GONE);
        vUnionManageValue.setVisibility(View.GONE);
        vUnionFlag.setVisibility(View.GONE);
        vNickname.setMaxEms(7);
    }

    private void showNoUnionUI() {
        // Clears the same rows that the non-manager path sets, so no invitation or management row
        // outlives a lost union.
        vGuild.setVisibility(View.GONE);
        vGuildValue.setVisibility(View.GONE);
        vGuildAccept.setVisibility(View.GONE);
        vGuildRefuse.setVisibility(View.GONE);
        vUnionManage.setVisibility(View.GONE);
        vUnionManageValue.setVisibility(View.GONE);
        vUnionFlag.setVisibility(View.GONE);
        vNickname.setMaxEms(7);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards every result to PcLogin, which needs them to finish the login flows started by
        // the two login buttons.
        PcLogin.onActivityResultData(requestCode, resultCode, data);
    }

    @Override
    public void onCheckVerifyCallback(boolean verified) {
        // Only stored. It takes effect the next time editSkill opens SkillAuditActivity.
        mVerified = verified;
    }

    @Override
    public void onCheckSellerCallback(@NonNull UserEntity userEntity) {
        Logger.i(TAG + "::onCheckSellerCallback");
        // Redraws from the entity the presenter returned, then fetches the figures that fit that
        // entity's role. It is reached only through delayCheckRunnable, so only for a user who was
        // logged in when the check was scheduled.
        showUserUI(userEntity);
        getUserInfoByRole(userEntity);
    }

    private void getUserInfoByRole(@NonNull UserEntity userEntity) {
        if (presenter != null) {
            // Sellers request getWithdrawInfo and everyone else requests getBalance. Without a
            // presenter no figures are requested.
            if (userEntity.isSeller()) {//接单者
                Logger.i(TAG + "::onCheckSellerCallback getWithdrawInfo");
                presenter.getWithdrawInfo();
            } else {//用户
                Logger.i(TAG + "::onCheckSellerCallback getBalance");
                presenter.getBalance();
            }
        }
    }

    @Override
    public void onGetUnionMemberInfo(UnionEntity unionEntity) {
        // The argument is not used. updateUnionUI reads UnionManager directly.
        updateUnionUI();

    }

    @Override
    public void onGetUnionMemberInfoError() {

    }

    @Override
    public void errorNetwork() {
        // Shows the shared operation-failed dialog for the hosting activity.
        CommonDialogUtils.showOperationFailedDialog(mActivity);
    }

    @Override
    public void unionIsNull() {
        // Closes the accept or refuse progress dialog before the message, because no further
        // callback follows for this request.
        DialogMaker.dismissProgressDialog();
        ToastUtils.toastError("公会不存在");
    }

    @Override
    public void onAcceptUnionSuccess() {
        // Asks for a new union check only for a logged-in user with a presenter. It also redraws
        // at once from the union data UnionManager holds now.
        UserEntity userEntity = PcUserManager.getInstance().getCurrentUser();
        if (userEntity != null && userEntity.isLogin() && presenter != null) {
            presenter.checkUnion();
        }
        updateUnionUI();
    }

    @Override
    public void onAcceptUnionError() {
        ToastUtils.toastError("接受邀请失败，请稍后再试");
    }

    @Override
    public void onRefuseUnionSuccess() {
        // Same as the accept path: a new union check when possible, then an immediate redraw.
        UserEntity userEntity = PcUserManager.getInstance().getCurrentUser();
        if (userEntity != null && userEntity.isLogin() && presenter != null) {
            presenter.checkUnion();
        }
        updateUnionUI();
    }

    @Override
    public void onRefuseError() {
        ToastUtils.toastError("拒绝邀请失败，请稍后再试");
    }

    @Override
    public void onUnionInvitationRevoke() {
        // Redraws from UnionManager's current data without asking the presenter for a new check.
        ToastUtils.toastError("公会邀请已经被撤回");
        updateUnionUI();
    }

    @Override
    public void showBalance(long recharge, long diamond, String personalPageIcon) {
        Logger.i(TAG + "::showBalance recharge = " + recharge + " diamond = " + diamond + " personalPageIcon = " + personalPageIcon);
        // Both amounts go through CoinUtil.numberConvertToStr, and a fixed unit suffix is added to
        // each.
        vCoinsBalance.setText(CoinUtil.numberConvertToStr(recharge) + " 糖");
        vBalanceValue.setText(CoinUtil.numberConvertToStr(diamond) + " 钻");
        // The icon needs HIDE_MONEY off and a non-empty address from checkCompliance. In every
        // other case it is hidden.
        if (!ConfigurationCenter.HIDE_MONEY && checkCompliance(personalPageIcon)) {
            vActivityIcon.setVisibility(View.VISIBLE);
            ImageLoader.getInstance().load(personalPageIcon).placeholder(R.drawable.placeholder_pic_normal_2).into(vActivityIcon);
        } else {
            vActivityIcon.setVisibility(View.GONE);
        }
    }

    @Override
    public void showSellerBalance(long recharge, long diamond) {
        // Fills only the seller counters, which showUserUI shows to sellers inside vUserLayout.
        Logger.i(TAG + "::showSellerBalance coins = " + recharge + " diamon = " + diamond);
        vCoinsValue.setText(CoinUtil.numberConvertToStr(recharge));
        vDiamonValue.setText(CoinUtil.numberConvertToStr(diamond));
    }

    @Override
    public void getWithdrawInfoFailed(int status) {
        // Only logs the status. The seller counters keep their last text.
        Logger.i(TAG + "::getWithdrawInfoFailed code = " + status);

    }

    @Override
    public void checkBalanceFailed(int status) {
        Logger.i(TAG + "::checkBalanceFailed code = " + status);
        // Falls back to showBalance(0, 0, null), which shows both amounts as zero. The null icon
        // fails checkCompliance, so vActivityIcon is hidden.
        showBalance(0, 0, null);
    }

    /**
     * Held in one field so MainThreadRunner.cancel in checkUserInfo removes exactly the runnable
     * that was posted. It does nothing when the presenter is gone by the time it runs.
     */
    private Runnable delayCheckRunnable = new Runnable() {
        @Override
        public void run() {
            if (presenter != null) {
                presenter.checkVerify();
                presenter.checkSeller();
                presenter.checkUnion();
            }
        }
    };

    @Override
    public void onNotification(PcNotification notification) {
        // Only the three union notification types trigger a new union check, and only for a
        // logged-in user with a presenter. Every other type is ignored.
        switch (notification.type) {
            case inviteJoinUnion:
            case revokeInviteJoinUnion:
            case deleteUnionMember:
                UserEntity userEntity = PcUserManager.getInstance().getCurrentUser();
                if (userEntity != null && userEntity.isLogin() && presenter != null) {
                    presenter.checkUnion();
                }
                break;
        }
    }

    @Override
    public void dismissDialog() {
        // Lets the presenter close the progress dialog shown by the accept and refuse buttons.
        DialogMaker.dismissProgressDialog();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Closes any open progress dialog when the fragment stops, for example when a login button
        // hands off to another app.
        DialogMaker.dismissProgressDialog();
    }
}
