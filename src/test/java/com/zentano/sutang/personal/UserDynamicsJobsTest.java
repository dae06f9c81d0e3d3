/*
 * Gives a seller a single video, signs in as a viewer with SPAN_COUNT set to 1 so the home card
 * opens UserDetailActivity, and taps the one item in its dynamics list. It then checks that
 * UserDynamicsActivity shows the seller's nickname and that its pager has exactly one page. Each
 * activity is built from the intent its predecessor started.
 */
package com.zentano.sutang.personal;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.zentano.pccommon.utils.ConfigurationCenter;
import com.zentano.pcproto.PcLogin;
import com.zentano.pcproto.PcProfile;
import com.zentano.pcproto.PcTypes;
import com.zentano.sutang.R;
import com.zentano.sutang.ShellTestSupport;
import com.zentano.sutang.home.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import static com.zentano.sutang.ShellTestSupport.as;
import static com.zentano.sutang.ShellTestSupport.otherClient;
import static com.zentano.sutang.ShellTestSupport.shows;
import static com.zentano.sutang.ShellTestSupport.text;
import static com.zentano.sutang.ShellTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** A seller's video on the detail page opens the full-screen dynamics, which plays it. */
@RunWith(RobolectricTestRunner.class)
public class UserDynamicsJobsTest {
    @Test
    public void aVideoOnTheDetailPageOpensTheDynamicsFullScreen() {
        ShellTestSupport.startApp();
        // the device plays any video
        ShadowMediaPlayer.setMediaInfoProvider(s -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        PcLogin.SignupByWeiXinResponse s = ShellTestSupport.seller("有动态的");
        // The video and cover addresses are built on the sutang.oss.endpoint property.
        String base = System.getProperty("sutang.oss.endpoint");
        // One 720 by 1280 video of 5 seconds, so one item is expected in the dynamics list and one
        // page in the pager.
        otherClient("setvideo", PcProfile.SetVideoRequest.newBuilder().setBaseRequest(as(s)).addVideos(PcTypes.UserVideo.newBuilder()
                .setVideo(base + "/v/1.mp4").setCover(base + "/v/1.jpg").setWidth(720).setHeight(1280).setDuration(5)).build(),
                PcProfile.SetVideoResponse.class);
        ShellTestSupport.signIn("看动态的");
        ConfigurationCenter.SPAN_COUNT = 1;
        HomeActivity home = ShellTestSupport.home().get();
        View root = home.getWindow().getDecorView();
        waitUntil(shows(root, "有动态的"));
        View card = text(root, "有动态的");
        // Climbs to the card that is a direct child of the RecyclerView so the click reaches the
        // list item.
        while (!(card.getParent() instanceof RecyclerView)) {
            card = (View) card.getParent();
        }
        card.performClick();
        UserDetailActivity page = Robolectric.buildActivity(UserDetailActivity.class, ShellTestSupport.started(UserDetailActivity.class)).setup().get();
        // Waits until the list exists and holds exactly one child, the single video.
        waitUntil(() -> page.findViewById(R.id.vDynamicList) != null && ((RecyclerView) page.findViewById(R.id.vDynamicList)).getChildCount() == 1);
        ((RecyclerView) page.findViewById(R.id.vDynamicList)).getChildAt(0).performClick();

        Intent open = ShellTestSupport.started(UserDynamicsActivity.class);
        assertNotNull(open);
        UserDynamicsActivity dynamics = Robolectric.buildActivity(UserDynamicsActivity.class, open).setup().get();
        waitUntil(shows(dynamics.getWindow().getDecorView(), "有动态的"));
        // One video set, so the pager's adapter must report one page.
        assertEquals(1, ((ViewPager) dynamics.findViewById(R.id.vPager)).getAdapter().getCount());
    }
}
