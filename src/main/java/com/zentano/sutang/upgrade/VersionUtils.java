/*
 * Stores upgrade preferences through SharedPreferenceUtil: the ignored version code for each
 * Version type, kept per signed-in user, and the time of the last aborted upgrade.
 */
package com.zentano.sutang.upgrade;

import com.zentano.pccommon.utils.SharedPreferenceKey;
import com.zentano.pccommon.utils.SharedPreferenceUtil;
import com.zentano.pcuser.PcUserManager;
import com.zentano.pcyinboentity.entity.UserEntity;

public class VersionUtils {

    public static int getIgnoreVersionCode(@Version.Type int versionType) {
        // Negative stored values read back as 0, so checkNewVersion never compares against a
        // negative code.
        int ignoreVersionCode = SharedPreferenceUtil.getInt(getVersionKey(versionType));
        if (ignoreVersionCode < 0) {
            ignoreVersionCode = 0;
        }
        return ignoreVersionCode;
    }

    public static void setIgnoreVersionCode(@Version.Type int versionType, int ignoreVersionCode) {
        SharedPreferenceUtil.saveInt(getVersionKey(versionType), ignoreVersionCode);
    }

    /**
     * The key is IGNORE_VERSION followed by the type and, when a user is signed in, that user's
     * id, so each user and type keep a separate ignored code.
     */
    private static String getVersionKey(@Version.Type int versionType) {
        UserEntity user = PcUserManager.getInstance().getCurrentUser();
        return user == null ? SharedPreferenceKey.IGNORE_VERSION + versionType : SharedPreferenceKey.IGNORE_VERSION + versionType + user.userId;
    }

    /**
     * Saves the current time in milliseconds; UpgradeDialog's Abort button reaches this method
     * through UpgradeManager.
     */
    public static void updateAbortUpgrade() {
        SharedPreferenceUtil.saveLong(SharedPreferenceKey.ABORT_UPGRADE, System.currentTimeMillis());
    }

    public static long getAbortUpgradeTime() {
        return SharedPreferenceUtil.getLong(SharedPreferenceKey.ABORT_UPGRADE);
    }
}
