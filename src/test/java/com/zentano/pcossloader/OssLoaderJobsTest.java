/*
 * Exercises the OSS loader against the backend's object store as a signed-in user. Callbacks
 * append text events to one shared list, and waitFor polls that list for a given event. The first
 * test uploads and downloads a file and compares bytes with the store and the local copy. The
 * other two check the persisted list of unfinished uploads and the resumable path, where
 * ObjectStore.acceptPart decides which part numbers the store takes.
 */
package com.zentano.pcossloader;

import com.zentano.ossloaderbase.data.entity.UploadEntity;
import com.zentano.ossloaderbase.data.persist.DataPersistManager;
import com.zentano.pcossloader.callback.DownloadCallback;
import com.zentano.pcossloader.callback.UploadCallback;
import com.zentano.pcuser.PcUserManager;
import com.zentano.pcyinboentity.entity.UserEntity;
import com.zentano.sutang.ShellTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.oss.ObjectStore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Uploads (resumed too) and downloads through the loader service to the object store, reported to the caller. */
@RunWith(RobolectricTestRunner.class)
public class OssLoaderJobsTest {
    /**
     * Thread-safe list because loader callbacks may run on another thread while waitFor reads it.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    @Before
    public void app() {
        // Uploads are recorded per current user, so each test signs in after starting the app.
        ShellTestSupport.startApp();
        ShellTestSupport.signIn("传输用户");
    }

    private static byte[] file(File f, int size) throws Exception {
        byte[] data = new byte[size];
        // Seeding with the size makes the content repeatable for a given size; the returned bytes
        // are what the store's copy must equal.
        new Random(size).nextBytes(data);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
        return data;
    }

    /** Waits for the event, the main looper and the started loader service running. */
    private void waitFor(String event) {
        ShellTestSupport.waitUntil(() -> events.contains(event));
    }

    private final UploadCallback uploads = new UploadCallback() {
        @Override
        public void updateUploadProgress(String objectKey, long progress) {
            events.add("progress " + objectKey + " " + progress);
        }

        @Override
        public void uploadSuccess(String objectKey) {
            events.add("success " + objectKey);
        }

        @Override
        public void uploadFailed(String objectKey, int code, String failedMsg) {
            events.add("failed " + objectKey);
        }
    };

    @Test
    public void uploadReportsProgressAndSuccessAndDownloadBringsTheBytesBack() throws Exception {
        File local = new File(RuntimeEnvironment.getApplication().getCacheDir(), "voice.amr");
        byte[] data = file(local, 40000);
        PcOssLoaderManager.getInstance().registerUploadCallback(uploads);
        PcOssLoaderManager.getInstance().upload("sutang", "voice/jobs.amr", local.getPath(), false, false);
        waitFor("success voice/jobs.amr");
        // Among the events there must be a progress of exactly 10000 for this 40000-byte file; the
        // event list is the failure message.
        assertTrue(events.toString(), events.contains("progress voice/jobs.amr 10000"));
        assertArrayEquals(data, Files.readAllBytes(ShellTestSupport.backend().oss.file("sutang", "voice/jobs.amr").toPath()));

        File root = new File(RuntimeEnvironment.getApplication().getFilesDir(), "oss");
        // The download is written under this root, at a path made from the object key.
        PcOssLoaderManager.getInstance().setRootPath(root.getPath());
        PcOssLoaderManager.getInstance().registerDownloadCallback(new DownloadCallback() {
            @Override
            public void updateDownloadProgress(String objectKey, long progress) {
            }

            @Override
            public void downloadSuccess(String objectKey) {
                events.add("downloaded " + objectKey);
            }

            @Override
            public void downloadFailed(String objectKey, int code, String failedMsg) {
                events.add("download failed " + objectKey + " " + code + " " + failedMsg);
            }
        });
        // Downloads the object just uploaded, so a byte match against the local file shows the
        // round trip kept every byte.
        PcOssLoaderManager.getInstance().download("sutang", "voice/jobs.amr", null);
        waitFor("downloaded voice/jobs.amr");
        assertArrayEquals(data, Files.readAllBytes(new File(root, "voice/jobs.amr").toPath()));
    }

    /** Unfinished uploads come back for the signed-in user alone, not for one whose id only starts with the same digits. */
    @Test
    public void unfinishedUploadsComeBackOnlyForTheirOwnUser() {
        UserEntity me = PcUserManager.getInstance().getCurrentUser();
        DataPersistManager store = new DataPersistManager();
        store.insertNewUpload(new UploadEntity.Builder("sutang", "1mine.jpg", "/sdcard/mine.jpg").build());
        // user <me>1 used this phone before and left an upload unfinished
        UserEntity other = new UserEntity();
        // If my id is 42, the other id is 421, whose digits start with mine, so a prefix match on
        // the id would wrongly include the other upload.
        other.userId = me.userId * 10 + 1;
        // The store tags each upload with the current user, so switching here makes the second
        // insert belong to the other id.
        PcUserManager.getInstance().setCurrentUser(other, false);
        store.insertNewUpload(new UploadEntity.Builder("sutang", "2theirs.jpg", "/sdcard/theirs.jpg").build());
        // Switches back so getUnDoneUploads answers for the original user.
        PcUserManager.getInstance().setCurrentUser(me, false);
        List<String> names = new ArrayList<>();
        for (UploadEntity upload : store.getUnDoneUploads()) {
            names.add(upload.getRemoteName());
        }
        assertTrue(names.contains("1mine.jpg"));
        assertFalse(names.contains("2theirs.jpg"));
    }

    /** A resumable upload that the store stopped part-way continues, when started again, from the parts it kept. */
    @Test
    public void interruptedUploadContinuesFromItsKeptParts() throws Exception {
        File local = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4");
        // 700 KB (716800 bytes) is large enough to go out as more than one part.
        byte[] data = file(local, 700 * 1024);
        PcOssLoaderManager.getInstance().registerUploadCallback(uploads);
        ObjectStore oss = ShellTestSupport.backend().oss;
        final List<Integer> parts = new CopyOnWriteArrayList<>();
        // Removes any copy left by an earlier run, so the exists check below reflects only this
        // upload.
        oss.file("sutang", "video/clip.mp4").delete();
        // Only part 1 is accepted, so every later part fails and the upload reports failure with
        // no finished object.
        oss.acceptPart = n -> n == 1;
        // private uploads are the resumable kind
        PcOssLoaderManager.getInstance().upload("sutang", "video/clip.mp4", local.getPath(), true, true);
        waitFor("failed video/clip.mp4");
        assertFalse(oss.file("sutang", "video/clip.mp4").exists());

        // Now every part is accepted and its number recorded; part 1 must not be sent again, since
        // it was kept from the first attempt.
        oss.acceptPart = n -> parts.add(n);
        PcOssLoaderManager.getInstance().upload("sutang", "video/clip.mp4", local.getPath(), true, true);
        waitFor("success video/clip.mp4");
        assertFalse(parts.toString(), parts.contains(1));
        assertArrayEquals(data, Files.readAllBytes(oss.file("sutang", "video/clip.mp4").toPath()));
    }
}
