/*
 * Keeps the answers from each registration step in one private SharedPreferences file, so one
 * screen can read what an earlier screen saved. Each public getter or setter passes a fixed key to
 * the private getString, putString, getInt or putInt helpers. Each helper fetches the preferences
 * through getRegisterDataSp. When LoginManager has no app context, reads return their defaults (""
 * for strings, the given default for ints) and writes are dropped without error. clear wipes every
 * key at once, so values from an earlier attempt do not carry into the next registration.
 */
package com.zentano.pclogin.register;

import android.content.Context;
import android.content.SharedPreferences;

import com.zentano.loginbase.LoginManager;
import com.zentano.pcyinboentity.util.IEntityUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 本地保存注册过程中用户的相关信息
 */
public class RegisterDataHelper {

    private static final String SP_FILE_NAME = "RegisterData";

    /**
     * 注册时的各个步骤填写的信息
     */
    public static final String KEY_WX_CODE = "wx_code";    //微信授权码
    /**
     * Each key names one entry in the same file, and a setter overwrites any earlier value stored
     * under its key.
     */
    public static final String KEY_OPEN_ID = "KEY_OPEN_ID";
    public static final String KEY_ACCESS_TOKEN = "KEY_ACCESS_TOKEN";
    public static final String KEY_PHONE = "KEY_PHONE";
    public static final String KEY_SMS_CODE = "KEY_SMS_CODE";
    public static final String KEY_AVATAR_URL = "KEY_AVATAR_URL";
    public static final String KEY_NICKNAME = "KEY_NICKNAME";
    public static final String KEY_GENDER = "KEY_GENDER";


    /**
     * ******************** 以下为注册过程中各阶段信息填写后保存/获取/清空的方法 *******************************
     */
    //微信授权码
    public static String getWxCode() {
        return getString(KEY_WX_CODE);
    }
    public static void setWxCode(String wxCode) {
        putString(KEY_WX_CODE, wxCode);
    }

    //微信或 qqOpenId
    public static String getOpenId() {
        return getString(KEY_OPEN_ID);
    }
    public static void setOpenId(String openId) {
        putString(KEY_OPEN_ID, openId);
    }

    //微信或 qqAccessToken
    public static String getAccessToken() {
        return getString(KEY_ACCESS_TOKEN);
    }
    public static void setAccessToken(String accessToken) {
        putString(KEY_ACCESS_TOKEN, accessToken);
    }

    //手机号
    public static String getPhone() {
        return getString(KEY_PHONE);
    }
    public static void setPhone(String phone) {
        putString(KEY_PHONE, phone);
    }

    //验证码
    public static String getSmsCode() {
        return getString(KEY_SMS_CODE);
    }
    public static void setSmsCode(String smsCode) {
        putString(KEY_SMS_CODE, smsCode);
    }

    //头像链接
    public static String getAvatarUrl() {
        return getString(KEY_AVATAR_URL);
    }
    public static void setAvatarUrl(String avatarUrl) {
        putString(KEY_AVATAR_URL, avatarUrl);
    }

    //昵称
    public static String getNickname() {
        return getString(KEY_NICKNAME);
    }
    public static void setNickname(String nickname) {
        putString(KEY_NICKNAME, nickname);
    }

    public static int getGender() {
        // Returns GENDER_NONE when no gender has been stored yet or when there is no app context;
        // readers compare the result with GENDER_MALE and GENDER_FEMALE.
        return getInt(KEY_GENDER, IEntityUtils.GENDER_NONE);
    }
    public static void setGender(int gender) {
        putInt(KEY_GENDER, gender);
    }

    /**
     * Returns null in two cases: when there is no context and when the file holds no entries.
     * Otherwise it returns a new HashMap filled with every stored key and value, so a caller can
     * change the map without touching the preferences.
     */
    public static Map<String, Object> getRegisterDatas() {
        SharedPreferences sharedPreferences = getRegisterDataSp();
        if (sharedPreferences == null) {
            return null;
        }

        Map<String, Object> infoMap = null;
        // getAll is typed Map<String, ?>, so the cast is unchecked; the values are whatever types
        // the setters stored, String or Integer.
        Map<String, Object> map = (Map<String, Object>) sharedPreferences.getAll();
        if (map != null && 0 != map.size()) {
            infoMap = new HashMap<>(map.size());

            if (map.size() > 0) {
                infoMap.putAll(map);
            }
        }

        return infoMap;
    }

    public static void clear() {
        SharedPreferences sharedPreferences = getRegisterDataSp();
        if (sharedPreferences == null) {
            return;
        }
        // Removes every key, including the third-party open id and access token, and not just the
        // phone-flow fields.
        sharedPreferences.edit().clear().apply();
    }

    ////////////////////////////////////////////// 以下为操作 sp 的相关方法 ///////////////////////////////////////////////

    private static String getString(String key) {
        SharedPreferences sharedPreferences = getRegisterDataSp();
        if (sharedPreferences == null) {
            return "";
        }
        return sharedPreferences.getString(key, "");
    }

    private static void putString(String key, String value) {
        SharedPreferences sharedPreferences = getRegisterDataSp();
        if (sharedPreferences == null) {
            return;
        }
        // apply updates the in-memory copy at once and writes to disk in the background, so a
        // getString right after this call already sees the new value.
        sharedPreferences.edit().putString(key, value).apply();
    }

    /**
     * Falls back to 0 both when the key is missing and when there is no context.
     */
    private static int getInt(String key) {
        SharedPreferences sharedPreferences = getRegisterDataSp();
        if (sharedPreferences == null) {
            return 0;
        }
        return sharedPreferences.getInt(key, 0);
    }

    private static int getInt(String key, int defaultValue) {
        SharedPreferences sharedPreferences = getRegisterDataSp();
        if (sharedPreferences == null) {
            return defaultValue;
        }
        return sharedPreferences.getInt(key, defaultValue);
    }

    private static void putInt(String key, int value) {
        SharedPreferences sharedPreferences = getRegisterDataSp();
        if (sharedPreferences == null) {
            return;
        }
        sharedPreferences.edit().putInt(key, value).apply();
    }

    /**
     * Called again by every helper, not cached in a field, so it picks up the app context once
     * LoginManager has one; MODE_PRIVATE keeps the file readable only by this app.
     */
    private static SharedPreferences getRegisterDataSp() {
        Context context = LoginManager.getInstance().getAppContext();
        if (context == null) {
            return null;
        }
        return context.getSharedPreferences(SP_FILE_NAME, Context.MODE_PRIVATE);
    }
}
