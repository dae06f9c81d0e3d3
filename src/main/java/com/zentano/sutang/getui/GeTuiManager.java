/*
 * Singleton that starts Getui push with MyPushService and GTReceiverService as its handlers, and
 * restarts push whenever the signed-in user changes from one account to another.
 */
package com.zentano.sutang.getui;

import com.igexin.sdk.PushManager;
import com.zentano.pcuser.IUserUpdateListener;
import com.zentano.pcuser.PcUserManager;
import com.zentano.pcyinboentity.entity.UserEntity;
import com.zentano.sutang.CustomApplication;

public class GeTuiManager implements IUserUpdateListener {

    private static GeTuiManager instance;

    private GeTuiManager() {

    }

    /**
     * Fast path without locking; creation happens at most once, inside the class lock.
     */
    public static GeTuiManager getInstance() {
        if (instance != null) {
            return instance;
        }

        synchronized (GeTuiManager.class) {
            if (instance == null) {
                instance = new GeTuiManager();
                return instance;
            }
            return instance;
        }
    }

    /**
     * Push is initialized, routed to GTReceiverService and turned on before the user listener is
     * added.
     */
    public void init() {
        PushManager.getInstance().initialize(CustomApplication.getAppContext(), MyPushService.class);
        PushManager.getInstance().registerPushIntentService(CustomApplication.getAppContext(), GTReceiverService.class);
        PushManager.getInstance().turnOnPush(CustomApplication.getAppContext());
        PcUserManager.getInstance().registerUserUpdateListener(this);
    }

    @Override
    public void onUserUpdate(UserEntity oldUser, UserEntity newUser) {
        // A sign-in from no user or a sign-out, where one side is null, leaves push running as is;
        // only a switch between two different user ids restarts it.
        if (oldUser != null && newUser != null && oldUser.userId != newUser.userId) {
            PushManager.getInstance().turnOffPush(CustomApplication.getAppContext());
            PushManager.getInstance().initialize(CustomApplication.getAppContext(), MyPushService.class);
            PushManager.getInstance().registerPushIntentService(CustomApplication.getAppContext(), GTReceiverService.class);
            PushManager.getInstance().turnOnPush(CustomApplication.getAppContext());
        }
    }

    /**
     * This only stops user tracking; push itself stays on.
     */
    public void clear() {
        PcUserManager.getInstance().unRegisterUserUpdateListener(this);
    }
}
