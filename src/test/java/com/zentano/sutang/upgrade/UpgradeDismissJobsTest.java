/*
 * Offers a normal upgrade through Beta.setUpgradeInfo, opens it from the Message tab, and checks
 * that UpgradeManager.sShowingDialog is set while the dialog tagged "upgrade" shows and is cleared
 * after its abort button is clicked.
 */
package com.zentano.sutang.upgrade;

import android.support.v4.app.DialogFragment;

import com.tencent.bugly.beta.Beta;
import com.tencent.bugly.beta.UpgradeInfo;
import com.zentano.sutang.R;
import com.zentano.sutang.ShellTestSupport;
import com.zentano.sutang.home.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.zentano.sutang.ShellTestSupport.waitUntil;
import static org.junit.Assert.assertTrue;

/** The upgrade dialog closing by its own button lets what waits for it (the virtual call) go on. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeDismissJobsTest {
    @Test
    public void abortingTheUpgradeClearsTheShowingFlag() {
        ShellTestSupport.startApp();
        UpgradeInfo info = new UpgradeInfo();
        // In UpgradeJobsTest, 100000 counts as a new version while 20 does not.
        info.versionCode = 100000;
        info.versionName = "9.9.9";
        // Type 1 is the normal upgrade, offered from the Message tab; type 2 would force the
        // dialog at once.
        info.upgradeType = 1;
        info.apkUrl = "http://127.0.0.1:1/new.apk";
        Beta.setUpgradeInfo(info);
        final HomeActivity home = ShellTestSupport.home().get();
        home.findViewById(R.id.vNavMessage).performClick();
        waitUntil(() -> home.getSupportFragmentManager().findFragmentByTag("upgrade") != null);
        assertTrue(UpgradeManager.sShowingDialog);
        DialogFragment dialog = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("upgrade");
        dialog.getView().findViewById(R.id.vUpgradeAbort).performClick();
        waitUntil(() -> !UpgradeManager.sShowingDialog);
        // Clearing the static offer keeps it from reaching later tests in the same process.
        Beta.setUpgradeInfo(null);
    }
}
