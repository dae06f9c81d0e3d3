/*
 * Shared helpers for the pay tests. Accounts are made by posting protobuf requests straight
 * through LoginTestSupport.answer, with the endpoint named after the request class. startSignedIn
 * starts the app from its splash screen and then signs the account in by the WeChat login path,
 * sending WeChat's auth answer with the account's code to WXEntryActivity. installWeChat puts in a
 * WeChat package that carries WeChat's certificate and a chosen SDK version. fromWeChat builds,
 * through the SDK's own sender, the intent WeChat sends back. Every wait polls
 * ShellTestSupport.waitUntil in 20 ms steps.
 */
package com.zentano.pcpay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.google.protobuf.Message;
import com.google.protobuf.Parser;
import com.zentano.pclogin.LoginTestSupport;
import com.zentano.pclogin.PcLogin;
import com.zentano.pclogin.service.ILoginListener;
import com.zentano.pcproto.PcLogin.SignupByWeiXinRequest;
import com.zentano.pcproto.PcLogin.SignupByWeiXinResponse;
import com.zentano.pcproto.PcBase;
import com.zentano.pcproto.PcProfile;
import com.zentano.pcproto.PcRecharge;
import com.zentano.pcproto.PcTypes;
import com.zentano.pcuser.PcUserManager;
import com.zentano.sutang.splash.SplashActivity;
import com.zentano.sutang.wxapi.WXEntryActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;


import standin.backend.StandIn;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app started on the backend stand-in with a user signed in by WeChat (the Me page's login),
 * and WeChat's part: installed or not, answering a pay request through WXPayEntryActivity.
 */
public final class PayTestSupport {
    private PayTestSupport() {
    }

    /** A WeChat user signed up on another phone; the backend knows its auth code. */
    static final class Account {
        /**
         * The code is unique per account through nanoTime. It is the auth code that WeChat's
         * answer carries and also the suffix of the open id used at signup.
         */
        final String code = "pay" + System.nanoTime();
        /**
         * id stays 0 and token stays empty until signup fills them in, so the signup request
         * itself goes out with these values.
         */
        long id;
        String token = "";

        PcBase.BaseRequest base() {
            // The device id marks these requests as coming from another phone than the app's.
            return PcBase.BaseRequest.newBuilder().setUserId(id).setToken(token).setDeviceId("other-device").build();
        }
    }

    static Account account(boolean seller) {
        // An inviter id of 0 means the account was not invited.
        return account(seller, 0);
    }

    /** An account signed up through the inviter's link (0: none). */
    static Account account(boolean seller, long inviterId) {
        Account a = new Account();
        SignupByWeiXinResponse r = post(SignupByWeiXinRequest.newBuilder().setBaseRequest(a.base()).setOpenId("wx-" + a.code).setInviterId(inviterId)
                .setWxToken("t").setNickname("钱包用户").setGender(PcTypes.Gender.forNumber(1)).build(), SignupByWeiXinResponse.parser());
        // The id and token are stored before any further request, so later calls to base() carry
        // them.
        a.id = r.getUser().getUserId();
        a.token = r.getToken();
        if (seller) {
            // The seller application is made with the token that was just received.
            post(PcProfile.ApplyBeSellerRequest.newBuilder().setBaseRequest(a.base()).build(), PcProfile.ApplyBeSellerResponse.parser());
        }
        return a;
    }

    /** Starts the app as the launcher does, then signs the account in as the Me page does. */
    static void startSignedIn(final Account a) {
        // The splash screen is built only once PcLogin has an application context.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return PcLogin.getAppContext() != null;
            }
        });
        Robolectric.buildActivity(SplashActivity.class).setup();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits until start-up has set a current user. The WeChat login below then
                // replaces that user with the account.
                return PcUserManager.getInstance().getCurrentUser() != null;
            }
        });
        // Version 0 is enough for the login. Pay tests that need WeChat to pay install it again
        // after this call.
        installWeChat(0);
        Activity me = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The listener does nothing. Success is instead detected by polling the user manager
        // below.
        PcLogin.from(me).wxLogin(new ILoginListener() {
            public void appNotInstall(int loginType) { }
            public boolean onAuthComplete(boolean isSuccess) { return isSuccess; }
            public void onAuthLoginFailed() { }
            public void onCancel() { }
            public void onLoginError(int loginType, String errMsg) { }
            public void onLoginSuccess() { }
            public void onServerError(int loginType) { }
        });
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = a.code;
        // The state marks the answer as meant for the login service.
        resp.state = PcLogin.WX_STATE_LOGIN_SERVICE;
        // WeChat's answer is delivered as the intent that it would send to WXEntryActivity.
        Robolectric.buildActivity(WXEntryActivity.class, fromWeChat(resp, ".wxapi.WXEntryActivity")).setup();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Checks the user id as well, so that the user left from start-up does not pass.
                return PcUserManager.getInstance().isLogin() && PcUserManager.getInstance().getCurrentUser().userId == a.id;
            }
        });
        // Drains the screens recorded so far, so that later lookups only see screens opened after
        // sign-in.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // the screens that the start opened
        }
    }

    /** WeChat on the phone, reporting the given open SDK version (0: too old to pay). */
    static void installWeChat(int sdkVersion) {
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        try {
            // WeChat's own certificate, which the SDK checks
            java.lang.reflect.Field cert = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
            cert.setAccessible(true);
            weChat.signatures = new Signature[]{new Signature((String) cert.get(null))};
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        weChat.applicationInfo = new ApplicationInfo();
        weChat.applicationInfo.packageName = weChat.packageName;
        weChat.applicationInfo.metaData = new Bundle();
        // These are the two metadata entries this package carries: the open SDK version and the
        // class name of the pay entry.
        weChat.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", sdkVersion);
        weChat.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.PayEntry");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weChat);
    }

    /** WeChat's answer to a pay request: the intent it sends to the app's WXPayEntryActivity. */
    static Intent weChatPayAnswer(String prepayId, int errCode) {
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        resp.prepayId = prepayId;
        return fromWeChat(resp, ".wxapi.WXPayEntryActivity");
    }

    private static Intent fromWeChat(BaseResp resp, String activity) {
        Context app = RuntimeEnvironment.getApplication();
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        // The answer's fields go into the bundle along with the token key entry. The SDK's own
        // sender then starts the app's entry screen with it.
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = app.getPackageName() + activity;
        args.bundle = bundle;
        MMessageActV2.send(app, args);
        // Robolectric records the started screen instead of launching it, so the intent is
        // returned for the caller to build.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Runs the main looper and lets the app's worker threads go on, until the condition holds. */
    static void waitUntil(Callable<Boolean> condition) {
        com.zentano.sutang.ShellTestSupport.waitUntil(java.time.Duration.ofMillis(20), condition);
    }

    /** A request straight to the stand-in, as another client sends it; the answer must be OK. */
    public static <T extends Message> T post(Message request, Parser<T> parser) {
        String name = request.getClass().getSimpleName();
        try {
            // The endpoint is the class name without "Request", in lower case; for example,
            // SignupByWeiXinRequest becomes "signupbyweixin". The request class must therefore
            // contain "Request".
            T response = parser.parseFrom(LoginTestSupport.answer(name.substring(0, name.lastIndexOf("Request")).toLowerCase(), request));
            // base_response is looked up by name through the descriptor, so one helper serves
            // every response type that has it.
            PcBase.BaseResponse base = (PcBase.BaseResponse) response.getField(response.getDescriptorForType().findFieldByName("base_response"));
            // Any code other than 0 fails the test, with the backend's message attached.
            assertTrue(name + ": " + base.getMessage(), base.getCodeValue() == 0);
            return response;
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** A paid recharge of the given coins or diamonds (hundredths) for the account. */
    static void recharge(PayTestSupport.Account a, long amount, PcTypes.CoinsType type) {
        // Money and coins are both set to the amount, and the new WeChat order is marked paid by
        // its id. For example, 30000 is 300 yuan.
        StandIn.markOrderPaid(PayTestSupport.post(PcRecharge.NewRechargeWXOrderRequest.newBuilder().setBaseRequest(a.base())
                .setMoney(amount).setCoins(amount).setCoinsType(type).setClientOrderId("c" + System.nanoTime()).build(),
                PcRecharge.NewRechargeWXOrderResponse.parser()).getOrderId());
    }

    /** The next screen started of that class, opened. */
    static <T extends Activity> T opened(final Class<T> cls) {
        final Intent[] found = new Intent[1];
        // The lambda stores the started intent while testing it, so the wait ends holding that
        // intent.
        waitUntil(() -> (found[0] = com.zentano.sutang.ShellTestSupport.started(cls)) != null);
        return Robolectric.buildActivity(cls, found[0]).setup().get();
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static void waitText(final Activity screen, final int id, final String expected) {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // An exact match, so "30.00" does not pass for "330.00".
                return text(screen, id).equals(expected);
            }
        });
    }
}
