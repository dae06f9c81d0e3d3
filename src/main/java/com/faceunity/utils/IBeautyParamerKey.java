/*
 * Holds the string keys for beauty settings. As interface fields they are implicitly public static
 * final, so each one is a compile-time constant that any class can use as a storage key.
 */
package com.faceunity.utils;

/**
 * 美颜参数的存储键
 **/
public interface IBeautyParamerKey {
    /**
     * Each value differs from every other one, so no two settings share a stored entry. A new key
     * must also be distinct.
     */
    String KEY_BLUR_INTENSITY = "BLUR_INTENSITY" ;
    String KEY_RED_LEVEL = "RED_LEVEL" ;
    String KEY_INTENSITY_CHIN = "INTENSITY_CHIN" ;
    String KEY_INTENSITY_FOREHEAD = "INTENSITY_FOREHEAD" ;
    String KEY_INTENSITY_NOSE = "INTENSITY_NOSE";
    String KEY_INTENSITY_MOUTH = "INTENSITY_MOUTH" ;
    String KEY_CHEEK_THINNING = "CHEEK_THINNING";
    String KEY_CHEEK_NARROW = "CHEEK_NARROW";
    String KEY_CHEEK_SMALL = "CHEEK_SMALL" ;
    String KEY_CHEEK_V = "CHEEK_V";
    String KEY_EYE_ENLARGING = "EYE_ENLARGING" ;
    String KEY_EYE_BRIGHT = "EYE_BRIGHT" ;
    String KEY_TOOTH_WHITEN = "TOOTH_WHITEN";
    String KEY_BEAUTY_BOX_BLUR_LEVEL = "BEAUTY_BOX_BLUR_LEVEL" ;
    String KEY_COLOR_LEVEL = "COLOR_LEVEL";
    /**
     * These two keys are lowercase while the rest are uppercase. Lookups match the exact string,
     * so the case must be kept as written.
     */
    String KEY_FILTER_NAME = "filter_name" ;
    String KEY_FILTER_VALUE = "filter_value" ;
    String KEY_BLUR_TYPE = "BLUR_TYPE" ;
    String KEY_SKIN_DETECT = "SKIN_DETECT";
    String KEY_HAIR_COLOR_INTENSITY = "HAIR_COLOR_INTENSITY" ;
    String KEY_RB_BLUR_CLEAR = "RB_BLUR_CLEAR" ;
    String KEY_RB_BLUR_FINE = "RB_BLUR_FINE" ;
    String KEY_RB_BLUR_HAZY = "RB_BLUR_HAZY" ;

}
