/*
 * Signs a user in and opens the settings screen. It checks that the version row shows the build's
 * version name, taps the version check and waits for the up-to-date toast. On a second settings
 * instance it taps logout and waits for that activity to finish. The next started activity must be
 * HomeActivity, the user manager must report no login, and the current user's id must differ from
 * the id signIn returned.
 */
package com.zentano.sutang.setting;

import android.content.Intent;
import android.widget.TextView;

import com.zentano.pcuser.PcUserManager;
import com.zentano.sutang.BuildConfig;
import com.zentano.sutang.ShellTestSupport;
import com.zentano.sutang.home.HomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings: the version check and logout. */
@RunWith(RobolectricTestRunner.class)
public class SettingJobsTest {
    /**
     * Id returned by signIn; after logout it is compared with the current user's id to show the
     * user was replaced.
     */
    private long userId;

    @Before
    public void app() {
        ShellTestSupport.startApp();
        userId = ShellTestSupport.signIn("设置用户");
    }

    /** The installed version, its check (no newer build here), then logout. */
    @Test
    public void versionCheckThenLogoutGoesHomeAsAVisitor() {
        SettingActivity check = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals(BuildConfig.VERSION_NAME, ((TextView) check.findViewById(com.zentano.sutang.R.id.vVersionUpdateValue)).getText().toString());
        check.findViewById(com.zentano.sutang.R.id.vVersionUpdateDes).performClick();
        ShellTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The literal comes first, so a null (no toast shown yet) yields false instead of
                // throwing.
                return "已经是最新版本".equals(ShadowToast.getTextOfLatestToast());
            }
        });

        // A fresh instance is used for logout, so the intent read after logout comes from this
        // activity alone, not from the version check.
        final SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        setting.findViewById(com.zentano.sutang.R.id.vLogout).performClick();
        ShellTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return setting.isFinishing();
            }
        });
        // getNextStartedActivity consumes the intent that logout started, which must target
        // HomeActivity.
        Intent home = shadowOf(setting).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertFalse(PcUserManager.getInstance().isLogin());
        // A current user still exists after logout but has another id, which is what going home as
        // a visitor means here.
        assertTrue(userId != PcUserManager.getInstance().getCurrentUser().userId);
    }
}
