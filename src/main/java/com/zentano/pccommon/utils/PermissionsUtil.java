/*
 * Runs runtime permission checks for an activity or fragment and passes the outcome to a single
 * callback. It also opens vendor-specific or generic permission settings screens. One shared
 * instance holds the pending callback: checkPermissions stores it and issues the system request,
 * and the host must forward its onRequestPermissionsResult to this class, which reports the denied
 * permissions or success and then drops the callback. Since only one callback is held, a second
 * request started before the first result arrives replaces the earlier callback.
 * viewPermissionSetting picks a screen by device manufacturer, falls back to the app details page,
 * and shows a toast if both fail.
 */
package com.zentano.pccommon.utils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import com.zentano.pcuikit.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 权限请求
 */
public class PermissionsUtil {

    /**
     * Created lazily in getInstance.
     */
    private static PermissionsUtil sInstance;

    /**
     * The same code is used for every request, and results carrying any other code are ignored.
     */
    private int requestCode = 1234;
    /**
     * Callback for the request in flight. It is cleared once a result is delivered, or by clear().
     */
    private IPermissionsResult listener;

    private PermissionsUtil() {
    }

    public static PermissionsUtil getInstance() {
        if (sInstance == null) {
            synchronized (PermissionsUtil.class) {
                if (sInstance == null) {
                    sInstance = new PermissionsUtil();
                }
            }
        }
        return sInstance;
    }

    /**
     * 检查权限
     *
     * @param permissions 待校验的权限..数组
     * @param callback    校验结果回调
     */
    public void checkPermissions(Activity activity, String[] permissions, IPermissionsResult callback) {
        // Below API 23 permissions are granted at install time, so the callback passes
        // immediately.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (callback != null) {
                callback.passPermissions();
            }
        } else {
            List<String> newPermissions = new ArrayList<>();
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                    newPermissions.add(permission);
                }
            }
            // When anything is missing, the whole requested array is sent, not only the missing
            // entries. The callback is kept until the result comes back; a null callback is stored
            // as well and then receives nothing.
            if (newPermissions.size() > 0) {
                this.listener = callback;
                ActivityCompat.requestPermissions(activity, permissions, requestCode);
            } else {
                if (callback != null) {
                    callback.passPermissions();
                }
            }
        }
    }

    /**
     * Works like the activity variant, except that when the fragment has no context nothing is
     * requested and the callback is never called.
     */
    public void checkPermissions(Fragment fragment, String[] permissions, IPermissionsResult callback) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (callback != null) {
                callback.passPermissions();
            }
        } else {
            List<String> newPermissions = new ArrayList<>();
            Context context = fragment.getContext();
            if (context != null) {
                for (String permission : permissions) {
                    if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                        newPermissions.add(permission);
                    }
                }
                if (newPermissions.size() > 0) {
                    this.listener = callback;
                    // This uses the fragment's own requestPermissions, so the result goes to the
                    // fragment's onRequestPermissionsResult, which must forward it here.
                    fragment.requestPermissions(permissions, requestCode);
                } else {
                    if (callback != null) {
                        callback.passPermissions();
                    }
                }
            }
        }
    }

    /**
     * 请求回调{@link Activity#onRequestPermissionsResult(int, String[], int[])}
     *
     * @param requestCode  申请码
     * @param permissions  申请的原始权限
     * @param grantResults 对应权限的回调结果
     */
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Collects every permission whose result is DENIED, matching permissions to grantResults
        // by index. For example, results {GRANTED, DENIED} for {CAMERA, RECORD_AUDIO} report only
        // RECORD_AUDIO to forbidPermissions.
        List<String> reqPermission = new ArrayList<>();
        if (this.requestCode == requestCode) {
            // An empty grantResults array yields no denials and so reaches passPermissions.
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    reqPermission.add(permissions[i]);
                }
            }
            // The callback is cleared after one delivery, so a repeated result with the same code
            // reaches no one.
            if (reqPermission.size() > 0) {
                if (listener != null) {
                    listener.forbidPermissions(reqPermission);
                    listener = null;
                }
            } else {
                if (listener != null) {
                    listener.passPermissions();
                    listener = null;
                }
            }
        }
    }

    /**
     * 权限申请结果
     */
    public interface IPermissionsResult {
        /**
         * 禁用权限
         *
         */
        void forbidPermissions(List<String> permissions);

        /**
         * 通过权限
         */
        void passPermissions();
    }

    /**
     * Tries the manufacturer-specific screen first. Build.MANUFACTURER is lower-cased so "Xiaomi"
     * and "xiaomi" both match, and other makers go straight to the generic fallback.
     */
    public void viewPermissionSetting(Context context) {
        String platform = Build.MANUFACTURER.toLowerCase();
        boolean result = false;
        switch (platform) {
            case "huawei":
                result = viewHuawei(context);
                break;
            case "meizu":
                result = viewMeizu(context);
                break;
            case "xiaomi":
                result = viewXiaomi(context);
                break;
            case "oppo":
                result = viewOppo(context);
                break;
            case "vivo":
                result = viewVivo(context);
                break;
        }
        // If the vendor screen did not open, this tries the app details page and shows the toast
        // only if that also fails. When the vendor screen did open, the condition is simply false.
        if (!result ? !viewApplicationInfo(context) : !result) {
            ToastUtils.toastError("请手动打开应用设置页面");
        }
    }

    /**
     * 华为
     */
    private boolean viewHuawei(Context context) {
        // Targets the package installer's permission manager. If that launch throws, the same
        // intent is switched to the app details action as a fallback.
        Intent intent = new Intent();
        intent.setAction("android.intent.action.MANAGE_APP_PERMISSIONS");
        ComponentName comp = new ComponentName("com.android.packageinstaller", "com.android.packageinstaller.permission.ui.ManagePermissionsActivity");
        intent.setComponent(comp);
        intent.putExtra("extra_pkgname", context.getPackageName());
        boolean result = true;
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            result = false;
            // 失败后改为打开应用详情页
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // NEW_TASK is added only on this fallback path.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.fromParts("package", context.getPackageName(), null));
            try {
                // result is set before the launch so it stays true on success and is reset to
                // false only by the catch.
                result = true;
                context.startActivity(intent);
            } catch (Exception exp) {
                result = false;
            }
        }
        return result;
    }

    /**
     * 魅族
     */
    private boolean viewMeizu(Context context) {
        // Success is measured only by startActivity not throwing.
        Intent intent = new Intent("com.meizu.safe.security.SHOW_APPSEC");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("packageName", context.getPackageName());
        boolean result = false;
        try {
            context.startActivity(intent);
            result = true;
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * 小米
     */
    private boolean viewXiaomi(Context context) {
        // Tries one security-center editor activity, then a second action and activity. The flag
        // reports whether either launch went through without throwing.
        Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
        ComponentName componentName = new ComponentName("com.miui.securitycenter", "com.miui.permcenter.permissions.AppPermissionsEditorActivity");
        intent.setComponent(componentName);
        intent.putExtra("extra_pkgname", context.getPackageName());
        boolean result = true;
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            result = false;
            try {
                Intent localIntent = new Intent("miui.intent.action.APP_PERM_EDITOR_PRIVATE");
                ComponentName componentName2 = new ComponentName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
                localIntent.setComponent(componentName2);
                localIntent.putExtra("extra_pkgname", context.getPackageName());
                result = true;
                context.startActivity(localIntent);
            } catch (Exception e1) {
                result = false;
            }
        }
        return result;
    }

    /**
     * OPPO
     */
    private boolean viewOppo(Context context) {
        // The package is passed under the "packageName" extra, and success means only that
        // startActivity did not throw.
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("packageName", context.getPackageName());
        intent.setComponent(new ComponentName("com.color.safecenter", "com.color.safecenter.permission.PermissionManagerActivity"));
        boolean result = false;
        try {
            context.startActivity(intent);
            result = true;
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * VIVO
     */
    private boolean viewVivo(Context context) {
        // Uses the same package-installer screen as the Huawei path, but without any fallback.
        boolean result = false;
        Intent intent = new Intent("android.intent.action.MANAGE_APP_PERMISSIONS");
        intent.setComponent(new ComponentName("com.android.packageinstaller", "com.android.packageinstaller.permission.ui.ManagePermissionsActivity"));
        intent.putExtra("extra_pkgname", context.getPackageName());
        try {
            context.startActivity(intent);
            result = true;
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Generic fallback that opens the app's details page. API 9 and above use
     * ACTION_APPLICATION_DETAILS_SETTINGS, older levels use the InstalledAppDetails class, and
     * NEW_TASK allows launching from any context.
     */
    private boolean viewApplicationInfo(Context context) {
        boolean result = false;
        Intent localIntent = new Intent();
        localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= 9) {
            localIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            localIntent.setData(Uri.fromParts("package", context.getPackageName(), null));
        } else if (Build.VERSION.SDK_INT <= 8) {
            localIntent.setAction(Intent.ACTION_VIEW);
            localIntent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
            localIntent.putExtra("com.android.settings.ApplicationPkgName", context.getPackageName());
        }
        try {
            context.startActivity(localIntent);
            result = true;
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    /**
     * Opens the top-level system settings screen and reports whether the launch went through
     * without throwing.
     */
    private boolean SystemConfig(Context context) {
        boolean result = false;
        Intent localIntent = new Intent();
        localIntent.setAction(Settings.ACTION_SETTINGS);
        try {
            context.startActivity(localIntent);
            result = true;
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    /**
     * Drops the pending callback, so a later result is delivered to no one.
     */
    public void clear() {
        listener = null;
    }

}
