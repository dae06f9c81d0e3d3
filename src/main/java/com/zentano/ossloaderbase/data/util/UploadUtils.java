/*
 * Stores string sets in one private SharedPreferences file, with every entry scoped to the current
 * user. Each caller key is rewritten by getKey into the prefix, then the user id, then the key.
 * The id is 0 when no user is logged in. init must run first: until then the readers return null
 * and the writers return without doing anything. saveSetString and addSetString both write the
 * given set in place of any stored one. getAll scans the whole file and keeps only the current
 * user's sets that name their own remote name.
 */
package com.zentano.ossloaderbase.data.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import com.zentano.ossloaderbase.Constants;
import com.zentano.ossloaderbase.data.entity.UploadEntity;
import com.zentano.pcuser.PcUserManager;
import com.zentano.pcyinboentity.entity.UserEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class UploadUtils {

    private static final String TAG = "UploadUtils";

    /**
     * Set only by init and holds the application context. A null value makes every other method
     * return null or do nothing.
     */
    private static Context mContext;

    private static final String FILE_NAME = "UploadSharePreference";


    /**
     * A null argument leaves any earlier context in place rather than clearing it.
     */
    public static void init(@NonNull Context ctx) {
        if (ctx != null) {
            mContext = ctx.getApplicationContext();
        }
    }

    /**
     * Opens the same named file as getSp in MODE_PRIVATE, so entries are visible only to this app.
     * It returns null before init.
     */
    private static SharedPreferences.Editor getEditor() {
        if (mContext == null) {
            return null;
        }
        return mContext.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit();
    }

    private static SharedPreferences getSp(){
        if (mContext == null) {
            return null;
        }
        return mContext.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static void saveSetString(@NonNull String key, @NonNull Set<String> set) {
        SharedPreferences.Editor ed = getEditor();
        if (ed == null) {
            return;
        }
        // The user id is looked up at write time, so the same key written under different users
        // lands in separate entries.
        String newKey = getKey(key);
        ed.putStringSet(newKey, set);
        // commit writes to storage on the calling thread before returning, so a following
        // getSetString sees the new set.
        ed.commit();
    }

    /**
     * Builds the stored key, for example the prefix followed by "12abc" for user 12 and key "abc".
     * With no current user the same key becomes the prefix followed by "0abc".
     */
    @NonNull
    private static String getKey(@NonNull String key) {
        UserEntity userEntity = PcUserManager.getInstance().getCurrentUser();
        long userId = 0;
        if (userEntity != null) {
            userId = userEntity.userId;
        }
        String newKey = Constants.UPLOAD_KEY_PREFERX + userId + key;
        return newKey;
    }

    /**
     * Same steps as saveSetString: the stored set is replaced, not merged with the new values.
     */
    public static void addSetString(@NonNull String key, @NonNull Set<String> set) {
        SharedPreferences.Editor ed = getEditor();
        if (ed == null) {
            return;
        }
        String newKey = getKey(key);
        ed.putStringSet(newKey, set);
        ed.commit();
    }

    /**
     * Returns null both before init and when no set is stored under the current user's key.
     */
    public static Set<String> getSetString(@NonNull String key) {
        SharedPreferences sp = getSp();
        if (sp == null) {
            return null;
        }
        String newKey = getKey(key);
        return sp.getStringSet(newKey, null);
    }

    /**
     * Collects only set values stored under the current user's key for their own remote name,
     * that is "upload" plus the user id plus that name, and skips other entries. Returns null
     * before init.
     */
    public static List<Set<String>> getAll() {
        SharedPreferences sp = getSp();
        if (sp == null) {
            return null;
        }
        // The map holds every entry in the file, so values of other types are skipped by the
        // instanceof check below.
        Map<String, ?> map = sp.getAll();
        List<Set<String>> sets = new ArrayList<>();
        for (String  key : map.keySet()) {
            Object object = map.get(key);
            if (object instanceof Set) {
                // The current user is read again for each entry; a user change during the loop can
                // therefore mix results.
                UserEntity userEntity = PcUserManager.getInstance().getCurrentUser();
                long userId = 0;
                if (userEntity != null) {
                    userId = userEntity.userId;
                }
                // The rest of the key must be the record's own remote name: remote names may
                // start with digits, so user 1's prefix "upload1" also begins user 12's keys.
                String userPrefix = Constants.UPLOAD_KEY_PREFERX + userId;
                if (key.startsWith(userPrefix) && ((Set<String>) object).contains(
                        UploadEntity.COLUMN_REMOTE_NAME + "=" + key.substring(userPrefix.length()))) {
                    sets.add((Set<String>) object);
                }
            }
        }
        return sets;
    }

    /**
     * Removes only the current user's entry for this key; the same key stored under other user ids
     * stays.
     */
    public static void delete(@NonNull String key) {
        SharedPreferences.Editor ed = getEditor();
        if (ed == null) {
            return;
        }
        String newKey = getKey(key);
        ed.remove(newKey);
        ed.commit();
    }

}
