/*
 * Process and permission helpers that read the context stored by ApiUtil.init, so init must run
 * before isMainProcess is called. isMainProcess finds the current process name from the
 * running-process list and compares it with the package name. canBackgroundStart queries
 * AppOpsManager.checkOpNoThrow by reflection and maps the outcome to 1, -1 or 0.
 */
package com.zentano.pccommon.utils;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.content.Context;
import android.os.Build;

import com.zentano.pclogger.Logger;

import java.lang.reflect.Method;

public class AppUtils {
    public static boolean isMainProcess() {
        return ApiUtil.getAppContext().getPackageName().equals(getCurrentProcessName());
    }

    private static String getCurrentProcessName() {
        int pid = android.os.Process.myPid();
        String processName = "";
        ActivityManager manager = (ActivityManager) ApiUtil.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
        // If no entry matches this pid, the name stays "" and isMainProcess returns false.
        for (ActivityManager.RunningAppProcessInfo process : manager.getRunningAppProcesses()) {
            if (process.pid == pid) {
                processName = process.processName;
            }
        }
        return processName;
    }

    /**
     * 返回1有权限，-1无权限，0不支持
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static int canBackgroundStart(Context context) {
        AppOpsManager ops = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        try {
            Class cls = ops.getClass();
            Class[] argsClass = new Class[3];
            argsClass[0] = int.class;
            argsClass[1] = int.class;
            argsClass[2] = String.class;
            // Looked up by reflection with an (int, int, String) signature. If the lookup or the
            // call fails, the catch logs the error and the method returns 0.
            Method method = cls.getMethod("checkOpNoThrow", argsClass);
            int op = 10021;
            int result = (int) method.invoke(ops, op, android.os.Process.myUid(), context.getPackageName());
            // Any mode other than MODE_ALLOWED maps to -1.
            return result == AppOpsManager.MODE_ALLOWED ? 1 : -1;
        } catch (Exception e) {
            Logger.e("AppUtils  not support " + e.toString());
        }

        return 0;
    }
}
