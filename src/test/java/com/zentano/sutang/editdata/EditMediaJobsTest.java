/*
 * Exercises a seller's life-photo and video editing. After the signed-in user becomes a seller,
 * the photo screen is opened from edit data. Its picker is answered with four cache files of 10 to
 * 13 bytes, the screen is finished, and getsellers must report four photos whose stored objects
 * have exactly those sizes. Then decoder frames are registered for a zero-filled clip, the clip is
 * picked on the video screen, and the stored video must keep its length while cover and gif
 * objects must be nonempty. pick() drives each picker, stored() maps a saved URL back to the
 * backend's object storage, and backendDetail() reads the seller's saved detail.
 */
package com.zentano.sutang.editdata;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;

import com.zentano.pccommon.utils.ApiUtil;
import com.zentano.pcphotopicker.entity.VideoEntity;
import com.zentano.pcproto.PcProfile;
import com.zentano.pcproto.PcTypes;
import com.zentano.pcuser.PcUserManager;
import com.zentano.sutang.R;
import com.zentano.sutang.ShellTestSupport;
import com.zentano.sutang.editdata.photo.ModifyPhotoActivity;
import com.zentano.sutang.editdata.video.ModifyMulityVideosActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import static com.zentano.sutang.ShellTestSupport.started;
import static com.zentano.sutang.ShellTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A seller's life photos and videos from edit data: picked, uploaded to the object store and set. */
@RunWith(RobolectricTestRunner.class)
public class EditMediaJobsTest {

    /**
     * Requests getsellers for just the signed-in user's id and takes element 0. That detail holds
     * the photo and video lists the app saved.
     */
    static PcTypes.UserDetail backendDetail() {
        return ShellTestSupport.otherClient("getsellers", PcProfile.GetSellersRequest.newBuilder().setBaseRequest(ApiUtil.getBaseRequest())
                .addSellerIds(PcUserManager.getInstance().getCurrentUser().userId).build(), PcProfile.GetSellersResponse.class).getSellers(0).getDetail();
    }

    /**
     * Writes size zero bytes, so each file's length identifies it: life0.jpg is 10 bytes and
     * life3.jpg is 13.
     */
    static File file(String name, int size) throws IOException {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[size]);
        }
        return f;
    }

    static long stored(String url) {
        String key = url.substring(url.indexOf('/', "https://".length()) + 1);
        File f = ShellTestSupport.backend().oss.file("sutang", key);
        return f.exists() ? f.length() : -1;
    }

    /** Taps the first row of the list and answers the picker it starts. */
    static void pick(Activity activity, RecyclerView list, Intent result) {
        // Waits for at least one row, because getChildAt(0) returns null before the list has
        // children.
        waitUntil(() -> list.getChildCount() > 0);
        list.getChildAt(0).performClick();
        // The first row starts the picker for a result. receiveResult feeds the given intent back
        // to the activity under the request code that the activity itself used.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, result);
    }

    @Test
    public void sellerSetsLifePhotosAndAVideo() throws Exception {
        ShellTestSupport.startApp();
        ShellTestSupport.signIn("编辑相册");
        ShellTestSupport.otherClient("applybeseller", PcProfile.ApplyBeSellerRequest.newBuilder()
                .setBaseRequest(ApiUtil.getBaseRequest()).build(), PcProfile.ApplyBeSellerResponse.class);
        PcUserManager.getInstance().getCurrentUser().role = 1;
        EditDataActivity edit = Robolectric.buildActivity(EditDataActivity.class).setup().get();

        edit.findViewById(R.id.vPhoto).performClick();
        final ModifyPhotoActivity photos = Robolectric.buildActivity(ModifyPhotoActivity.class, started(ModifyPhotoActivity.class)).setup().get();
        ArrayList<Uri> picked = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            // Sizes run 10, 11, 12 and 13 bytes, so each stored object can be matched to its
            // source by length.
            picked.add(Uri.fromFile(file("life" + i + ".jpg", 10 + i)));
        }
        pick(photos, photos.findViewById(R.id.vPhotoList), new Intent().putParcelableArrayListExtra("EXTRA_RESULT_SELECTION", picked));
        photos.findViewById(R.id.vFinish).performClick();
        waitUntil(photos::isFinishing);
        assertEquals(4, backendDetail().getPhotosCount());
        for (int i = 0; i < 4; i++) {
            // Each index is checked against its own size, so this also requires the photos to be
            // saved in the order they were picked.
            assertEquals(10 + i, stored(backendDetail().getPhotos(i).getPhoto()));
        }

        edit.findViewById(R.id.vVideo).performClick();
        final ModifyMulityVideosActivity videos = Robolectric.buildActivity(ModifyMulityVideosActivity.class,
                started(ModifyMulityVideosActivity.class)).setup().get();
        File mp4 = file("clip.mp4", 2048);
        // the device's decoder gives the clip's frames
        for (long us = 0; us < 1000000L; us += 200000L) {
            ShadowMediaMetadataRetriever.addFrame(mp4.getPath(), us, Bitmap.createBitmap(480, 270, Bitmap.Config.ARGB_8888));
        }
        VideoEntity clip = new VideoEntity();
        clip.setPath(mp4.getPath());
        clip.setWidth(480);
        clip.setHeight(270);
        clip.setDuration(5000);
        ArrayList<VideoEntity> chosen = new ArrayList<>();
        chosen.add(clip);
        // Videos come back as a VideoEntity list under "video_play_target", not as URIs.
        pick(videos, videos.findViewById(R.id.vVideoList), new Intent().putParcelableArrayListExtra("video_play_target", chosen));
        videos.findViewById(R.id.vFinish).performClick();
        waitUntil(videos::isFinishing);
        PcTypes.UserVideo v = backendDetail().getVideos(0);
        assertEquals(2048, stored(v.getVideo()));
        // The cover and gif are produced from the registered frames, so only a nonzero size is
        // checked for them, not an exact length.
        assertEquals(true, stored(v.getCover()) > 0 && stored(v.getGif()) > 0);
    }
}
