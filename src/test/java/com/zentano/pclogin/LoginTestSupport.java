package com.zentano.pclogin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import com.google.protobuf.GeneratedMessageV3;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.zentano.loginbase.LoginManager;
import com.zentano.pccommon.utils.ApiUtil;
import com.zentano.pcproto.PcBase;
import com.zentano.pcproto.PcTypes;
import com.zentano.pcuser.PcUserManager;
import com.zentano.pcyinboentity.entity.UserEntity;
import com.zentano.sutang.splash.SplashActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;

import standin.backend.StandIn;

import static com.zentano.sutang.ShellTestSupport.waitUntil;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app as it starts (CustomApplication, then the launcher's SplashActivity making a visitor) on
 * the backend stand-in, WeChat's answers to WXEntryActivity, and a second client on the stand-in.
 */
public final class LoginTestSupport {
    public static StandIn backend;

    private LoginTestSupport() {
    }

    /**
     * Takes the stand-in that TestCustomApplication started, waits for CustomApplication's init, then
     * runs the launcher screen until a user is current.
     */
    public static void startApp() {
        try {
            backend = StandIn.launch();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return PcLogin.getAppContext() != null;
            }
        });
        Robolectric.buildActivity(SplashActivity.class).setup();
        // the launcher screen's start is over when its user is on the push
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                UserEntity user = PcUserManager.getInstance().getCurrentUser();
                return user != null && backend.push.isOnline(user.userId);
            }
        });
        // WeChat is on the phone: its package is known to the package manager.
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        weChat.signatures = new Signature[]{new Signature("00")};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weChat);
    }

    static boolean signedIn(long userId) {
        UserEntity user = PcUserManager.getInstance().getCurrentUser();
        return user != null && user.userId == userId && PcUserManager.getInstance().isLogin();
    }

    /** WeChat answering an auth request: the intent it sends to the app's WXEntryActivity. */
    static Intent weChatAuthAnswer(String state, String code) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = 0;
        resp.code = code;
        resp.state = state;
        return weChatAnswer(resp);
    }

    /** The intent WeChat sends to the app's WXEntryActivity with its answer. */
    public static Intent weChatAnswer(BaseResp resp) {
        Context app = RuntimeEnvironment.getApplication();
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.bundle = bundle;
        MMessageActV2.send(app, args);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** A WeChat account that signed up on another phone (code X is openid "wx-X"). */
    public static com.zentano.pcproto.PcLogin.SignupByWeiXinResponse weChatAccount(String code, String nickname) {
        return otherClient("signupbyweixin", com.zentano.pcproto.PcLogin.SignupByWeiXinRequest.newBuilder()
                .setBaseRequest(otherDevice(0, "")).setOpenId("wx-" + code).setWxToken("t").setNickname(nickname)
                .setGender(PcTypes.Gender.forNumber(1)).build(), com.zentano.pcproto.PcLogin.SignupByWeiXinResponse.class);
    }

    /** Signs the app in, as the Me page does, with a WeChat account the backend knows; waits for the push. */
    public static long signIn(String code) {
        final long userId = weChatAccount(code, "老用户").getUser().getUserId();
        LoginManager.getDefault().getLoginInterface().wxLogin(code, null);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return backend.push.isOnline(userId);
            }
        });
        UserEntity user = PcUserManager.getInstance().getCurrentUser();
        assertTrue(userId + " " + user.userId + " " + user.loginState, signedIn(userId));
        return userId;
    }

    /** The next activity the given one started, created and resumed. */
    static <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue(String.valueOf(intent), intent != null && cls.getName().equals(intent.getComponent().getClassName()));
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** A request from another client (its own device and session) straight to the stand-in. */
    public static <T extends GeneratedMessageV3> T otherClient(String name, GeneratedMessageV3 request, Class<T> cls) {
        try {
            return cls.cast(cls.getMethod("parseFrom", byte[].class).invoke(null, (Object) answer(name, request)));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The stand-in's answer to a request POSTed to /api/name, as another client sends it. */
    public static byte[] answer(String name, com.google.protobuf.Message request) {
        try {
            HttpsURLConnection c = (HttpsURLConnection) new URL(System.getProperty("sutang.api.host") + "/api/" + name).openConnection();
            c.setDoOutput(true);
            c.setRequestMethod("POST");
            try (OutputStream out = c.getOutputStream()) {
                out.write(request.toByteArray());
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0; ) {
                    body.write(buf, 0, n);
                }
            }
            return body.toByteArray();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    public static PcBase.BaseRequest otherDevice(long userId, String token) {
        return ApiUtil.getBaseRequest().toBuilder().setUserId(userId).setToken(token).setDeviceId("other-device").build();
    }
}
