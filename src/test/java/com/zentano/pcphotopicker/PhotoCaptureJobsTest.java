/*
 * Runs the picker end to end with capture and crop both on, playing every outside app by hand. The
 * caller's builder records an intent, the picker is built from it, and a tap on the take-photo
 * view must start an image-capture request. The test then writes a JPEG to the camera's
 * EXTRA_OUTPUT Uri and returns RESULT_OK to the picker, which must next start CropBitmapActivity.
 * The crop screen is built from that intent, confirmed, and its result relayed back. Robolectric
 * launches nothing by itself, so each hop is read with getNext…StartedActivity… in the order the
 * screens start them.
 */
package com.zentano.pcphotopicker;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import com.zentano.pcphotopicker.common.C;
import com.zentano.pcphotopicker.photocrop.CropBitmapActivity;
import com.zentano.pcphotopicker.photoselector.PhotoPickerActivity;
import com.zentano.sutang.ShellTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.OutputStream;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A photo taken from the picker goes to the crop screen, and the cropped file back to the caller. */
@RunWith(RobolectricTestRunner.class)
public class PhotoCaptureJobsTest {

    /**
     * Moves the simulated clock a second ahead so successive taps are spaced in time. After the
     * click it calls waitUntil with a condition that already holds, which gives work posted by the
     * click a chance to run before the caller looks at the result.
     */
    private static void tap(View v) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        v.performClick();
        ShellTestSupport.waitUntil(() -> true);
    }

    @Test
    public void aTakenPhotoIsCroppedToAFile() throws Exception {
        // The picker and the camera step check these permissions; granting them up front means no
        // permission prompt appears.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // The start call only records an intent on the caller's shadow, and 9 is the request code
        // it carries.
        PhotoPicker.from(caller).selectPhoto().capture(true).cropImage(true).start(9);
        // The picker is built from the exact intent the builder produced, so the capture and crop
        // settings reach it through that intent's extras.
        ActivityController<PhotoPickerActivity> picker = Robolectric.buildActivity(PhotoPickerActivity.class,
                shadowOf(caller).getNextStartedActivity()).setup();
        tap(picker.get().findViewById(R.id.vTakePhoto));
        ShadowActivity.IntentForResult camera = shadowOf(picker.get()).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());

        // the camera app writes its picture to the Uri it was given
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Any decodable picture will do here; the last assertion only needs the cropped file to
        // decode as a bitmap.
        Bitmap shot = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        shot.eraseColor(Color.RED);
        // The caller's resolver belongs to the same application, so the picker can later read the
        // file the test writes here.
        try (OutputStream out = caller.getContentResolver().openOutputStream(output)) {
            shot.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Passing the recorded camera intent matches the pending request, so the picker's
        // onActivityResult gets its own request code; the data is null, and the picture is found
        // through EXTRA_OUTPUT.
        shadowOf(picker.get()).receiveResult(camera.intent, Activity.RESULT_OK, null);
        // Lets the picker finish handling the camera result before the crop intent is read.
        ShellTestSupport.waitUntil(() -> true);

        ShadowActivity.IntentForResult crop = shadowOf(picker.get()).getNextStartedActivityForResult();
        assertEquals(CropBitmapActivity.class.getName(), crop.intent.getComponent().getClassName());
        ActivityController<CropBitmapActivity> screen = Robolectric.buildActivity(CropBitmapActivity.class, crop.intent).setup();
        tap(screen.get().findViewById(R.id.vOk));
        assertEquals(Activity.RESULT_OK, shadowOf(screen.get()).getResultCode());
        // The crop screen's own result code and intent are relayed, the same way the system would
        // deliver them.
        shadowOf(picker.get()).receiveResult(crop.intent, Activity.RESULT_OK, shadowOf(screen.get()).getResultIntent());

        Intent result = shadowOf(picker.get()).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(picker.get()).getResultCode());
        // obtainResult gives Uris, and only the first one is checked; its path must lie under the
        // crop directory and decode as an image.
        String cropped = PhotoPicker.obtainResult(result).get(0).getPath();
        assertTrue(cropped.startsWith(C.getCropPath()));
        assertNotNull(BitmapFactory.decodeFile(cropped));
    }
}
