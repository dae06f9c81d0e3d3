/*
 * Plays a generated audio file through MusicManager and records each playback callback in order.
 * The app is started and the music service connected before any command is sent. Each command
 * waits for its event before the next is sent, so the recorded order is fixed. The
 * DeviceVisualizer shadow gives Visualizer a capture range and rate, and DeviceMedia's decoder
 * reads the file's duration from its movie header.
 */
package com.zentano.pcmusicplayer;

import com.zentano.pcmusicplayer.client.MusicManager;
import com.zentano.pcmusicplayer.client.listener.OnPlayStateListener;
import com.zentano.sutang.ShellTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.zentano.sutang.ShellTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** An audio file plays, pauses, plays on and stops through the music service; its states reach the app's listener. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceMedia.DeviceVisualizer.class)
public class MusicPlayJobsTest {

    /** A 3GPP file (ftyp, moov with its movie header) that lasts the given seconds. */
    public static File audioFile(File file, int seconds) throws IOException {
        // Box layout written here: ftyp is 16 bytes (4 size, 8 type and brand, 4 version). moov is
        // 36 bytes (its 8-byte header plus an mvhd of 8 + 20).
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(16);
        out.writeBytes("ftyp3gp4");
        out.writeInt(0);
        out.writeInt(8 + 8 + 20);
        out.writeBytes("moov");
        out.writeInt(8 + 20);
        out.writeBytes("mvhd");
        // Version 0 with zero flags, creation time and modification time; a zero version byte
        // makes the reader skip only 8 bytes of times.
        out.write(new byte[12]);
        out.writeInt(1000);
        // Time scale 1000 and duration seconds * 1000, so for 30 s the reader gets 30000 * 1000 /
        // 1000 = 30000 ms.
        out.writeInt(seconds * 1000);
        try (FileOutputStream f = new FileOutputStream(file)) {
            f.write(bytes.toByteArray());
        }
        return file;
    }

    @Test
    public void playPausePlayOnAndStopReachTheListener() throws Exception {
        ShellTestSupport.startApp();
        // Copy-on-write because callbacks can arrive off the test thread while the waits below
        // read the list.
        final List<String> events = new CopyOnWriteArrayList<>();
        MusicManager.getInstance().registerOnPlayStateListener(new OnPlayStateListener() {
            @Override public void onStarted() { events.add("started"); }
            @Override public void onPaused(boolean isManual) { events.add("paused"); }
            @Override public void onStopped() { events.add("stopped"); }
            @Override public void onCompleted() { events.add("completed"); }
            @Override public void onError(String errorInfo) { events.add("error " + errorInfo); }
            @Override public void onDuration(long duration) { }
            @Override public void onPosition(long position) { }
            @Override public void onPrepared() { }
            @Override public void onFft(byte[] fft) { }
        }, true);
        // Commands sent before the service connects would be lost, so the test waits for the
        // connection first.
        waitUntil(() -> MusicManager.getInstance().isConnected());
        File voice = audioFile(new File(RuntimeEnvironment.getApplication().getCacheDir(), "hello.3gpp"), 30);

        MusicManager.getInstance().playMusic(voice.getPath());
        waitUntil(() -> events.contains("started"));
        MusicManager.getInstance().pause();
        waitUntil(() -> events.contains("paused"));
        MusicManager.getInstance().playMusic();
        // Resuming must add a third event, and stopping a fourth, before the exact sequence is
        // checked.
        waitUntil(() -> events.size() > 2);
        MusicManager.getInstance().stop();
        waitUntil(() -> events.size() > 3);
        assertEquals(Arrays.asList("started", "paused", "started", "stopped"), events);

        // a file that is not there does not play
        MusicManager.getInstance().playMusic(new File(voice.getParent(), "none.3gpp").getPath());
        // A missing file fails when its data source is set, so the last event is an error.
        waitUntil(() -> events.get(events.size() - 1).startsWith("error"));
        // Only events after the first four are checked, so the earlier playback's "started" does
        // not count.
        assertFalse(events.subList(4, events.size()).contains("started"));
    }
}
