/*
 * Lazily builds one process-wide LoginManager that owns a single ILoginBaseService and an
 * application Context. Callers reach the service through getDefault. getAppContext returns null
 * until setAppContext has been called.
 */
package com.zentano.loginbase;

import android.content.Context;

/**
 * 登录模块入口：保存应用 Context，并提供唯一的 ILoginBaseService（登录、注册、短信、上报接口）。
 */
public class LoginManager {

    /**
     * volatile, so the double-checked lock in getInstance never hands out a half-built instance.
     */
    private static volatile LoginManager sInstance;

    private final ILoginBaseService loginBaseService = new LoginBaseServiceImpl();

    private Context appContext;

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        if (sInstance == null) {
            synchronized (LoginManager.class) {
                if (sInstance == null) {
                    sInstance = new LoginManager();
                }
            }
        }
        return sInstance;
    }

    public static ILoginBaseService getDefault() {
        return getInstance().loginBaseService;
    }

    public void setAppContext(Context context) {
        // Keeps the application context rather than the caller's, so an Activity passed in is not
        // held; null clears it.
        appContext = context == null ? null : context.getApplicationContext();
    }

    public Context getAppContext() {
        return appContext;
    }
}
