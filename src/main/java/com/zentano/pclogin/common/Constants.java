/*
 * Shared login settings: a fixed privacy-policy URL, QQ and WX app IDs that can be replaced at
 * runtime through the static setters, storage and TCP settings that start empty or zero, and three
 * key strings.
 */
package com.zentano.pclogin.common;

public class Constants {
    public final static String YINBO_PRIVACY_POLICY = "https://www.app.example/privacy/user-agreement-privacy-policy.html";

    /**
     * Not final, so a call to setWxAppId or setQqAppId changes the ID for every later reader in
     * the process.
     */
    public static String WX_APP_ID = "YOUR_WX_APP_ID";
    public static String QQ_APP_ID = "YOUR_QQ_APP_ID";

    /**
     * Nothing in this class assigns these four, so they stay empty or 0 unless code elsewhere
     * writes them.
     */
    public static String ALIYUN_BUCKET_NAME = "";
    public static String ALIYUN_ENDPOINT = "";
    public static String TCP_HOST = "";
    public static int TCP_PORT = 0;

    /**
     * Each key's value is the same as its own name.
     */
    public static final String KEY_ACCESS_TOKEN = "KEY_ACCESS_TOKEN";
    public static final String KEY_OPEN_ID = "KEY_OPEN_ID";
    public static final String CHECK_REGISTER = "CHECK_REGISTER";

    public static String getWxAppId() {
        return WX_APP_ID;
    }

    public static void setWxAppId(String wxAppId) {
        Constants.WX_APP_ID = wxAppId;
    }

    public static String getQqAppId() {
        return QQ_APP_ID;
    }

    public static void setQqAppId(String qqAppId) {
        Constants.QQ_APP_ID = qqAppId;
    }
}
