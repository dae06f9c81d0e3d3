package com.zentano.sutang.home.fragment.recommendcustomer;

import android.content.Context;

import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator;

/**
 * The line under the selected title of the home pagers.
 */
public class CustomLinePagerIndicator extends LinePagerIndicator {

    public CustomLinePagerIndicator(Context context) {
        super(context);
    }
}
