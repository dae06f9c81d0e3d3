package com.zentano.pcuikit.view.swipebacklayout;

import android.app.Activity;
import android.app.ActivityOptions;

import java.lang.reflect.Method;

/**
 * Turns an opaque activity window translucent, so the activity below shows while this one is
 * swiped away.
 */
public class Utils {

    /**
     * Calls the framework's hidden Activity.convertToTranslucent. Where it can't be reached the
     * window stays as it was.
     */
    public static void convertActivityToTranslucent(Activity activity) {
        try {
            Class<?> listener = null;
            for (Class<?> clazz : Activity.class.getDeclaredClasses()) {
                if (clazz.getSimpleName().contains("TranslucentConversionListener")) {
                    listener = clazz;
                }
            }
            if (listener == null) {
                return;
            }
            Method method;
            try {
                method = Activity.class.getDeclaredMethod("convertToTranslucent", listener, ActivityOptions.class);
                method.setAccessible(true);
                method.invoke(activity, null, null);
            } catch (NoSuchMethodException e) {
                method = Activity.class.getDeclaredMethod("convertToTranslucent", listener);
                method.setAccessible(true);
                method.invoke(activity, new Object[]{null});
            }
        } catch (Throwable ignored) {
        }
    }
}
