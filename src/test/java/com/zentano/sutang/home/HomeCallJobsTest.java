/*
 * Follows an incoming video call to a seller. The signed-in user becomes a seller through a
 * request from another device, and home is opened. A second user has a paid coin recharge and then
 * opens an RTC channel to the seller. The test waits for the app to start P2PVideoCallActivity as
 * the answering side and builds that screen. The caller then cancels the channel, and the test
 * waits for the screen to finish.
 */
package com.zentano.sutang.home;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;

import com.zentano.pcproto.PcLogin;
import com.zentano.pcproto.PcProfile;
import com.zentano.pcproto.PcRecharge;
import com.zentano.pcproto.PcRtc;
import com.zentano.pcproto.PcTypes;
import com.zentano.pcrtc.p2pvideocall.P2PVideoCallActivity;
import com.zentano.pcuser.PcUserManager;
import com.zentano.sutang.ShellTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import standin.backend.StandIn;

import static com.zentano.sutang.ShellTestSupport.as;
import static com.zentano.sutang.ShellTestSupport.otherClient;
import static com.zentano.sutang.ShellTestSupport.otherDevice;
import static com.zentano.sutang.ShellTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A buyer's call reaching a seller through the home screen's push handling. */
@RunWith(RobolectricTestRunner.class)
public class HomeCallJobsTest {
    @Before
    public void app() {
        ShellTestSupport.startApp();
        // the device plays the ring tone and grants what a call asks for
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(s -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void anIncomingCallOpensTheCallScreenAndItsCancelClosesIt() {
        long me = ShellTestSupport.signIn("被呼叫的");
        // otherDevice builds a base request with this user's id and token, so the switch to seller
        // happens on the backend rather than through the app's screens.
        otherClient("applybeseller", PcProfile.ApplyBeSellerRequest.newBuilder()
                .setBaseRequest(otherDevice(me, PcUserManager.getInstance().getCurrentUser().token)).build(), PcProfile.ApplyBeSellerResponse.class);
        ShellTestSupport.home();
        PcLogin.SignupByWeiXinResponse buyer = ShellTestSupport.otherUser("b" + System.nanoTime(), "来电买家");
        // The buyer's recharge order (money 100, 1000 coins) is marked paid on the backend before
        // the channel is created.
        StandIn.markOrderPaid(otherClient("newrechargewxorder", PcRecharge.NewRechargeWXOrderRequest.newBuilder().setBaseRequest(as(buyer))
                .setMoney(100).setCoins(1000).setCoinsType(PcTypes.CoinsType.Coin).build(), PcRecharge.NewRechargeWXOrderResponse.class).getOrderId());
        String channel = otherClient("creatertcchannel", PcRtc.CreateRtcChannelRequest.newBuilder().setBaseRequest(as(buyer))
                .setToUid(me).build(), PcRtc.CreateRtcChannelResponse.class).getChannelName();

        // A one-element array lets the lambda store the intent it finds, because local variables
        // captured by a lambda must be effectively final.
        Intent[] call = new Intent[1];
        waitUntil(() -> (call[0] = ShellTestSupport.started(P2PVideoCallActivity.class)) != null);
        // The call screen must be started with is_answer set to true.
        assertTrue(call[0].getBooleanExtra("is_answer", false));
        P2PVideoCallActivity screen = Robolectric.buildActivity(P2PVideoCallActivity.class, call[0]).setup().get();

        otherClient("cancelrtcchannel", PcRtc.CancelRtcChannelRequest.newBuilder().setBaseRequest(as(buyer)).setChannelName(channel)
                .setType(PcRtc.RtcCancelType.CancelTypeCancel).build(), PcRtc.CancelRtcChannelResponse.class);
        waitUntil(() -> {
            // Each poll advances the main looper by 200 ms, so main-thread work scheduled with a
            // delay gets to run between checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return screen.isFinishing();
        });
    }
}
