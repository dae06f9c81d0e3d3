/*
 * Touch listener that returns false for every event, leaving handling to the view.
 */
package com.zentano.pclogin.common.util;

import android.view.MotionEvent;
import android.view.View;

public class PrivacyTouchEnvent implements View.OnTouchListener {

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }
}
