/*
 * Runs two photo flows end to end, with the media store answered by PickVideoJobsTest.Media and
 * screens opened through PickVideoJobsTest's helpers. In the grid flow, the picker loads three
 * images, cells 0 and 2 are tapped, and the preview is opened and checked page by page. The
 * preview's confirm is relayed back, and the result must hold p1 and p3 in tap order. In the
 * take-picture flow, HomeActivity opens the camera as soon as it is set up, with no tap, and after
 * RESULT_OK it returns the capture Uri unchanged as its result data.
 */
package com.zentano.pcphotopicker;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;

import com.zentano.pcphotopicker.entity.ImageEntity;
import com.zentano.pcphotopicker.photopreview.PhotosPreviewActivity;
import com.zentano.pcphotopicker.photoselector.PhotoPickerActivity;
import com.zentano.sutang.ShellTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.OutputStream;
import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Photos picked from the grid, previewed and confirmed; back to the caller. */
@RunWith(RobolectricTestRunner.class)
public class PickPhotoJobsTest {

    @Test
    public void twoPhotosArePickedPreviewedAndConfirmed() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Every query to the media authority now reaches the fake provider, whose images table
        // holds p1 to p3.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new PickVideoJobsTest.Media());
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // A limit of 9 leaves room, so picking two is never refused; the request code is 5.
        PhotoPicker.from(caller).selectPhoto().maxSelectable(9).start(5);
        PhotoPickerActivity picker = Robolectric.buildActivity(PhotoPickerActivity.class,
                shadowOf(caller).getNextStartedActivity()).setup().get();
        final RecyclerView grid = picker.findViewById(R.id.vPhotoList);
        // Each pass advances the clock 100 ms so the delayed query can fire. It then measures and
        // lays out the grid so that cells exist, and it stops once there are three cells, one per
        // image row.
        ShellTestSupport.waitUntil(() -> {
            // the picker asks the media store 100 ms after it opens
            ShadowSystemClock.advanceBy(Duration.ofMillis(100));
            // measure(0, 0) passes UNSPECIFIED specs, and the layout then fixes a 1080x1920 box.
            grid.measure(0, 0);
            grid.layout(0, 0, 1080, 1920);
            return grid.getChildCount() == 3;
        });
        // The taps pick cells 0 and 2, which the final assertions expect to hold p1 and p3.
        PickVideoJobsTest.tap(grid.getChildAt(0));
        PickVideoJobsTest.tap(grid.getChildAt(2));

        PickVideoJobsTest.tap(picker.findViewById(R.id.vPreview));
        ShadowActivity.IntentForResult preview = shadowOf(picker).getNextStartedActivityForResult();
        // Resolving the intent through the manifest also checks that the preview action leads to
        // PhotosPreviewActivity.
        PhotosPreviewActivity screen = PickVideoJobsTest.screen(preview.intent, PhotosPreviewActivity.class);
        RecyclerView pages = screen.findViewById(R.id.vRecycleView);
        assertEquals(2, pages.getAdapter().getItemCount());
        // For each page, scrolling and relayout bind its holder; a non-null holder shows that both
        // picked photos render.
        for (int i = 0; i < 2; i++) {
            pages.scrollToPosition(i);
            pages.measure(0, 0);
            pages.layout(0, 0, 1080, 1920);
            assertNotNull(pages.findViewHolderForAdapterPosition(i));
        }
        PickVideoJobsTest.tap(screen.findViewById(R.id.vOk));
        // Hands the preview's result to the picker, which then sets its own result for the caller.
        shadowOf(picker).receiveResult(preview.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());

        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        List<ImageEntity> picked = PhotoPicker.obtainPhotoResult(shadowOf(picker).getResultIntent());
        assertEquals(2, picked.size());
        assertEquals("/sdcard/DCIM/p1.jpg", picked.get(0).getPath());
        assertEquals("/sdcard/DCIM/p3.jpg", picked.get(1).getPath());
    }

    @Test
    public void aPhotoTakenWithoutCropGoesBackToTheCaller() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // takePicture opens HomeActivity with request code 8, not the picker grid.
        PhotoPicker.from(caller).takePicture().start(8);
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class,
                shadowOf(caller).getNextStartedActivity()).setup();
        // Only setup has run, so the camera request is started from HomeActivity's creation path.
        ShadowActivity.IntentForResult camera = shadowOf(home.get()).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());

        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = caller.getContentResolver().openOutputStream(output)) {
            // A blank 40x30 JPEG is enough, because this flow checks only the Uri.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(home.get()).receiveResult(camera.intent, Activity.RESULT_OK, null);

        assertEquals(Activity.RESULT_OK, shadowOf(home.get()).getResultCode());
        // With crop off, the result data is the same Uri the camera was told to write to.
        assertEquals(output, shadowOf(home.get()).getResultIntent().getData());
    }
}
