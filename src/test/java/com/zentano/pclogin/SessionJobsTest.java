/*
 * Drives a signed-in session end to end through the app's managers and a second client on the same
 * backend. Each test signs in a fresh user, then acts as the other side: it sends messages, signs
 * in elsewhere or opens a competing push connection. It then polls with waitUntil until the app's
 * state (unread count, login state, push presence, update seq) catches up. Tests that quit the
 * push restore it or end in a signed-out state, so the next test starts from startApp again.
 */
package com.zentano.pclogin;

import com.google.protobuf.ByteString;
import com.zentano.loginbase.LoginManager;
import com.zentano.pcchat.PcChatManager;
import com.zentano.pccommon.param.OnOperationCallback;
import com.zentano.pccommon.utils.ApiUtil;
import com.zentano.pcproto.PcMsg;
import com.zentano.pcproto.PcTypes;
import com.zentano.pctcp.PcTcpManager;
import com.zentano.pctcp.connection.IUpdateListener;
import com.zentano.pctcp.connection.OnKickedListener;
import com.zentano.pctcp.connection.TcpConnectionImpl;
import com.zentano.pcuser.PcUserManager;
import com.zentano.pcyinboentity.entity.UserEntity;

import io.reactivex.Observable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static com.zentano.pclogin.LoginTestSupport.otherClient;
import static com.zentano.pclogin.LoginTestSupport.otherDevice;
import static com.zentano.sutang.ShellTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * A signed-in session: kept user, chat sync and TCP push; logout and the kick back to a visitor;
 * the next user's push after a drop; a gap in the pushed seq pulling the missed updates.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionJobsTest {

    /**
     * Runs before every test, so each test starts from a freshly started app with its own backend
     * state from LoginTestSupport.
     */
    @Before
    public void app() {
        LoginTestSupport.startApp();
    }

    private static long signIn(String code) {
        return LoginTestSupport.signIn(code);
    }

    /** Another user, signed in on another phone, sends a text message to userId. */
    private static void messageFrom(com.zentano.pcproto.PcLogin.SignupByWeiXinResponse other, long userId, String text) {
        // The message goes through the other user's own device and token, so the backend treats it
        // as a real send to userId; a nonzero code fails the test before any wait starts.
        PcMsg.SendMsgResponse r = otherClient("sendmsg", PcMsg.SendMsgRequest.newBuilder()
                .setBaseRequest(otherDevice(other.getUser().getUserId(), other.getToken())).setToId(userId)
                .setData(ByteString.copyFromUtf8(text)).build(), PcMsg.SendMsgResponse.class);
        assertEquals(0, r.getBaseResponse().getCodeValue());
    }

    private static com.zentano.pcproto.PcLogin.SignupByWeiXinResponse otherUser() {
        // The nanoTime suffix gives every call a new account, so repeated calls within one test
        // produce distinct senders.
        return LoginTestSupport.weChatAccount("other" + System.nanoTime(), "对方");
    }

    /**
     * Each call asks the chat layer again; if no count arrives within 2 s, the fallback -1 never
     * matches a count of zero or more, so waitUntil just polls again instead of hanging.
     */
    private static Callable<Boolean> unread(final long count) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return PcChatManager.getInstance().getChatInterface().getUnreadMsgCount()
                        .timeout(2, TimeUnit.SECONDS, Observable.just(-1L)).blockingFirst() == count;
            }
        };
    }

    @Test
    public void signedInUserIsKeptAndNewMessagesArriveOverThePush() {
        // The code passed to sign-in is unique per run, so every test gets a user no earlier test
        // has touched.
        long userId = signIn("session" + System.nanoTime());
        UserEntity stored = PcUserManager.getInstance().getLoginUser();
        assertEquals(userId, stored.userId);

        // The text arrives only through the TCP push, so an unread count of 1 shows that the
        // session's push connection is live.
        messageFrom(otherUser(), userId, "你好");
        waitUntil(unread(1));
    }

    @Test
    public void aLongMessageArrivesOverThePush() {
        long userId = signIn("long" + System.nanoTime());
        StringBuilder text = new StringBuilder();
        // 200 repetitions make one message body far longer than the short greeting above, so the
        // push has to carry a large payload.
        for (int i = 0; i < 200; i++) {
            text.append("很长的一条消息");
        }
        messageFrom(otherUser(), userId, text.toString());
        waitUntil(unread(1));
    }

    @Test
    public void logoutFromSettingsReturnsToAVisitor() {
        final long userId = signIn("logout" + System.nanoTime());
        // -100 marks a callback that has not answered yet; the wait below stops only once it has
        // changed.
        final int[] code = {-100};
        PcLogin.logout(0, new Callback() {
            @Override
            public void onOperationFinish(int retCode, String msg) {
                code[0] = retCode;
            }
        });
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both must hold: the logout callback has answered and the backend no longer
                // counts this user as online on the push.
                return code[0] != -100 && !LoginTestSupport.backend.push.isOnline(userId);
            }
        });
        assertEquals(0, code[0]);
        UserEntity visitor = PcUserManager.getInstance().getCurrentUser();
        // After logout the current user is a visitor with loginState 5, the same value the kick
        // test waits for.
        assertEquals(5, visitor.loginState);
        assertFalse(PcUserManager.getInstance().isLogin());
        // The visitor gets its own push connection, which LoginJobsTest.onPush checks on the
        // backend.
        waitUntil(LoginJobsTest.onPush(visitor.userId));
    }

    @Test
    public void signingInElsewhereKicksThisSessionIntoLogout() {
        String code = "kick" + System.nanoTime();
        long userId = signIn(code);
        final boolean[] kicked = new boolean[1];
        // as HomeActivity does: a kick while signed in logs out
        OnKickedListener listener = new OnKickedListener() {
            @Override
            public void onKicked() {
                kicked[0] = true;
                // Logout code 1 with no callback, as the comment above describes for the kick
                // path.
                PcLogin.logout(1, null);
            }
        };
        // true registers the listener; the finally block passes false with the same instance to
        // remove it, so later tests see no extra logout.
        PcTcpManager.getInstance().registerOnKickedListener(listener, true);
        try {
            // Signing in again with the same WeChat code from another device is what makes the
            // backend kick this session.
            otherClient("signinbyweixin", com.zentano.pcproto.PcLogin.SigninByWeiXinRequest.newBuilder()
                    .setBaseRequest(otherDevice(0, "")).setCode(code).build(), com.zentano.pcproto.PcLogin.SigninByWeiXinResponse.class);
            waitUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return kicked[0] && PcUserManager.getInstance().getCurrentUser().loginState == 5;
                }
            });
        } finally {
            PcTcpManager.getInstance().registerOnKickedListener(listener, false);
        }
        // The signed-in user is no longer current once the kick has led to logout.
        assertFalse(PcUserManager.getInstance().isCurrentUser(userId));
    }

    @Test
    public void theNextUserGetsOnlineWhenTheDroppedPushWasQuitWithinItsRetry() throws InterruptedException {
        long userId = signIn("drop" + System.nanoTime());
        // the same session logging in on the push from elsewhere drops this connection, which retries in 2 s
        String host = System.getProperty("sutang.tcp.host");
        // Integer.getInteger returns null when the property is unset, so unboxing here throws
        // unless the test host supplies the port.
        int port = Integer.getInteger("sutang.tcp.port");
        TcpConnectionImpl elsewhere = new TcpConnectionImpl();
        elsewhere.init(host, port, userId, ApiUtil.getBaseRequest());
        elsewhere.connectTcp();
        // Gives the second connection time to log in on the push before it closes, so the app's
        // own connection has been dropped.
        Thread.sleep(500);
        elsewhere.disConnectTcp(true);
        // a sign-out quits the push; the next user's start follows after the retry's time, as a slow chat sync makes it
        PcChatManager.getInstance().getChatInterface().quitTcp();
        // 2.5 s is longer than the 2 s retry, so the dropped connection's retry fires after
        // quitTcp.
        Thread.sleep(2500);
        com.zentano.pcproto.PcLogin.SignupByWeiXinResponse next = otherUser();
        // The next user starts only after that retry; the test passes only if the late retry does
        // not keep this new user off the push.
        PcTcpManager.getInstance().initAndConnectTcp(host, port, next.getUser().getUserId(),
                otherDevice(next.getUser().getUserId(), next.getToken()));
        try {
            waitUntil(LoginJobsTest.onPush(next.getUser().getUserId()));
        } finally {
            // the signed-in user's push again, for the next test's start
            PcChatManager.getInstance().getChatInterface().quitTcp();
            // Restarts the push for whoever is signed in, so the session is back online for the
            // next test's start.
            PcChatManager.getInstance().getChatInterface().initTcp(host, port);
        }
    }

    @Test
    public void aGapInThePushedSeqPullsTheMissedUpdates() {
        long userId = signIn("gap" + System.nanoTime());
        // offline: the two messages wait on the backend
        PcChatManager.getInstance().getChatInterface().quitTcp();
        com.zentano.pcproto.PcLogin.SignupByWeiXinResponse other = otherUser();
        messageFrom(other, userId, "一");
        messageFrom(other, userId, "二");
        // updateSeq is read after the push is quit, so it is the last seq the app applied before
        // the two messages were sent.
        long seq = PcUserManager.getInstance().getCurrentUser().updateSeq;

        // only the second arrives over the push: seq + 2 after seq
        PcMsg.UpdateNewMsg data = PcMsg.UpdateNewMsg.newBuilder().setMsg(PcTypes.Msg.newBuilder()
                .setMsgId(999999).setFromId(other.getUser().getUserId()).setToId(userId)).build();
        ((IUpdateListener) PcChatManager.getInstance().getChatInterface()).onReceiveUpdate(PcMsg.Update.newBuilder()
                .setSeq(seq + 2).setType(PcMsg.UpdateType.UpdateTypeNewMsg).setData(data.toByteString()).build());

        // One pushed update at seq + 2 must still lead to both messages, so the app has to fetch
        // the one it skipped; e.g. seq 10 with update 12 pulls 11 too.
        waitUntil(unread(2));
        // The seq ends at the newest pushed value, not beyond it.
        final long pulledTo = seq + 2;
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return PcUserManager.getInstance().getCurrentUser().updateSeq == pulledTo;
            }
        });
    }

    /**
     * Empty defaults for the two other callback methods, so the anonymous callbacks above only
     * implement onOperationFinish.
     */
    private abstract static class Callback implements OnOperationCallback {
        @Override
        public void beforeOperation() {
        }

        @Override
        public void onSuccessResult(Map<String, Object> data) {
        }
    }
}
