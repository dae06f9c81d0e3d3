/*
 * Persists one boolean flag in the private preference file named photopicker. The flag reads back
 * as true until something stores false.
 */
package com.zentano.pcphotopicker.helper;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingSp {
  private static final String PREFERENCE_NAME        = "photopicker";
  private static final String KEY_FIRST_TAKE_PHOTO   = "KEY_FIRST_TAKE_PHOTO";

  private static SharedPreferences getSharedPreferences(Context context) {
    return context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
  }

  public static void setFirstTakePhoto(Context context,boolean firstTakePhoto) {
    getSharedPreferences(context).edit().putBoolean(KEY_FIRST_TAKE_PHOTO, firstTakePhoto).apply();
  }

  public static boolean isFirstTakePhoto(Context context) {
    // Reads through the application context while the setter uses the given one; both resolve to
    // the same preference file. apply() updates the in-memory value at once, so this call sees a
    // value that was just written.
    return getSharedPreferences(context.getApplicationContext()).getBoolean(KEY_FIRST_TAKE_PHOTO, true);
  }
}
