/*
 * Plain holder for one int mask identifier, with no other state.
 */
package com.zentano.pcuikit.imageloader.transform;

public class MaskTransform {
    public int maskId;
}
