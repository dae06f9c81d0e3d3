/*
 * Opens the beauty mirror screen, checks its colour-level slider starts at 50 and moves it to 80,
 * then ends the screen and opens a new instance that must show 80. The slider is found by its view
 * tag, so the screen has to tag that SeekBar with the colour-level key.
 */
package com.zentano.makeupmirror;

import android.widget.SeekBar;

import com.faceunity.utils.IBeautyParamerKey;
import com.zentano.makeupmirror.activity.FUBeautyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;

/** A beauty level changed in the mirror is kept for the next time the mirror opens. */
@RunWith(RobolectricTestRunner.class)
public class BeautySettingsKeptTest {

    /**
     * findViewWithTag searches the whole decor view and yields null when no view carries the tag,
     * so a missing tag fails the test with a NullPointerException rather than a value mismatch.
     */
    private static SeekBar slider(ActivityController<FUBeautyActivity> mirror) {
        return mirror.get().getWindow().getDecorView().findViewWithTag(IBeautyParamerKey.KEY_COLOR_LEVEL);
    }

    @Test
    public void changedLevelShowsWhenTheMirrorOpensAgain() {
        ActivityController<FUBeautyActivity> first = Robolectric.buildActivity(FUBeautyActivity.class,
                FUBeautyActivity.newIntent(RuntimeEnvironment.getApplication())).setup();
        assertEquals(50, slider(first).getProgress());
        slider(first).setProgress(80);
        // The full pause, stop and destroy sequence runs every lifecycle step in which the screen
        // may store the level before the second instance reads it.
        first.pause().stop().destroy();

        ActivityController<FUBeautyActivity> again = Robolectric.buildActivity(FUBeautyActivity.class,
                FUBeautyActivity.newIntent(RuntimeEnvironment.getApplication())).setup();
        assertEquals(80, slider(again).getProgress());
    }
}
