package com.zentano.sutang.onepiexl;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.zentano.pclogger.Logger;

/**
 * A one-pixel screen shown while the screen is off, so the process keeps foreground priority.
 * BootReceiver starts it on screen off and finishes it with FINISH_ACTIVITY_ACTION on screen on.
 */
public class OnePiexlActivity extends Activity {
    private static final String TAG = "OnePiexlActivity";

    private BroadcastReceiver mFinishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.i(TAG + " finish on screen on");
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        window.setGravity(Gravity.START | Gravity.TOP);
        WindowManager.LayoutParams params = window.getAttributes();
        params.x = 0;
        params.y = 0;
        params.width = 1;
        params.height = 1;
        window.setAttributes(params);
        registerReceiver(mFinishReceiver, new IntentFilter(BootReceiver.FINISH_ACTIVITY_ACTION));
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mFinishReceiver);
        super.onDestroy();
    }
}
