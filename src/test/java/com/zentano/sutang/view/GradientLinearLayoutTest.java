/*
 * Checks that GradientLinearLayout draws its gradient with a shadow when enabled and draws it with
 * a shadow radius of 0 once disabled. An anonymous subclass records every canvas passed to onDraw,
 * and shadowRadius reads the shadow radius from the paint of the last round rect drawn on the most
 * recent one.
 */
package com.zentano.sutang.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.widget.FrameLayout;

import com.zentano.sutang.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GradientLinearLayoutTest {

    @Test
    public void theGradientIsDrawnWithoutABackgroundAndLosesItsShadowWhenDisabled() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<Canvas> drawn = new ArrayList<>();
        // colors_arr is given two colors through a built attribute set; the layout has no
        // background of its own.
        GradientLinearLayout layout = new GradientLinearLayout(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.colors_arr, "#FF0000,#0000FF").build()) {
            @Override
            protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);
                drawn.add(canvas);
            }
        };
        // The shadow is turned on before layout; the first draw must then show a positive radius.
        layout.showShadowLayerRadius(true);
        FrameLayout parent = new FrameLayout(activity);
        parent.addView(layout, new FrameLayout.LayoutParams(200, 100));
        activity.setContentView(parent);
        // Idling the main looper runs the pending layout pass, so the 200x100 child has its size
        // before drawing.
        shadowOf(Looper.getMainLooper()).idle();
        Canvas screen = new Canvas(Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888));

        parent.draw(screen);
        assertFalse(drawn.isEmpty());
        assertTrue(shadowRadius(drawn) > 0);

        // After disabling, the next draw must use a paint whose shadow radius is exactly 0.
        layout.setEnabled(false);
        shadowOf(Looper.getMainLooper()).idle();
        parent.draw(screen);
        assertEquals(0f, shadowRadius(drawn), 0f);
    }

    /**
     * Uses the last recorded canvas and its most recent round rect, so the layout must have drawn
     * a round rect on it; otherwise the read fails with an exception.
     */
    private static float shadowRadius(List<Canvas> drawn) {
        ShadowCanvas canvas = Shadow.extract(drawn.get(drawn.size() - 1));
        return shadowOf(canvas.getLastDrawnRoundRect().paint).getShadowRadius();
    }
}
