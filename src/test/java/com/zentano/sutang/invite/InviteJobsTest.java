/*
 * Runs the invite-income flow end to end for one signed-in inviter. Through other clients, a
 * friend signs up with this user as inviter and pays a 20000 recharge, and a 1000 withdrawal is
 * recorded. InviteHomeActivity must then show one invited person and a withdrawn total of 1000.
 * The invited-person list must show the friend's nickname and a 2000 reward, and the withdrawal
 * log must show the 1000 row and its total. Finally the withdraw button leads through
 * BindPhoneActivity, whose SMS code is read from the backend, and the bind result handed back to
 * home must start WithdrawActivity.
 */
package com.zentano.sutang.invite;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zentano.pccommon.utils.ApiUtil;
import com.zentano.pccommon.utils.CoinUtil;
import com.zentano.pcpay.withdraw.WithdrawActivity;
import com.zentano.pcproto.PcLogin;
import com.zentano.pcproto.PcRecharge;
import com.zentano.pcproto.PcTypes;
import com.zentano.pcproto.PcWithdraw;
import com.zentano.sutang.R;
import com.zentano.sutang.ShellTestSupport;
import com.zentano.sutang.invite.bindphone.BindPhoneActivity;
import com.zentano.sutang.invite.home.InviteHomeActivity;
import com.zentano.sutang.invite.invitedperson.InvitedPersonActivity;
import com.zentano.sutang.invite.withdrawlog.WithdrawLogsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.backend.StandIn;

import static com.zentano.sutang.ShellTestSupport.otherClient;
import static com.zentano.sutang.ShellTestSupport.shows;
import static com.zentano.sutang.ShellTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Invite income: the overview, invited people and their rewards, withdrawal records, binding a phone before withdrawing. */
@RunWith(RobolectricTestRunner.class)
public class InviteJobsTest {

    @Test
    public void inviterSeesRewardsAndRecordsAndBindsAPhone() {
        ShellTestSupport.startApp();
        long me = ShellTestSupport.signIn("邀请人");
        // a friend signs up through the invitation and recharges 200.00; a tenth is the reward
        PcLogin.SignupByWeiXinResponse friend = otherClient("signupbyweixin", PcLogin.SignupByWeiXinRequest.newBuilder()
                .setBaseRequest(ShellTestSupport.otherDevice(0, "")).setOpenId("wx-friend" + System.nanoTime()).setWxToken("t")
                .setNickname("被邀请的土豪").setGender(PcTypes.Gender.forNumber(1)).setInviterId(me).build(), PcLogin.SignupByWeiXinResponse.class);
        // The order is marked paid directly on the backend, so the recharge completes without a
        // payment app. Amounts are in hundredths: 20000 is 200.00, and a tenth of it is the 2000
        // reward checked later.
        StandIn.markOrderPaid(otherClient("newrechargewxorder", PcRecharge.NewRechargeWXOrderRequest.newBuilder()
                .setBaseRequest(ShellTestSupport.as(friend)).setMoney(20000).setCoins(20000).setCoinsType(PcTypes.CoinsType.Coin)
                .setClientOrderId("c" + System.nanoTime()).build(), PcRecharge.NewRechargeWXOrderResponse.class).getOrderId());
        // an earlier withdrawal of 10.00
        otherClient("withdrawalipaybounty", PcWithdraw.WithdrawAliPayBountyRequest.newBuilder().setBaseRequest(ApiUtil.getBaseRequest())
                .setPayeeAccount("a@b.c").setPayeeRealName("张三").setMoney(1000).setClientOrderId("w" + System.nanoTime()).build(),
                PcWithdraw.WithdrawAliPayBountyResponse.class);

        // The screen is built only after the invite, recharge and withdrawal are recorded, so its
        // first load already sees them.
        final InviteHomeActivity home = Robolectric.buildActivity(InviteHomeActivity.class,
                InviteHomeActivity.newIntent(RuntimeEnvironment.getApplication())).setup().get();
        waitUntil(shows(home.findViewById(R.id.vInviteAmount), "1人"));
        final TextView total = home.findViewById(R.id.vWithdrawTotalAmount);
        // The test waits for any text first, because the total is filled in after the screen is
        // set up and an assertion on the empty view would fail.
        waitUntil(() -> total.getText().length() > 0);
        // The expected string is produced by CoinUtil.numberConvertToStr rather than written as a
        // literal, so it follows that formatter's output.
        assertEquals(CoinUtil.numberConvertToStr(1000), total.getText().toString());

        home.findViewById(R.id.vInviteAmount).performClick();
        // Under Robolectric a click only records the started intent, so the next screen is built
        // from that intent by hand. The logs and bind screens below follow the same pattern.
        InvitedPersonActivity people = Robolectric.buildActivity(InvitedPersonActivity.class,
                ShellTestSupport.started(InvitedPersonActivity.class)).setup().get();
        View root = people.getWindow().getDecorView();
        waitUntil(shows(root, "被邀请的土豪"));
        waitUntil(shows(root, CoinUtil.numberConvertToStr(2000)));

        home.findViewById(R.id.vWithdrawLogs).performClick();
        WithdrawLogsActivity logs = Robolectric.buildActivity(WithdrawLogsActivity.class,
                ShellTestSupport.started(WithdrawLogsActivity.class)).setup().get();
        // the withdrawal's row under its month, and the total
        waitUntil(shows(logs.getWindow().getDecorView(), CoinUtil.numberConvertToStr(1000)));
        // The cumulative total is compared through the integer formatter, unlike the row above,
        // which uses numberConvertToStr.
        assertEquals(CoinUtil.numberConvertToIntStr(1000), ((TextView) logs.findViewById(R.id.vCumulativeCashWithdrawal)).getText().toString());

        // withdrawing asks for a bound phone first
        home.findViewById(R.id.vWithdraw).performClick();
        // Withdraw starts the bind screen for a result, so its intent is taken from the for-result
        // queue to match the result delivered below.
        Intent bindIntent = shadowOf(home).getNextStartedActivityForResult().intent;
        final BindPhoneActivity bind = Robolectric.buildActivity(BindPhoneActivity.class, bindIntent).setup().get();
        // For a non-negative nanoTime n, n % 89999999 lies between 0 and 89999998, so the suffix
        // lies between 10000000 and 99999998. That gives an 11-digit number starting 138 that
        // changes between runs.
        final String phone = "138" + (10000000 + System.nanoTime() % 89999999);
        ((EditText) bind.findViewById(R.id.vPhoneInput)).setText(phone);
        bind.findViewById(R.id.vVerification).performClick();
        // The code is read back from the backend once the verification request has reached it, and
        // it is typed in as the user would.
        waitUntil(() -> StandIn.smsCode(phone) != null);
        ((EditText) bind.findViewById(R.id.vCodeInput)).setText(StandIn.smsCode(phone));
        bind.findViewById(R.id.vGoToWithdraw).performClick();
        waitUntil(bind::isFinishing);
        // Activities built separately are not linked by Robolectric, so the bind screen's result
        // code and intent are delivered to home by hand. Home then starts the withdrawal.
        shadowOf(home).receiveResult(bindIntent, shadowOf(bind).getResultCode(), shadowOf(bind).getResultIntent());
        assertNotNull(ShellTestSupport.started(WithdrawActivity.class));
    }
}
