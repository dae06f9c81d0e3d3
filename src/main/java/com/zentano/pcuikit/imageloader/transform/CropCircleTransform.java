/*
 * Empty type with no fields, so an instance carries no settings at all.
 */
package com.zentano.pcuikit.imageloader.transform;

public class CropCircleTransform {
}
