/*
 * Supplies a fake media store and three helpers that PickPhotoJobsTest also uses: tap spaces
 * clicks in time, open starts the video picker and waits for its grid, and screen opens the
 * activity the manifest assigns to an intent. In the first flow, the limit is 2: the 40 s video is
 * shown as unpickable, a third pick is refused with a dialog, and the two picks go through the
 * preview and come back. In the second flow there is no limit: tapping a video opens the player,
 * and confirming there returns that one video. Results are relayed by hand from each screen to the
 * picker.
 */
package com.zentano.pcphotopicker;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.zentano.pcphotopicker.entity.VideoEntity;
import com.zentano.pcphotopicker.videoselector.VideoPickActivity;
import com.zentano.sutang.ShellTestSupport;
import com.zentano.sutang.videoplayer.VideoPlayerActivity;
import com.zentano.sutang.videoplayer.VideoPreviewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Videos picked from the grid up to the limit and previewed, or one played; back to the caller. */
@RunWith(RobolectricTestRunner.class)
public class PickVideoJobsTest {

    /** The device's media store: four videos, the last one 40 s long, and three photos; other tables empty. */
    static class Media extends ContentProvider {
        /**
         * Returning true marks the provider as ready to answer queries.
         */
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The cursor takes its columns from the caller's projection. The unknown query
            // parameters (selection, args, sortOrder) are not applied, so rows always come back in
            // insertion order.
            MatrixCursor rows = new MatrixCursor(projection);
            if (uri.equals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI)) {
                for (int i = 1; i <= 4; i++) {
                    // Video rows are filled by position, and MatrixCursor.addRow rejects an array
                    // whose length differs from the column count. The video projection must
                    // therefore have exactly these 12 columns in this order. The durations are
                    // 3000 ms for v1 to v3 and 40000 ms for v4, and date_added runs from 99 down
                    // to 96.
                    rows.addRow(new Object[]{i, "v" + i, "/sdcard/DCIM/v" + i + ".mp4", 1000 * i, 7, "DCIM", 100 - i,
                            i == 4 ? 40000 : 3000, "video/mp4", 640, 360, null});
                }
            } else if (uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)) {
                for (int i = 1; i <= 3; i++) {
                    // Image rows are set by column name, and RowBuilder.add skips names absent
                    // from the projection, so these rows fit any projection.
                    rows.newRow().add("_id", i).add("title", "p" + i).add("_data", "/sdcard/DCIM/p" + i + ".jpg")
                            .add("_size", 1000 * i).add("bucket_id", 7).add("bucket_display_name", "DCIM")
                            .add("date_added", 100 - i).add("mime_type", "image/jpeg").add("width", 640).add("height", 480);
                }
            }
            // Any other table gets an empty cursor that still has the requested columns.
            return rows;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * Writes have no effect: insert returns null, and delete and update report zero rows.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Has package access so PickPhotoJobsTest can reuse it. It spaces clicks by a simulated second
     * and lets posted work run, like the helper in PhotoCaptureJobsTest.
     */
    static void tap(View v) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        v.performClick();
        ShellTestSupport.waitUntil(() -> true);
    }

    /** The picker as the caller opens it, its grid filled from the media store. */
    private static ActivityController<VideoPickActivity> open(Activity caller, VideoCreator creator) {
        // Permissions and the fake provider are set up before the builder starts, so the picker's
        // first query finds them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new Media());
        // Records the picker intent on the caller with request code 5; the next line builds the
        // picker from it.
        creator.start(5);
        ActivityController<VideoPickActivity> picker = Robolectric.buildActivity(VideoPickActivity.class,
                shadowOf(caller).getNextStartedActivity()).setup();
        final RecyclerView list = picker.get().findViewById(R.id.vVideoList);
        // Advances the clock 100 ms per pass until the delayed query has filled four cells, one
        // per video row.
        ShellTestSupport.waitUntil(() -> {
            // the picker asks the media store 100 ms after it opens
            ShadowSystemClock.advanceBy(Duration.ofMillis(100));
            list.measure(0, 0);
            list.layout(0, 0, 1080, 1920);
            return list.getChildCount() == 4;
        });
        return picker;
    }

    /** The screen that the manifest gives the picker's action to. */
    static <T extends Activity> T screen(Intent intent, Class<T> cls) {
        // Resolves the intent through the manifest's intent filters, and asserts which activity
        // receives it, before opening anything.
        ResolveInfo r = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        assertEquals(cls.getName(), r.activityInfo.name);
        // The copy keeps the action and extras, and the component makes it explicit so
        // buildActivity opens exactly the resolved class.
        Intent open = new Intent(intent).setComponent(new ComponentName(r.activityInfo.packageName, r.activityInfo.name));
        return Robolectric.buildActivity(cls, open).setup().get();
    }

    @Test
    public void twoVideosArePickedPreviewedAndConfirmed() throws Exception {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // With a limit of 2, the third tap below must be refused.
        ActivityController<VideoPickActivity> picker = open(caller, PhotoPicker.from(caller).selectVideo().maxSelectable(2));
        RecyclerView list = picker.get().findViewById(R.id.vVideoList);
        // the long one is marked and can't be picked
        assertTrue(ShellTestSupport.shows(list.getChildAt(3), "视频太长").call());
        assertFalse(list.getChildAt(3).isEnabled());

        // The first two taps select v1 and v2. The third, on v3, goes over the limit and opens the
        // dialog tagged select_error.
        tap(list.getChildAt(0));
        tap(list.getChildAt(1));
        tap(list.getChildAt(2));
        DialogFragment refused = (DialogFragment) picker.get().getSupportFragmentManager().findFragmentByTag("select_error");
        // The dialog's window text must name the limit of 2.
        assertTrue(ShellTestSupport.shows(refused.getDialog().getWindow().getDecorView(), "最多只能选择2个视频").call());

        // The confirm button belongs to the sutang module's resources, so its id comes from that R
        // class.
        tap(picker.get().findViewById(R.id.vPreview));
        ShadowActivity.IntentForResult preview = shadowOf(picker.get()).getNextStartedActivityForResult();
        VideoPreviewActivity screen = screen(preview.intent, VideoPreviewActivity.class);
        tap(screen.findViewById(com.zentano.sutang.R.id.vOk));
        shadowOf(picker.get()).receiveResult(preview.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());

        assertEquals(Activity.RESULT_OK, shadowOf(picker.get()).getResultCode());
        // Only the two accepted picks come back, in tap order, under "video_play_target".
        List<VideoEntity> picked = shadowOf(picker.get()).getResultIntent().getParcelableArrayListExtra("video_play_target");
        assertEquals(2, picked.size());
        assertEquals("/sdcard/DCIM/v1.mp4", picked.get(0).getPath());
        assertEquals("/sdcard/DCIM/v2.mp4", picked.get(1).getPath());
    }

    @Test
    public void aTappedVideoIsPlayedAndPickedFromThePlayer() {
        // the device plays any video
        ShadowMediaPlayer.setMediaInfoProvider(s -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // No limit is set here, and a tap on a cell opens the player for that video instead of
        // selecting it.
        ActivityController<VideoPickActivity> picker = open(caller, PhotoPicker.from(caller).selectVideo());
        // Cell 1 is v2, which the last assertion expects back.
        tap(((RecyclerView) picker.get().findViewById(R.id.vVideoList)).getChildAt(1));
        ShadowActivity.IntentForResult play = shadowOf(picker.get()).getNextStartedActivityForResult();
        VideoPlayerActivity player = screen(play.intent, VideoPlayerActivity.class);
        tap(player.findViewById(com.zentano.sutang.R.id.vSure));
        shadowOf(picker.get()).receiveResult(play.intent, shadowOf(player).getResultCode(), shadowOf(player).getResultIntent());

        assertEquals(Activity.RESULT_OK, shadowOf(picker.get()).getResultCode());
        // obtainVideoResult reads the single returned video from the player's result.
        assertEquals("/sdcard/DCIM/v2.mp4", PhotoPicker.obtainVideoResult(shadowOf(picker.get()).getResultIntent()).getPath());
    }
}
