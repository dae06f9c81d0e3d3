/*
 * Holds request state for the whole process in static fields. init sets the app context and host,
 * and initBaseRequest and updateToken set the user, token and device fields. getBaseRequest copies
 * those fields into a protobuf BaseRequest. requestHttps builds a URL from the request message's
 * class name and passes it to the network service. checkResponse treats code 0 as success and
 * sends other codes to checkKicked, which may broadcast a logout notification. Call init and
 * initBaseRequest before building requests, because protobuf string setters reject null and these
 * fields are null until set.
 */
package com.zentano.pccommon.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.google.protobuf.GeneratedMessageV3;
import com.zentano.pccommon.CommonServiceManager;
import com.zentano.pccommon.notify.PcNotification;
import com.zentano.pccommon.notify.PcNotificationManager;
import com.zentano.pccommon.param.OnOperationCallback;
import com.zentano.pccommon.service.INetworkService;
import com.zentano.pclogger.Logger;
import com.zentano.pcproto.PcBase;

/**
 * API通用工具类
 */
public class ApiUtil {

    private static final String TAG = "ApiUtil";
    /**
     * URL prefix for every request; null until init runs.
     */
    private static String host;
    private static Context appContext;

    private static long userId;
    private static String token;
    private static long tokenExpiredTime;
    private static int versionCode;
    private static String deviceId;
    private static String deviceType;
    private static String channel;

    /**
     * Time in milliseconds of the last logout notification, used to send at most one per 5
     * seconds.
     */
    private static long lastKickedTime;

    public ApiUtil() {
    }

    public static void init(Context context, String host) {
        if (context != null) {
            // Keeps the application context rather than the caller's, so a short-lived context
            // such as an Activity is not held by a static field.
            appContext = context.getApplicationContext();
        }
        ApiUtil.host = host;
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static void initBaseRequest(long userId, String token, long tokenExpiredTime, int versionCode,
                                       String deviceId, String deviceType, String channel) {
        // A non-positive userId keeps the previous id. The string fields are always replaced, with
        // null turned into "" so getBaseRequest never passes null to a protobuf setter.
        if (userId > 0) {
            ApiUtil.userId = userId;
        }
        ApiUtil.token = token == null ? "" : token;
        ApiUtil.tokenExpiredTime = tokenExpiredTime;
        ApiUtil.versionCode = versionCode;
        ApiUtil.deviceId = deviceId == null ? "" : deviceId;
        ApiUtil.deviceType = deviceType == null ? "" : deviceType;
        ApiUtil.channel = channel == null ? "" : channel;
        Logger.i(TAG + " initBaseRequest userId = " + ApiUtil.userId + " ,token = "
                + (TextUtils.isEmpty(ApiUtil.token) ? "" : "***")
                + " ,tokenExpiredTime = " + ApiUtil.tokenExpiredTime
                + " ,versionCode = " + ApiUtil.versionCode
                + " ,deviceId = " + ApiUtil.deviceId
                + " ,deviceType = " + ApiUtil.deviceType
                + " ,channel = " + ApiUtil.channel);
    }

    public static void updateToken(long userId, String token, long tokenExpiredTime) {
        if (userId > 0) {
            ApiUtil.userId = userId;
        }
        // Only usable values overwrite the old ones: an empty token, or a zero or negative expiry
        // or userId, leaves the stored value as it was.
        if (!TextUtils.isEmpty(token)) {
            ApiUtil.token = token;
        }
        if (tokenExpiredTime > 0) {
            ApiUtil.tokenExpiredTime = tokenExpiredTime;
        }
        Logger.i(TAG + " updateToken userId = " + ApiUtil.userId + " ,token = " + (TextUtils.isEmpty(ApiUtil.token) ? "" : "***") + " ,tokenExpiredTime = " + ApiUtil.tokenExpiredTime);
    }

    public static PcBase.BaseRequest getBaseRequest() {
        PcBase.BaseRequest.Builder baseBuilder = PcBase.BaseRequest.newBuilder();
        baseBuilder.setUserId(userId);
        baseBuilder.setToken(token);
        baseBuilder.setVersion(versionCode);
        baseBuilder.setDeviceId(deviceId);
        baseBuilder.setDeviceType(deviceType);
        baseBuilder.setChannel(channel);

        return baseBuilder.build();
    }

    private static String getHostUrl(Class<? extends GeneratedMessageV3> cls) {
        if (cls == null) {
            return host;
        }

        // The simple name must contain "Request" after its last dot, or substring throws. For
        // example, "com.x.PcUser.LoginRequest" gives "Login", which becomes "login" and then the
        // URL host + "/api/login".
        String endName = cls.getCanonicalName();
        String api = endName.substring(endName.lastIndexOf(".") + 1, endName.lastIndexOf("Request")).toLowerCase();
        return host + "/api/" + api;
    }

    public static <T extends GeneratedMessageV3> T requestHttps(GeneratedMessageV3 request, Class<T> cls) {
        INetworkService networkService = CommonServiceManager.getService(CommonServiceManager.ServiceType.NETWORK);
        // Returns null when no network service is registered, so callers must handle a null
        // response.
        if (networkService == null) {
            return null;
        }
        // The URL comes from the request's runtime class; cls only tells the service which
        // response type to parse.
        String url = getHostUrl(request.getClass());
        Logger.i(TAG + "requestHttps here url " + url);
        return networkService.requestHttps(url, request, cls);
    }

    public static boolean checkResponse(PcBase.BaseResponse baseResponse) {
        if (baseResponse == null) {
            // A null response counts as a failure and skips checkKicked.
            return false;
        }

        int code = baseResponse.getCodeValue();
        if (code == 0) {
            return true;
        }
        checkKicked(code);
        return false;
    }

    private static void checkKicked(int code) {
        long currentTime = System.currentTimeMillis();
        Logger.i(TAG + "  checkKicked code = " + code + "  userId = " + userId + "  tokenExpiredTime = " + tokenExpiredTime + " lastKickedTime = " + lastKickedTime + "  currentTime = " + currentTime);
        switch (code) {
            // Only code 1007 is acted on. It is ignored unless the session still looks valid:
            // known user, non-empty token, and a non-zero expiry that has not passed.
            case 1007:
                if (userId == 0 || TextUtils.isEmpty(token) || tokenExpiredTime == 0 || currentTime > tokenExpiredTime) {
                    return;
                }
                // For example, with lastKickedTime 10000, a 1007 at 13000 (gap 3000) is dropped,
                // while one at 15001 (gap 5001) notifies and stores 15001. Many failing responses
                // in a burst therefore produce a single notification.
                if ((currentTime - lastKickedTime) > 5000) {
                    lastKickedTime = currentTime;
                    PcNotificationManager.getInstance().notifyData(new PcNotification(PcNotification.PcNotifyType.logoutOnOtherDeviceLogin, ""));
                }
                break;
        }
    }

    public static void callbackBeforeOperation(OnOperationCallback onCallback) {
        if (onCallback == null) {
            return;
        }
        onCallback.beforeOperation();
    }

    public static void callbackFinishOperation(int code, String msg, OnOperationCallback onCallback) {
        if (onCallback == null) {
            return;
        }
        Logger.i(TAG + " callbackFinishOperation code = " + code + " , msg = " + msg);
        onCallback.onOperationFinish(code, msg);
    }

    public static boolean isNetworkConnected() {
        if (appContext == null) {
            // Without init, or without a ConnectivityManager, this reports connected so calls go
            // ahead. Only a missing active network gives false.
            return true;
        }
        ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return true;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null) {
            return false;
        }
        return info.isConnected();
    }

    public static boolean isNetworkError() {
        return !isNetworkConnected();
    }

    /**
     * Passes when param is true. On failure it reports 400 to the callback and returns param
     * unchanged, so the caller uses the return value to abort.
     */
    public static boolean checkLegal(boolean param, OnOperationCallback callback) {
        if (!param) {
            callbackFinishOperation(400, "arguments is illegal", callback);
        }

        return param;
    }

    /**
     * Inverse of checkLegal: true means illegal. It reports 400 and returns true, so the caller
     * aborts when the result is true.
     */
    public static boolean checkIllegal(boolean param, OnOperationCallback callback) {
        if (param) {
            callbackFinishOperation(400, "arguments is illegal", callback);
        }
        return param;
    }
}
