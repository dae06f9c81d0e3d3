/*
 * Keeps the application context for the kit and sets up image loading. init must run before
 * getContext is used: it stores the application context, installs the Glide strategy as the global
 * image loader and initializes the big-image viewer.
 */
package com.zentano.pcuikit;

import android.content.Context;

import com.zentano.pcuikit.glide.GlideStrategy;
import com.zentano.pcuikit.imageloader.ImageLoader;
import com.zentano.pcuikit.util.Constants;
import com.zentano.pcuikit.widget.bigimage.BigImageViewer;
import com.zentano.pcuikit.widget.bigimage.glide.GlideImageLoader;

public class PcUIKit {
    private static Context context;

    public static void init(Context context) {
        // The application context is kept rather than the given one, so a passed Activity is not
        // held by this static field.
        PcUIKit.context = context.getApplicationContext();
        Constants.init(context);
        ImageLoader.getInstance().setGlobalImageLoader(new GlideStrategy());
        BigImageViewer.initialize(GlideImageLoader.with(PcUIKit.context));
    }

    public static Context getContext() {
        return context;
    }
}
