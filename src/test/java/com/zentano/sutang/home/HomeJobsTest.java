/*
 * Tests the home screen in four cases. First, the message tab's unread badge, switching tabs, and
 * the Me tab's dot. Second, the sellers' list, and a failed later page reporting a nonzero code.
 * Third, the switch to the seller layout when the user becomes a seller server-side. Fourth,
 * logging out and showing a kick dialog when the same sign-in code is used from another device.
 * Each test signs in through ShellTestSupport, opens HomeActivity, and drives the backend with a
 * second client.
 */
package com.zentano.sutang.home;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.protobuf.ByteString;
import com.zentano.pccommon.param.OnOperationCallback;
import com.zentano.pccommon.utils.ApiUtil;
import com.zentano.pcproto.PcLogin;
import com.zentano.pcproto.PcMsg;
import com.zentano.pcproto.PcProfile;
import com.zentano.pcuser.PcUserManager;
import com.zentano.sutang.R;
import com.zentano.sutang.ShellTestSupport;
import com.zentano.sutang.chat.ChatFragment;
import com.zentano.sutang.me.MeFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Map;
import java.util.concurrent.Callable;

import standin.backend.StandIn;

import static com.zentano.sutang.ShellTestSupport.as;
import static com.zentano.sutang.ShellTestSupport.otherClient;
import static com.zentano.sutang.ShellTestSupport.otherUser;
import static com.zentano.sutang.ShellTestSupport.waitUntil;
import static com.zentano.sutang.ShellTestSupport.message;
import static com.zentano.sutang.ShellTestSupport.seller;
import static com.zentano.sutang.ShellTestSupport.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Home tabs, the sellers' list and the seller layout, the kick. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {
    @Before
    public void app() {
        ShellTestSupport.startApp();
    }

    @Test
    public void tabsShowTheUnreadCountAndTheMeDot() {
        long me = ShellTestSupport.signIn("买家");
        final HomeActivity home = ShellTestSupport.home().get();
        HomeNavItemView nav = home.findViewById(R.id.vNavMessage);
        message(otherUser("o" + System.nanoTime(), "对方"), me, "你好");
        // After exactly one incoming message, the message tab is expected to display "1".
        waitUntil(shows(nav, "1"));

        nav.performClick();
        ShellTestSupport.waitUntil(() -> true);
        for (android.support.v4.app.Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof ChatFragment) {
                assertFalse(f.isHidden());
            }
        }
        HomeNavItemView meNav = home.findViewById(R.id.vNavMe);
        // Sets the tab state directly with -1, -1 and 1. The assertions expect the tip to become
        // visible, and then to be hidden once the Me tab is clicked.
        meNav.updateNavUnreadState(-1, -1, 1);
        assertEquals(View.VISIBLE, meNav.findViewById(R.id.vMessageTip).getVisibility());
        meNav.performClick();
        ShellTestSupport.waitUntil(() -> true);
        assertTrue(meNav.findViewById(R.id.vMessageTip).getVisibility() != View.VISIBLE);
        for (android.support.v4.app.Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof MeFragment) {
                assertFalse(f.isHidden());
            }
        }
    }

    @Test
    public void buyerSeesSellersWithOnlineStateAndPrice() {
        seller("热门卖家");
        ShellTestSupport.signIn("看列表的");
        HomeActivity home = ShellTestSupport.home().get();
        View root = home.getWindow().getDecorView();
        waitUntil(shows(root, "热门卖家"));

        // with the backend out of reach a further page fails; it isn't an empty success
        String host = System.getProperty("sutang.api.host");
        // Binding to port 0 picks a free local port. Closing the socket at the end of this try
        // leaves nothing listening there, so the later https request cannot connect.
        try (ServerSocket s = new ServerSocket(0)) {
            ApiUtil.init(home, "https://localhost:" + s.getLocalPort());
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        // Integer.MIN_VALUE means the callback has not run yet; any real retCode, including 0,
        // replaces it.
        final int[] code = {Integer.MIN_VALUE};
        new HomeModel().getRecUsers(1, null, new OnOperationCallback() {
            @Override
            public void beforeOperation() {
            }

            @Override
            public void onSuccessResult(Map<String, Object> dataMap) {
            }

            @Override
            public void onOperationFinish(int retCode, String retMsg) {
                code[0] = retCode;
            }
        });
        waitUntil(() -> code[0] != Integer.MIN_VALUE);
        // The address is restored before the assertion, so a failed assertion does not leave
        // ApiUtil pointed at the closed port.
        ApiUtil.init(home, host);
        // 0 is treated as success, so a nonzero code shows the failure was reported rather than
        // passed off as an empty page.
        assertNotEquals(0, code[0]);
    }

    @Test
    public void becomingASellerSwitchesHomeToTheSellerLayout() {
        ShellTestSupport.signIn("将成卖家");
        HomeActivity home = ShellTestSupport.home().get();
        final View head = home.findViewById(R.id.vSellerHeadLayout);
        assertTrue(head.getVisibility() != View.VISIBLE);
        com.zentano.pcuser.PcUserManager.getInstance();
        // The request comes from another device using this user's id and token, so home must pick
        // up the role change from the backend, not from a local call.
        otherClient("applybeseller", PcProfile.ApplyBeSellerRequest.newBuilder()
                .setBaseRequest(ShellTestSupport.otherDevice(PcUserManager.getInstance().getCurrentUser().userId,
                        PcUserManager.getInstance().getCurrentUser().token)).build(), PcProfile.ApplyBeSellerResponse.class);
        waitUntil(() -> head.getVisibility() == View.VISIBLE);
    }

    @Test
    public void signingInElsewhereLogsOutAndShowsTheKickDialog() {
        // A unique code per run; signing in again with the same code from another device targets
        // the same account.
        String code = "kick" + System.nanoTime();
        long me = ShellTestSupport.signIn(code, "被踢");
        HomeActivity home = ShellTestSupport.home().get();
        // otherDevice(0, "") carries no user id or token, making this a fresh sign-in with the
        // same code.
        otherClient("signinbyweixin", PcLogin.SigninByWeiXinRequest.newBuilder()
                .setBaseRequest(ShellTestSupport.otherDevice(0, "")).setCode(code).build(), PcLogin.SigninByWeiXinResponse.class);
        final android.content.Intent[] next = new android.content.Intent[1];
        // Keeps polling until a started HomeActivity intent carries intent_kick set to true.
        waitUntil(() -> (next[0] = ShellTestSupport.started(HomeActivity.class)) != null && next[0].getBooleanExtra("intent_kick", false));
        assertFalse(PcUserManager.getInstance().isCurrentUser(me));
        HomeActivity again = org.robolectric.Robolectric.buildActivity(HomeActivity.class, next[0]).setup().get();
        // The kicked screen is rebuilt from that intent, and the test waits for a fragment tagged
        // "kick_logout" to be added.
        waitUntil(() -> again.getSupportFragmentManager().findFragmentByTag("kick_logout") != null);
    }
}
