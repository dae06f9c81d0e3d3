/*
 * Every public method funnels into show, passing a text and a gravity of -1 unless the caller
 * supplies one. The text is looked up from a string resource when an id is given. show builds and
 * shows the toast on the main thread, running inline when already there and otherwise handing the
 * work to MainThreadRunner.
 */
package com.zentano.pcuikit.util;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.zentano.pcuikit.PcUIKit;

/**
 * Short toasts on the application context, callable from any thread. Error, normal and success
 * toasts differ only in name for now.
 */
public class ToastUtils {

    public static void toastNormal(String text) {
        show(text, -1, 0, 0);
    }

    public static void toastNormal(int resId) {
        show(getString(resId), -1, 0, 0);
    }

    /**
     * gravity, xOffset and yOffset are passed to Toast.setGravity.
     */
    public static void toastNormal(String text, int gravity, int xOffset, int yOffset) {
        show(text, gravity, xOffset, yOffset);
    }

    public static void toastError(String text) {
        show(text, -1, 0, 0);
    }

    public static void toastError(int resId) {
        show(getString(resId), -1, 0, 0);
    }

    public static void toastSuccess(String text) {
        show(text, -1, 0, 0);
    }

    public static void toastSuccess(int resId) {
        show(getString(resId), -1, 0, 0);
    }

    /**
     * Returns null without a context, which show then treats as empty text and drops.
     */
    private static String getString(int resId) {
        Context context = PcUIKit.getContext();
        return context == null ? null : context.getString(resId);
    }

    private static void show(final String text, final int gravity, final int xOffset, final int yOffset) {
        final Context context = PcUIKit.getContext();
        // Null or empty text, or no context from PcUIKit, shows nothing.
        if (context == null || TextUtils.isEmpty(text)) {
            return;
        }
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
                // -1 marks the short overloads, which keep the toast's default position.
                if (gravity != -1) {
                    toast.setGravity(gravity, xOffset, yOffset);
                }
                toast.show();
            }
        };
        // Comparing loopers tells whether the caller is already on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            MainThreadRunner.run(runnable);
        }
    }
}
