/*
 * Click listener that drops repeat clicks. onClick forwards to the subclass's onSingleClick only
 * when more than timeInterval milliseconds have passed since the last forwarded click.
 */
package com.zentano.pcuikit.widget;

import android.view.View;

import com.zentano.pcuikit.util.Const;

public abstract class CustomClickListener implements View.OnClickListener {

    public static final long INTERVAL_TIME_1000 = 1000;

    /**
     * Starts at 0, so the first click passes.
     */
    private long lastClickTime;
    private long timeInterval = Const.CLICK_THROTTLE_TIME;

    public CustomClickListener() {
    }

    public CustomClickListener(long timeInterval) {
        this.timeInterval = timeInterval;
    }

    public abstract void onSingleClick(View v);

    @Override
    public void onClick(View v) {
        long curClickTime = System.currentTimeMillis();
        // Strict comparison: with 1000 ms, a click at 1000 after one at 0 is dropped and one at
        // 1001 passes. Dropped clicks do not move the window.
        if ((curClickTime - lastClickTime) > timeInterval) {
            lastClickTime = curClickTime;
            onSingleClick(v);
        }
    }
}
