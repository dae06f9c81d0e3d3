// Stand-in for Bugly's CrashReport (com.tencent.bugly.crashreport): the settings that Bugly.init
// takes. Nothing is reported.
package com.tencent.bugly.crashreport;

import android.content.Context;

public class CrashReport {

    public static class UserStrategy {
        private boolean mUploadProcess;
        private String mAppChannel;

        public UserStrategy(Context context) {
        }

        public void setUploadProcess(boolean uploadProcess) {
            mUploadProcess = uploadProcess;
        }

        public void setAppChannel(String appChannel) {
            mAppChannel = appChannel;
        }
    }
}
