/*
 * Checks that an upload whose local path has no file ends in the registered callback's failure
 * method with code -2, and in nothing else. The manager is set up with the Robolectric
 * application, and its upload call only asks for the service to start. The test therefore takes
 * the recorded start intent, runs the service command itself, and idles the main looper so that
 * the callback can arrive. The callback is unregistered in a finally block, so it is not left on
 * the manager's single instance when the test fails.
 */
package com.zentano.pcossloader;

import android.app.Application;
import android.content.Intent;

import com.zentano.pcossloader.callback.UploadCallback;
import com.zentano.pcossloader.service.OssLoaderService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * An upload that can't start reaches the caller's callback as failed, with the service's code.
 */
@RunWith(RobolectricTestRunner.class)
public class OssUploadFailureTest {

    @Test
    public void missingFileIsReportedFailed() {
        Application app = RuntimeEnvironment.getApplication();
        PcOssLoaderManager.getInstance().init(app);
        // Each event is kept as text, so that one assertEquals on the list checks the order of
        // events and also that no progress or success event came.
        final List<String> events = new ArrayList<>();
        UploadCallback callback = new UploadCallback() {
            @Override
            public void updateUploadProgress(String objectKey, long progress) {
                events.add("progress " + objectKey);
            }

            @Override
            public void uploadSuccess(String objectKey) {
                events.add("success " + objectKey);
            }

            @Override
            public void uploadFailed(String objectKey, int code, String failedMsg) {
                events.add("failed " + objectKey + " " + code);
            }
        };
        PcOssLoaderManager.getInstance().registerUploadCallback(callback);
        try {
            PcOssLoaderManager.getInstance().upload("bucket", "voice/none.amr", "/no/such/none.amr", false, false);
            // Robolectric records the service start instead of running it, so the intent is taken
            // here and handed to a service built by hand.
            Intent started = shadowOf(app).getNextStartedService();
            Robolectric.buildService(OssLoaderService.class, started).create().startCommand(0, 1);
            // Runs the work queued on the main looper, so that a callback posted there is
            // delivered before the assertion.
            ShadowLooper.idleMainLooper();
            // Any other code, an extra event or a different key changes the list's text and fails
            // this check.
            assertEquals("[failed voice/none.amr -2]", events.toString());
        } finally {
            PcOssLoaderManager.getInstance().unregisterUploadCallback(callback);
        }
    }
}
