package com.zentano.sutang.view;

import static org.junit.Assert.assertFalse;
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

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GradientLinearLayoutTest {

    @Test
    public void theGradientIsDrawnWithoutABackground() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<Canvas> drawn = new ArrayList<>();
        GradientLinearLayout layout = new GradientLinearLayout(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.colors_arr, "#FF0000,#0000FF").build()) {
            @Override
            protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);
                drawn.add(canvas);
            }
        };
        layout.showShadowLayerRadius(true);
        FrameLayout parent = new FrameLayout(activity);
        parent.addView(layout, new FrameLayout.LayoutParams(200, 100));
        activity.setContentView(parent);
        shadowOf(Looper.getMainLooper()).idle();
        parent.draw(new Canvas(Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)));
        assertFalse(drawn.isEmpty());
    }
}
