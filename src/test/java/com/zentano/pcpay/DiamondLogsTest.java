/*
 * Checks the diamonds tab of the coins log, which loads a page at a time. A buyer recharges
 * exactly 21 × 520 diamonds and sends 21 single gifts of 520 to a seller, so the log holds 21
 * gifts after the recharge. The first page shows the month header and 20 gifts, 21 rows in all.
 * Scrolling to the end then loads the last gift and the recharge, making 23 rows. Adapter
 * insertions are recorded between the two loads, to check that the second page reaches the list as
 * rows added at its end. The row helper binds a fresh view holder to read a row's text.
 */
package com.zentano.pcpay;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.zentano.pcpay.coinslog.CoinsLogsActivity;
import com.zentano.pcpay.coinslog.CoinsLogsFragment;
import com.zentano.pcpay.wallet.WalletActivity;
import com.zentano.pcproto.PcCoins;
import com.zentano.pcproto.PcTypes;
import com.zentano.sutang.ShellTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.Callable;

import static com.zentano.pcpay.PayTestSupport.opened;
import static com.zentano.pcpay.PayTestSupport.post;
import static com.zentano.pcpay.PayTestSupport.recharge;
import static com.zentano.pcpay.PayTestSupport.waitText;
import static com.zentano.pcpay.PayTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;

/** The diamonds tab of the coins log: gifts sent, a page at a time. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp")
public class DiamondLogsTest {

    @Test
    public void sentGiftsPageInTheDiamondsTab() {
        PayTestSupport.Account seller = PayTestSupport.account(true);
        PayTestSupport.Account buyer = PayTestSupport.account(false);
        // 21 × 520 = 10920, exactly what the 21 gifts cost, so the balance ends at 0.00.
        recharge(buyer, 21 * 520, PcTypes.CoinsType.Diamond);
        // One request per gift, so that each gift is a log entry of its own.
        for (int i = 0; i < 21; i++) {
            post(PcCoins.TradeDiamondsRequest.newBuilder().setBaseRequest(buyer.base()).setToUserId(seller.id)
                    .setGiftId(3).setNumber(1).setDiamonds(520).build(), PcCoins.TradeDiamondsResponse.parser());
        }
        PayTestSupport.startSignedIn(buyer);
        WalletActivity wallet = Robolectric.buildActivity(WalletActivity.class).setup().get();
        // Waiting for 0.00 shows both that the wallet has loaded and that every trade was spent.
        waitText(wallet, R.id.vDiamonValue, "0.00");
        wallet.findViewById(R.id.header_right).performClick();
        FragmentActivity logs = opened(CoinsLogsActivity.class);
        ((ViewPager) logs.findViewById(R.id.vPager)).setCurrentItem(1);

        // A one-element array, so the anonymous Callable can store the list it finds.
        final RecyclerView[] list = new RecyclerView[1];
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Fragment f : logs.getSupportFragmentManager().getFragments()) {
                    // The pager may hold more than one log fragment. The one taken is the fragment
                    // whose coins_type argument is 1 and whose view exists.
                    if (f instanceof CoinsLogsFragment && f.getArguments().getInt("coins_type") == 1 && f.getView() != null) {
                        list[0] = f.getView().findViewById(R.id.vRecycler);
                    }
                }
                // 21 rows means the month header plus the first 20 gifts.
                return list[0] != null && list[0].getAdapter() != null && list[0].getAdapter().getItemCount() == 21;
            }
        });
        // the month's header and the 20 newest gifts; near the end the next page brings the last gift and the recharge
        int[] inserted = ShellTestSupport.insertions(list[0].getAdapter());
        // Position 20 is the last row of the first page.
        list[0].scrollToPosition(20);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Robolectric runs no layout pass by itself. Measuring and laying out the list at
                // a fixed size on each poll lets the scroll reach the end, so that the next page
                // is asked for.
                list[0].measure(0, 0);
                list[0].layout(0, 0, 720, 1520);
                // 23 rows means 21 plus the last gift and the recharge.
                return list[0].getAdapter().getItemCount() == 23;
            }
        });
        // Row 21 is the 21st gift, shown as sent.
        assertEquals("送出", ((TextView) row(list[0], 21).findViewById(R.id.vCallText)).getText().toString());
        // Row 22 is the recharge, which was made as a WeChat order.
        assertEquals(logs.getString(R.string.recharge_wx), ((TextView) row(list[0], 22).findViewById(R.id.vRechargeText)).getText().toString());
        assertEquals(21, inserted[0]);
        assertEquals(2, inserted[1]);
    }

    /** The row the list shows at that position. */
    private static android.view.View row(RecyclerView list, int position) {
        // Builds and binds a new holder instead of reading the list's children, so the check does
        // not depend on which rows the layout attached.
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(position));
        list.getAdapter().bindViewHolder(holder, position);
        return holder.itemView;
    }
}
