/*
 * Runs the login flows end to end against the backend that LoginTestSupport starts before each
 * test. A plain FragmentActivity acts as the caller, and PcLogin opens LoginActivity from it.
 * WeChat's answer is replayed through WXEntryActivity and handed back to the running login screen
 * with newIntent, and the tests poll until that screen finishes or starts the next one. New
 * accounts go through GenderActivity and NicknameActivity, while known ones sign straight in.
 * Success is judged by PcUserManager's current user, by ApiUtil's request header, and by the user
 * being online on the backend's push channel.
 */
package com.zentano.pclogin;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.RadioButton;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.zentano.pccommon.utils.ApiUtil;
import com.zentano.pclogin.login.main.LoginActivity;
import com.zentano.pclogin.register.gender.GenderActivity;
import com.zentano.pclogin.register.nickname.NicknameActivity;
import com.zentano.pclogin.service.ILoginListener;
import com.zentano.pcproto.PcTypes;
import com.zentano.pcuser.PcUserManager;
import com.zentano.pcyinboentity.entity.UserEntity;
import com.zentano.sutang.wxapi.WXEntryActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

import static com.zentano.pclogin.LoginTestSupport.next;
import static com.zentano.pclogin.LoginTestSupport.otherClient;
import static com.zentano.sutang.ShellTestSupport.waitUntil;
import static com.zentano.pclogin.LoginTestSupport.weChatAuthAnswer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The login screen opened for a result, WeChat and QQ sign-in and sign-up, and the Me page's
 * login without the screen, all on the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

    @Before
    public void app() {
        // startApp launches the backend, waits for app init and the launcher's visitor user, and
        // registers the WeChat package. Every test therefore begins with a current visitor and
        // WeChat present.
        LoginTestSupport.startApp();
    }

    /**
     * Signs the code up from another device first, so the app's later login with that code finds
     * an existing account; returns that account's user id.
     */
    static long weChatAccount(String code) {
        return LoginTestSupport.weChatAccount(code, "老用户").getUser().getUserId();
    }

    private ActivityController<LoginActivity> openLoginScreen(Activity caller) {
        // start(7) asks the caller to launch LoginActivity with request code 7. The shadow records
        // the intent instead of running it, so the test builds the activity from that intent
        // itself.
        PcLogin.from(caller).start(7);
        Intent intent = shadowOf(caller).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(LoginActivity.class, intent).setup();
    }

    /** WeChat answers the app's WXEntryActivity, which hands the code to the running login screen. */
    private void weChatAnswers(ActivityController<LoginActivity> login, String code) {
        // The click must send an intent to the WeChat package, which resolves only because
        // startApp installed it.
        login.get().findViewById(R.id.vWxLogin).performClick();
        assertEquals("com.tencent.mm", shadowOf(login.get()).getNextStartedActivity().getComponent().getPackageName());
        // weChatAuthAnswer builds the intent WeChat would send back. WXEntryActivity reacts by
        // starting LoginActivity with the code, and that intent is delivered to the open screen
        // just below.
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class,
                weChatAuthAnswer(PcLogin.WX_STATE_LOGIN, code)).setup().get();
        // LoginActivity is singleTask: the running instance gets the intent
        login.newIntent(shadowOf(entry).getNextStartedActivity());
    }

    @Test
    public void loginScreenForResultComesBackSignedInByWeChat() {
        // System.nanoTime makes each code unique, so accounts made by earlier tests on the same
        // backend never collide.
        String code = "known" + System.nanoTime();
        final long userId = weChatAccount(code);
        Activity caller = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        final ActivityController<LoginActivity> login = openLoginScreen(caller);

        weChatAnswers(login, code);
        // The login completes asynchronously after the backend answers, and the screen finishing
        // is the sign that it has set its result.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return login.get().isFinishing();
            }
        });

        assertEquals(Activity.RESULT_OK, shadowOf(login.get()).getResultCode());
        assertTrue(LoginTestSupport.signedIn(userId));
        UserEntity user = PcUserManager.getInstance().getCurrentUser();
        // ApiUtil's base request must now carry the new user's id and token.
        assertEquals(userId, ApiUtil.getBaseRequest().getUserId());
        assertEquals(user.token, ApiUtil.getBaseRequest().getToken());
    }

    @Test
    public void unknownWeChatCodeRegistersThroughGenderAndNickname() {
        Activity caller = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        final ActivityController<LoginActivity> login = openLoginScreen(caller);
        // No account was signed up with this code, so the screen starts GenderActivity instead of
        // finishing; the poll below waits for that start.
        weChatAnswers(login, "new" + System.nanoTime());
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(login.get()).peekNextStartedActivity() != null;
            }
        });

        register(login, next(login.get(), GenderActivity.class), "微信新人");

        UserEntity user = PcUserManager.getInstance().getCurrentUser();
        assertEquals("微信新人", user.nickName);
        // The value 1 comes from choosing the woman button in register.
        assertEquals(1, user.gender);
        assertTrue(LoginTestSupport.signedIn(user.userId));
        // The sign-in counts as complete only once the new user is online on the backend's push
        // channel.
        waitUntil(onPush(user.userId));
    }

    @Test
    public void qqRegistersThenSignsInThroughTheStandIn() {
        Activity caller = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        final ActivityController<LoginActivity> login = openLoginScreen(caller);
        // The QQ click alone moves the flow on with no answer to replay. This account is new, so
        // registration starts as in the WeChat case.
        login.get().findViewById(R.id.vQQTextLogin).performClick();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(login.get()).peekNextStartedActivity() != null;
            }
        });
        register(login, next(login.get(), GenderActivity.class), "企鹅新人");
        // The second QQ login must come back to this same registered id.
        long userId = PcUserManager.getInstance().getCurrentUser().userId;

        // signed out, the same QQ account signs straight in
        PcLogin.logout(0, null);
        // Logout is asynchronous; waiting for isLogin to turn false keeps the second login from
        // overlapping it.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !PcUserManager.getInstance().isLogin();
            }
        });
        // The caller's earlier recorded start was already taken by getNextStartedActivity, so
        // openLoginScreen finds the new one.
        final ActivityController<LoginActivity> again = openLoginScreen(caller);
        again.get().findViewById(R.id.vQQTextLogin).performClick();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return again.get().isFinishing();
            }
        });
        assertEquals(Activity.RESULT_OK, shadowOf(again.get()).getResultCode());
        assertTrue(LoginTestSupport.signedIn(userId));
    }

    @Test
    public void mePageSignsInByWeChatWithoutTheLoginScreen() {
        String code = "me" + System.nanoTime();
        long userId = weChatAccount(code);
        final boolean[] success = new boolean[1];
        Activity me = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The answer below carries WX_STATE_LOGIN_SERVICE, the state for this path, so the result
        // reaches this listener without LoginActivity being opened.
        PcLogin.from(me).wxLogin(new ILoginListenerAdapter() {
            @Override
            public void onLoginSuccess() {
                success[0] = true;
            }
        });
        Robolectric.buildActivity(WXEntryActivity.class, weChatAuthAnswer(PcLogin.WX_STATE_LOGIN_SERVICE, code)).setup();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return success[0];
            }
        });
        assertTrue(LoginTestSupport.signedIn(userId));
    }

    @Test
    public void mePageWeChatSignInThatTheUserCancelsReportsNoError() {
        final String[] error = new String[1];
        Activity me = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        PcLogin.from(me).wxLogin(new ILoginListenerAdapter() {
            @Override
            public void onLoginSuccess() {
            }

            @Override
            public void onLoginError(int loginType, String errMsg) {
                error[0] = errMsg;
            }
        });
        // A user-cancel answer from WeChat must close WXEntryActivity and reach no error callback.
        // Here onLoginError only records the message, while the adapter's other failure callbacks
        // throw.
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        resp.state = PcLogin.WX_STATE_LOGIN_SERVICE;
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class,
                LoginTestSupport.weChatAnswer(resp)).setup().get();
        // finish has already been called by the time setup returns, so the cancel is handled
        // during the activity's start.
        assertTrue(entry.isFinishing());
        assertNull(error[0]);
    }

    /** Gender (woman), nickname, finish: the login screen then ends signed in with RESULT_OK. */
    private void register(ActivityController<LoginActivity> login, GenderActivity gender, String nickname) {
        ((RadioButton) gender.findViewById(R.id.vWoman)).setChecked(true);
        gender.findViewById(R.id.vStart).performClick();
        final NicknameActivity nick = next(gender, NicknameActivity.class);
        ((EditText) nick.findViewById(R.id.vName)).setText(nickname);
        nick.findViewById(R.id.vFinish).performClick();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(nick).peekNextStartedActivity() != null;
            }
        });
        login.newIntent(shadowOf(nick).getNextStartedActivity());
        // Finishing with RESULT_OK right after newIntent means the login screen completes as soon
        // as it receives the nickname screen's intent.
        assertTrue(login.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login.get()).getResultCode());
    }

    /**
     * Builds a poll condition that becomes true once userId is online on the backend's push
     * channel; the tests use it as their final wait.
     */
    static Callable<Boolean> onPush(final long userId) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return LoginTestSupport.backend.push.isOnline(userId);
            }
        };
    }

    /**
     * Base listener for the tests. Callbacks that a flow must not reach throw AssertionError,
     * onAuthComplete hands back its success flag unchanged, and onCancel does nothing. Subclasses
     * supply onLoginSuccess and, where needed, onLoginError.
     */
    abstract static class ILoginListenerAdapter implements ILoginListener {
        @Override
        public void appNotInstall(int loginType) {
            throw new AssertionError("not installed " + loginType);
        }

        @Override
        public boolean onAuthComplete(boolean isSuccess) {
            return isSuccess;
        }

        @Override
        public void onAuthLoginFailed() {
            throw new AssertionError("auth failed");
        }

        @Override
        public void onCancel() {
        }

        @Override
        public void onLoginError(int loginType, String errMsg) {
            throw new AssertionError(errMsg);
        }

        @Override
        public void onServerError(int loginType) {
            throw new AssertionError("server error");
        }
    }
}
