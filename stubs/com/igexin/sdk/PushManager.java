// Stand-in for Getui's PushManager (com.igexin.sdk), which no registry serves. The push server
// can't be had here: turning push on hands the app's intent service this install's client id,
// made on first use and kept, as the SDK does once it has registered.
package com.igexin.sdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class PushManager {
    private static final PushManager sInstance = new PushManager();

    private Class<? extends GTIntentService> mIntentService;

    public static PushManager getInstance() {
        return sInstance;
    }

    /** The push connection's service has no server to reach here, so it is not started. */
    public void initialize(Context context, Class<? extends Service> pushService) {
    }

    public void registerPushIntentService(Context context, Class<? extends GTIntentService> intentService) {
        mIntentService = intentService;
    }

    public void turnOnPush(Context context) {
        if (mIntentService != null) {
            Intent intent = new Intent(context, mIntentService);
            intent.putExtra(GTIntentService.EXTRA_CLIENT_ID, clientId(context));
            context.startService(intent);
        }
    }

    /** The client id stays the same; nothing is sent to a turned-off app anyway. */
    public void turnOffPush(Context context) {
    }

    private static String clientId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("getui_standin", Context.MODE_PRIVATE);
        String cid = prefs.getString("cid", null);
        if (cid == null) {
            cid = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("cid", cid).apply();
        }
        return cid;
    }
}
