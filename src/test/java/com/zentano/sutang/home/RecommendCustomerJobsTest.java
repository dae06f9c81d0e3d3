package com.zentano.sutang.home;

import android.view.View;

import com.zentano.pcproto.PcProfile;
import com.zentano.pcuser.PcUserManager;
import com.zentano.pcyinboentity.entity.UserEntity;
import com.zentano.sutang.R;
import com.zentano.sutang.ShellTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.zentano.sutang.ShellTestSupport.otherClient;
import static com.zentano.sutang.ShellTestSupport.shows;
import static com.zentano.sutang.ShellTestSupport.waitUntil;

/** A buyer who becomes a seller: home switches to the recommended customers (rich and new pages). */
@RunWith(RobolectricTestRunner.class)
public class RecommendCustomerJobsTest {
    @Test
    public void aNewSellerSeesTheRecommendedCustomers() {
        ShellTestSupport.startApp();
        ShellTestSupport.otherUser("c" + System.nanoTime(), "新来的客人");
        ShellTestSupport.signIn("转成卖家");
        HomeActivity home = ShellTestSupport.home().get();
        View root = home.getWindow().getDecorView();
        UserEntity me = PcUserManager.getInstance().getCurrentUser();
        // the become-seller push refreshes the home
        otherClient("applybeseller", PcProfile.ApplyBeSellerRequest.newBuilder()
                .setBaseRequest(ShellTestSupport.otherDevice(me.userId, me.token)).build(), PcProfile.ApplyBeSellerResponse.class);
        waitUntil(() -> home.findViewById(R.id.vSellerHeadLayout).getVisibility() == View.VISIBLE);
        waitUntil(shows(root, "土豪"));
        waitUntil(shows(root, "新来的客人"));
    }
}
