/*
 * Runs three recharge flows through the recharge centre and the fast-recharge sheet, where the
 * backend's order state decides the outcome. The local helpers find screens by draining
 * Robolectric's record of started intents. They also wait for the three packages and confirm one,
 * read the text of the dialog fragment tagged "pay", and read the balance through the pay manager.
 * The WeChat test reads the pay request sent to WeChat, marks that order paid, and feeds WeChat's
 * answer back. The other two tests check the message shown when WeChat cannot pay, and a
 * fast-sheet Alipay payment that the SDK reports as paid while the order stays unpaid.
 */
package com.zentano.pcpay;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.zentano.paybase.PayManager;
import com.zentano.pcpay.fastrecharge.FastRechargeDialogActivity;
import com.zentano.pcpay.rechargecenter.RechargeCenterActivity;
import com.zentano.sutang.wxapi.WXPayEntryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.Callable;

import standin.backend.StandIn;

import static com.zentano.pcpay.PayTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Recharge from the centre and the fast sheet by WeChat Pay and Alipay: the backend's order state
 * decides, whatever the pay SDK answers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp")
public class PayJobsTest {

    /** The next screen started whose class name begins so; earlier ones are passed over. */
    private static Intent started(final String name) {
        // A one-element array, because the anonymous Callable cannot assign a local variable.
        final Intent[] found = new Intent[1];
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Each intent taken here is used up, matching or not, so a later call can never
                // return a screen that started before this one.
                for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                    // Intents with no component are passed over. The match is a prefix of the full
                    // class name, which lets "com.tencent.mm" catch any WeChat screen.
                    if (i.getComponent() != null && i.getComponent().getClassName().startsWith(name)) {
                        found[0] = i;
                        return true;
                    }
                }
                return false;
            }
        });
        return found[0];
    }

    private static <T extends Activity> T opened(Class<T> cls) {
        // The screen is built from the intent that started it, so it gets that intent's extras.
        return Robolectric.buildActivity(cls, started(cls.getName())).setup().get();
    }

    /** Waits for the packages, picks the pay type and confirms the selected package. */
    private static void confirm(final AppCompatActivity screen, int payType) {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                RecyclerView.Adapter<?> a = ((RecyclerView) screen.findViewById(R.id.vRecycler)).getAdapter();
                // Three items means the packages have loaded. Until then, confirming would have
                // nothing selected.
                return a != null && a.getItemCount() == 3;
            }
        });
        // payType is the view id of a pay option, such as R.id.vWxPay or R.id.vAliPay.
        screen.findViewById(payType).performClick();
        // The failure message carries the list's height, as a clue when confirm stays disabled.
        assertTrue("list height " + screen.findViewById(R.id.vRecycler).getHeight(), screen.findViewById(R.id.vConfirm).isEnabled());
        screen.findViewById(R.id.vConfirm).performClick();
    }

    private static String dialogText(final AppCompatActivity screen) {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The pay dialog is found by its fragment tag, and the test waits until that
                // fragment has a view to read.
                Fragment f = screen.getSupportFragmentManager().findFragmentByTag("pay");
                return f != null && f.getView() != null;
            }
        });
        return ((TextView) screen.getSupportFragmentManager().findFragmentByTag("pay").getView()
                .findViewById(R.id.vContent)).getText().toString();
    }

    private static long coins() {
        // blockingFirst blocks until the first balance arrives, so the result reflects the backend
        // at that moment.
        return PayManager.getDefault().getRechargeInterface().asyncCheckBalance().blockingFirst().getRecharge();
    }

    @Test
    public void rechargeCentreByWeChatEndsOnResultPageWithCoinsOnceTheOrderIsPaid() {
        PayTestSupport.startSignedIn(PayTestSupport.account(false));
        // Must come after startSignedIn, which installs WeChat with version 0. This call puts in a
        // non-zero version in its place.
        PayTestSupport.installWeChat(0x27000D00);
        // A blank FragmentActivity serves as the caller that the manager opens the centre from.
        PcPayManager.getInstance().openRechargeCenter(Robolectric.buildActivity(FragmentActivity.class).setup().get());
        RechargeCenterActivity centre = opened(RechargeCenterActivity.class);
        confirm(centre, R.id.vWxPay);

        // WeChat gets the pay request; the payment platform marks the order paid, WeChat answers
        PayReq req = new PayReq();
        // The pay request is read back from the intent that was started toward WeChat, to get its
        // prepay id.
        req.fromBundle(started("com.tencent.mm").getExtras());
        // The order is paid on the backend before WeChat answers, because the backend's order
        // state is what the app goes by.
        StandIn.markOrderPaid(req.prepayId);
        // errCode 0 is WeChat's answer for this payment, delivered to the app's pay entry screen.
        Robolectric.buildActivity(WXPayEntryActivity.class, PayTestSupport.weChatPayAnswer(req.prepayId, 0)).setup();

        PayResultActivity result = opened(PayResultActivity.class);
        // A rechargeResult of 0 is expected; the default of -1 would mean the extra is missing.
        assertEquals(0, result.getIntent().getIntExtra("rechargeResult", -1));
        assertEquals(6000, coins());
    }

    @Test
    public void weChatThatCannotPayShowsItsMessage() {
        PayTestSupport.startSignedIn(PayTestSupport.account(false));
        // WeChat is left at the version 0 that startSignedIn installed, which is too old to pay.
        PcPayManager.getInstance().openRechargeCenter(Robolectric.buildActivity(FragmentActivity.class).setup().get());
        RechargeCenterActivity centre = opened(RechargeCenterActivity.class);
        confirm(centre, R.id.vWxPay);
        assertEquals("请先安装微信再支付", dialogText(centre));
    }

    @Test
    public void fastSheetByAlipayAnsweringPaidForAnUnpaidOrderEndsInCancelWithoutCoins() {
        PayTestSupport.startSignedIn(PayTestSupport.account(false));
        PcPayManager.getInstance().openFastRecharge(Robolectric.buildActivity(FragmentActivity.class).setup().get());
        FastRechargeDialogActivity sheet = opened(FastRechargeDialogActivity.class);
        // The Alipay SDK is set to answer paid, while the order is never marked paid on the
        // backend.
        PayTask.setNextResultStatus(PayTask.STATUS_PAID);
        confirm(sheet, R.id.vAliPay);
        assertEquals(sheet.getString(R.string.user_cancel_recharge), dialogText(sheet));
        // Drains every screen started since, and none of them may be the result page.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            assertNotEquals(PayResultActivity.class.getName(), i.getComponent().getClassName());
        }
        // No coins are credited, whatever the SDK answered.
        assertEquals(0, coins());
    }
}
