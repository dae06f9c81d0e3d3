/*
 * Static wrapper around Android SharedPreferences that holds one application Context and an
 * optional file name. init must run first: until then writes are ignored and reads return defaults
 * or null. Most methods use the default file, which is the name set by setFileName or, when that
 * is empty or unset, SharedPreferenceKey.FILE_NAME. getAllSetString, the three-argument
 * saveSetString and removeValue take an explicit file name instead. The typed savers write with
 * commit, while the explicit-file saveSetString uses apply.
 */
package com.zentano.pccommon.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 对于sharedPreference的封装
 */
@SuppressWarnings("ALL")
public class SharedPreferenceUtil {
    private static final String TAG = "SharedPreferenceUtil";

    /**
     * Holds the application context rather than the context passed in. It is null until init runs,
     * and every public method checks it, directly or through getSp, before touching storage.
     */
    private static Context mContext = null;

    /**
     * Read on each default-file access, so changing it sends all later default-file reads and
     * writes to the new file.
     */
    private static String file;

    /**
     * 共享参数初始化
     *
     * @param context 上下文
     */
    public static void init(@NonNull Context context) {
        // A null context is ignored, which leaves any earlier context in place.
        if (context != null) {
            mContext = context.getApplicationContext();
        }
    }

    /**
     * 共享参数初始化
     *
     * @param fileName 共享文件名
     */
    public static void setFileName(String fileName) {
        file = fileName;
    }

    /**
     * 拿editor 文件名
     *
     * @return Editor
     */
    private static SharedPreferences.Editor getEditor() {
        // Has no null check of its own, so each caller guards on mContext before calling it.
        return mContext.getSharedPreferences(
                TextUtils.isEmpty(file) ? SharedPreferenceKey.FILE_NAME : file, Context.MODE_PRIVATE)
                .edit();
    }

    /**
     * Returns null before init so that the explicit-file helpers can return early.
     */
    private static SharedPreferences getSp(@NonNull String fileName) {
        if (mContext == null) {
            return null;
        }
        return mContext.getSharedPreferences(fileName, Context.MODE_PRIVATE);
    }

    private static SharedPreferences.Editor getEditor(@NonNull String fileName) {
        SharedPreferences sp = getSp(fileName);
        if (sp == null) {
            return null;
        }
        return sp.edit();
    }

    /**
     * Picks the file the same way getEditor does, but returns null before init.
     */
    private static SharedPreferences getSp() {
        if (mContext == null) {
            return null;
        }
        return mContext.getSharedPreferences(
                TextUtils.isEmpty(file) ? SharedPreferenceKey.FILE_NAME : file, Context.MODE_PRIVATE);
    }

    /**
     * 保存String
     *
     * @param key   存储键
     * @param value 存储值
     */
    public static void saveString(@NonNull String key, @NonNull String value) {
        if (mContext == null) {
            return;
        }
        // commit writes synchronously on the calling thread, and its boolean result is dropped
        // here and in the other typed savers.
        SharedPreferences.Editor edit = getEditor();
        edit.putString(key, value);
        edit.commit();
    }

    /**
     * 保存Set<String>
     *
     * @param key   存储键
     * @param value 存储值
     */
    public static void saveSetString(@NonNull String key, @NonNull Set<String> value) {
        if (mContext == null) {
            return;
        }
        SharedPreferences.Editor edit = getEditor();
        edit.putStringSet(key, value);
        edit.commit();
    }

    /**
     * 保存int
     *
     * @param key   存储键
     * @param value 存储值
     */
    public static void saveInt(@NonNull String key, int value) {
        if (mContext == null) {
            return;
        }
        SharedPreferences.Editor edit = getEditor();
        edit.putInt(key, value);
        edit.commit();
    }

    /**
     * 保存Boolean
     *
     * @param key   存储键
     * @param value 存储值
     */
    public static void saveBoolean(@NonNull String key, boolean value) {
        if (mContext == null) {
            return;
        }
        SharedPreferences.Editor edit = getEditor();
        edit.putBoolean(key, value);
        edit.commit();
    }

    /**
     * 保存float
     *
     * @param key   存储键
     * @param value 存储值
     */
    public static void saveFloat(@NonNull String key, float value) {
        if (mContext == null) {
            return;
        }
        SharedPreferences.Editor edit = getEditor();
        edit.putFloat(key, value);
        edit.commit();
    }

    /**
     * 保存long
     *
     * @param key   存储键
     * @param value 存储值
     */
    public static void saveLong(@NonNull String key, long value) {
        if (mContext == null) {
            return;
        }
        SharedPreferences.Editor edit = getEditor();
        edit.putLong(key, value);
        edit.commit();
    }

    /**
     * Stores the value under the key with ChannelId_ in front, so key 42 becomes ChannelId_42.
     * getChannelData reads back with the same prefix.
     */
    public static void saveChannelData(@NonNull String key, @NonNull String value) {
        if (mContext == null) {
            return;
        }
        String keyPre = "ChannelId_";
        SharedPreferences.Editor edit = getEditor();
        edit.putString(keyPre + key, value);
        edit.commit();
    }

    public static String getChannelData(@NonNull String key) {
        if (mContext == null) {
            return null;
        }
        String keyPre = "ChannelId_";
        SharedPreferences preferences = getSp();
        // Returns an empty string when the entry is missing, but null before init.
        return preferences.getString(keyPre + key, "");
    }

    /**
     * 拿String
     *
     * @param key 存储键
     */
    public static String getString(@NonNull String key) {
        if (mContext == null) {
            return null;
        }
        SharedPreferences preferences =
                mContext.getSharedPreferences(
                        TextUtils.isEmpty(file) ? SharedPreferenceKey.FILE_NAME : file, Context.MODE_PRIVATE);
        // Callers must handle both results: null before init and an empty string for a missing
        // key.
        return preferences.getString(key, "");
    }

    /**
     * 拿int
     *
     * @param key 存储键
     */
    public static int getInt(@NonNull String key) {
        if (mContext == null) {
            return 0;
        }
        SharedPreferences preferences =
                mContext.getSharedPreferences(
                        TextUtils.isEmpty(file) ? SharedPreferenceKey.FILE_NAME : file, Context.MODE_PRIVATE);
        // A missing key and an uninitialized context both read as 0.
        return preferences.getInt(key, 0);
    }

    /**
     * 拿int
     *
     * @param key      存储键
     * @param defValue 默认值
     */
    public static int getInt(@NonNull String key, int defValue) {
        if (mContext == null) {
            return defValue;
        }
        SharedPreferences preferences =
                mContext.getSharedPreferences(
                        TextUtils.isEmpty(file) ? SharedPreferenceKey.FILE_NAME : file, Context.MODE_PRIVATE);
        return preferences.getInt(key, defValue);
    }

    /**
     * 拿float
     *
     * @param key 存储键
     */
    public static float getFloat(@NonNull String key) {
        if (mContext == null) {
            return 0.0F;
        }
        SharedPreferences preferences =
                mContext.getSharedPreferences(
                        TextUtils.isEmpty(file) ? SharedPreferenceKey.FILE_NAME : file, Context.MODE_PRIVATE);
        return preferences.getFloat(key, 0.0F);
    }

    /**
     * 拿boolean
     *
     * @param key 存储键
     */
    public static boolean getBoolean(@NonNull String key) {
        // Delegates with false as the default.
        return getBoolean(key, false);
    }

    /**
     * 拿boolean
     *
     * @param key      存储键
     * @param defValue 默认值
     */
    public static boolean getBoolean(@NonNull String key, @NonNull boolean defValue) {
        if (mContext == null) {
            return defValue;
        }
        SharedPreferences preferences =
                mContext.getSharedPreferences(
                        TextUtils.isEmpty(file) ? SharedPreferenceKey.FILE_NAME : file, Context.MODE_PRIVATE);
        // Both the uninitialized case and a missing key yield defValue.
        return preferences.getBoolean(key, defValue);
    }

    /**
     * 拿long
     *
     * @param key 存储键
     */
    public static long getLong(@NonNull String key) {
        if (mContext == null) {
            return 0;
        }
        SharedPreferences preferences =
                mContext.getSharedPreferences(
                        TextUtils.isEmpty(file) ? SharedPreferenceKey.FILE_NAME : file, Context.MODE_PRIVATE);
        // A missing key and an uninitialized context both read as 0.
        return preferences.getLong(key, 0);
    }

    /**
     * 清空SharedPreferences的值
     */
    public static void clear() {
        // Empties only the current default file. Files used by the explicit-name helpers are left
        // as they are.
        if (mContext == null) {
            return;
        }
        SharedPreferences.Editor edit = getEditor();
        edit.clear();
        edit.commit();
    }

    /**
     * 拿字符串Set
     *
     * @param key 存储键
     */
    public static Set<String> getSetString(@NonNull String key) {
        if (mContext == null) {
            return null;
        }
        SharedPreferences preferences = getSp();
        // Returns null both before init and when the key is absent.
        return preferences.getStringSet(key, null);
    }

    /**
     * 拿所有的字符串Set
     *
     * @param key    共享文件名
     * @param prefix 前缀
     */
    public static List<Set<String>> getAllSetString(@NonNull String key, @NonNull String prefix) {
        // Here key names the preferences file, not an entry in it.
        SharedPreferences preferences = getSp(key);
        if (preferences == null) {
            return null;
        }
        Map<String, ?> keyValue = preferences.getAll();
        List<Set<String>> values = new ArrayList<>();
        // Keeps only string-set values whose key starts with prefix. For example, prefix g_
        // collects sets at g_1 and g_2 but skips a plain string stored at g_3. The list order
        // follows the map's iteration order.
        for (String keyString : keyValue.keySet()) {
            Object result = keyValue.get(keyString);
            if (result instanceof Set) {
                if (keyString.startsWith(prefix)) {
                    values.add((Set<String>) result);
                }
            }
        }
        return values;
    }

    /**
     * 保存字符串Set
     *
     * @param prefix 共享文件名
     * @param key    存储键
     * @param value  存储值
     */
    public static void saveSetString(
            @NonNull String prefix, @NonNull String key, @NonNull Set<String> value) {
        // prefix is used as the file name here. apply writes asynchronously, unlike the commit
        // used by the default-file savers.
        SharedPreferences.Editor editor = getEditor(prefix);
        if (editor == null) {
            return;
        }
        editor.putStringSet(key, value);
        editor.apply();
    }

    /**
     * 删除值
     *
     * @param key   共享文件名
     * @param value 存储键
     */
    public static boolean removeValue(@NonNull String key, @NonNull String value) {
        // key names the file and value names the entry to remove. Returns commit's result, or
        // false before init.
        SharedPreferences.Editor editor = getEditor(key);
        if (editor == null) {
            return false;
        }
        editor.remove(value);
        return editor.commit();
    }
}
