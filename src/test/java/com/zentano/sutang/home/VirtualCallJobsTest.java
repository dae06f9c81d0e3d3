package com.zentano.sutang.home;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.zentano.pcpay.PayResultActivity;
import com.zentano.pcproto.PcLogin;
import com.zentano.pcproto.PcProfile;
import com.zentano.pcproto.PcRecharge;
import com.zentano.pcproto.PcTypes;
import com.zentano.pcrtc.p2pvideocall.P2PVideoCallActivity;
import com.zentano.pcuser.PcUserManager;
import com.zentano.pcyinboentity.entity.UserEntity;
import com.zentano.sutang.R;
import com.zentano.sutang.ShellTestSupport;
import com.zentano.sutang.splash.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.time.Duration;

import standin.backend.StandIn;

import static com.zentano.sutang.ShellTestSupport.as;
import static com.zentano.sutang.ShellTestSupport.otherClient;
import static com.zentano.sutang.ShellTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A buyer who never recharged gets the virtual call from an online seller; after a recharge the real call goes out. */
@RunWith(RobolectricTestRunner.class)
public class VirtualCallJobsTest {
    /** The seller's own phone logs in on the push channel, so the seller is online. */
    private static Socket online(PcLogin.SignupByWeiXinResponse s) throws Exception {
        Socket socket = new Socket(InetAddress.getLoopbackAddress(), StandIn.launch().tcpPort);
        byte[] body = as(s).toByteArray();
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        out.writeByte(0xFE);
        out.writeInt(12 + body.length);
        out.write(new byte[]{11, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0});
        out.write(body);
        out.flush();
        waitUntil(() -> StandIn.launch().push.isOnline(s.getUser().getUserId()));
        return socket;
    }

    /** The next call screen started, virtual or real. */
    private static Intent call(boolean virtual) {
        Intent[] i = new Intent[1];
        waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return (i[0] = ShellTestSupport.started(P2PVideoCallActivity.class)) != null && i[0].getBooleanExtra("virtual_call", false) == virtual;
        });
        return i[0];
    }

    @Test
    public void theVirtualCallComesBeforeTheFirstRechargeAndTheRealCallAfterIt() throws Exception {
        ShellTestSupport.startApp();
        // the device plays the ring tone and grants what a call asks for
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(s -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PcLogin.SignupByWeiXinResponse seller = ShellTestSupport.seller("在线卖家");
        otherClient("setserviceprice", PcProfile.SetServicePriceRequest.newBuilder().setBaseRequest(as(seller)).setServiceId(1)
                .setPrice(PcTypes.PriceItem.newBuilder().setPrice(2000).setUnit(1)).build(), PcProfile.SetServicePriceResponse.class);
        Socket phone = online(seller);
        ShellTestSupport.signIn("没充过值");
        ShellTestSupport.home();
        // the app started again as this buyer: the splash asks whether a virtual call may come
        Robolectric.buildActivity(SplashActivity.class).setup().pause().stop();
        Intent virtual = call(true);
        ActivityController<P2PVideoCallActivity> screen = Robolectric.buildActivity(P2PVideoCallActivity.class, virtual).setup();

        String order = otherClient("newrechargewxorder", PcRecharge.NewRechargeWXOrderRequest.newBuilder()
                .setBaseRequest(ShellTestSupport.otherDevice(PcUserManager.getInstance().getCurrentUser().userId,
                        PcUserManager.getInstance().getCurrentUser().token))
                .setMoney(100).setCoins(1000).setCoinsType(PcTypes.CoinsType.Coin).build(), PcRecharge.NewRechargeWXOrderResponse.class).getOrderId();
        StandIn.markOrderPaid(order);
        // the result page as the payment opens it from the virtual call's recharge
        Bundle paid = new Bundle();
        paid.putInt("fromType", 3);
        paid.putInt("rechargeResult", 0);
        paid.putLong("coins", 1000);
        PayResultActivity result = Robolectric.buildActivity(PayResultActivity.class,
                PayResultActivity.getIntent(RuntimeEnvironment.getApplication(), paid)).setup().get();
        // the result page closes the virtual call, and Android destroys the finished screen
        waitUntil(() -> screen.get().isFinishing());
        screen.pause().stop().destroy();
        result.findViewById(R.id.vOk).performClick();
        assertEquals(seller.getUser().getUserId(), ((UserEntity) call(false).getParcelableExtra("user_other")).userId);
        phone.close();
    }
}
