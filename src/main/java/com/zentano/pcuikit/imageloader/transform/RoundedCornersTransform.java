package com.zentano.pcuikit.imageloader.transform;

/**
 * Rounded corner settings. CropType names match the corner types GlideStrategy maps them to.
 */
public class RoundedCornersTransform {
    public enum CropType {
        ALL,
        TOP,
        BOTTOM,
        LEFT,
        RIGHT
    }

    public int radius;
    public int margin;
    public CropType cornerType = CropType.ALL;
}
