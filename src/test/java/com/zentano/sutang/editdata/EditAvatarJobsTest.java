/*
 * Checks an avatar change on the ordinary edit-data screen. A freshly signed-in user opens
 * EditDataActivity, whose container must hold OrdinaryEditDataFragment. A six-byte file in the
 * cache directory is handed to that fragment as a picker result. The test then polls the backend,
 * through a separate client, until the user's avatar URL ends in ".jpg". Finally it downloads that
 * URL and requires the content to match the written bytes exactly, which shows both that the file
 * was stored unchanged and that the URL the app saved resolves to it.
 */
package com.zentano.sutang.editdata;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Edit data from the Me page: the avatar picked, uploaded to the object store and set. */
@RunWith(RobolectricTestRunner.class)
public class EditAvatarJobsTest {

    @Before
    public void app() {
        ShellTestSupport.startApp();
        ShellTestSupport.signIn("编辑用户");
    }

    /**
     * Reads the signed-in user as the backend holds it, by sending getsellerdetail with the
     * current base request from a separate client. Each poll therefore sees server-side data, not
     * the app's local copy of the user.
     */
    static PcTypes.User backendUser() {
        return ShellTestSupport.otherClient("getsellerdetail", PcProfile.GetSellerDetailRequest.newBuilder()
                .setBaseRequest(ApiUtil.getBaseRequest()).build(), PcProfile.GetSellerDetailResponse.class).getSellerDetail().getUser();
    }

    @Test
    public void avatarPickedIsUploadedAndSet() throws Exception {
        EditDataActivity edit = Robolectric.buildActivity(EditDataActivity.class).setup().get();
        Fragment fragment = edit.getSupportFragmentManager().findFragmentById(R.id.vContainer);
        assertTrue(fragment instanceof OrdinaryEditDataFragment);
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "avatar.jpg");
        // The final assertion compares the downloaded content byte for byte with this array.
        byte[] bytes = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, 4};
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(bytes);
        }
        ArrayList<Uri> picked = new ArrayList<>();
        picked.add(Uri.fromFile(photo));
        // The result goes to the fragment rather than the activity, with the selection under
        // EXTRA_RESULT_SELECTION. The upload and profile update then run asynchronously, which is
        // why the next step polls.
        fragment.onActivityResult(0x136, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("EXTRA_RESULT_SELECTION", picked));
        ShellTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return backendUser().getAvatar().endsWith(".jpg");
            }
        });
        // the URL the app built loads the uploaded bytes from the object store stand-in
        ByteArrayOutputStream loaded = new ByteArrayOutputStream();
        // Reads one byte at a time until read() returns -1 at the end of the stream.
        try (InputStream in = new URL(backendUser().getAvatar()).openStream()) {
            for (int b; (b = in.read()) >= 0; ) {
                loaded.write(b);
            }
        }
        assertArrayEquals(bytes, loaded.toByteArray());
    }

}
