/*
 * Callback through which a timer passes a time value for display.
 */
package com.zentano.pcrtc.p2pvideocall;

public interface TimerListener {
    void updateTime(long time);
}
