/*
 * Static getters over android.os.Build, Settings.Secure, TelephonyManager and PackageManager. The
 * getters that need a Context read ApiUtil.getAppContext on each call, so they return empty values
 * until that context is set. The IMEI and package-info lookups also catch any exception and log a
 * warning instead of throwing.
 */
package com.zentano.pccommon.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.zentano.pclogger.Logger;

/**
 * Device and package facts for reports and requests; reads the context that ApiUtil.init keeps.
 * A value that cannot be read is "" (or 0).
 */
public class DeviceUtils {
    private static final String TAG = "DeviceUtils";

    public static String getAndroidID() {
        Context context = ApiUtil.getAppContext();
        if (context == null) {
            return "";
        }
        // The settings lookup may return null; that is mapped to "" so callers never get null.
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getImei() {
        Context context = ApiUtil.getAppContext();
        if (context == null) {
            return "";
        }
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // A missing TelephonyManager and a null device id both end up as "".
            String imei = tm == null ? null : tm.getDeviceId();
            return imei == null ? "" : imei;
        } catch (Exception e) {
            // No phone permission, or not allowed for apps on this Android version
            Logger.w(TAG + " getImei " + e);
            return "";
        }
    }

    /**
     * The IMEI where it can be read, else the Android id.
     */
    public static String getDeviceId() {
        String imei = getImei();
        // An empty IMEI falls back to the Android id, whether it came from a missing context,
        // service or permission. The fallback is also "" when there is no context.
        return TextUtils.isEmpty(imei) ? getAndroidID() : imei;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getDeviceBrand() {
        return Build.BRAND;
    }

    public static String getDeviceBoard() {
        return Build.BOARD;
    }

    public static String getDeviceDevice() {
        return Build.DEVICE;
    }

    public static String getDeviceProduct() {
        return Build.PRODUCT;
    }

    public static String getDeviceCpuAbi() {
        // SUPPORTED_ABIS is listed in order of preference, so index 0 is the primary ABI; an empty
        // or missing array gives "".
        String[] abis = Build.SUPPORTED_ABIS;
        return abis != null && abis.length > 0 ? abis[0] : "";
    }

    public static String getDeviceSecondCpuAbi() {
        String[] abis = Build.SUPPORTED_ABIS;
        // The second preferred ABI, or "" when the device lists fewer than two.
        return abis != null && abis.length > 1 ? abis[1] : "";
    }

    public static int getDeviceSDK() {
        return Build.VERSION.SDK_INT;
    }

    public static String getDeviceAndroidVersion() {
        return Build.VERSION.RELEASE;
    }

    public static int getPackageVersionCode() {
        PackageInfo info = getPackageInfo();
        // 0 when package info is unavailable, either because no context is set or because the
        // lookup failed.
        return info == null ? 0 : info.versionCode;
    }

    public static String getPackageVersionName() {
        PackageInfo info = getPackageInfo();
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    /**
     * The ROM's build name, with the manufacturer in front.
     */
    public static String getRomInfo() {
        return Build.MANUFACTURER + " " + Build.DISPLAY;
    }

    private static PackageInfo getPackageInfo() {
        Context context = ApiUtil.getAppContext();
        if (context == null) {
            return null;
        }
        try {
            // Flags 0 fetch only the basic fields, which include versionCode and versionName.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            Logger.w(TAG + " getPackageInfo " + e);
            return null;
        }
    }
}
