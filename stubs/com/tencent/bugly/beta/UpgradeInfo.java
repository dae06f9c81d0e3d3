// Stand-in for Bugly's UpgradeInfo (com.tencent.bugly.beta): a new version on offer.
package com.tencent.bugly.beta;

public class UpgradeInfo {
    public String versionName;
    public int versionCode;
    public long fileSize;
    public String newFeature;
    /** 2 is a forced upgrade. */
    public int upgradeType;
    public String apkUrl;
}
