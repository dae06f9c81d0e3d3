/*
 * Opens a conversation, taps the image button and answers the picker request it starts with one
 * file Uri. It then checks that the peer receives a message holding an https address, which shows
 * the image went through upload and its address was sent. The result goes back through
 * Robolectric's receiveResult, so no real picker activity runs.
 */
package com.zentano.sutang.msgdetail;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.zentano.pcproto.PcLogin;
import com.zentano.pcuser.PcUserManager;
import com.zentano.pcyinboentity.entity.UserEntity;
import com.zentano.sutang.R;
import com.zentano.sutang.ShellTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import static com.zentano.sutang.ShellTestSupport.otherUser;
import static com.zentano.sutang.ShellTestSupport.waitUntil;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Media in a conversation: an image from the picker. */
@RunWith(RobolectricTestRunner.class)
public class MsgMediaJobsTest {
    @Before
    public void app() {
        ShellTestSupport.startApp();
    }

    @Test
    public void aPickedImageIsUploadedAndSent() throws Exception {
        ShellTestSupport.signIn("发图的");
        PcLogin.SignupByWeiXinResponse other = otherUser("o" + System.nanoTime(), "收图的");
        UserEntity to = PcUserManager.getInstance().getUserById(other.getUser().getUserId(), true);
        MsgDetailActivity detail = Robolectric.buildActivity(MsgDetailActivity.class,
                MsgDetailActivity.newIntent(RuntimeEnvironment.getApplication(), to, null)).setup().get();

        detail.findViewById(R.id.vImage).performClick();
        // The request started by the image button is taken so the result can be matched to it
        // later.
        Intent picker = shadowOf(detail).getNextStartedActivityForResult().intent;
        assertNotNull(picker);
        // A few bytes written into the app's cache directory give the upload a real file to read.
        File image = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 1, 2, 3});
        }
        ArrayList<Uri> picked = new ArrayList<>();
        picked.add(Uri.fromFile(image));
        // The selection comes back under the extra EXTRA_RESULT_SELECTION as a list of Uris, here
        // a single one.
        shadowOf(detail).receiveResult(picker, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("EXTRA_RESULT_SELECTION", picked));
        waitUntil(() -> ChatJobsTest.received(other, "https://"));
    }
}
