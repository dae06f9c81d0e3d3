/*
 * Carries out WeChat and QQ registration for the nickname step through LoginManager's register
 * interface, attaching an invited id read from shared preferences. Each request's result code maps
 * to a view callback. Code 0 reports the registration to OpenInstall and signals success, 500
 * signals a server error, and a channel-specific code signals an account conflict. Any other code
 * triggers one retry, and a second failure calls onOperationFailed. The view can be detached at
 * any time, so each callback checks it for null first. initPlatformNickname prefills the screen
 * from RegisterDataHelper.
 */
package com.zentano.pclogin.register.nickname;

import android.text.TextUtils;

import com.fm.openinstall.OpenInstall;
import com.zentano.loginbase.LoginManager;
import com.zentano.pccommon.param.OnOperationCallback;
import com.zentano.pccommon.utils.SharedPreferenceUtil;
import com.zentano.pclogger.Logger;
import com.zentano.pclogin.common.ChannelType;
import com.zentano.pclogin.register.RegisterDataHelper;
import com.zentano.pcuikit.mvp.BasePresenter;

import java.util.Map;

public class NicknamePresenter extends BasePresenter<INicknameContract.INicknameView> implements INicknameContract.INicknamePresenter {
    private static final String TAG = "NicknamePresenter";

    @Override
    public void registerByPhone(String phoneNumber,
                                String smsCode,
                                String avatarUrl,
                                String nickname,
                                int gender,
                                String imei,
                                String androidId,
                                String deviceMacId) {
    }

    @Override
    public void registerByWx(String nickname,
                             int gender,
                             String openId,
                             String accessToken,
                             String imei,
                             String androidId,
                             String deviceMacId) {
        // The invited id is read once here and reused unchanged if the request is retried.
        long invitedId = getInvitedId();
        wxRegister(nickname, gender, openId, accessToken, imei, androidId, deviceMacId, invitedId, false);
    }

    @Override
    public void registerByQq(String nickname,
                             int gender,
                             String openId,
                             String accessToken,
                             String imei,
                             String androidId,
                             String deviceMacId) {
        long invitedId = getInvitedId();
        qqRegister(nickname, gender, openId, accessToken, imei, androidId, deviceMacId, invitedId, false);
    }

    /**
     * Parses the stored value as a decimal long, so a stored "42" gives 42. A null or empty value
     * gives 0, and that 0 is what gets logged and sent.
     */
    private long getInvitedId() {
        long invitedId = 0;
        String openInstallStr = SharedPreferenceUtil.getString("open_install_value");
        if (openInstallStr != null && !TextUtils.isEmpty(openInstallStr)) {
            invitedId = Long.valueOf(openInstallStr);
        }
        Logger.i(TAG + "::getInvitedId invitedId = " + invitedId);
        return invitedId;
    }

    @Override
    public void initPlatformNickname(int loginType) {
        String nickname = RegisterDataHelper.getNickname();
        if (TextUtils.isEmpty(nickname)) {
            return;
        }
        if (view != null) {
            view.initNickname(nickname);
        }

    }

    /**
     * isRetry marks the second attempt. The anonymous callback captures it, so each attempt's
     * callback knows whether it may retry again.
     */
    private void wxRegister(String nickname,
                            int gender,
                            String openId,
                            String accessToken,
                            String imei,
                            String androidId,
                            String deviceMacId,
                            long invitedId,
                            boolean isRetry) {
        LoginManager.getDefault().getRegisterInterface().registerByWx(nickname, gender, openId, accessToken, imei, androidId, deviceMacId, invitedId, new OnOperationCallback() {
            @Override
            public void beforeOperation() {

            }

            @Override
            public void onOperationFinish(int code, String error) {
                // On a retry attempt, dismissDialog runs before any branch. On the first attempt,
                // the default branch retries without dismissing anything.
                if (isRetry && view != null) {
                    view.dismissDialog();
                }

                Logger.i("wxRegister  Code = " + code);
                switch (code) {
                    case 0:
                        // OpenInstall is told before the view is checked, so the report is made
                        // even when the view is already detached.
                        reportToOpenInstall();
                        if (view != null) {
                            view.dismissDialog();
                            view.onRegisterSuccess(ChannelType.CHANNEL_TYPE_WX);
                        }
                        break;
                    case 1050://微信openid已被其它用户绑定
                        if (view != null) {
                            view.dismissDialog();
                            view.onQQBindedOtherUser(ChannelType.CHANNEL_TYPE_WX);
                        }
                        break;
                    case 500:
                        if (view != null) {
                            view.dismissDialog();
                            view.onServerError(ChannelType.CHANNEL_TYPE_WX);
                        }
                        break;
                    // Any code other than 0, 1050 and 500 ends up here. For example, code 1 on the
                    // first attempt sends the same request again with isRetry true. If that
                    // attempt returns 1 as well, onOperationFailed is called; if it returns 0,
                    // success is reported as usual.
                    default:
                        // first failure retries once, second failure is reported
                        if (!isRetry) {
                            wxRegister(nickname, gender, openId, accessToken, imei, androidId, deviceMacId, invitedId, true);
                        } else {
                            if (view != null) {
                                view.onOperationFailed();
                            }
                        }

                }
            }

            @Override
            public void onSuccessResult(Map<String, Object> result) {

            }
        });

    }

    /**
     * The invited id is read from preferences again rather than taken from the request. It is
     * reported as the "code" effect point, followed by a register event.
     */
    private void reportToOpenInstall() {
        long operateId = getInvitedId();
        OpenInstall.reportEffectPoint("code", operateId);
        OpenInstall.reportRegister();   //上报注册事件
    }

    private void qqRegister(String nickname,
                            int gender,
                            String openId,
                            String accessToken,
                            String imei,
                            String androidId,
                            String deviceMacId,
                            long invitedId,
                            boolean isRetry) {
        // Mirrors wxRegister; only the conflict code and the channel constant passed to the view
        // differ.
        LoginManager.getDefault().getRegisterInterface().registerByQq(nickname, gender, openId, accessToken, imei, androidId, deviceMacId, invitedId, new OnOperationCallback() {
            @Override
            public void beforeOperation() {

            }

            @Override
            public void onOperationFinish(int code, String error) {
                if (isRetry && view != null) {
                    view.dismissDialog();
                }

                Logger.i("qqRegister  Code = " + code);
                switch (code) {
                    case 0:
                        reportToOpenInstall();
                        if (view != null) {
                            view.dismissDialog();
                            view.onRegisterSuccess(ChannelType.CHANNEL_TYPE_QQ);
                        }
                        break;
                    case 500:
                        if (view != null) {
                            view.dismissDialog();
                            view.onServerError(ChannelType.CHANNEL_TYPE_QQ);
                        }
                        break;
                    case 1025://qq的openid已被其它用户绑定
                        if (view != null) {
                            view.dismissDialog();
                            view.onQQBindedOtherUser(ChannelType.CHANNEL_TYPE_QQ);
                        }
                        break;
                    // Codes other than 0, 500 and 1025 fall here, including 1050, and are retried
                    // once.
                    default:
                        // first failure retries once, second failure is reported
                        if (!isRetry) {
                            qqRegister(nickname, gender, openId, accessToken, imei, androidId, deviceMacId, invitedId, true);
                        } else {
                            if (view != null) {
                                view.onOperationFailed();
                            }
                        }

                }
            }

            @Override
            public void onSuccessResult(Map<String, Object> result) {

            }
        });

    }

}
