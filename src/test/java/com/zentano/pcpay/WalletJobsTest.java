/*
 * Tests two wallet jobs, and its two helpers are shared with BountyWithdrawTest. A seller receives
 * 40 gifts worth 20800 diamonds and withdraws part of that income to Alipay. The withdraw screen's
 * limits, an amount the backend refuses, and a successful withdrawal are checked, and the wallet
 * then shows what is left. A buyer with 21 coin recharges follows the wallet's link to the
 * recharge centre. The buyer's coin log loads its second page on scrolling, and its adapter still
 * adds a coin page that comes with an empty diamond list.
 */
package com.zentano.pcpay;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.zentano.pcpay.coinslog.CoinsLogsActivity;
import com.zentano.pcpay.coinslog.CoinsLogsAdapter;
import com.zentano.pcpay.coinslog.CoinsLogsFragment;
import com.zentano.pcpay.rechargecenter.RechargeCenterActivity;
import com.zentano.pcpay.wallet.WalletActivity;
import com.zentano.pcpay.withdraw.SetAccountActivity;
import com.zentano.pcpay.withdraw.WithdrawActivity;
import com.zentano.pcproto.PcCoins;
import com.zentano.pcproto.PcTypes;
import com.zentano.pcuikit.widget.dialog.CommonDialog;
import com.zentano.sutang.ShellTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static com.zentano.pcpay.PayTestSupport.opened;
import static com.zentano.pcpay.PayTestSupport.recharge;
import static com.zentano.pcpay.PayTestSupport.text;
import static com.zentano.pcpay.PayTestSupport.waitText;
import static com.zentano.pcpay.PayTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The wallet of a seller and a buyer, withdraw to Alipay with its limits, and the paged logs. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp")
public class WalletJobsTest {

    /** Types the amount and clicks withdraw once the click throttle has passed. */
    static void withdraw(WithdrawActivity screen, String amount) throws InterruptedException {
        ((EditText) screen.findViewById(R.id.vInput)).setText(amount);
        // Waits 600 ms in real time so that the click is not dropped by the throttle.
        Thread.sleep(600);
        screen.findViewById(R.id.vWithdraw).performClick();
    }

    /** Fills the Alipay account on the account screen that the withdraw screen opens. */
    static void setAlipayAccount(WithdrawActivity screen) {
        screen.findViewById(R.id.vInputAliPayAccount).performClick();
        // The account screen is built from the intent that the withdraw screen started.
        SetAccountActivity account = opened(SetAccountActivity.class);
        ((EditText) account.findViewById(R.id.vAccount)).setText("13800138000");
        ((EditText) account.findViewById(R.id.vName)).setText("张三");
        account.findViewById(R.id.vFinish).performClick();
        // The account screen must have finished with RESULT_OK before its result is handed over.
        assertEquals(Activity.RESULT_OK, shadowOf(account).getResultCode());
        // Robolectric finds the request code by matching the intent, so an intent equal to the one
        // the screen started is passed along with the account screen's result data.
        shadowOf(screen).receiveResult(SetAccountActivity.newIntent(screen), Activity.RESULT_OK, shadowOf(account).getResultIntent());
    }

    @Test
    public void sellerWithdrawsGiftIncomeToAlipayWithinTheLimitsAndEndsOnTheResultPage() throws Exception {
        PayTestSupport.Account seller = PayTestSupport.account(true);
        PayTestSupport.Account buyer = PayTestSupport.account(false);
        // 20800 hundredths of diamonds, which is 208.00. All of it is spent on the single trade
        // below.
        recharge(buyer, 20800, PcTypes.CoinsType.Diamond);
        // One trade of 40 gifts, totalling the whole 20800.
        PayTestSupport.post(PcCoins.TradeDiamondsRequest.newBuilder().setBaseRequest(buyer.base()).setToUserId(seller.id)
                .setGiftId(3).setNumber(40).setDiamonds(20800).build(), PcCoins.TradeDiamondsResponse.parser());
        PayTestSupport.startSignedIn(seller);

        WalletActivity wallet = Robolectric.buildActivity(WalletActivity.class).setup().get();
        waitText(wallet, R.id.vDiamonValue, "208.00");
        assertEquals("208.00", text(wallet, R.id.vDiamonWithdraw1));
        assertEquals("0.00", text(wallet, R.id.vDiamonWithdraw2));
        assertEquals("0.00", text(wallet, R.id.vCoinsValue));
        // The seller has no coins income, so its withdraw button is disabled.
        assertFalse("no coins income to withdraw", wallet.findViewById(R.id.vCoinsRecharge).isEnabled());
        wallet.findViewById(R.id.vDiamonRecharge).performClick();
        WithdrawActivity screen = opened(WithdrawActivity.class);
        // 20.80 yuan is a tenth of the 208.00 diamond income.
        waitText(screen, R.id.vMaxConvertRmb, "20.80");

        ((EditText) screen.findViewById(R.id.vInput)).setText("30");
        // 30 is more than the 20.80 maximum.
        assertEquals(screen.getString(R.string.bigger_than_max_withdraw), text(screen, R.id.vErrorTips));
        ((EditText) screen.findViewById(R.id.vInput)).setText("0.5");
        // 0.5 is under this screen's minimum of 1 yuan. The bounty screen's minimum is 10 yuan.
        assertEquals("单次提现不少于1元", text(screen, R.id.vErrorTips));
        assertFalse(screen.findViewById(R.id.vWithdraw).isEnabled());

        // the Alipay account comes from the account screen
        setAlipayAccount(screen);
        // The screen now shows the name entered on the account screen.
        assertEquals("支付宝余额（张三）", text(screen, R.id.vWithDrawAccountName));

        // 5 yuan passes the screen's limit but not the backend's
        withdraw(screen, "5");
        // The backend's refusal appears as a CommonDialog fragment, and the test waits until it
        // has a view.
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

        // 20 yuan is within both the screen's limits and the backend's.
        withdraw(screen, "20");
        PayResultActivity result = opened(PayResultActivity.class);
        assertEquals("成功提现20.00元", text(result, R.id.vRechargeCoinsCount));
        // A new wallet screen loads the balance again. 208.00 minus 200.00 for 20 yuan, at the
        // tenth seen above, leaves 8.00.
        wallet = Robolectric.buildActivity(WalletActivity.class).setup().get();
        waitText(wallet, R.id.vDiamonValue, "8.00");
    }

    @Test
    public void buyerWalletLinksToRechargeAndTheLogPagesOnScroll() {
        PayTestSupport.Account buyer = PayTestSupport.account(false);
        // 21 recharges of 100 make 21.00 and 21 log entries, one more than the first page shows.
        for (int i = 0; i < 21; i++) {
            recharge(buyer, 100, PcTypes.CoinsType.Coin);
        }
        PayTestSupport.startSignedIn(buyer);
        WalletActivity wallet = Robolectric.buildActivity(WalletActivity.class).setup().get();
        waitText(wallet, R.id.vCoinsValue, "21.00");
        wallet.findViewById(R.id.vCoinsRecharge).performClick();
        // Only checks that the recharge centre was started.
        opened(RechargeCenterActivity.class);

        wallet.findViewById(R.id.header_right).performClick();
        FragmentActivity logs = opened(CoinsLogsActivity.class);
        final RecyclerView[] list = new RecyclerView[1];
        for (Fragment f : logs.getSupportFragmentManager().getFragments()) {
            // Keeps the first log fragment found.
            if (f instanceof CoinsLogsFragment && list[0] == null) {
                list[0] = f.getView().findViewById(R.id.vRecycler);
            }
        }
        // the first page: the month's header and 20 logs; the next comes when the end nears
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // 21 rows means the month header plus the first 20 logs.
                return list[0].getAdapter() != null && list[0].getAdapter().getItemCount() == 21;
            }
        });
        int[] inserted = ShellTestSupport.insertions(list[0].getAdapter());
        // The scroll only takes effect through the measure and layout repeated in the wait below.
        list[0].scrollToPosition(20);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                list[0].measure(0, 0);
                list[0].layout(0, 0, 720, 1520);
                // 22 rows means the 21st log has been added.
                return list[0].getAdapter().getItemCount() == 22;
            }
        });
        // the list hears of the further log as a row added at its end
        assertEquals(21, inserted[0]);
        assertEquals(1, inserted[1]);

        // a coin page that comes with an empty diamond list is still added
        List<PcTypes.CoinsLogItem> more = new ArrayList<>();
        // An item that sets only its order id is enough to count as a row.
        more.add(PcTypes.CoinsLogItem.newBuilder().setOrderId("one more").build());
        ((CoinsLogsAdapter) list[0].getAdapter()).addCoinsLogs(more, new ArrayList<PcTypes.DiamondsLogItem>(), null);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // 23 rows means the one coin item was added despite the empty diamond list.
                return list[0].getAdapter().getItemCount() == 23;
            }
        });
    }
}
