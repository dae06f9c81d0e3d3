/*
 * Tests how the home screen reacts to an upgrade offer set through Beta.setUpgradeInfo. Every test
 * calls offer before building HomeActivity, and the After method clears the offer. Type 1 must dot
 * the Me tab and open the "upgrade" dialog only on a Message tab click, and a version code of 20
 * must leave the dot hidden. Type 2 must open the "forceUpgrade" dialog by itself. The last test
 * serves the apk from a local HttpServer that sends no length and stalls midway, so progress and
 * the install button can be checked in order.
 */
package com.zentano.sutang.upgrade;

import android.support.v4.app.DialogFragment;
import android.view.View;

import com.tencent.bugly.beta.Beta;
import com.tencent.bugly.beta.UpgradeInfo;
import com.sun.net.httpserver.HttpServer;
import com.zentano.sutang.R;
import com.zentano.sutang.ShellTestSupport;
import com.zentano.sutang.home.HomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;

import static com.zentano.sutang.ShellTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** In-app upgrade through the Bugly upgrade info: normal on the Message tab, forced at once. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeJobsTest {
    @Before
    public void app() {
        ShellTestSupport.startApp();
    }

    @After
    public void noUpgrade() {
        // After runs even when a test fails, so a static offer never reaches the next test.
        Beta.setUpgradeInfo(null);
    }

    private static void offer(int upgradeType) {
        // 100000 is the version code that the tests treat as newer than the installed app.
        offer(upgradeType, 100000);
    }

    private static void offer(int upgradeType, int versionCode) {
        UpgradeInfo info = new UpgradeInfo();
        info.versionCode = versionCode;
        info.versionName = "9.9.9";
        info.newFeature = "新功能";
        info.upgradeType = upgradeType;
        info.apkUrl = "http://127.0.0.1:1/new.apk";
        Beta.setUpgradeInfo(info);
    }

    @Test
    public void aNormalUpgradeDotsMeAndOffersItOnTheMessageTab() {
        offer(1);
        final HomeActivity home = ShellTestSupport.home().get();
        assertEquals(View.VISIBLE, home.findViewById(R.id.vNavMe).findViewById(R.id.vMessageTip).getVisibility());
        assertNull(home.getSupportFragmentManager().findFragmentByTag("forceUpgrade"));
        home.findViewById(R.id.vNavMessage).performClick();
        waitUntil(() -> home.getSupportFragmentManager().findFragmentByTag("upgrade") != null);
    }

    @Test
    public void anOfferBelowTheInstalledVersionIsNotNew() {
        offer(1, 20);
        HomeActivity home = ShellTestSupport.home().get();
        // INVISIBLE rather than GONE is what the dot is expected to take when there is no new
        // version.
        assertEquals(View.INVISIBLE, home.findViewById(R.id.vNavMe).findViewById(R.id.vMessageTip).getVisibility());
    }

    @Test
    public void aForcedUpgradeIsOfferedAtOnce() {
        offer(2);
        final HomeActivity home = ShellTestSupport.home().get();
        waitUntil(() -> home.getSupportFragmentManager().findFragmentByTag("forceUpgrade") != null);
    }

    /** The apk's server gives no length: the download shows its progress and ends at install. */
    @Test
    public void aDownloadOfUnknownLengthEndsAtInstall() throws Exception {
        // The handler waits on this latch after the first 4096 bytes, which holds the download
        // mid-way while the test looks at its progress.
        final CountDownLatch rest = new CountDownLatch(1);
        // Port 0 lets the system pick a free port; it is read back from the bound address when the
        // apk address is set.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/new.apk", exchange -> {
            // A response length of 0 makes the JDK server send chunked data with no
            // Content-Length, so the client cannot know the size.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(new byte[4096]);
            // Flushing pushes the first 4096 bytes out before the handler blocks, so the client
            // has something to save.
            exchange.getResponseBody().flush();
            try {
                rest.await();
            } catch (InterruptedException e) {
                // The interrupt flag is restored, and the second write still runs.
                Thread.currentThread().interrupt();
            }
            exchange.getResponseBody().write(new byte[4096]);
            exchange.close();
        });
        server.start();
        try {
            offer(2);
            // The offer's apk address is replaced with one that points at the local server's
            // chosen port.
            Beta.getUpgradeInfo().apkUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/new.apk";
            final HomeActivity home = ShellTestSupport.home().get();
            waitUntil(() -> home.getSupportFragmentManager().findFragmentByTag("forceUpgrade") != null);
            final View dialog = ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag("forceUpgrade")).getView();
            dialog.findViewById(R.id.vUpgradeNow).performClick();
            // progress comes while the length is still unknown
            waitUntil(() -> Beta.getStrategyTask().getSavedLength() > 0);
            rest.countDown();
            waitUntil(() -> dialog.findViewById(R.id.vUpgradeInstall).getVisibility() == View.VISIBLE);
        } finally {
            // A second countDown is harmless once the count is zero, and it frees the handler
            // thread if a wait above failed; stop(0) then closes the server without delay.
            rest.countDown();
            server.stop(0);
        }
    }
}
