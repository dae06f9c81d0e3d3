package com.zentano.pcossloader;

import com.zentano.pcossloader.callback.UploadCallback;
import com.zentano.sutang.ShellTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.oss.ObjectStore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

/** A resumable upload that the store stopped part-way continues, when started again, from the parts it kept. */
@RunWith(RobolectricTestRunner.class)
public class OssResumeUploadTest {
    private final List<String> events = new CopyOnWriteArrayList<>();

    private void waitFor(String event) {
        ShellTestSupport.waitUntil(() -> events.contains(event));
    }

    @Test
    public void interruptedUploadContinuesFromItsKeptParts() throws Exception {
        ShellTestSupport.startApp();
        ShellTestSupport.signIn("续传用户");
        File local = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4");
        byte[] data = new byte[700 * 1024];
        new Random(7).nextBytes(data);
        try (FileOutputStream out = new FileOutputStream(local)) {
            out.write(data);
        }
        PcOssLoaderManager.getInstance().registerUploadCallback(new UploadCallback() {
            @Override
            public void updateUploadProgress(String objectKey, long progress) {
            }

            @Override
            public void uploadSuccess(String objectKey) {
                events.add("success " + objectKey);
            }

            @Override
            public void uploadFailed(String objectKey, int code, String failedMsg) {
                events.add("failed " + objectKey);
            }
        });
        ObjectStore oss = ShellTestSupport.backend().oss;
        final List<Integer> parts = new CopyOnWriteArrayList<>();
        oss.file("sutang", "video/clip.mp4").delete();
        oss.acceptPart = n -> n == 1;
        // private uploads are the resumable kind
        PcOssLoaderManager.getInstance().upload("sutang", "video/clip.mp4", local.getPath(), true, true);
        waitFor("failed video/clip.mp4");
        assertFalse(oss.file("sutang", "video/clip.mp4").exists());

        oss.acceptPart = n -> parts.add(n);
        PcOssLoaderManager.getInstance().upload("sutang", "video/clip.mp4", local.getPath(), true, true);
        waitFor("success video/clip.mp4");
        assertFalse(parts.toString(), parts.contains(1));
        assertArrayEquals(data, Files.readAllBytes(oss.file("sutang", "video/clip.mp4").toPath()));
    }
}
