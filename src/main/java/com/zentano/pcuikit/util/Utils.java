package com.zentano.pcuikit.util;

/**
 * Same helpers as the swipe-back Utils (convertActivityToTranslucent), for callers outside it.
 */
public class Utils extends com.zentano.pcuikit.view.swipebacklayout.Utils {
}
