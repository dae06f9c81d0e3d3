/*
 * Plain holder for a single size value, with no other state.
 */
package com.zentano.pcuikit.imageloader.transform;

public class CropSquareTransform {
    public int size;
}
