package com.zentano.pcuikit.activity;

import com.zentano.pcuikit.view.swipebacklayout.SwipeBackLayout;

/**
 * An activity must implement it if it supports swipe back.
 */
public interface SwipeBackActivityBase {

    /**
     * @return the SwipeBackLayout associated with this activity.
     */
    public abstract SwipeBackLayout getSwipeBackLayout();

    /**
     * Turns the swipe-back gesture on or off. BaseBottomActionActivity turns it off.
     */
    public abstract void setSwipeBackEnable(boolean enable);

    /**
     * Scroll out contentView and finish the activity
     */
    public abstract void scrollToFinishActivity();
}
