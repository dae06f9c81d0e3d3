// Stand-in for Getui's PushService (com.igexin.sdk), which no registry serves: the service that
// keeps the push connection. The push server can't be had here, so it does nothing.
package com.igexin.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class PushService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
