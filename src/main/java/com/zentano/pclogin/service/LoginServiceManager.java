/*
 * Process-wide holder that lazily creates one QQ and one WeChat login service and can tear both
 * down. Callers get the single manager, then ask it for a channel service. That service is built
 * on first request and reused until clear releases its listener and discards it, so the next
 * request builds a new one and reruns its SDK setup.
 */
package com.zentano.pclogin.service;

public class LoginServiceManager {
    private QqLoginServiceImpl qqLoginService;
    private WxLoginServiceImpl wxLoginService;
    private LoginServiceManager() {}

    private static LoginServiceManager sInstance;
    public static LoginServiceManager getInstance() {
        if (sInstance != null) {
            return sInstance;
        }
        // The lock is taken only while no instance exists; the second null check stops two threads
        // that both saw null from each constructing a manager.
        synchronized (LoginServiceManager.class) {
            if (sInstance == null) {
                sInstance = new LoginServiceManager();
            }
        }
        return sInstance;
    }

    public QqLoginServiceImpl getQqLoginService() {
        if (qqLoginService == null) {
            qqLoginService = new QqLoginServiceImpl();
        }
        return qqLoginService;
    }

    public WxLoginServiceImpl getWxLoginService() {
        if (wxLoginService == null) {
            wxLoginService = new WxLoginServiceImpl();
        }
        return wxLoginService;
    }

    public void clear() {
        if (qqLoginService != null) {
            qqLoginService.clear();
            qqLoginService = null;
        }

        if (wxLoginService != null) {
            wxLoginService.clear();
            wxLoginService = null;
        }
    }
}
