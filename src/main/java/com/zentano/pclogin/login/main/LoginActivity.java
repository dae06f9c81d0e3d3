/*
 * Runs the login entry screen: it offers WX, QQ, phone and fast login buttons, and hands each
 * third-party login to a LoginContract.ILoginPresenter that reports back through the ILoginView
 * callbacks this activity implements. Each incoming or re-delivered intent is read by parseIntent,
 * which either resumes a WX login with an auth code, finishes after a login or register result,
 * starts a platform login, or opens the gender step of registration. A successful login or
 * register sets RESULT_OK and exits. Every exit clears RegisterDataHelper, so stored openId and
 * token values live only while this screen is up.
 */
package com.zentano.pclogin.login.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.zentano.pccommon.utils.DeviceUtils;
import com.zentano.pccommon.utils.MacUtils;
import com.zentano.pccommon.utils.PermissionsUtil;
import com.zentano.pclogger.Logger;
import com.zentano.pclogin.R;
import com.zentano.pclogin.WebActivity;
import com.zentano.pclogin.common.ChannelType;
import com.zentano.pclogin.common.ReportPageBehaviorUtils;
import com.zentano.pclogin.common.widget.PrivacyTextView;
import com.zentano.pclogin.common.widget.span.TouchableSpan;
import com.zentano.pclogin.fastlogin.FastLoginActivity;
import com.zentano.pclogin.login.phone.PhoneLoginActivity;
import com.zentano.pclogin.register.RegisterDataHelper;
import com.zentano.pclogin.register.gender.GenderActivity;
import com.zentano.pcuikit.activity.BasePresenterActivity;
import com.zentano.pcuikit.imageloader.ImageLoader;
import com.zentano.pcuikit.imageloader.transform.CropTransform;
import com.zentano.pcuikit.util.ScreenUtils;
import com.zentano.pcuikit.util.StatusBarUtils;
import com.zentano.pcuikit.util.ToastUtils;
import com.zentano.pcuikit.widget.CustomClickListener;
import com.zentano.pcuikit.widget.dialog.CommonDialog;
import com.zentano.pcuikit.widget.dialog.DialogMaker;

import java.util.List;

/**
 * 登陆的主页面
 */

public class LoginActivity extends BasePresenterActivity<LoginContract.ILoginPresenter, LoginContract.ILoginView>
        implements LoginContract.ILoginView {
    public static final String INTENT_LOGIN_FROM = "INTENT_LOGIN_FROM";
    public static final String INTENT_WX_AUTH_CODE = "INTENT_WX_AUTH_CODE";
    public static final String INTENT_LOGIN_PLATFORM = "intent_login_platform";
    public static final String INTENT_REGISTER = "intent_register";
    public static final int FROM_CANCEL = -1;
    public static final int FROM_LOGIN = 1;
    public static final int FROM_REGISTER = 2;
    private static final int REQUEST_LOGIN_PHONE = 101;
    private static final int FROM_NONE = 0;
    private static final int SMS_LOGIN = 5;
    // *************************************views***********************************

    private View vHeadBack;
    private View vWxLogin;
    private View vQQTextLogin;
    private ImageView vRootBg;
    private View vRootLayout;
    private View vPhoneLogin;
    private PrivacyTextView vAgreement;
    private View vFastLogin;

    /**
     * Always true here, so onKeyDown keeps the default back handling; when false, back sends the
     * user to the home screen instead.
     */
    private boolean tempSwipback = true;
    /**
     * These two flags only decide, in initContentView, whether the phone and fast login buttons
     * are shown; as set, both stay hidden.
     */
    private boolean tempPhoneLoginEnable = false;
    private boolean tempFastLoginEnable = false;

    public static Intent newIntent(Context ctx) {
        return new Intent(ctx, LoginActivity.class);
    }

    public static void start(Context context, String authCode) {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra(INTENT_WX_AUTH_CODE, authCode);
        context.startActivity(intent);
    }

    public static void start(Context context, int from) {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra(INTENT_LOGIN_FROM, from);
        context.startActivity(intent);
    }

    public static Intent newLoginIntent(Context context, int platform) {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra(INTENT_LOGIN_PLATFORM, platform);
        return intent;
    }

    public static void startRegister(Context context, int platform) {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra(INTENT_REGISTER, platform);
        context.startActivity(intent);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent is needed because parseIntent reads getIntent(); without it,
        // the extras of the first launch would be parsed again.
        setIntent(intent);
        parseIntent();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_login_main;
    }

    @Override
    protected void parseIntent() {
        super.parseIntent();
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }
        String authCode = intent.getStringExtra(INTENT_WX_AUTH_CODE);
        if (!TextUtils.isEmpty(authCode)) {
            // The progress dialog stays up until dismissDialog, onDestroy or its 15 * 1000L
            // argument ends it, while the presenter exchanges the code.
            DialogMaker.showProgressDialog(this, "", false, 15 * 1000L, null);
            presenter.loginWithWxAuthCode(authCode);
            return;
        }
        int from = intent.getIntExtra(INTENT_LOGIN_FROM, FROM_NONE);
        if (from != FROM_NONE) {
            checkLoginOrRegisterIntent(from);
            return;
        }

        int type = intent.getIntExtra(INTENT_LOGIN_PLATFORM, 0);
        if (type != 0) {
            checkPlatformLogin(type);
            return;
        }

        type = intent.getIntExtra(INTENT_REGISTER, 0);
        if (type != 0) {
            checkPlatformRegister(type);
            return;
        }
    }

    /**
     * Reads the openId and token that RegisterDataHelper holds and passes them to the gender step;
     * platforms other than WX and QQ do nothing.
     */
    private void checkPlatformRegister(int platform) {
        String openId = RegisterDataHelper.getOpenId();
        String accessToken = RegisterDataHelper.getAccessToken();
        if (ChannelType.CHANNEL_TYPE_WX == platform) {
            GenderActivity.startByWx(mContext, openId, accessToken);
        } else if (ChannelType.CHANNEL_TYPE_QQ == platform) {
            GenderActivity.startByQq(mContext, openId, accessToken);
        }
    }


    /**
     * Attaches the context or activity itself before starting the login, so this path does not
     * rely on the attach calls in onCreate having run.
     */
    private void checkPlatformLogin(int platform) {
        if (ChannelType.CHANNEL_TYPE_WX == platform) {
            if (presenter != null) {
                presenter.attachContext(this);
                presenter.startWxLogin();
            }
        } else if (ChannelType.CHANNEL_TYPE_QQ == platform) {
            //qq
            if (presenter != null) {
                presenter.attachActivity(this);
                presenter.qqLogin(this);
            }
        }
    }

    /**
     * FROM_CANCEL exits without setting a result, and values other than FROM_LOGIN and
     * FROM_REGISTER are ignored. For example, from = 2 shows the register-success toast, then sets
     * RESULT_OK and exits.
     */
    private void checkLoginOrRegisterIntent(int from) {
        if (from == FROM_NONE) {
            return;
        }
        if (FROM_CANCEL == from) {
            exitActivity();
            return;
        }
        if (FROM_LOGIN != from && FROM_REGISTER != from) {
            return;
        }
        if (FROM_LOGIN == from) {
            ToastUtils.toastNormal("登录成功");
        } else if (FROM_REGISTER == from) {
            ToastUtils.toastNormal("注册成功");
        }
        onLoginOrRegisterSuccess();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter needs both a context and an activity for its platform logins; the attach
        // calls follow super.onCreate.
        presenter.attachContext(this);
        presenter.attachActivity(this);
    }

    @Override
    protected LoginContract.ILoginPresenter initPresenter() {
        return new LoginPresenter();
    }

    @Override
    protected void initContentView() {
        // Set before super.initContentView so the base class sees it while building the layout.
        needChangeStatusBar = false;
        super.initContentView();
        StatusBarUtils.setTranslucentForCoordinatorLayout(this, 0);
        vRootLayout = findViewById(R.id.vRootLayout);
        vRootBg = findViewById(R.id.vRootBg);
        vHeadBack = findViewById(R.id.vHeadBack);
        vWxLogin = findViewById(R.id.vWxLogin);
        vQQTextLogin = findViewById(R.id.vQQTextLogin);
        vPhoneLogin = findViewById(R.id.vPhoneLogin);
        vFastLogin = findViewById(R.id.vFastLogin);
        vAgreement = findViewById(R.id.vAgreement);
        apendString();
        ((ConstraintLayout.LayoutParams) vHeadBack.getLayoutParams())
                .topMargin = StatusBarUtils.getStatusBarHeight(mContext);
        vPhoneLogin.setVisibility(tempPhoneLoginEnable ? View.VISIBLE : View.GONE);
        vFastLogin.setVisibility(tempFastLoginEnable ? View.VISIBLE : View.GONE);
        // The background is cropped to the full screen, keeping its top edge. When the reported
        // size is zero or negative, it loads uncropped, so the crop never gets a non-positive
        // size.
        Point screenSize = ScreenUtils.getScreenSize();
        if (screenSize.x > 0 && screenSize.y > 0) {
            ImageLoader.getInstance()
                    .load(R.drawable.login_activity_bg)
                    .crop(screenSize.x, screenSize.y, CropTransform.CropType.TOP)
                    .into(vRootBg);
        } else {
            ImageLoader.getInstance()
                    .load(R.drawable.login_activity_bg)
                    .into(vRootBg);
        }
    }

    @Override
    protected void initViewListener() {
        super.initViewListener();
        // This screen draws its own back button, so the base header is hidden.
        headerLayout.setVisibility(View.GONE);
        vHeadBack.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                exitActivity();
            }
        });
        vWxLogin.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                ReportPageBehaviorUtils.reportPageBehavior("点击微信登录按钮");
                presenter.startWxLogin();
            }
        });

        vQQTextLogin.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                ReportPageBehaviorUtils.reportPageBehavior("点击QQ登录按钮");
                presenter.qqLogin(LoginActivity.this);
            }
        });

        vPhoneLogin.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                ReportPageBehaviorUtils.reportPageBehavior("点击手机号登录按钮");
                // Any result from the phone login reaches onActivityResult, which forwards it to
                // the presenter.
                startActivityForResult(PhoneLoginActivity.newIntent(mContext), REQUEST_LOGIN_PHONE);
            }
        });

        vFastLogin.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                FastLoginActivity.start(mContext);
            }
        });

    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);
    }


    @Override
    public void appNotInstall(int platformType) {
        if (ChannelType.CHANNEL_TYPE_WX == platformType) {
            ToastUtils.toastError(getString(R.string.app_not_install, "微信"));
        } else if (ChannelType.CHANNEL_TYPE_QQ == platformType) {
            ToastUtils.toastError(getString(R.string.app_not_install, "QQ"));
        }
    }

    @Override
    public void dismissDialog() {
        DialogMaker.dismissProgressDialog();
    }

    @Override
    public void onLoginSuccess(int type) {
        onLoginOrRegisterSuccess();
    }

    @Override
    public void onLoginServerError(int can) {
        onLoginError(can);
    }

    @Override
    public void onAuthLoginFail(int can) {
        showErrorDiaolog("登录未成功，请稍后再试");
    }

    @Override
    public void onQqNotBound(String accessToken, String openId) {
        ReportPageBehaviorUtils.reportPageBehavior("QQ未绑定过且授权成功");

        GenderActivity.startByQq(mContext, openId, accessToken);
    }

    @Override
    public void onWxNotBound(String openId, String code, int platform) {
        ReportPageBehaviorUtils.reportPageBehavior("微信未绑定过且授权成功");

        // The code received from the presenter goes where startByWx takes its token; the platform
        // argument is not read.
        GenderActivity.startByWx(mContext, openId, code);
    }

    @Override
    public void onLoginError(int platform) {
        if (ChannelType.CHANNEL_TYPE_WX == platform) {
            showErrorDiaolog(getString(R.string.login_error_channel, "微信"));
        } else if (ChannelType.CHANNEL_TYPE_QQ == platform) {
            showErrorDiaolog(getString(R.string.login_error_channel, "QQ"));
        }
    }

    @Override
    public void checkPermissions(String[] permissions, PermissionsUtil.IPermissionsResult callback) {
        PermissionsUtil.getInstance().checkPermissions(this, permissions, callback);
    }

    @Override
    public void reportImei() {
        if (presenter != null) {
            // Collects the IMEI, Android ID and MAC address and passes them to the presenter to
            // report.
            presenter.reportImei(DeviceUtils.getImei(), DeviceUtils.getAndroidID(), MacUtils.getMac(mContext));
        }
    }

    private void onLoginOrRegisterSuccess() {
        // The result is set before exiting so the caller that started this activity sees
        // RESULT_OK.
        setResult(Activity.RESULT_OK);
        exitActivity();
    }


    @Override
    public void showErrorDiaolog(String message) {
        new CommonDialog()
                .setContent(message)
                .show(getSupportFragmentManager(), "error");
    }

    @Override
    public void showLoadingDiaolog(String message) {
        // Shows the progress dialog with 18 * 1000L as the third argument, the value that
        // parseIntent's call gives as 15 * 1000L.
        DialogMaker.showProgressDialog(this, message, 18 * 1000L, null);
    }

    @Override
    public void checkPermission(String[] permissions, int callbackId) {
        PermissionsUtil.getInstance().checkPermissions(this, permissions, new PermissionsUtil.IPermissionsResult() {
            @Override
            public void passPermissions() {
            }

            @Override
            public void forbidPermissions(List<String> deniedList) {
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // All results, not only REQUEST_LOGIN_PHONE, go to the presenter, which tells them apart
        // by request code.
        if (presenter != null) {
            presenter.handleActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull
            int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding to PermissionsUtil is what lets the callbacks passed in checkPermissions
        // fire.
        PermissionsUtil.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    /**
     * Attaches a clickable span to the agreement text that opens the privacy and user agreement
     * page.
     */
    private void apendString() {
        TouchableSpan clickPrivacy = new TouchableSpan() {
            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
            }

            @Override
            public void onSpanClick(@NonNull View widget) {
                onPrivacyClick("https://www.app-site.example/user-agreement-privacy-policy.html");
            }
        };
        vAgreement.setClickableSpan(clickPrivacy);
    }

    private void onPrivacyClick(String urlStr) {
        Uri uri = Uri.parse(urlStr);
        // Tries any app that handles ACTION_VIEW first. If startActivity throws, for example
        // because nothing handles the link, it opens the page in WebActivity under the "url"
        // extra, and only logs if that fails too.
        try {
            Intent intent = new Intent();
            intent.setAction("android.intent.action.VIEW");
            intent.setData(uri);
            startActivity(intent);
        } catch (Exception e) {
            try {
                Intent intent = new Intent(this, WebActivity.class);
                intent.putExtra("url", urlStr);
                startActivity(intent);
            } catch (Exception e1) {
                Logger.e(TAG + " onPrivacyClick exception = " + e1.toString());
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The PermissionsUtil singleton is cleared so it does not keep callbacks tied to this
        // activity. The progress dialog is dismissed before super.onDestroy so it does not outlive
        // the window.
        PermissionsUtil.getInstance().clear();
        DialogMaker.dismissProgressDialog();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (tempSwipback) {
            return super.onKeyDown(keyCode, event);
        }
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            backHome();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void backHome() {
        // A MAIN action with the HOME category brings up the launcher and leaves this activity in
        // its task instead of finishing it.
        Intent intent = new Intent();
        intent.setAction("android.intent.action.MAIN");
        intent.addCategory("android.intent.category.HOME");
        startActivity(intent);
    }

    @Override
    protected void exitActivity() {
        // Clears the stored openId and token before finishing, so a later startRegister cannot
        // pick up values from an earlier login attempt.
        RegisterDataHelper.clear();
        super.exitActivity();
    }

    @Override
    protected LoginContract.ILoginView createView() {
        return this;
    }
}
