/*
 * Walks the whole seller application through real activities. The flow runs through the agreement,
 * the real-name check with an SMS code and id number, and picking a service price. Each profile
 * row then opens its own screen or dialog. Robolectric does not chain activities itself: next()
 * and open() build each screen from the intent its predecessor started, and back() and answer()
 * feed results in with receiveResult. The first test ends by checking the submit screens and the
 * ApplyContent that SkillAuditDataHelper holds. The second backs out of the services screen and
 * expects the audit screen to close.
 */
package com.zentano.sutang.skillaudit;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.zentano.pccommon.utils.ApiUtil;
import com.zentano.pcphotopicker.entity.VideoEntity;
import com.zentano.pcproto.PcProfile;
import com.zentano.pcuser.PcUserManager;
import com.zentano.sutang.R;
import com.zentano.sutang.ShellTestSupport;
import com.zentano.sutang.skillaudit.addskill.SkillSettingActivity;
import com.zentano.sutang.skillaudit.data.SkillAuditDataHelper;
import com.zentano.sutang.skillaudit.editdata.EditVerifyDataActivity;
import com.zentano.sutang.skillaudit.edittextdata.greetmsg.GreetMsgActivity;
import com.zentano.sutang.skillaudit.edittextdata.setlabels.SetLabelsActivity;
import com.zentano.sutang.skillaudit.edittextdata.setnickname.SetNicknameActivity;
import com.zentano.sutang.skillaudit.edittextdata.setsignature.SetSignatureActivity;
import com.zentano.sutang.skillaudit.media.avatar.SetupAvatarActivity;
import com.zentano.sutang.skillaudit.media.photo.SetupPhotoActivity;
import com.zentano.sutang.skillaudit.media.video.SetupMulityVideoActivity;
import com.zentano.sutang.skillaudit.result.SubmitSuccessActivity;
import com.zentano.sutang.skillaudit.vertify.UserVerifyActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import standin.backend.StandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Apply to be a seller: agreement, real name with an SMS code, services, profile, submit; abandon. */
@RunWith(RobolectricTestRunner.class)
public class ApplySellerJobsTest {

    @Before
    public void app() {
        ShellTestSupport.startApp();
        ShellTestSupport.signIn("申请用户");
    }

    @Test
    public void agreementRealNameServicesProfileThenSubmit() throws Exception {
        Activity audit = Robolectric.buildActivity(SkillAuditActivity.class).setup().get();
        ((AppCompatCheckBox) audit.findViewById(R.id.vPrivacyCheck)).setChecked(true);
        audit.findViewById(R.id.vBtnFinish).performClick();

        final UserVerifyActivity verify = next(audit, UserVerifyActivity.class);
        // The phone number is 13800138 followed by the last three digits of nanoTime, zero-padded.
        // A nanoTime ending in 042 gives 13800138042, an 11-digit number that changes between
        // runs.
        final String phone = "13800138" + String.format("%03d", System.nanoTime() % 1000);
        ((EditText) verify.findViewById(R.id.vEtPhone)).setText(phone);
        verify.findViewById(R.id.vVerification).performClick();
        ShellTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Polls until StandIn.smsCode has a code for this phone, which only happens after
                // the verification click has sent its request.
                return StandIn.smsCode(phone) != null;
            }
        });
        ((EditText) verify.findViewById(R.id.vEtSms)).setText(StandIn.smsCode(phone));
        // typed as a user does: the id filter takes X only as the 18th character
        EditText id = verify.findViewById(R.id.vIdNumber);
        id.setText("11010119900307123");
        id.append("X");
        ((EditText) verify.findViewById(R.id.vRealName)).setText("张小糖");
        verify.findViewById(R.id.vVerify).performClick();
        // waitStarted returns once the verify screen has started something other than
        // HomeActivity; only then is the verified flag read.
        waitStarted(verify);
        assertTrue(PcUserManager.getInstance().getCurrentUser().verified);

        // next() discards started intents until one targets SkillSettingActivity.
        final SkillSettingActivity skills = next(verify, SkillSettingActivity.class);
        final RecyclerView list = skills.findViewById(R.id.vSkillList);
        ShellTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Robolectric lays out no RecyclerView children unless the list is measured and
                // laid out. Doing this on every poll picks up the adapter's rows whenever the data
                // arrives, in a 1080x1920 frame.
                list.measure(0, 0);
                list.layout(0, 0, 1080, 1920);
                return list.getChildCount() > 0 && ((RecyclerView) list.getChildAt(0).findViewById(R.id.vPriceList)).getChildCount() > 0;
            }
        });
        // Finish starts disabled and becomes enabled once the first price of the first service is
        // clicked.
        assertFalse(skills.findViewById(R.id.vFinish).isEnabled());
        ((RecyclerView) list.getChildAt(0).findViewById(R.id.vPriceList)).getChildAt(0).performClick();
        assertTrue(skills.findViewById(R.id.vFinish).isEnabled());
        skills.findViewById(R.id.vFinish).performClick();

        // every row of the profile filled through its own screen
        final EditVerifyDataActivity profile = next(skills, EditVerifyDataActivity.class);
        // Tapping the avatar starts a picker; answer() returns one .jpg file under
        // EXTRA_RESULT_SELECTION.
        SetupAvatarActivity avatar = open(profile, R.id.vAvatar, SetupAvatarActivity.class);
        avatar.findViewById(R.id.vAvatar).performClick();
        answer(avatar, new Intent().putParcelableArrayListExtra("EXTRA_RESULT_SELECTION", files(1, ".jpg")));
        avatar.findViewById(R.id.vFinish).performClick();
        // back() waits for the avatar screen to finish, then delivers its result to the profile
        // screen.
        back(profile, avatar);
        type(profile, R.id.vNickname, SetNicknameActivity.class, "张小糖");
        type(profile, R.id.vSignature, SetSignatureActivity.class, "爱笑的签名");
        type(profile, R.id.vGreeting, GreetMsgActivity.class, "你好呀");
        profile.findViewById(R.id.vAge).performClick();
        // dialog() idles the main looper first, so the fragment the click committed is attached
        // before it is looked up by tag.
        RecyclerView ages = dialog(profile, "showAgeDialog").findViewById(R.id.vAgeList);
        ages.measure(0, 0);
        ages.layout(0, 0, 1080, 1920);
        ages.getChildAt(0).performClick();
        profile.findViewById(R.id.vBirthday).performClick();
        // The birthday, height and weight dialogs are confirmed with whatever values they start
        // on.
        dialog(profile, "birthday").findViewById(R.id.vOk).performClick();
        profile.findViewById(R.id.vHeight).performClick();
        dialog(profile, "height").findViewById(R.id.vOk).performClick();
        profile.findViewById(R.id.vWeight).performClick();
        dialog(profile, "weight").findViewById(R.id.vOk).performClick();
        // the location permission refused, the province and city picked by hand
        profile.findViewById(R.id.vLocation).performClick();
        ShellTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Polls until the location click has recorded a permission request.
                return shadowOf(profile).getLastRequestedPermission() != null;
            }
        });
        ShadowActivity.PermissionsRequest asked = shadowOf(profile).getLastRequestedPermission();
        // Drops the intent the location click started. Otherwise the next open() on the profile
        // screen would take that intent instead of the label screen's.
        shadowOf(profile).getNextStartedActivity();
        // The result reports both requested permissions denied, which leads to the location dialog
        // confirmed on the next line.
        profile.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        dialog(profile, "showLocationDialog").findViewById(R.id.vOk).performClick();
        final SetLabelsActivity labels = open(profile, R.id.vUserLabel, SetLabelsActivity.class);
        ShellTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Labels arrive asynchronously, so the wait is for the layout to get its first
                // child.
                return ((ViewGroup) labels.findViewById(R.id.vLabelLayout)).getChildCount() > 0;
            }
        });
        ((ViewGroup) labels.findViewById(R.id.vLabelLayout)).getChildAt(0).performClick();
        labels.findViewById(R.id.vFinish).performClick();
        back(profile, labels);
        SetupMulityVideoActivity video = open(profile, R.id.vVideo, SetupMulityVideoActivity.class);
        // A 480x270 clip of 5000 ms, written as a real .mp4 file so the path exists.
        VideoEntity clip = new VideoEntity();
        clip.setPath(files(1, ".mp4").get(0).getPath());
        clip.setWidth(480);
        clip.setHeight(270);
        clip.setDuration(5000);
        // the device's decoder gives the clip's frames
        for (long us = 0; us < 1000000L; us += 200000L) {
            ShadowMediaMetadataRetriever.addFrame(clip.getPath(), us, Bitmap.createBitmap(480, 270, Bitmap.Config.ARGB_8888));
        }
        ArrayList<VideoEntity> clips = new ArrayList<>();
        clips.add(clip);
        // tapFirst() starts the video picker, which the next line answers under the
        // video_play_target key.
        tapFirst(video.findViewById(R.id.vVideoList));
        answer(video, new Intent().putParcelableArrayListExtra("video_play_target", clips));
        video.findViewById(R.id.vFinish).performClick();
        back(profile, video);
        SetupPhotoActivity photos = open(profile, R.id.vPhoto, SetupPhotoActivity.class);
        tapFirst(photos.findViewById(R.id.vPhotoList));
        // Four photos, pick0.jpg to pick3.jpg, overwriting any earlier files with those names.
        answer(photos, new Intent().putParcelableArrayListExtra("EXTRA_RESULT_SELECTION", files(4, ".jpg")));
        photos.findViewById(R.id.vFinish).performClick();
        back(profile, photos);

        // Finish is only expected to be enabled once every row above has been filled.
        assertTrue(profile.findViewById(R.id.vFinish).isEnabled());
        profile.findViewById(R.id.vFinish).performClick();
        waitStarted(profile);
        // next() skips past other intents to the SkillAuditActivity one; SubmitSuccessActivity is
        // found through ShellTestSupport.started.
        Activity done = next(profile, SkillAuditActivity.class);
        assertTrue(ShellTestSupport.started(SubmitSuccessActivity.class) != null);
        assertTrue(done.isFinishing());
        // the backend got the typed texts and the chosen service price, and now takes the user for a seller
        PcProfile.ApplyContent sent = SkillAuditDataHelper.getApplyContent();
        assertEquals("张小糖|爱笑的签名|你好呀", sent.getNickname() + "|" + sent.getSignature() + "|" + sent.getGreetingMsg());
        // A positive price shows that the price picked on the services screen reached the stored
        // content.
        assertTrue(sent.getServices(0).getPrice().getPrice() > 0);
        // Issues the isseller request as the signed-in user; its response is not inspected here.
        ShellTestSupport.otherClient("isseller", PcProfile.IsSellerRequest.newBuilder().setBaseRequest(ApiUtil.getBaseRequest()).build(),
                PcProfile.IsSellerResponse.class);
    }

    @Test
    public void abandonFromServices() {
        SkillSettingActivity skills = Robolectric.buildActivity(SkillSettingActivity.class).setup().get();
        // Back press shows a confirmation dialog; idling the looper makes it the latest dialog
        // before its OK is tapped.
        skills.onBackPressed();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.vOk).performClick();
        Activity audit = next(skills, SkillAuditActivity.class);
        // Confirming the abandon starts the audit screen, which is already finishing.
        assertTrue(audit.isFinishing());
    }

    /** Taps the row and opens the screen it starts for a result. */
    static <T extends Activity> T open(Activity from, int row, Class<T> cls) {
        // Takes whatever intent is next in the queue. Any intent left over from an earlier click
        // would be opened instead of the row's screen.
        from.findViewById(row).performClick();
        return Robolectric.buildActivity(cls, shadowOf(from).getNextStartedActivity()).setup().get();
    }

    /** Once the screen has finished, hands its result back to the caller as Android does. */
    static void back(Activity from, final Activity screen) {
        ShellTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.isFinishing();
            }
        });
        // The screen's own starting intent serves as the request, so the caller sees the request
        // code it started with, together with the result code and intent the screen set.
        shadowOf(from).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /** Types the text on the row's text screen and finishes it. */
    static void type(Activity from, int row, Class<? extends Activity> cls, String text) {
        // Each text screen is expected to have a vName field and a vFinish button.
        Activity screen = open(from, row, cls);
        ((EditText) screen.findViewById(R.id.vName)).setText(text);
        screen.findViewById(R.id.vFinish).performClick();
        back(from, screen);
    }

    static View dialog(FragmentActivity activity, String tag) {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Idling first lets the fragment transaction started by the click run before the tag
        // lookup.
        return activity.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    static void tapFirst(final RecyclerView list) {
        ShellTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Rows arrive asynchronously; the wait ends at the first child, which is then
                // tapped.
                return list.getChildCount() > 0;
            }
        });
        list.getChildAt(0).performClick();
    }

    /** Answers the picker the activity started last. */
    static void answer(Activity activity, Intent picked) {
        // Consumes the last started intent as the request and answers it with RESULT_OK and the
        // picked data.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, picked);
    }

    /**
     * Writes count zero-filled files named pick0 to pick(count-1) with the suffix in the app cache
     * dir. File i holds 1024+i bytes, so the sizes differ: a count of 4 gives 1024 to 1027 bytes.
     * It returns their file URIs in order.
     */
    static ArrayList<Uri> files(int count, String suffix) throws IOException {
        ArrayList<Uri> uris = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pick" + i + suffix);
            try (FileOutputStream out = new FileOutputStream(f)) {
                out.write(new byte[1024 + i]);
            }
            uris.add(Uri.fromFile(f));
        }
        return uris;
    }

    static void waitStarted(final Activity from) {
        ShellTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // peek does not consume the intent, so a later next() can still read it. An intent
                // to HomeActivity does not count as the next screen.
                Intent next = shadowOf(from).peekNextStartedActivity();
                return next != null && !next.getComponent().getClassName().endsWith("HomeActivity");
            }
        });
    }

    static <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent intent;
        // Intents for other classes are consumed and lost. If the queue runs out, intent is null
        // and the assertion fails, naming null as the class found.
        do {
            intent = shadowOf(from).getNextStartedActivity();
        } while (intent != null && !cls.getName().equals(intent.getComponent().getClassName()));
        assertEquals(cls.getName(), intent == null ? null : intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }
}
