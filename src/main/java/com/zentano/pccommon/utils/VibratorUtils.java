/*
 * Singleton that vibrates the device and can stop the latest vibration. It keeps the Vibrator from
 * the last vibrator call so that cancelVibrator can reach it.
 */
package com.zentano.pccommon.utils;

import android.content.Context;
import android.os.Vibrator;

public class VibratorUtils {
    private static final VibratorUtils INSTANCE = new VibratorUtils();

    private Vibrator mVibrator;

    private VibratorUtils() {
    }

    public static VibratorUtils getInstance() {
        return INSTANCE;
    }

    /**
     * Vibrates for the given milliseconds; cancelVibrator stops it early.
     */
    public void vibrator(Context context, long milliseconds) {
        if (context == null) {
            return;
        }
        // Fetched from the application context on each call; cancelVibrator does nothing until
        // this has run once.
        mVibrator = (Vibrator) context.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
        // Devices without a vibrator are skipped without any error.
        if (mVibrator != null && mVibrator.hasVibrator()) {
            mVibrator.vibrate(milliseconds);
        }
    }

    public void cancelVibrator() {
        if (mVibrator != null) {
            mVibrator.cancel();
        }
    }
}
