package com.zentano.sutang;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.protobuf.GeneratedMessageV3;
import com.zentano.pclogin.LoginTestSupport;
import com.zentano.loginbase.LoginManager;
import com.zentano.pccommon.utils.ApiUtil;
import com.zentano.pcproto.PcBase;
import com.zentano.pcproto.PcLogin;
import com.zentano.pcproto.PcMsg;
import com.zentano.pcproto.PcProfile;
import com.zentano.pcproto.PcTypes;
import com.zentano.pcuser.PcUserManager;
import com.zentano.pcyinboentity.entity.UserEntity;
import com.zentano.sutang.home.HomeActivity;
import com.zentano.sutang.splash.SplashActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;


import standin.backend.StandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app started as Android does (launcher screen making a visitor), its users, and other clients. */
public final class ShellTestSupport {
    private static boolean initOnce;

    private ShellTestSupport() {
    }

    public static StandIn backend() {
        try {
            return StandIn.launch();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for CustomApplication's init, runs SplashActivity until its user is current and on the push. */
    public static void startApp() {
        if (System.getenv("SHELL_LOG") != null) {
            org.robolectric.shadows.ShadowLog.stream = System.out;
        }
        final boolean[] initFinished = new boolean[1];
        CustomApplication.getAppContext().registerInitStateListener(new CustomApplication.InitStateListener() {
            @Override
            public void onInitStateCallback(boolean initFinish) {
                initFinished[0] = initFinish;
            }
        });
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // a later test in the same JVM: the app's singletons were set up by the first one
                return initFinished[0] || initOnce;
            }
        });
        initOnce = true;
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // the launcher's start (its chat sync, then the push) is over when its user is on the push,
        // as on a device before the home screen shows
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                UserEntity u = PcUserManager.getInstance().getCurrentUser();
                return u != null && backend().push.isOnline(u.userId);
            }
        });
        // the next screen covers it, as on a device
        splash.pause().stop();
        if (splash.get().isFinishing()) {
            splash.destroy();
        }
    }

    /** Signs out a user that an earlier test in this JVM signed in, back to a visitor. */
    public static void visitor() {
        if (PcUserManager.getInstance().isLogin()) {
            com.zentano.pclogin.PcLogin.logout(0, null);
        }
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                UserEntity u = PcUserManager.getInstance().getCurrentUser();
                return u != null && u.loginState == 5 && backend().push.isOnline(u.userId);
            }
        });
    }

    /** Signs the app in by WeChat as a new user; returns the user id. */
    public static long signIn(String nickname) {
        return signIn("shell" + System.nanoTime(), nickname);
    }

    public static long signIn(String code, String nickname) {
        final long userId = otherUser(code, nickname).getUser().getUserId();
        LoginManager.getDefault().getLoginInterface().wxLogin(code, null);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                UserEntity u = PcUserManager.getInstance().getCurrentUser();
                return u != null && u.userId == userId && backend().push.isOnline(userId);
            }
        });
        return userId;
    }

    public static ActivityController<HomeActivity> home() {
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    /** The next started activity of the given class, skipping others; null if none. */
    public static android.content.Intent started(Class<?> cls) {
        for (android.content.Intent i; (i = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (System.getenv("SHELL_LOG") != null) {
                System.out.println("started " + i);
            }
            if (i.getComponent() != null && cls.getName().equals(i.getComponent().getClassName())) {
                return i;
            }
        }
        return null;
    }

    public static PcLogin.SignupByWeiXinResponse seller(String nickname) {
        PcLogin.SignupByWeiXinResponse s = otherUser("seller" + System.nanoTime(), nickname);
        otherClient("applybeseller", PcProfile.ApplyBeSellerRequest.newBuilder().setBaseRequest(as(s)).build(),
                PcProfile.ApplyBeSellerResponse.class);
        return s;
    }

    public static void message(PcLogin.SignupByWeiXinResponse from, long to, String text) {
        otherClient("sendmsg", PcMsg.SendMsgRequest.newBuilder().setBaseRequest(as(from)).setToId(to)
                .setData(PcMsg.TextMsg.newBuilder().setText(text).build().toByteString()).build(), PcMsg.SendMsgResponse.class);
    }

    /** The first visible TextView under root whose text is the given one. */
    public static TextView text(View root, String text) {
        if (root instanceof TextView && root.isShown() && text.equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView t = text(((ViewGroup) root).getChildAt(i), text);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    public static Callable<Boolean> shows(final View root, final String s) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(root, s) != null;
            }
        };
    }

    /** A user signed up on another phone (WeChat code X is openid wx-X). */
    public static PcLogin.SignupByWeiXinResponse otherUser(String code, String nickname) {
        return otherClient("signupbyweixin", PcLogin.SignupByWeiXinRequest.newBuilder()
                .setBaseRequest(otherDevice(0, "")).setOpenId("wx-" + code).setWxToken("t")
                .setNickname(nickname).setGender(PcTypes.Gender.forNumber(1)).build(), PcLogin.SignupByWeiXinResponse.class);
    }

    public static PcBase.BaseRequest as(PcLogin.SignupByWeiXinResponse user) {
        return otherDevice(user.getUser().getUserId(), user.getToken());
    }

    public static PcBase.BaseRequest otherDevice(long userId, String token) {
        return ApiUtil.getBaseRequest().toBuilder().setUserId(userId).setToken(token).setDeviceId("other-device").build();
    }

    /** A request from another client straight to the stand-in; the answer must be a success. */
    public static <T extends GeneratedMessageV3> T otherClient(String name, GeneratedMessageV3 request, Class<T> cls) {
        T t = LoginTestSupport.otherClient(name, request, cls);
        try {
            assertEquals(name, 0, ((PcBase.BaseResponse) cls.getMethod("getBaseResponse").invoke(t)).getCodeValue());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return t;
    }

    /** Where the adapter reports rows as inserted from now on, and how many: {first position, count}. */
    public static int[] insertions(RecyclerView.Adapter<?> adapter) {
        final int[] inserted = {-1, 0};
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                inserted[0] = positionStart;
                inserted[1] += itemCount;
            }
        });
        return inserted;
    }

    /** Runs the main looper and lets the app's worker threads go on, until the condition holds. */
    public static void waitUntil(Callable<Boolean> condition) {
        waitUntil(java.time.Duration.ZERO, condition);
    }

    /** The same, with the looper's clock moved on by the step each round, so the app's delayed posts run. */
    public static void waitUntil(java.time.Duration step, Callable<Boolean> condition) {
        // long enough for a machine that other builds share
        long end = System.currentTimeMillis() + 60000;
        try {
            while (!condition.call()) {
                assertTrue("timed out", System.currentTimeMillis() < end);
                // a message makes the queue go idle after it, so the host's idle handler runs started services
                new android.os.Handler(Looper.getMainLooper()).post(() -> { });
                shadowOf(Looper.getMainLooper()).idleFor(step);
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
