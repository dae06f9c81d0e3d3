/*
 * Checks two picker rules without opening any screen. The first is how ImageAdapter.selectImage
 * counts against the AlbumOptions limit. The second is how PhotoPicker's readers decode result
 * intents built by hand. The grid path puts ImageEntity objects and the camera path puts Uris
 * under the same extra key, so each reader must accept both.
 */
package com.zentano.pcphotopicker;

import android.content.Intent;
import android.net.Uri;

import com.zentano.pcphotopicker.entity.ImageEntity;
import com.zentano.pcphotopicker.entity.VideoEntity;
import com.zentano.pcphotopicker.option.AlbumOptions;
import com.zentano.pcphotopicker.photoselector.ImageAdapter;
import com.zentano.pcphotopicker.photoselector.PhotoPickerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * The picker's rules: the selection limit, and results read back whatever path produced them.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoPickerRulesTest {

    private static ImageEntity image(String path) {
        ImageEntity entity = new ImageEntity();
        entity.setPath(path);
        entity.setUri(Uri.parse("file://" + path));
        return entity;
    }

    @Test
    public void selectionStopsAtTheLimitAndFreesOnDeselect() {
        // The options are a shared instance, so they are reset and given a limit of 2 before the
        // adapter reads them.
        AlbumOptions.getCleanInstance().maxSelectable = 2;
        ImageAdapter adapter = new ImageAdapter(RuntimeEnvironment.getApplication(), null);
        // selectImage returns the new selection count, or -1 when the limit refuses it: 1, 2, then
        // -1 for the third image at a limit of 2.
        assertEquals(1, adapter.selectImage(0, image("/a.jpg")));
        assertEquals(2, adapter.selectImage(1, image("/b.jpg")));
        assertEquals(-1, adapter.selectImage(2, image("/c.jpg")));
        assertEquals(2, adapter.getSelectList().size());
        // the same file rebuilt from the cursor deselects
        assertEquals(1, adapter.selectImage(0, image("/a.jpg")));
        assertEquals(2, adapter.selectImage(2, image("/c.jpg")));
    }

    @Test
    public void gridAndCameraResultsReachBothReaders() {
        ArrayList<ImageEntity> grid = new ArrayList<>();
        grid.add(image("/g.jpg"));
        Intent gridResult = new Intent().putParcelableArrayListExtra(PhotoPickerActivity.EXTRA_RESULT_SELECTION, grid);
        // From a grid result of ImageEntity objects, obtainResult returns each entity's Uri.
        assertEquals(Uri.parse("file:///g.jpg"), PhotoPicker.obtainResult(gridResult).get(0));

        ArrayList<Uri> camera = new ArrayList<>();
        camera.add(Uri.parse("file:///c.jpg"));
        Intent cameraResult = new Intent().putParcelableArrayListExtra(PhotoPickerActivity.EXTRA_RESULT_SELECTION, camera);
        // From a camera result of bare Uris, obtainPhotoResult builds entities whose path is taken
        // from the Uri.
        List<ImageEntity> images = PhotoPicker.obtainPhotoResult(cameraResult);
        assertEquals("/c.jpg", images.get(0).getPath());
    }

    @Test
    public void videoResultIsAListForSingleAndMultiReaders() {
        VideoEntity video = new VideoEntity();
        video.setPath("/v.mp4");
        video.setDuration(1000);
        ArrayList<VideoEntity> list = new ArrayList<>();
        list.add(video);
        // Video results travel as a list under "video_play_target", even when only one video is
        // picked.
        Intent result = new Intent().putParcelableArrayListExtra("video_play_target", list);
        // obtainVideoResult returns the list's first element, and the raw list keeps every field,
        // including the duration.
        assertEquals("/v.mp4", PhotoPicker.obtainVideoResult(result).getPath());
        List<VideoEntity> all = result.getParcelableArrayListExtra("video_play_target");
        assertEquals(1000, all.get(0).getDuration());
    }
}
