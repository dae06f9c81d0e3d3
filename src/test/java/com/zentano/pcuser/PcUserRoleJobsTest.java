package com.zentano.pcuser;

import com.zentano.pclogin.LoginTestSupport;
import com.zentano.pcproto.PcProfile;
import com.zentano.sutang.splash.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.zentano.pclogin.LoginTestSupport.otherClient;
import static com.zentano.pclogin.LoginTestSupport.otherDevice;
import static com.zentano.sutang.ShellTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** A buyer made a seller on the backend is a seller once the app starts again (its role refreshed). */
@RunWith(RobolectricTestRunner.class)
public class PcUserRoleJobsTest {

    @Test
    public void theNextStartRefreshesTheStoredUsersRole() {
        LoginTestSupport.startApp();
        long userId = LoginTestSupport.signIn("role" + System.nanoTime());
        otherClient("applybeseller", PcProfile.ApplyBeSellerRequest.newBuilder()
                .setBaseRequest(otherDevice(userId, PcUserManager.getInstance().getCurrentUser().token)).build(),
                PcProfile.ApplyBeSellerResponse.class);
        assertFalse(PcUserManager.getInstance().getCurrentUser().isSeller());

        // the launcher screen again: the stored user (a buyer in the app's database) is current, then its role is asked
        Robolectric.buildActivity(SplashActivity.class).setup();
        waitUntil(() -> PcUserManager.getInstance().getCurrentUser().isSeller());
        assertEquals(userId, PcUserManager.getInstance().getCurrentUser().userId);
    }
}
