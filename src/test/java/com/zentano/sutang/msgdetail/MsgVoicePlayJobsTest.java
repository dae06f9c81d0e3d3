/*
 * Plays a received voice message. The test puts a two-second audio file into the backend's object
 * store and opens the conversation first. The other user then sends an audio message whose media
 * address points at that file. Tapping the row must clear the unplayed marker vAudioTip, and the
 * icon's animation must run while playing and stop on a second tap. The helper shown is a
 * depth-first search for a visible view by id, and MsgVoiceJobsTest calls it as well.
 */
package com.zentano.sutang.msgdetail;

import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.view.ViewGroup;

import com.zentano.pcmusicplayer.DeviceMedia;
import com.zentano.pcmusicplayer.client.MusicManager;
import com.zentano.pcmusicplayer.MusicPlayJobsTest;
import com.zentano.pcproto.PcLogin;
import com.zentano.pcproto.PcMsg;
import com.zentano.pcproto.PcTypes;
import com.zentano.pcuser.PcUserManager;
import com.zentano.pcyinboentity.entity.UserEntity;
import com.zentano.sutang.R;
import com.zentano.sutang.ShellTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

import static com.zentano.sutang.ShellTestSupport.as;
import static com.zentano.sutang.ShellTestSupport.otherClient;
import static com.zentano.sutang.ShellTestSupport.otherUser;
import static com.zentano.sutang.ShellTestSupport.waitUntil;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A received voice message: tapping its row plays it from the object store, and its unplayed dot clears. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceMedia.DeviceVisualizer.class)
public class MsgVoicePlayJobsTest {
    /** The first shown view with the id under root. */
    static View shown(View root, int id) {
        // isShown also requires every ancestor to be visible, so a view with the same id inside a
        // hidden parent is skipped.
        if (root.getId() == id && root.isShown()) {
            return root;
        }
        if (root instanceof ViewGroup) {
            // Children are searched in index order, so the result is the first visible match in
            // depth-first pre-order, or null when there is none.
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = shown(((ViewGroup) root).getChildAt(i), id);
                if (v != null) {
                    return v;
                }
            }
        }
        return null;
    }

    @Test
    public void tappingAReceivedVoicePlaysItAndClearsItsDot() throws Exception {
        // This class has no @Before, so the app is started inside the test.
        ShellTestSupport.startApp();
        long me = ShellTestSupport.signIn("听的");
        PcLogin.SignupByWeiXinResponse other = otherUser("o" + System.nanoTime(), "说话的");
        // A fresh nanoTime-based key gives each run its own object.
        String key = "voice/" + System.nanoTime() + ".3gpp";
        File object = ShellTestSupport.backend().oss.file("sutang", key);
        // The file's parent directories are created before audioFile writes to the path.
        object.getParentFile().mkdirs();
        // Two seconds of audio, matching the duration of 2 set on the message below.
        MusicPlayJobsTest.audioFile(object, 2);
        UserEntity from = PcUserManager.getInstance().getUserById(other.getUser().getUserId(), true);
        // The conversation is already open when the message is sent, so the row must appear while
        // the screen is showing.
        View root = Robolectric.buildActivity(MsgDetailActivity.class,
                MsgDetailActivity.newIntent(RuntimeEnvironment.getApplication(), from, null)).setup().get().getWindow().getDecorView();
        // The media address is built from the sutang.oss.host property and the same key, so
        // playback fetches the file written above.
        otherClient("sendmsg", PcMsg.SendMsgRequest.newBuilder().setBaseRequest(as(other)).setToId(me)
                .setMsgType(PcTypes.MsgType.MsgTypeAudio).setData(PcMsg.AudioMsg.newBuilder().setDuration(2)
                        .setMediaId("https://sutang." + System.getProperty("sutang.oss.host") + "/" + key).build().toByteString())
                .build(), PcMsg.SendMsgResponse.class);
        // Also waits for MusicManager to connect, since the tap plays through it.
        waitUntil(() -> shown(root, R.id.vAudioTip) != null && MusicManager.getInstance().isConnected());
        shown(root, R.id.vAudio).performClick();
        // The tip vanishing is how the cleared unplayed dot is observed.
        waitUntil(() -> shown(root, R.id.vAudioTip) == null);

        // while it plays its row blinks; tapping it again stops it, and the blinking with it
        AnimationDrawable blink = (AnimationDrawable) shown(root, R.id.vAudioIcon).getBackground();
        assertTrue(blink.isRunning());
        shown(root, R.id.vAudio).performClick();
        waitUntil(() -> true);
        assertFalse(blink.isRunning());
    }
}
