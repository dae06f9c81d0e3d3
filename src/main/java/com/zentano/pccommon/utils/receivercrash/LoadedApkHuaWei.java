package com.zentano.pccommon.utils.receivercrash;

import android.app.Application;
import android.os.Build;

import com.zentano.pclogger.Logger;

import java.lang.reflect.Field;
import java.util.List;

/**
 * Huawei's ROM counts the broadcast receivers each app registers and throws past its limit unless
 * the package is on the white list that the app's LoadedApk keeps; this puts the app on that list.
 * Other devices are left alone.
 */
public class LoadedApkHuaWei {
    private static final String TAG = "LoadedApkHuaWei";

    public static void hookHuaWeiVerifier(Application application) {
        if (application == null || !"huawei".equalsIgnoreCase(Build.MANUFACTURER)) {
            return;
        }
        try {
            Object loadedApk = readField(Application.class, application, "mLoadedApk");
            Object receiverResource = readField(loadedApk.getClass(), loadedApk, "mReceiverResource");
            Field whiteListField = receiverResource.getClass().getDeclaredField("mWhiteList");
            whiteListField.setAccessible(true);
            Object whiteList = whiteListField.get(receiverResource);
            String packageName = application.getPackageName();
            if (whiteList instanceof List) {
                ((List<String>) whiteList).add(packageName);
            } else if (whiteList instanceof String[]) {
                String[] old = (String[]) whiteList;
                String[] list = new String[old.length + 1];
                System.arraycopy(old, 0, list, 0, old.length);
                list[old.length] = packageName;
                whiteListField.set(receiverResource, list);
            }
        } catch (Throwable e) {
            Logger.w(TAG + " hookHuaWeiVerifier " + e);
        }
    }

    private static Object readField(Class<?> cls, Object obj, String name) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(obj);
    }
}
