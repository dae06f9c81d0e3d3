package com.zentano.sutang.msgdetail;

import android.Manifest;
import android.graphics.drawable.AnimationDrawable;
import android.os.Environment;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.zentano.pcmusicplayer.DeviceMedia;
import com.zentano.pcmusicplayer.client.MusicManager;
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
import org.robolectric.annotation.Config;

import java.io.File;
import java.time.Duration;

import static com.zentano.sutang.ShellTestSupport.otherUser;
import static com.zentano.sutang.ShellTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** A voice message: hold the record button to send it, tap it to play and again to stop, slide out of it to cancel. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceMedia.DeviceVisualizer.class)
public class MsgVoiceJobsTest {
    @Before
    public void app() {
        ShellTestSupport.startApp();
    }

    static void touch(View v, int action, float dy) {
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action,
                at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f + dy, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Lets the recorder's own thread run what is due (its start, its tick). */
    static void recorderRuns() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof HandlerThread && "record".equals(t.getName()) && t.isAlive()) {
                shadowOf(((HandlerThread) t).getLooper()).idle();
            }
        }
    }

    /** Presses the record button; the microphone's bytes go into the file the recorder was pointed at. */
    static File press(View record) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "sutang/record");
        java.util.List<File> before = java.util.Arrays.asList(dir.exists() ? dir.listFiles() : new File[0]);
        touch(record, MotionEvent.ACTION_DOWN, 0);
        recorderRuns();
        // the recorder's shadow writes nothing
        for (File f : dir.listFiles()) {
            if (!before.contains(f)) {
                return com.zentano.pcmusicplayer.MusicPlayJobsTest.audioFile(f, 2);
            }
        }
        throw new AssertionError("no recording file");
    }

    /** Holds the button for two seconds with the finger dy away from its centre at the end. */
    private static File hold(View record, float dy) throws Exception {
        File file = press(record);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        recorderRuns(); // its tick reports the two seconds
        shadowOf(Looper.getMainLooper()).idle();
        if (dy != 0) {
            touch(record, MotionEvent.ACTION_MOVE, dy);
        }
        touch(record, MotionEvent.ACTION_UP, dy);
        return file;
    }

    @Test
    public void aHeldRecordingIsUploadedAndSentAndASlideCancelsIt() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShellTestSupport.signIn("说话的");
        PcLogin.SignupByWeiXinResponse other = otherUser("o" + System.nanoTime(), "听的");
        UserEntity to = PcUserManager.getInstance().getUserById(other.getUser().getUserId(), true);
        MsgDetailActivity detail = Robolectric.buildActivity(MsgDetailActivity.class,
                MsgDetailActivity.newIntent(RuntimeEnvironment.getApplication(), to, null)).setup().get();
        View record = detail.findViewById(R.id.vRecordLayout);

        hold(record, 0);
        waitUntil(() -> ChatJobsTest.received(other, ".3gpp"));

        // the sent voice plays from its row; a second tap stops it, and its row's blinking with it
        View root = detail.getWindow().getDecorView();
        waitUntil(() -> MsgVoicePlayJobsTest.shown(root, R.id.vAudio) != null && MusicManager.getInstance().isConnected());
        MsgVoicePlayJobsTest.shown(root, R.id.vAudio).performClick();
        AnimationDrawable blink = (AnimationDrawable) MsgVoicePlayJobsTest.shown(root, R.id.vAudioIcon).getBackground();
        waitUntil(blink::isRunning);
        MsgVoicePlayJobsTest.shown(root, R.id.vAudio).performClick();
        waitUntil(() -> true);
        assertFalse(blink.isRunning());

        // a cancelled take is dropped, not sent
        File cancelled = hold(record, -2000);
        waitUntil(() -> !cancelled.exists());
        assertEquals(1, ChatJobsTest.updates(other, ".3gpp"));
    }
}
