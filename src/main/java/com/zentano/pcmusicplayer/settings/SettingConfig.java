package com.zentano.pcmusicplayer.settings;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Player settings kept in the default shared preferences.
 */
public class SettingConfig {
    private static final String KEY_GPRS_PLAY_ALLOWED = "gprs_play_allowed";

    /**
     * Whether network audio may play on mobile data; allowed until set otherwise.
     */
    public static boolean isGPRSPlayAllowed(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_GPRS_PLAY_ALLOWED, true);
    }
}
