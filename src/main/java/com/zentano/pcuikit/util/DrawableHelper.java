/*
 * Keeps one process-wide instance that caches two background drawables, loaded from resources and
 * sized to the full screen. The instance is created on the first getInstance call. The getters
 * return null until initHelper has run with a non-null context.
 */
package com.zentano.pcuikit.util;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.zentano.pcuikit.R;

public class DrawableHelper {
    public final String TAG = DrawableHelper.class.getSimpleName();
    private Drawable feedBg;
    private Drawable homeBg;
    private static DrawableHelper sInstance;

    public static DrawableHelper getInstance() {
        if (sInstance == null) {
            synchronized (DrawableHelper.class) {
                if (sInstance == null) {
                    sInstance = new DrawableHelper();
                }
            }
        }
        return sInstance;
    }

    private DrawableHelper() {
        feedBg = null;
        homeBg = null;
    }

    /**
     * Loads each drawable only while its field is null. Later calls, even with another context,
     * keep the first drawables and bounds.
     */
    public void initHelper(Context context) {
        if (context == null) {
            return;
        }

        if (feedBg == null) {
            feedBg = context.getResources().getDrawable(R.drawable.home_activity_feed_bg);
            // Bounds come from ScreenUtils.getScreenSize, which returns 0 by 0 when ScreenUtils
            // has no context. The drawable then keeps empty bounds, because it is never reloaded.
            feedBg.setBounds(0, 0, ScreenUtils.getScreenSize().x, ScreenUtils.getScreenSize().y);
        }
        if (homeBg == null) {
            homeBg = context.getResources().getDrawable(R.drawable.home_activity_bg);
            homeBg.setBounds(0, 0, ScreenUtils.getScreenSize().x, ScreenUtils.getScreenSize().y);
        }
    }

    public Drawable getFeedBgDrawable() {
        return feedBg;
    }

    public Drawable getHomeBgDrawable() {
        return homeBg;
    }

}
