/*
 * Maps animation progress to a decaying sine wave around 1, giving a spring overshoot. Input 0
 * gives 0, and each swing lasts mFactor of the input range (0.4 by default).
 */
package com.zentano.pcrtc.p2pvideocall;

import android.view.animation.Interpolator;

/**
 * 弹簧效果插值器，mFactor越小弹动越快
 */
public class SpringInterpolator implements Interpolator {
    private final double mFactor;

    public SpringInterpolator() {
        mFactor = 0.4;
    }

    public SpringInterpolator(double factor) {
        mFactor = factor;
    }

    @Override
    public float getInterpolation(float input) {
        //插值返回的公式
        return (float) (Math.pow(2, -10 * input) * Math.sin(
                (input - mFactor / 4) * (2 * Math.PI) / mFactor) + 1);
    }

}
