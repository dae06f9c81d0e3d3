// Stand-in for the QQ SDK's Tencent (com.tencent.tauth), which no registry serves. The QQ app and
// its sign-in service can't be had here, so this plays their part: QQ counts as installed, login
// answers the listener on the main thread as QQ would, with this install's openid for the app id
// and a new access token, and a share answers done.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class Tencent {
    private static final String EXPIRES_IN = "7776000";

    private final String mAppId;
    private final Context mContext;
    private String mOpenId;
    private String mAccessToken;

    private Tencent(String appId, Context context) {
        mAppId = appId;
        mContext = context.getApplicationContext();
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId, context);
    }

    /**
     * The answers reach the listener without an activity result, so there is nothing left here.
     */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        return false;
    }

    public boolean isQQInstalled(Context context) {
        return true;
    }

    public int login(Activity activity, String scope, IUiListener listener) {
        answerLogin(listener);
        return 0;
    }

    public int login(Fragment fragment, String scope, IUiListener listener) {
        answerLogin(listener);
        return 0;
    }

    public int reAuth(Activity activity, String scope, IUiListener listener) {
        answerLogin(listener);
        return 0;
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        answer(listener, done());
    }

    public void publishToQzone(Activity activity, Bundle params, IUiListener listener) {
        answer(listener, done());
    }

    /** The app keeps the session it got back here; nothing else reads it. */
    public void setAccessToken(String accessToken, String expiresIn) {
        mAccessToken = accessToken;
    }

    public void setOpenId(String openId) {
        mOpenId = openId;
    }

    private void answerLogin(IUiListener listener) {
        JSONObject response = done();
        try {
            response.put("openid", openId());
            response.put("access_token", UUID.randomUUID().toString().replace("-", "").toUpperCase());
            response.put("expires_in", EXPIRES_IN);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        answer(listener, response);
    }

    /**
     * One openid for each app id on this install, made on the first login and kept.
     */
    private String openId() {
        SharedPreferences prefs = mContext.getSharedPreferences("qq_standin", Context.MODE_PRIVATE);
        String key = "openid_" + mAppId;
        String openId = prefs.getString(key, null);
        if (openId == null) {
            openId = UUID.randomUUID().toString().replace("-", "").toUpperCase();
            prefs.edit().putString(key, openId).apply();
        }
        return openId;
    }

    private static JSONObject done() {
        JSONObject response = new JSONObject();
        try {
            response.put("ret", 0);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return response;
    }

    private static void answer(final IUiListener listener, final JSONObject response) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(response);
            }
        });
    }
}
