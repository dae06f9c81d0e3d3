// Stand-in for Bugly's Beta (com.tencent.bugly.beta), the upgrade service. Bugly's hosts can't be
// had here, so there is no upgrade unless a test's own call sets one with setUpgradeInfo; checking
// asks nobody. The offered apk is downloaded from its apkUrl and installed through the system's
// package installer.
package com.tencent.bugly.beta;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.tencent.bugly.beta.download.DownloadTask;

import java.io.File;

public class Beta {
    public static boolean autoCheckUpgrade = true;
    public static long initDelay;

    private static Context sContext;
    private static UpgradeInfo sUpgradeInfo;
    private static DownloadTask sTask;

    public static void attach(Context context) {
        sContext = context;
    }

    /** For tests only: the upgrade on offer, or null for none. */
    public static synchronized void setUpgradeInfo(UpgradeInfo info) {
        sUpgradeInfo = info;
        sTask = null;
    }

    public static synchronized UpgradeInfo getUpgradeInfo() {
        return sUpgradeInfo;
    }

    public static void checkUpgrade(boolean isManual, boolean isSilence) {
    }

    /** The download of the offered apk, or null when there is no upgrade. */
    public static synchronized DownloadTask getStrategyTask() {
        if (sUpgradeInfo == null || sContext == null) {
            return null;
        }
        if (sTask == null) {
            File file = new File(sContext.getCacheDir(), "upgrade/" + sUpgradeInfo.versionCode + ".apk");
            sTask = new DownloadTask(sUpgradeInfo.apkUrl, file, sUpgradeInfo.fileSize);
        }
        return sTask;
    }

    public static DownloadTask startDownload() {
        DownloadTask task = getStrategyTask();
        if (task != null) {
            task.download();
        }
        return task;
    }

    public static void installApk(File apk) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        sContext.startActivity(intent);
    }
}
