/*
 * Drives the complaint flow end to end against the in-process backend. A user signs in, a second
 * user is created to complain about, and the complain screen for that user is opened; the test
 * follows the activity it starts to the complaint form. Two PNG pictures of different sizes are
 * written to the cache directory and handed to the form as a picker result, a description is
 * typed, and the form is submitted. After the form finishes, the test reads the backend's recorded
 * reports by reflection and checks the reported user, the description and the screenshot count,
 * and that the smaller source file is still on disk.
 */
package com.zentano.sutang.complaint;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;

import com.zentano.pcproto.PcReport;
import com.zentano.pcyinboentity.entity.UserEntity;
import com.zentano.sutang.R;
import com.zentano.sutang.ShellTestSupport;
import com.zentano.sutang.complain.ComplainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** From the chat screen: a complaint with a screenshot, compressed, uploaded and reported. */
@RunWith(RobolectricTestRunner.class)
public class ComplaintJobsTest {
    /**
     * The user being complained about. Only userId and nickName are filled in, by app(), before
     * the complain intent is built from this object.
     */
    private UserEntity other = new UserEntity();

    @Before
    public void app() {
        ShellTestSupport.startApp();
        ShellTestSupport.signIn("投诉用户");
        // Appending System.nanoTime() gives each run a distinct account key, so repeated runs
        // against the same backend don't reuse the other user.
        other.userId = ShellTestSupport.otherUser("other" + System.nanoTime(), "对方").getUser().getUserId();
        other.nickName = "对方";
    }

    @Test
    public void complaintWithAScreenshotIsUploadedAndReported() throws Exception {
        // A 400x800 bitmap is far larger than the 40x80 icon written next, so the upload path gets
        // one large picture and one small one.
        File shot = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(shot)) {
            Bitmap.createBitmap(400, 800, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // a small picture is sent as it is
        File icon = new File(RuntimeEnvironment.getApplication().getCacheDir(), "icon.png");
        try (FileOutputStream out = new FileOutputStream(icon)) {
            Bitmap.createBitmap(40, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // ComplainActivity.newIntent carries 0 and the other user. Clicking vComplaintLayout must
        // start the complaint form; the test reads that intent back from the shadow and builds the
        // form itself.
        ComplainActivity complain = Robolectric.buildActivity(ComplainActivity.class,
                ComplainActivity.newIntent(RuntimeEnvironment.getApplication(), 0, other)).setup().get();
        complain.findViewById(com.zentano.sutang.R.id.vComplaintLayout).performClick();
        Intent start = shadowOf(complain).getNextStartedActivity();
        final ComplaintActivity complaint = Robolectric.buildActivity(ComplaintActivity.class, start).setup().get();
        ArrayList<Uri> picked = new ArrayList<>();
        picked.add(Uri.fromFile(shot));
        picked.add(Uri.fromFile(icon));
        ((EditText) complaint.findViewById(R.id.vEtDesc)).setText("发广告");
        // Delivers the picker's answer directly, with request code 101 and the selection list
        // under EXTRA_RESULT_SELECTION. With the description already set, the submit button is
        // then expected to be enabled.
        complaint.onActivityResult(101, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("EXTRA_RESULT_SELECTION", picked));
        assertTrue(complaint.findViewById(R.id.vSubmit).isEnabled());
        complaint.findViewById(R.id.vSubmit).performClick();
        // Submission runs asynchronously. The form finishing is taken as the sign that
        // compression, upload and the report call are done.
        ShellTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return complaint.isFinishing();
            }
        });
        PcReport.ReportRequest report = null;
        // If several ReportRequest objects were recorded, this loop keeps the last one in the
        // list.
        for (Object r : reports()) {
            if (r instanceof PcReport.ReportRequest) {
                report = (PcReport.ReportRequest) r;
            }
        }
        assertEquals(other.userId, report.getUserId());
        assertEquals("发广告", report.getReportData().getDescription());
        assertEquals(2, report.getReportData().getScreenShotCount());
        // it stays where the user keeps it
        assertTrue(icon.exists());
    }


    /**
     * Copies the backend state's private "reports" list while holding the state object's lock, so
     * the caller iterates a snapshot instead of the live list. The field is found by name, so if
     * it is renamed, getDeclaredField throws NoSuchFieldException.
     */
    static List<?> reports() throws Exception {
        Object state = ShellTestSupport.backend().state;
        Field f = state.getClass().getDeclaredField("reports");
        f.setAccessible(true);
        synchronized (state) {
            return new ArrayList<>((List<?>) f.get(state));
        }
    }
}
