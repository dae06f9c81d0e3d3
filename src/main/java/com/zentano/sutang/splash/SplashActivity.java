/*
 * Launch screen that waits for application init and lets SplashPresenter decide between a
 * logged-in user and a visitor. It then opens HomeActivity no earlier than one second after
 * creation. The static STARTED flag marks that a startup instance is running. Any later instance
 * that is not its task's root finishes at once, after either routing a push to HomeActivity or
 * relaunching the splash in a fresh task. OpenInstall wake-up data is parsed on creation and on
 * each new intent, and its code is saved to shared preferences.
 */
package com.zentano.sutang.splash;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;

import com.fm.openinstall.OpenInstall;
import com.fm.openinstall.listener.AppWakeUpAdapter;
import com.fm.openinstall.model.AppData;
import com.zentano.pccommon.thread.MainThreadRunner;
import com.zentano.pccommon.utils.SharedPreferenceUtil;
import com.zentano.pclogger.Logger;
import com.zentano.pcuikit.activity.BasePresenterActivity;
import com.zentano.pcuikit.util.StatusBarUtils;
import com.zentano.pcuser.PcUserManager;
import com.zentano.pcyinboentity.entity.UserEntity;
import com.zentano.sutang.CustomApplication;
import com.zentano.sutang.home.HomeActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends BasePresenterActivity<SplashPresenter, SplashContract.IView> implements SplashContract.IView {
    public static final String SPLASH_FINISH_ACTION = "com.zentano.sutang.splash.FINISH_ACTION";
    private long startTime = 0;
    private LocalBroadcastManager localBroadcastManager;
    private BroadcastReceiver localReceiver;
    private IntentFilter intentFilter;
    //是否已打开过,用来避免多个Activity被启动
    private static boolean STARTED;
    /**
     * True only for the instance that went through full startup, so only that instance clears
     * STARTED in onDestroy.
     */
    private boolean runsStartup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        CustomApplication.forceKill = false;
        needChangeStatusBar = false;
        super.onCreate(savedInstanceState);
        StatusBarUtils.setTranslucentForCoordinatorLayout(this, 0);
        setSwipeBackEnable(false);

        // Start of the minimum display window that checkLoginResult measures against.
        startTime = System.currentTimeMillis();

        boolean isTaskRoot = isTaskRoot();
        int pushType = -1;
        Intent intent = getIntent();
        if (intent != null) {
            pushType = intent.getIntExtra("push_type", -1);
        }
        Logger.i(TAG + " onCreate  isTaskRoot = " + isTaskRoot + "       , STARTED = " + STARTED + "        " + pushType);
        // 拉起时获取渠道参数
        OpenInstall.getWakeUp(getIntent(), wakeUpAdapter);
        // A non-root instance never starts the login check. If a startup is already running, push
        // extras are handled here. Otherwise a push launch (push_type 0 or more) is restarted as a
        // new-task, clear-top splash so that it runs the full startup path.
        if (!isTaskRoot) {
            if (STARTED) {
                isPushCall(intent);
            } else {
                if (pushType >= 0) {
                    Intent splashIntent = new Intent(SplashActivity.this, SplashActivity.class);
                    splashIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    splashIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    this.startActivity(splashIntent);
                }
            }
            // Finished in every non-root case, including when no push was present.
            if (!isFinishing()) {
                finish();
            }
            return;
        }

        // The login check waits for the application's init callback. The listener is removed only
        // after a successful init, so a failed init leaves it registered.
        CustomApplication.getAppContext().registerInitStateListener(new CustomApplication.InitStateListener() {
            @Override
            public void onInitStateCallback(boolean isSuccess) {
                Logger.i(TAG + " onInitStateCallback " + isSuccess);
                if (isSuccess) {
                    CustomApplication.getAppContext().unRegisterInitStateListener();
                    if (presenter != null) {
                        presenter.checkLogin();
                    }
                }
            }
        });
        STARTED = true;
        runsStartup = true;
    }

    /**
     * Registers LocalReceiver for SPLASH_FINISH_ACTION; onDestroy unregisters it only when this
     * method has set localBroadcastManager.
     */
    private void initReceiver() {
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        intentFilter = new IntentFilter();
        intentFilter.addAction(SPLASH_FINISH_ACTION);

        localReceiver = new LocalReceiver();
        localBroadcastManager.registerReceiver(localReceiver, intentFilter);
    }

    @Override
    protected int getLayoutId() {
        return 0;
    }

    @Override
    protected SplashContract.IView createView() {
        return this;
    }

    @Override
    protected SplashPresenter initPresenter() {
        return new SplashPresenter();
    }

    @Override
    protected void initContentView() {
        super.initContentView();

        // Hides the base class's header bar on the splash.
        headerLayout.setVisibility(View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.i(TAG + " onResume");
    }

    @Override
    public void checkLoginResult(final boolean isLogin) {
        // Time left until one second after onCreate, clamped at zero. If the check returns after
        // 300 ms, the jump waits 700 ms; after 1500 ms the value is -500 and becomes 0.
        long du = startTime + 1000 - System.currentTimeMillis();
        if (du < 0) {
            du = 0;
        }
        // Both outcomes open HomeActivity; isLogin is only logged.
        MainThreadRunner.run(new Runnable() {
            @Override
            public void run() {
                startActivity(HomeActivity.newIntent(SplashActivity.this));
                Logger.i(TAG + " checkLoginResult " + isLogin);
                exitActivity();
            }
        }, du);
    }

    /**
     * Returns true for any push intent, meaning push_type of 0 or more, even when the push is
     * skipped because it targets a user other than the current one. A user_id of 0 or less skips
     * the user check. Otherwise it opens HomeActivity with ARG_START_TYPE -1 and ARG_SELECT_TAB 1.
     */
    private boolean isPushCall(Intent intent) {
        if (intent != null) {
            int pushType = intent.getIntExtra("push_type", -1);
            long userId = intent.getLongExtra("user_id", 0L);
            intent.getStringExtra("intent");
            Logger.i(TAG + " isPushCall pushType = " + pushType + "    userId = " + userId);
            if (pushType >= 0) {
                if (userId > 0) {
                    UserEntity userEntity = PcUserManager.getInstance().getCurrentUser();
                    if (userEntity != null && userEntity.userId != userId) {
                        Logger.i(TAG + " isPushCall return because is not current user");
                        return true;
                    }
                }

                Intent pushCallIntent = new Intent(SplashActivity.this, HomeActivity.class);
                pushCallIntent.putExtra(HomeActivity.ARG_START_TYPE, -1);
                pushCallIntent.putExtra(HomeActivity.ARG_SELECT_TAB, 1);
                startActivity(pushCallIntent);
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Wake-up data from a relaunch intent goes through the same adapter as in onCreate.
        OpenInstall.getWakeUp(intent, wakeUpAdapter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Non-root instances that finished early leave STARTED alone, so closing them does not
        // clear the flag held by the running startup instance.
        if (runsStartup) {
            STARTED = false;
        }
        wakeUpAdapter = null;
        if (localBroadcastManager != null) {
            localBroadcastManager.unregisterReceiver(localReceiver);
        }
    }

    public static boolean isSTARTED() {
        return STARTED;
    }

    /**
     * Expects appData.getData() to be a JSON object with a "code" string. A missing key or bad
     * JSON throws JSONException, which is logged, and nothing is saved. A non-empty code is stored
     * under "open_install_value".
     */
    AppWakeUpAdapter wakeUpAdapter = new AppWakeUpAdapter() {
        @Override
        public void onWakeUp(AppData appData) {
            if (TextUtils.isEmpty(appData.getData())) {
                Logger.w(TAG + "::appData.data is empty,please check!");
                return;
            }
            try {
                JSONObject jsonObject = new JSONObject(appData.getData());
                String value = jsonObject.getString("code");
                if (!TextUtils.isEmpty(value)) {
                    SharedPreferenceUtil.saveString("open_install_value", value);
                }
                Logger.i(TAG + "::onInstall value = " + value);

            } catch (JSONException e) {
                Logger.w(TAG + "::onInstall e = " + e.toString());
                e.printStackTrace();
            }
            Logger.i(TAG + "::OpenInstall getWakeUp : wakeupData = " + appData.toString());
        }

    };

    /**
     * 收到结束广播时关闭当前页面
     */
    class LocalReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                Logger.i(TAG + " onReceive action = " + action);
                if (TextUtils.equals(SPLASH_FINISH_ACTION, action)) {
                    if (!isFinishing()) {
                        finish();
                    }
                }
            }
        }
    }
}
