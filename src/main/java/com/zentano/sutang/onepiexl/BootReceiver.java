/*
 * Reacts to screen power broadcasts: when the screen goes off it starts OnePiexlActivity, and when
 * it comes back on it sends a broadcast with FINISH_ACTIVITY_ACTION. Any other action is only
 * logged.
 */
package com.zentano.sutang.onepiexl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.zentano.pclogger.Logger;

public class BootReceiver extends BroadcastReceiver {

    private static final String TAG = "BootReceiver";
    /**
     * Public so that a receiver registered elsewhere can filter on the same action string the
     * screen-on branch sends.
     */
    public static final String FINISH_ACTIVITY_ACTION = "com.zentano.sutang.onepiexl.ACTION_FINISH";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null) {
            return;
        }

        String action = intent.getAction();
        Logger.i(TAG + " onReceive action = " + action);
        if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            Intent intent2 = new Intent(context, OnePiexlActivity.class);
            // A receiver's context is not an activity, so starting an activity from it takes
            // FLAG_ACTIVITY_NEW_TASK.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent2);
        } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
            Intent intent2 = new Intent(FINISH_ACTIVITY_ACTION);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }
            intent2.addCategory(Intent.CATEGORY_HOME);
            context.sendBroadcast(intent2);
        }
    }
}
