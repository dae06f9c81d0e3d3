/*
 * Opens a seller's page from home's 新秀 list as a signed-in viewer. With SPAN_COUNT set to 2, a
 * card opens PersonalActivity, which sends the seller's greeting and has a chat button; with
 * SPAN_COUNT set to 1, it opens UserDetailActivity. Each test first creates the seller, then signs
 * in, then sets the public static SPAN_COUNT before openFromHomeList builds home. openFromHomeList
 * walks the home list, and greeted reads the viewer's updates through a separate client.
 */
package com.zentano.sutang.personal;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.zentano.pccommon.utils.ConfigurationCenter;
import com.zentano.pcproto.PcLogin;
import com.zentano.pcproto.PcMsg;
import com.zentano.pcproto.PcProfile;
import com.zentano.pcuser.PcUserManager;
import com.zentano.pcyinboentity.entity.UserEntity;
import com.zentano.sutang.R;
import com.zentano.sutang.ShellTestSupport;
import com.zentano.sutang.home.HomeActivity;
import com.zentano.sutang.msgdetail.MsgDetailActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.zentano.sutang.ShellTestSupport.as;
import static com.zentano.sutang.ShellTestSupport.otherClient;
import static com.zentano.sutang.ShellTestSupport.seller;
import static com.zentano.sutang.ShellTestSupport.shows;
import static com.zentano.sutang.ShellTestSupport.text;
import static com.zentano.sutang.ShellTestSupport.waitUntil;
import static org.junit.Assert.assertNotNull;

/** A seller's page from the home list: details, the greeting it sends, chat from it. */
@RunWith(RobolectricTestRunner.class)
public class PersonalJobsTest {
    @Before
    public void app() {
        ShellTestSupport.startApp();
    }

    private static boolean greeted(long me, String text) {
        UserEntity u = PcUserManager.getInstance().getCurrentUser();
        // otherDevice pairs the viewer's id with the current user's token, so the separate client
        // fetches the viewer's own updates.
        PcMsg.GetUpdatesResponse r = otherClient("getupdates", PcMsg.GetUpdatesRequest.newBuilder()
                .setBaseRequest(ShellTestSupport.otherDevice(me, u.token)).setCount(100).build(), PcMsg.GetUpdatesResponse.class);
        for (PcMsg.Update up : r.getUpdatesList()) {
            // Returns at the first update whose UTF-8 data holds the text; false if none of up to
            // 100 updates does.
            if (up.getData().toStringUtf8().contains(text)) {
                return true;
            }
        }
        return false;
    }

    private <T extends Activity> T openFromHomeList(String nickname, Class<T> page) {
        HomeActivity home = ShellTestSupport.home().get();
        View root = home.getWindow().getDecorView();
        // the newest sellers come first on the 新秀 page, which loads when it is shown
        waitUntil(shows(root, "新秀"));
        text(root, "新秀").performClick();
        waitUntil(shows(root, nickname));
        View card = text(root, nickname);
        // Climbs to the direct child of the RecyclerView, the card that takes the click.
        while (!(card.getParent() instanceof android.support.v7.widget.RecyclerView)) {
            card = (View) card.getParent();
        }
        card.performClick();
        Intent intent = ShellTestSupport.started(page);
        // A null intent means the click opened a different page than the one asked for.
        assertNotNull(intent);
        return Robolectric.buildActivity(page, intent).setup().get();
    }

    @Test
    public void aSellersPageShowsDetailsSendsTheGreetingAndOpensChat() {
        PcLogin.SignupByWeiXinResponse s = seller("页主");
        // The greeting is stored with the seller's own credentials, before the viewer exists.
        otherClient("setgreetingmsg", PcProfile.SetGreetingMsgRequest.newBuilder().setBaseRequest(as(s))
                .setGreetingMsg("欢迎来看我").build(), PcProfile.SetGreetingMsgResponse.class);
        final long me = ShellTestSupport.signIn("访客");
        // With 2 the card opens PersonalActivity.
        ConfigurationCenter.SPAN_COUNT = 2;
        PersonalActivity page = openFromHomeList("页主", PersonalActivity.class);
        waitUntil(shows(page.getWindow().getDecorView(), "页主"));
        // the greeting goes 3 to 5 s after the page opens
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        waitUntil(() -> greeted(me, "欢迎来看我"));

        page.findViewById(R.id.vChat).performClick();
        waitUntil(() -> ShellTestSupport.started(MsgDetailActivity.class) != null);
    }

    @Test
    public void spanCountOneOpensTheUserDetailPage() {
        seller("详情页主");
        ShellTestSupport.signIn("看详情");
        // With 1 the card opens UserDetailActivity instead.
        ConfigurationCenter.SPAN_COUNT = 1;
        UserDetailActivity page = openFromHomeList("详情页主", UserDetailActivity.class);
        waitUntil(shows(page.getWindow().getDecorView(), "详情页主"));
    }
}
