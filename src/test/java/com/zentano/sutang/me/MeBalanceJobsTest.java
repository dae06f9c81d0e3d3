/*
 * Checks that the Me tab's coin balance moves from 0.00 to 6.00 after a recharge paid while the
 * user is on the wallet. The home activity is paused and stopped, and a 600 order is created from
 * another device and marked paid. The restarted and resumed home must then show the new balance.
 */
package com.zentano.sutang.me;

import android.view.View;

import com.zentano.pcpay.wallet.WalletActivity;
import com.zentano.pcproto.PcRecharge;
import com.zentano.pcproto.PcTypes;
import com.zentano.pcuser.PcUserManager;
import com.zentano.sutang.R;
import com.zentano.sutang.ShellTestSupport;
import com.zentano.sutang.home.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.backend.StandIn;

import static com.zentano.sutang.me.MeJobsTest.opens;
import static com.zentano.sutang.me.MeJobsTest.text;
import static com.zentano.sutang.me.MeJobsTest.waitUntil;

/** The Me page's balance after a recharge is paid, shown when the user comes back to the page. */
@RunWith(RobolectricTestRunner.class)
public class MeBalanceJobsTest {

    @Test
    public void aPaidRechargeShowsOnTheMePageOnReturn() {
        ShellTestSupport.startApp();
        long me = ShellTestSupport.signIn("充值的");
        ActivityController<HomeActivity> home = ShellTestSupport.home();
        View root = MeJobsTest.meTab(home);
        // The zero balance is waited for first, so the later change can only come from the
        // recharge.
        waitUntil(() -> "0.00 糖".equals(text(root, R.id.vCoinsBalance)));

        // the wallet opens; its recharge is an order that the payment platform marks paid
        opens(root, R.id.vBalance, WalletActivity.class);
        // The order is paid while home is stopped, so the new balance can only appear through the
        // restart and resume that follow.
        home.pause().stop();
        StandIn.markOrderPaid(ShellTestSupport.otherClient("newrechargewxorder", PcRecharge.NewRechargeWXOrderRequest.newBuilder()
                .setBaseRequest(ShellTestSupport.otherDevice(me, PcUserManager.getInstance().getCurrentUser().token))
                .setMoney(600).setCoins(600).setCoinsType(PcTypes.CoinsType.Coin).setClientOrderId("c" + System.nanoTime()).build(),
                PcRecharge.NewRechargeWXOrderResponse.class).getOrderId());
        home.restart().resume();
        // 600 coins in hundredths display as 6.00.
        waitUntil(() -> "6.00 糖".equals(text(root, R.id.vCoinsBalance)));
    }
}
