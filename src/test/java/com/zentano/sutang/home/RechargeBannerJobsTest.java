/*
 * Drives the recharge banner on a signed-in buyer's home screen. The test waits for the banner
 * view to become visible and clicks it, expecting RechargeCenterActivity to have been started. It
 * then clicks the close control and expects the banner to be GONE.
 */
package com.zentano.sutang.home;

import android.view.View;

import com.zentano.pcpay.rechargecenter.RechargeCenterActivity;
import com.zentano.sutang.R;
import com.zentano.sutang.ShellTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** The home recharge-activity banner: offered to a user who never recharged, opens the recharge centre, closes. */
@RunWith(RobolectricTestRunner.class)
public class RechargeBannerJobsTest {

    @Test
    public void bannerOpensTheRechargeCentreAndCloses() {
        ShellTestSupport.startApp();
        ShellTestSupport.signIn("没充过值的");
        HomeActivity home = ShellTestSupport.home().get();
        final View banner = home.findViewById(R.id.vActivityIcon);
        // The banner is polled rather than asserted at once, because the click below only means
        // something after the banner shows.
        ShellTestSupport.waitUntil(() -> banner.getVisibility() == View.VISIBLE);

        banner.performClick();
        assertNotNull(ShellTestSupport.started(RechargeCenterActivity.class));
        home.findViewById(R.id.vCloseActivity).performClick();
        assertEquals(View.GONE, banner.getVisibility());
    }
}
