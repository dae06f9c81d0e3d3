/*
 * Process-wide singleton holding the application context and the IOssBaseService. setAppContext
 * stores the application context, passes it to UploadUtils.init, then runs DataService init.
 * getDefault hands out the service, which is created together with the manager.
 */
package com.zentano.ossloaderbase;

import android.content.Context;

import com.zentano.ossloaderbase.data.DataService;
import com.zentano.ossloaderbase.data.util.UploadUtils;

public class OssManager {
    private Context appContext;

    private static OssManager instance;
    private IOssBaseService ossBaseService = new OssBaseServiceImpl();

    private OssManager() {
    }

    public static OssManager getInstance() {
        if (null != instance) {
            return instance;
        }
        // The second null check inside the lock stops two threads that both saw null from building
        // two managers.
        synchronized (OssManager.class) {
            if (null != instance) {
                return instance;
            }
            instance = new OssManager();
        }
        return instance;
    }

    public IOssBaseService getDefault() {
        if (ossBaseService != null) {
            return ossBaseService;
        }
        synchronized (IOssBaseService.class) {
            if (ossBaseService != null) {
                return ossBaseService;
            }
            ossBaseService = new OssBaseServiceImpl();
        }
        return ossBaseService;
    }

    public void setAppContext(Context context) {
        // A null context skips storing the context and the UploadUtils setup, but DataService is
        // still initialized.
        if (null != context) {
            appContext = context.getApplicationContext();
            UploadUtils.init(this.appContext);
        }
        DataService.getInstance().init();
    }

    public Context getAppContext() {
        return appContext;
    }
}
