// Stand-in for Bugly (com.tencent.bugly). The served SDK reports to Bugly's hosts, which can't be
// had here. init records nothing; it only keeps the context that Beta's download and install use.
package com.tencent.bugly;

import android.content.Context;

import com.tencent.bugly.beta.Beta;
import com.tencent.bugly.crashreport.CrashReport;

public class Bugly {

    public static void init(Context context, String appId, boolean isDebug, CrashReport.UserStrategy strategy) {
        Beta.attach(context.getApplicationContext());
    }
}
