/*
 * Follows an inviter's bounty from a friend's recharge to a withdrawal to Alipay. First the test
 * makes the inviter, verifies a phone and real name, and makes the friend's paid recharge, all by
 * requests sent straight to the backend. Only then does the app start signed in as the inviter.
 * The test then drives the invite page, the withdraw screen with its limit messages, the shared
 * Alipay account and withdraw helpers, and the result page. Finally it hands the withdraw result
 * back to the invite page, which reloads the bounty that is left.
 */
package com.zentano.pcpay;

import android.app.Activity;
import android.widget.EditText;

import com.zentano.pcpay.withdraw.WithdrawActivity;
import com.zentano.pcproto.PcSms;
import com.zentano.pcproto.PcTypes;
import com.zentano.pcproto.PcVerify;
import com.zentano.sutang.invite.home.InviteHomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.backend.StandIn;

import static com.zentano.pcpay.PayTestSupport.opened;
import static com.zentano.pcpay.PayTestSupport.post;
import static com.zentano.pcpay.PayTestSupport.recharge;
import static com.zentano.pcpay.PayTestSupport.text;
import static com.zentano.pcpay.PayTestSupport.waitText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The invite bounty withdrawn to Alipay from the invite page, within the bounty balance. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp")
public class BountyWithdrawTest {

    @Test
    public void inviterWithdrawsTheBountyFromTheInvitePage() throws Exception {
        PayTestSupport.Account inviter = PayTestSupport.account(false);
        // Takes the last eight digits of nanoTime, zero-padded after "137", to make an 11-digit
        // phone that changes between runs; for example, a remainder of 4521 gives "13700004521".
        String phone = "137" + String.format("%08d", System.nanoTime() % 100000000);
        // A code is sent first. The code that the next request compares comes from StandIn.smsCode
        // for the same phone.
        post(PcSms.SendCodeRequest.newBuilder().setPhone(phone).build(), PcSms.SendCodeResponse.parser());
        post(PcSms.CompareVerificationCodeRequest.newBuilder().setPhone(phone).setCode(StandIn.smsCode(phone)).build(),
                PcSms.CompareVerificationCodeResponse.parser());
        // Real-name verification of the inviter with the phone checked just above.
        post(PcVerify.VerifyRequest.newBuilder().setBaseRequest(inviter.base()).setPhone(phone).setIdNumb("11010119900101123X")
                .setRealName("张三").build(), PcVerify.VerifyResponse.parser());
        // the invited friend recharges 300 yuan: a tenth of it is the bounty
        recharge(PayTestSupport.account(false, inviter.id), 30000, PcTypes.CoinsType.Coin);
        // The app starts only after all backend data exists, so the screens' first loads already
        // see the bounty.
        PayTestSupport.startSignedIn(inviter);

        InviteHomeActivity invite = Robolectric.buildActivity(InviteHomeActivity.class).setup().get();
        waitText(invite, R.id.vInviteAmount, "1人");
        // The friend's 30000 hundredths are 300 yuan, and a tenth of that is 3000 hundredths,
        // shown as "30.00".
        waitText(invite, R.id.vWithdrawTotalAmount, "30.00");
        invite.findViewById(R.id.vWithdraw).performClick();
        WithdrawActivity screen = opened(WithdrawActivity.class);
        waitText(screen, R.id.vWithdrawableCash, "30.00");

        ((EditText) screen.findViewById(R.id.vInput)).setText("40");
        // 40 is more than the 30.00 bounty balance.
        assertEquals(screen.getString(R.string.bigger_than_max_withdraw), text(screen, R.id.vErrorTips));
        ((EditText) screen.findViewById(R.id.vInput)).setText("5");
        // 5 is under this screen's minimum of 10 yuan, so the withdraw button stays disabled.
        assertEquals("单次提现不少于10元", text(screen, R.id.vErrorTips));
        assertFalse(screen.findViewById(R.id.vWithdraw).isEnabled());

        // Reuses the account and withdraw steps from WalletJobsTest, which include the wait for
        // the click throttle.
        WalletJobsTest.setAlipayAccount(screen);
        WalletJobsTest.withdraw(screen, "20");
        PayResultActivity result = opened(PayResultActivity.class);
        assertEquals("成功提现20.00元", text(result, R.id.vRechargeCoinsCount));
        // back on the invite page, the bounty left comes from the backend again
        shadowOf(invite).receiveResult(WithdrawActivity.newIntent(invite, 0, WithdrawActivity.DISTRIBUTION_TYPE), Activity.RESULT_OK, null);
        // 30.00 minus the 20.00 withdrawn leaves 10.00.
        waitText(invite, R.id.vWithdrawTotalAmount, "10.00");
    }
}
