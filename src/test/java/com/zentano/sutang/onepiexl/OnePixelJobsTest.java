/*
 * Checks home's screen receiver: after home is up, a screen-off broadcast must start
 * OnePiexlActivity, and a screen-on broadcast must make that activity finish. home() runs before
 * the broadcasts so its receiver is in place.
 */
package com.zentano.sutang.onepiexl;

import android.content.Intent;

import com.zentano.sutang.ShellTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.zentano.sutang.ShellTestSupport.waitUntil;
import static org.junit.Assert.assertNotNull;

/** The one-pixel screen that home's receiver opens while the screen is off. */
@RunWith(RobolectricTestRunner.class)
public class OnePixelJobsTest {
    @Test
    public void screenOffOpensTheOnePixelScreenAndScreenOnClosesIt() {
        ShellTestSupport.startApp();
        ShellTestSupport.home();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        waitUntil(() -> true);
        Intent open = ShellTestSupport.started(OnePiexlActivity.class);
        assertNotNull(open);
        // The activity is built from the recorded intent so that a live instance exists for the
        // screen-on broadcast to finish.
        OnePiexlActivity pixel = Robolectric.buildActivity(OnePiexlActivity.class, open).setup().get();

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        waitUntil(pixel::isFinishing);
    }
}
