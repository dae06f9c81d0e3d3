/*
 * Holds a target width and height plus a crop anchor, which defaults to CENTER.
 */
package com.zentano.pcuikit.imageloader.transform;

public class CropTransform {
    public enum CropType {
        TOP,
        CENTER,
        BOTTOM
    }

    public int width;
    public int height;
    public CropType cropType = CropType.CENTER;

}
