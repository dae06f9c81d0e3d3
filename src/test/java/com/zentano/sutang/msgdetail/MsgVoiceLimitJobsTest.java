/*
 * Checks that a recording whose button is never released stops at the limit and is still sent. The
 * test uses press, recorderRuns and touch from MsgVoiceJobsTest. After the main looper is
 * advanced, the recorder's own HandlerThread looper is idled by hand so that the recorder's queued
 * start and tick run too. The order is: press, advance the clock past the limit, let the tick stop
 * the recording, then lift the finger.
 */
package com.zentano.sutang.msgdetail;

import android.Manifest;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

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

import java.time.Duration;

import static com.zentano.sutang.ShellTestSupport.otherUser;
import static com.zentano.sutang.ShellTestSupport.waitUntil;
import static org.robolectric.Shadows.shadowOf;

/** The 60 s limit of a voice message (its own JVM: the recorder is a process-wide singleton). */
@RunWith(RobolectricTestRunner.class)
public class MsgVoiceLimitJobsTest {
    @Before
    public void app() {
        ShellTestSupport.startApp();
    }

    @Test
    public void aRecordingStopsAndIsSentAtSixtySeconds() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShellTestSupport.signIn("说个不停的");
        PcLogin.SignupByWeiXinResponse other = otherUser("o" + System.nanoTime(), "听一分钟的");
        UserEntity to = PcUserManager.getInstance().getUserById(other.getUser().getUserId(), true);
        MsgDetailActivity detail = Robolectric.buildActivity(MsgDetailActivity.class,
                MsgDetailActivity.newIntent(RuntimeEnvironment.getApplication(), to, null)).setup().get();
        View record = detail.findViewById(R.id.vRecordLayout);
        // Only the press's side effect matters here, so the file it returns is not kept.
        MsgVoiceJobsTest.press(record);
        // 61 s is one second past the 60 s limit, so the tick that runs next sees the limit
        // passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        // the finger is still down: the recorder's tick stops it
        MsgVoiceJobsTest.recorderRuns();
        shadowOf(Looper.getMainLooper()).idle();
        // the finger lifted after that stop leaves the finished recording to be sent
        MsgVoiceJobsTest.touch(record, MotionEvent.ACTION_UP, 0);
        // The recorder thread is idled once more so work queued by the finger-up runs before
        // polling starts.
        MsgVoiceJobsTest.recorderRuns();
        // .3gpp in an update's data is how the sent voice file shows up.
        waitUntil(() -> ChatJobsTest.received(other, ".3gpp"));
    }
}
