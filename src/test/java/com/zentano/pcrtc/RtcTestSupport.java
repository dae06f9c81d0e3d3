package com.zentano.pcrtc;

import android.Manifest;
import android.app.Application;

import com.google.protobuf.Message;
import com.google.protobuf.Parser;
import com.zentano.pccommon.utils.ApiUtil;
import com.zentano.pcproto.PcBase;
import com.zentano.pcproto.PcCoins;
import com.zentano.pcproto.PcLogin;
import com.zentano.pcproto.PcRecharge;
import com.zentano.pcproto.PcTypes;
import com.zentano.pcuser.PcUserManager;
import com.zentano.pcyinboentity.entity.UserEntity;
import com.zentano.sutang.ShellTestSupport;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;


import standin.backend.StandIn;

import static org.robolectric.Shadows.shadowOf;

/** Two app users on the backend stand-in: the app acts as one, the test as the other. */
class RtcTestSupport {
    static class Account {
        PcTypes.User user;
        String token;

        long id() {
            return user.getUserId();
        }

        PcBase.BaseRequest base() {
            return PcBase.BaseRequest.newBuilder().setUserId(id()).setToken(token).build();
        }

        UserEntity entity(boolean seller) {
            UserEntity e = UserEntity.createFromUser(user);
            e.role = seller ? 1 : 0;
            e.loginState = 1;
            return e;
        }
    }

    /** Waits for the app's start (CustomApplication's init) and grants what a call asks for. */
    static void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // its init has reached the login module
        waitFor("the app's init", () -> com.zentano.pclogin.PcLogin.getAppContext() != null);
        // the device plays the ring tone
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo());
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Signs a new user up by WeChat; a seller applies for the role, a buyer recharges coins. */
    static Account user(boolean seller, long coins) throws Exception {
        PcLogin.SignupByWeiXinResponse r = seller ? ShellTestSupport.seller("卖家") : ShellTestSupport.otherUser("rtc" + System.nanoTime(), "买家");
        Account a = new Account();
        a.user = r.getUser();
        a.token = r.getToken();
        if (coins > 0) {
            PcRecharge.NewRechargeWXOrderResponse o = post(PcRecharge.NewRechargeWXOrderRequest.newBuilder().setBaseRequest(a.base())
                    .setMoney(coins).setCoins(coins).setCoinsType(PcTypes.CoinsType.Coin).build(), PcRecharge.NewRechargeWXOrderResponse.parser());
            StandIn.markOrderPaid(o.getOrderId());
        }
        return a;
    }

    /** A paid diamond recharge. */
    static void diamonds(Account a, long diamonds) throws Exception {
        StandIn.markOrderPaid(post(PcRecharge.NewRechargeWXOrderRequest.newBuilder().setBaseRequest(a.base()).setMoney(diamonds)
                .setCoins(diamonds).setCoinsType(PcTypes.CoinsType.Diamond).build(), PcRecharge.NewRechargeWXOrderResponse.parser()).getOrderId());
    }

    /** The app runs as this user from now on. */
    static UserEntity actAs(Account a, boolean seller) {
        ApiUtil.initBaseRequest(a.id(), a.token, System.currentTimeMillis() + 3600000L, 1, "dev" + a.id(), "android", "test");
        UserEntity e = a.entity(seller);
        PcUserManager.getInstance().setCurrentUser(e, false);
        return e;
    }

    static long coins(Account a) throws Exception {
        return post(PcCoins.CheckBalanceRequest.newBuilder().setBaseRequest(a.base()).build(), PcCoins.CheckBalanceResponse.parser()).getRecharge();
    }

    /** POSTs a request to the backend stand-in as the request's own user and checks the answer. */
    static <T extends Message> T post(Message request, Parser<T> parser) {
        return com.zentano.pcpay.PayTestSupport.post(request, parser);
    }

    /** Runs the main looper (and lets the app's background work finish) until the condition holds. */
    static void waitFor(String what, BooleanSupplier condition) {
        try {
            ShellTestSupport.waitUntil(condition::getAsBoolean);
        } catch (AssertionError e) {
            throw new AssertionError("timed out waiting for " + what, e);
        }
    }
}
