/*
 * Checks that a loading dialog's timeout still removes it when it fires while the activity is
 * stopped. The dialog is shown and confirmed visible, then the activity is paused and stopped, ten
 * seconds of looper time pass, and after start and resume the fragment must be gone.
 */
package com.zentano.pcuikit.widget.dialog;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LoadingDialogTest {

    @Test
    public void theTimeoutRemovesTheDialogWhileItsScreenIsStopped() {
        ActivityController<FragmentActivity> screen = Robolectric.buildActivity(FragmentActivity.class).setup();
        LoadingDialog loading = LoadingDialog.show(screen.get(), "loading", 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(loading.getDialog().isShowing());

        // the user leaves the screen, the timeout fires, and the user comes back
        screen.pause().stop();
        // idleFor advances the looper clock, running delayed messages due within ten seconds while
        // the screen is stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        screen.start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // isAdded turns false only once the fragment is removed, not merely hidden.
        assertFalse(loading.isAdded());
    }
}
