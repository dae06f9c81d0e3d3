/*
 * Checks that the field's clear icon depends on focus: with text present, the right-hand compound
 * drawable is set while the field is focused and is removed once another view takes focus.
 */
package com.zentano.pcuikit.view;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.widget.Button;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EditTextWithImgTest {

    @Test
    public void theClearIconShowsOnlyWhileTheFieldHasFocus() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout layout = new LinearLayout(activity);
        EditTextWithImg field = new EditTextWithImg(activity);
        Button other = new Button(activity);
        // A plain Button cannot take focus in touch mode, so without this the field would keep
        // focus and the final check could not pass.
        other.setFocusableInTouchMode(true);
        layout.addView(field);
        layout.addView(other);
        activity.setContentView(layout);
        field.requestFocus();
        field.setText("abc");
        // Index 2 of getCompoundDrawables is the right-hand drawable, in the order left, top,
        // right, bottom.
        assertNotNull(field.getCompoundDrawables()[2]);

        other.requestFocus();
        assertNull(field.getCompoundDrawables()[2]);
    }
}
