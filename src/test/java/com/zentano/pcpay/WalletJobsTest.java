package com.zentano.pcpay;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.zentano.pcpay.coinslog.CoinsLogsActivity;
import com.zentano.pcpay.coinslog.CoinsLogsFragment;
import com.zentano.pcpay.rechargecenter.RechargeCenterActivity;
import com.zentano.pcpay.wallet.WalletActivity;
import com.zentano.pcpay.withdraw.SetAccountActivity;
import com.zentano.pcpay.withdraw.WithdrawActivity;
import com.zentano.pcproto.PcCoins;
import com.zentano.pcproto.PcRecharge;
import com.zentano.pcproto.PcTypes;
import com.zentano.pcuikit.widget.dialog.CommonDialog;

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
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The wallet of a seller and a buyer, withdraw to Alipay with its limits, and the paged logs. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp")
public class WalletJobsTest {

    /** A paid recharge of the given coins or diamonds (hundredths) for the account. */
    private static void recharge(PayTestSupport.Account a, long amount, PcTypes.CoinsType type) {
        StandIn.markOrderPaid(PayTestSupport.post(PcRecharge.NewRechargeWXOrderRequest.newBuilder().setBaseRequest(a.base())
                .setMoney(amount).setCoins(amount).setCoinsType(type).setClientOrderId("c" + System.nanoTime()).build(),
                PcRecharge.NewRechargeWXOrderResponse.parser()).getOrderId());
    }

    /** The next screen started of that class, opened. */
    private static <T extends Activity> T opened(final Class<T> cls) {
        final Intent[] found = new Intent[1];
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                    if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
                        found[0] = i;
                        return true;
                    }
                }
                return false;
            }
        });
        return Robolectric.buildActivity(cls, found[0]).setup().get();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void waitText(final Activity screen, final int id, final String expected) {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(screen, id).equals(expected);
            }
        });
    }

    /** Types the amount and clicks withdraw once the click throttle has passed. */
    private static void withdraw(WithdrawActivity screen, String amount) throws InterruptedException {
        ((EditText) screen.findViewById(R.id.vInput)).setText(amount);
        Thread.sleep(600);
        screen.findViewById(R.id.vWithdraw).performClick();
    }

    @Test
    public void sellerWithdrawsGiftIncomeToAlipayWithinTheLimitsAndEndsOnTheResultPage() throws Exception {
        PayTestSupport.Account seller = PayTestSupport.account(true);
        PayTestSupport.Account buyer = PayTestSupport.account(false);
        recharge(buyer, 20800, PcTypes.CoinsType.Diamond);
        PayTestSupport.post(PcCoins.TradeDiamondsRequest.newBuilder().setBaseRequest(buyer.base()).setToUserId(seller.id)
                .setGiftId(3).setNumber(40).setDiamonds(20800).build(), PcCoins.TradeDiamondsResponse.parser());
        PayTestSupport.startSignedIn(seller);

        WalletActivity wallet = Robolectric.buildActivity(WalletActivity.class).setup().get();
        waitText(wallet, R.id.vDiamonValue, "208.00");
        assertEquals("208.00", text(wallet, R.id.vDiamonWithdraw1));
        assertEquals("0.00", text(wallet, R.id.vDiamonWithdraw2));
        assertEquals("0.00", text(wallet, R.id.vCoinsValue));
        assertFalse("no coins income to withdraw", wallet.findViewById(R.id.vCoinsRecharge).isEnabled());
        wallet.findViewById(R.id.vDiamonRecharge).performClick();
        WithdrawActivity screen = opened(WithdrawActivity.class);
        waitText(screen, R.id.vMaxConvertRmb, "20.80");

        ((EditText) screen.findViewById(R.id.vInput)).setText("30");
        assertEquals(screen.getString(R.string.bigger_than_max_withdraw), text(screen, R.id.vErrorTips));
        ((EditText) screen.findViewById(R.id.vInput)).setText("0.5");
        assertEquals("单次提现不少于1元", text(screen, R.id.vErrorTips));
        assertFalse(screen.findViewById(R.id.vWithdraw).isEnabled());

        // the Alipay account comes from the account screen
        screen.findViewById(R.id.vInputAliPayAccount).performClick();
        SetAccountActivity account = opened(SetAccountActivity.class);
        ((EditText) account.findViewById(R.id.vAccount)).setText("13800138000");
        ((EditText) account.findViewById(R.id.vName)).setText("张三");
        account.findViewById(R.id.vFinish).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(account).getResultCode());
        shadowOf(screen).receiveResult(SetAccountActivity.newIntent(screen), Activity.RESULT_OK, shadowOf(account).getResultIntent());
        assertEquals("支付宝余额（张三）", text(screen, R.id.vWithDrawAccountName));

        // 5 yuan passes the screen's limit but not the backend's
        withdraw(screen, "5");
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
                    if (f instanceof CommonDialog && f.getView() != null) {
                        return true;
                    }
                }
                return false;
            }
        });
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (f instanceof CommonDialog) {
                assertEquals("不知名原因导致提现失败", ((TextView) f.getView().findViewById(R.id.vContent)).getText().toString());
            }
        }

        withdraw(screen, "20");
        PayResultActivity result = opened(PayResultActivity.class);
        assertEquals("成功提现20.00元", text(result, R.id.vRechargeCoinsCount));
        wallet = Robolectric.buildActivity(WalletActivity.class).setup().get();
        waitText(wallet, R.id.vDiamonValue, "8.00");
    }

    @Test
    public void buyerWalletLinksToRechargeAndTheLogPagesOnScroll() {
        PayTestSupport.Account buyer = PayTestSupport.account(false);
        for (int i = 0; i < 21; i++) {
            recharge(buyer, 100, PcTypes.CoinsType.Coin);
        }
        PayTestSupport.startSignedIn(buyer);
        WalletActivity wallet = Robolectric.buildActivity(WalletActivity.class).setup().get();
        waitText(wallet, R.id.vCoinsValue, "21.00");
        wallet.findViewById(R.id.vCoinsRecharge).performClick();
        opened(RechargeCenterActivity.class);

        wallet.findViewById(R.id.header_right).performClick();
        FragmentActivity logs = opened(CoinsLogsActivity.class);
        final RecyclerView[] list = new RecyclerView[1];
        for (Fragment f : logs.getSupportFragmentManager().getFragments()) {
            if (f instanceof CoinsLogsFragment && list[0] == null) {
                list[0] = f.getView().findViewById(R.id.vRecycler);
            }
        }
        // the first page: the month's header and 20 logs; the next comes when the end nears
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list[0].getAdapter() != null && list[0].getAdapter().getItemCount() == 21;
            }
        });
        list[0].scrollToPosition(20);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                list[0].measure(0, 0);
                list[0].layout(0, 0, 720, 1520);
                return list[0].getAdapter().getItemCount() == 22;
            }
        });
    }
}
