/*
 * Plain holder for a border size and a border colour, both ints.
 */
package com.zentano.pcuikit.imageloader.transform;

public class CropCircleWithBorderTransform {
    public int borderSize;
    public int borderColor;
}
