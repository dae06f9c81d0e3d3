// Stand-in for OpenInstall (com.fm.openinstall.OpenInstall), which no registry serves. Its server,
// which matches installs to links and counts events, can't be had here: wake-up data is read from
// the link (the data Uri) of the intent that started the activity, install data is empty, and the
// reports go nowhere.
package com.fm.openinstall;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.fm.openinstall.listener.AppInstallAdapter;
import com.fm.openinstall.listener.AppWakeUpAdapter;
import com.fm.openinstall.model.AppData;

import org.json.JSONException;
import org.json.JSONObject;

public class OpenInstall {
    private static final String CHANNEL_KEY = "channelCode";

    public static void init(Context context) {
    }

    /**
     * Hands the link's query parameters to the adapter as a JSON object, all but channelCode,
     * which is the channel. Intents without a link, and those the app itself started (tagged
     * "openinstall_intent"), are no wake-up.
     */
    public static boolean getWakeUp(Intent intent, AppWakeUpAdapter adapter) {
        if (intent == null || adapter == null || intent.getData() == null
                || intent.getBooleanExtra("openinstall_intent", false)) {
            return false;
        }
        Uri uri = intent.getData();
        JSONObject data = new JSONObject();
        try {
            for (String name : uri.getQueryParameterNames()) {
                if (!CHANNEL_KEY.equals(name)) {
                    data.put(name, uri.getQueryParameter(name));
                }
            }
        } catch (UnsupportedOperationException | JSONException e) {
            return false;
        }
        adapter.onWakeUp(new AppData(uri.getQueryParameter(CHANNEL_KEY), data.length() == 0 ? "" : data.toString()));
        return true;
    }

    /** The app-store variant reads the same link. */
    public static boolean getWakeUpYYB(Intent intent, AppWakeUpAdapter adapter) {
        return getWakeUp(intent, adapter);
    }

    public static void getInstall(AppInstallAdapter adapter) {
        adapter.onInstall(new AppData("", ""));
    }

    public static void reportRegister() {
    }

    public static void reportEffectPoint(String pointId, long pointValue) {
    }
}
