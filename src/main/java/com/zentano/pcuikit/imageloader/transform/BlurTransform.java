/*
 * Plain holder for a blur radius and sampling value, set by field or constructor.
 */
package com.zentano.pcuikit.imageloader.transform;

public class BlurTransform {
    public int radius;
    public int sampling;

    public BlurTransform() {
    }

    public BlurTransform(int radius, int sampling) {
        this.radius = radius;
        this.sampling = sampling;
    }
}
