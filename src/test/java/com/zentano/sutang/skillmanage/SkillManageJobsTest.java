/*
 * Signs a user in and makes them a seller through applybeseller, setting role 1 on the cached
 * user. It reads the first service's price from the backend and opens the management screen. It
 * picks the second price of the first service and confirms. It then polls the backend until the
 * price differs from the one read before.
 */
package com.zentano.sutang.skillmanage;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.zentano.pccommon.utils.ApiUtil;
import com.zentano.pcproto.PcProfile;
import com.zentano.pcuser.PcUserManager;
import com.zentano.sutang.R;
import com.zentano.sutang.ShellTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;

/** A seller changes a service's price. */
@RunWith(RobolectricTestRunner.class)
public class SkillManageJobsTest {

    @Before
    public void app() {
        ShellTestSupport.startApp();
        ShellTestSupport.signIn("主播");
        ShellTestSupport.otherClient("applybeseller", PcProfile.ApplyBeSellerRequest.newBuilder()
                .setBaseRequest(ApiUtil.getBaseRequest()).build(), PcProfile.ApplyBeSellerResponse.class);
        // Role 1 is set on the cached user alongside the backend request.
        PcUserManager.getInstance().getCurrentUser().role = 1;
    }

    /**
     * Price of the first service as the backend reports it. With no services, getServices(0)
     * throws IndexOutOfBoundsException.
     */
    static int price() {
        return ShellTestSupport.otherClient("getuserservices", PcProfile.GetUserServicesRequest.newBuilder()
                .setBaseRequest(ApiUtil.getBaseRequest()).build(), PcProfile.GetUserServicesResponse.class)
                .getServices(0).getPrice().getPrice();
    }

    @Test
    public void sellerPicksAnotherPrice() {
        final int before = price();
        final SkillManageActivity manage = Robolectric.buildActivity(SkillManageActivity.class).setup().get();
        final RecyclerView list = manage.findViewById(R.id.vSkillList);
        ShellTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Measuring and laying out on each poll makes the RecyclerView create rows once
                // its data arrives.
                list.measure(0, 0);
                list.layout(0, 0, 1080, 1920);
                // More than one price row is required because index 1 is used below.
                return list.getChildCount() > 0 && ((RecyclerView) list.getChildAt(0).findViewById(R.id.vPriceList)).getChildCount() > 1;
            }
        });
        RecyclerView prices = list.getChildAt(0).findViewById(R.id.vPriceList);
        // The second row is checked to read 40 金币/ 分钟 before it is chosen.
        assertEquals("40 金币/ 分钟", ((TextView) prices.getChildAt(1).findViewById(R.id.vPrice)).getText().toString());
        prices.getChildAt(1).performClick();
        manage.findViewById(R.id.vFinish).performClick();
        ShellTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Any change from the earlier price counts; no specific new value is checked.
                return price() != before;
            }
        });
    }
}
