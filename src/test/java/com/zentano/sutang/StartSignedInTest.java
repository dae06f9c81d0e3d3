package com.zentano.sutang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.zentano.loginbase.common.UserHelper;
import com.zentano.pcproto.PcLogin;
import com.zentano.pcuser.PcUserManager;
import com.zentano.pcyinboentity.entity.UserEntity;
import com.zentano.sutang.home.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import standin.backend.StandIn;

/** The start of an app whose database holds a signed-in user: home as that user, TCP push up. */
@RunWith(RobolectricTestRunner.class)
public class StartSignedInTest {

    @Test
    public void signedInUserStartsToHomeWithTcpPushConnected() throws Exception {
        final AtomicBoolean ready = new AtomicBoolean();
        CustomApplication.getAppContext().registerInitStateListener(new CustomApplication.InitStateListener() {
            @Override
            public void onInitStateCallback(boolean initFinish) {
                ready.set(initFinish);
            }
        });
        StartAppTest.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ready.get();
            }
        });
        // An earlier run of the app signed in by phone and stored the user, as its login does.
        PcLogin.SigninResponse signin = StartAppTest.signIn("13900000001");
        UserEntity stored = UserEntity.createFromUser(signin.getUser());
        stored.token = signin.getToken();
        stored.tokenExpiredTime = signin.getExpiredTime();
        stored.loginState = 2;
        UserHelper.insertUerToDb(stored);
        // On this start CustomApplication opens the stored user's databases, as after a restart.
        PcUserManager.getInstance().initDataBase(CustomApplication.getAppContext());

        Activity home = StartAppTest.launch(h -> true);

        assertTrue(home instanceof HomeActivity);
        final long userId = signin.getUser().getUserId();
        assertEquals(userId, PcUserManager.getInstance().getCurrentUser().userId);
        assertTrue(PcUserManager.getInstance().isLogin());
        StartAppTest.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return StandIn.launch().push.isOnline(userId);
            }
        });
    }
}
