/*
 * Covers a seller renaming themselves from the edit-data screen. The test makes the signed-in user
 * a seller on the backend and mirrors that locally with role 1, so EditDataActivity must show
 * SellerEditDataFragment. Tapping the nickname row starts SetNicknameActivity, which next()
 * locates among the started intents and builds. An invalid name sent with the Enter key must leave
 * the screen open for three seconds. A valid name sent with the Finish button must then close it,
 * and the new name must appear both on the backend and in PcUserManager's current user.
 */
package com.zentano.sutang.editdata;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.zentano.pccommon.utils.ApiUtil;
import com.zentano.pcproto.PcProfile;
import com.zentano.pcproto.PcTypes;
import com.zentano.pcuser.PcUserManager;
import com.zentano.sutang.R;
import com.zentano.sutang.ShellTestSupport;
import com.zentano.sutang.editdata.text.setnickname.SetNicknameActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Edit data from the Me page: the avatar picked, uploaded and set; a seller's nickname. */
@RunWith(RobolectricTestRunner.class)
public class EditDataJobsTest {

    @Before
    public void app() {
        ShellTestSupport.startApp();
        ShellTestSupport.signIn("编辑用户");
    }

    /**
     * Fetches the signed-in user from the backend via getsellerdetail on a separate client, so the
     * saved nickname is checked server-side.
     */
    static PcTypes.User backendUser() {
        return ShellTestSupport.otherClient("getsellerdetail", PcProfile.GetSellerDetailRequest.newBuilder()
                .setBaseRequest(ApiUtil.getBaseRequest()).build(), PcProfile.GetSellerDetailResponse.class).getSellerDetail().getUser();
    }

    @Test
    public void sellerChangesNickname() {
        ShellTestSupport.otherClient("applybeseller", PcProfile.ApplyBeSellerRequest.newBuilder()
                .setBaseRequest(ApiUtil.getBaseRequest()).build(), PcProfile.ApplyBeSellerResponse.class);
        // The backend change is not copied into the local user by this test, so role is set by
        // hand. It is set before the activity is built because the next assertion expects the
        // seller fragment straight after setup.
        PcUserManager.getInstance().getCurrentUser().role = 1;
        EditDataActivity edit = Robolectric.buildActivity(EditDataActivity.class).setup().get();
        assertTrue(edit.getSupportFragmentManager().findFragmentById(R.id.vContainer) instanceof SellerEditDataFragment);
        edit.findViewById(R.id.vNickname).performClick();
        final SetNicknameActivity nick = next(edit, SetNicknameActivity.class);
        // a name that Finish refuses isn't sent by the Enter key either
        ((EditText) nick.findViewById(R.id.vName)).setText("坏 名字!");
        nick.findViewById(R.id.vName).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // This is a bounded wait: the condition turns true after 3000 ms even if the screen never
        // finishes. The assertFalse below then checks that Enter did not close the screen within
        // that window.
        final long end = System.currentTimeMillis() + 3000;
        ShellTestSupport.waitUntil(() -> nick.isFinishing() || System.currentTimeMillis() > end);
        assertFalse(nick.isFinishing());
        ((EditText) nick.findViewById(R.id.vName)).setText("新昵称");
        nick.findViewById(R.id.vFinish).performClick();
        ShellTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return nick.isFinishing();
            }
        });
        assertEquals("新昵称", backendUser().getNickname());
        assertEquals("新昵称", PcUserManager.getInstance().getCurrentUser().nickName);
    }

    /**
     * Drains the activity's queue of started intents until one targets cls, discarding intents for
     * other activities along the way. If the queue empties first, intent is null and assertEquals
     * fails with the expected class name before buildActivity is reached. Each call consumes the
     * intents it reads, so a later call cannot see ones this call skipped.
     */
    static <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent intent;
        do {
            intent = shadowOf(from).getNextStartedActivity();
        } while (intent != null && !cls.getName().equals(intent.getComponent().getClassName()));
        assertEquals(cls.getName(), intent == null ? null : intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }
}
