/*
 * Plain holder for one colour value used as a filter setting.
 */
package com.zentano.pcuikit.imageloader.transform;

public class ColorFilterTransform {
    public int color;
}
