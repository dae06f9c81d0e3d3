/*
 * Opens the video player and the video preview the way the picker does, by resolving their intent
 * actions through the manifest, and checks the results each one hands back. picked builds the
 * entity that both screens receive. The Before method starts the app and makes Robolectric's media
 * player accept any source. A separate test runs the player through a pause, stop and restart
 * cycle and checks that playback resumes.
 */
package com.zentano.sutang.videoplayer;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import com.zentano.pcphotopicker.entity.VideoEntity;
import com.zentano.pcuikit.videoplayer.media.IjkVideoView;
import com.zentano.pcyinboentity.entity.UserVideoEntity;
import com.zentano.sutang.R;
import com.zentano.sutang.ShellTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The player and the preview that the video picker opens by their actions. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerJobsTest {
    @Before
    public void app() {
        ShellTestSupport.startApp();
        // the device plays any video
        ShadowMediaPlayer.setMediaInfoProvider(s -> new ShadowMediaPlayer.MediaInfo(5000, 0));
    }

    private static VideoEntity picked() {
        UserVideoEntity v = new UserVideoEntity();
        // The paths point into the cache directory but no file is written there; each call builds
        // a new entity, so tests compare by getPath.
        v.video = RuntimeEnvironment.getApplication().getCacheDir() + "/picked.mp4";
        v.cover = RuntimeEnvironment.getApplication().getCacheDir() + "/picked.jpg";
        v.width = 720;
        v.height = 1280;
        v.duration = 5;
        return VideoEntity.fromUserVideo(v);
    }

    /** The screen that the manifest gives the action to, opened with the picker's intent. */
    private static <T extends Activity> T open(Intent intent, Class<T> screen) {
        // resolveActivity with flags 0 asks the manifest which activity takes the action. If
        // nothing resolves, r is null and the assert line fails with an exception.
        ResolveInfo r = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        assertEquals(screen.getName(), r.activityInfo.name);
        // The explicit component makes the intent handed to buildActivity name the same screen
        // that resolution found.
        intent.setComponent(new ComponentName(r.activityInfo.packageName, r.activityInfo.name));
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    @Test
    public void thePlayerPlaysThePickedVideoAndHandsItBack() {
        VideoPlayerActivity player = open(new Intent("com.zentano.videoplayer.ACTION_PLAY").putExtra("video_play_target", picked()),
                VideoPlayerActivity.class);
        // Clicking 确定 must set RESULT_OK and return the picked entity under the same extra key.
        ShellTestSupport.text(player.getWindow().getDecorView(), "确定").performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(player).getResultCode());
        // A fresh picked() is a different object, so the check compares paths rather than
        // entities.
        assertEquals(picked().getPath(), ((VideoEntity) shadowOf(player).getResultIntent().getParcelableExtra("video_play_target")).getPath());
    }

    @Test
    public void aVideoPlayedByItsPathOffersNoConfirm() {
        // newIntent carries only a path and no entity, and in that case no 确定 text may appear.
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class,
                VideoPlayerActivity.newIntent(RuntimeEnvironment.getApplication(), picked().getPath())).setup().get();
        assertNull(ShellTestSupport.text(player.getWindow().getDecorView(), "确定"));
    }

    /** Home, then back to the player: the video plays again. */
    @Test
    public void thePlayerPlaysAgainAfterHomeAndBack() {
        ActivityController<VideoPlayerActivity> player = Robolectric.buildActivity(VideoPlayerActivity.class,
                VideoPlayerActivity.newIntent(RuntimeEnvironment.getApplication(), picked().getPath())).setup();
        // This lifecycle order is what leaving through home and coming back produces; idling the
        // main looper runs any posted work before isPlaying is read.
        player.pause().stop().restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((IjkVideoView) player.get().findViewById(R.id.vPlayer)).isPlaying());
    }

    @Test
    public void thePreviewShowsThePickedVideosAndConfirmsThem() {
        ArrayList<VideoEntity> list = new ArrayList<>();
        list.add(picked());
        list.add(picked());
        // Intent has no putExtra for an ArrayList, so the list goes in as a Serializable extra.
        VideoPreviewActivity preview = open(new Intent("com.zentano.videoplayer.ACTION_PREVIEW").putExtra("video_play_target", list),
                VideoPreviewActivity.class);
        // The pager must have one page for each of the two entries.
        assertEquals(2, ((ViewPager) preview.findViewById(R.id.vPager)).getAdapter().getCount());
        preview.findViewById(R.id.vOk).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(preview).getResultCode());
    }
}
