/*
 * Drives the singleton VCodeCountDownHelper on Robolectric's paused main looper, where idleFor
 * advances virtual time and fires the one-second ticks without real waiting. Each countdown
 * belongs to a verification type and a phone number. The tests check the seconds published through
 * getCountDown, the waiting flag per type, and the cleanup when a countdown ends.
 */
package com.zentano.pccommon.utils;

import android.arch.lifecycle.Observer;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VCodeCountDownHelperTest {
    private final VCodeCountDownHelper helper = VCodeCountDownHelper.getInstance();

    @After
    public void tearDown() {
        // The helper is one shared instance, so finish resets it after every test; otherwise a
        // countdown or a waiting flag would carry into the next test.
        helper.finish();
    }

    private static void wait(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void resendWaitCountsDownForItsTypeAndPhone() {
        final List<Integer> ticks = new ArrayList<>();
        helper.startCountDown("13800000001", Type.BIND_PHONE);
        helper.getCountDown().observeForever(new Observer<Integer>() {
            @Override
            public void onChanged(Integer seconds) {
                ticks.add(seconds);
            }
        });
        assertTrue(helper.isWaitingVCode(Type.BIND_PHONE));
        assertFalse(helper.isWaitingVCode(Type.VERIFY));
        assertEquals("13800000001", helper.getCurrentPhoneNumber(Type.BIND_PHONE));

        wait(10);
        // After 10 virtual seconds the last tick is 50. The countdown therefore starts at 60 and
        // drops one a second, and the next 50 seconds bring it to 0.
        assertEquals(50, (int) ticks.get(ticks.size() - 1));
        wait(50);
        assertEquals(0, (int) ticks.get(ticks.size() - 1));
        assertFalse(helper.isWaitingVCode(Type.BIND_PHONE));
        assertNull(helper.getCountDown());
    }

    @Test
    public void cancellingOneTypeLeavesTheOther() {
        helper.startCountDown("13800000001", Type.BIND_PHONE);
        helper.startCountDown("13800000002", Type.VERIFY);
        helper.getCountDown().cancel();
        assertFalse(helper.isWaitingVCode(Type.VERIFY));
        assertTrue(helper.isWaitingVCode(Type.BIND_PHONE));
    }

    @Test
    public void loginCodeStaysAwaitedAfterItsCountdownUntilFinish() {
        // The third argument marks a login code. Unlike the first test, this type stays awaited
        // after the 61-second wait clears the countdown, until finish is called.
        helper.startCountDown("13800000003", Type.REGISTER, true);
        wait(61);
        assertNull(helper.getCountDown());
        assertTrue(helper.isWaitingVCode(Type.REGISTER));
        helper.finish();
        assertFalse(helper.isWaitingVCode(Type.REGISTER));
    }
}
