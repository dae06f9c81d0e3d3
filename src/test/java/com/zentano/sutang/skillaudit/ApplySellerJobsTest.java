package com.zentano.sutang.skillaudit;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.zentano.pccommon.utils.ApiUtil;
import com.zentano.pcproto.PcProfile;
import com.zentano.pcuser.PcUserManager;
import com.zentano.pcyinboentity.entity.LabelEntity;
import com.zentano.pcyinboentity.entity.UserPhotoEntity;
import com.zentano.pcyinboentity.entity.UserVideoEntity;
import com.zentano.sutang.R;
import com.zentano.sutang.ShellTestSupport;
import com.zentano.sutang.skillaudit.addskill.SkillSettingActivity;
import com.zentano.sutang.skillaudit.data.SkillAuditDataHelper;
import com.zentano.sutang.skillaudit.editdata.EditVerifyDataActivity;
import com.zentano.sutang.skillaudit.result.SubmitSuccessActivity;
import com.zentano.sutang.skillaudit.vertify.UserVerifyActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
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
    public void agreementRealNameServicesProfileThenSubmit() {
        Activity audit = Robolectric.buildActivity(SkillAuditActivity.class).setup().get();
        ((AppCompatCheckBox) audit.findViewById(R.id.vPrivacyCheck)).setChecked(true);
        audit.findViewById(R.id.vBtnFinish).performClick();

        final UserVerifyActivity verify = next(audit, UserVerifyActivity.class);
        final String phone = "13800138" + String.format("%03d", System.nanoTime() % 1000);
        ((EditText) verify.findViewById(R.id.vEtPhone)).setText(phone);
        verify.findViewById(R.id.vVerification).performClick();
        ShellTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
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
        waitStarted(verify);
        assertTrue(PcUserManager.getInstance().getCurrentUser().verified);

        final SkillSettingActivity skills = next(verify, SkillSettingActivity.class);
        final RecyclerView list = skills.findViewById(R.id.vSkillList);
        ShellTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                list.measure(0, 0);
                list.layout(0, 0, 1080, 1920);
                return list.getChildCount() > 0 && ((RecyclerView) list.getChildAt(0).findViewById(R.id.vPriceList)).getChildCount() > 0;
            }
        });
        assertFalse(skills.findViewById(R.id.vFinish).isEnabled());
        ((RecyclerView) list.getChildAt(0).findViewById(R.id.vPriceList)).getChildAt(0).performClick();
        assertTrue(skills.findViewById(R.id.vFinish).isEnabled());
        skills.findViewById(R.id.vFinish).performClick();

        // the profile as its editor screens leave it
        fillProfile();
        EditVerifyDataActivity profile = next(skills, EditVerifyDataActivity.class);
        assertTrue(profile.findViewById(R.id.vFinish).isEnabled());
        profile.findViewById(R.id.vFinish).performClick();
        waitStarted(profile);
        Activity done = next(profile, SkillAuditActivity.class);
        assertTrue(ShellTestSupport.started(SubmitSuccessActivity.class) != null);
        assertTrue(done.isFinishing());
        // the backend got the chosen service price and now takes the user for a seller
        PcProfile.ApplyContent sent = SkillAuditDataHelper.getApplyContent();
        assertTrue(sent.getServices(0).getPrice().getPrice() > 0);
        ShellTestSupport.otherClient("isseller", PcProfile.IsSellerRequest.newBuilder().setBaseRequest(ApiUtil.getBaseRequest()).build(),
                PcProfile.IsSellerResponse.class);
    }

    @Test
    public void abandonFromServices() {
        SkillSettingActivity skills = Robolectric.buildActivity(SkillSettingActivity.class).setup().get();
        skills.onBackPressed();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.vOk).performClick();
        Activity audit = next(skills, SkillAuditActivity.class);
        assertTrue(audit.isFinishing());
    }

    private static void fillProfile() {
        SkillAuditDataHelper.setAvatar("avatar/a.png");
        SkillAuditDataHelper.setNickname("张小糖");
        SkillAuditDataHelper.setSignature("签名");
        SkillAuditDataHelper.setGreeting("你好");
        SkillAuditDataHelper.setAge(24);
        SkillAuditDataHelper.setBirthday("2000-01-01");
        SkillAuditDataHelper.setHeight(165);
        SkillAuditDataHelper.setWeight(50);
        SkillAuditDataHelper.setProvince("广东");
        SkillAuditDataHelper.setCity("深圳");
        LabelEntity label = new LabelEntity();
        label.text = "爱笑";
        SkillAuditDataHelper.setLabelList(Collections.singletonList(label));
        List<UserPhotoEntity> photos = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            UserPhotoEntity p = new UserPhotoEntity();
            p.photoUrl = "photo/" + i + ".jpg";
            p.localPath = "/sdcard/" + i + ".jpg";
            photos.add(p);
        }
        SkillAuditDataHelper.setPhotoList(photos);
        UserVideoEntity video = new UserVideoEntity();
        video.video = "video/v.mp4";
        video.cover = "video/v.jpg";
        video.gif = "video/v.gif";
        SkillAuditDataHelper.setVideo(Collections.singletonList(video));
    }

    static void waitStarted(final Activity from) {
        ShellTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Intent next = shadowOf(from).peekNextStartedActivity();
                return next != null && !next.getComponent().getClassName().endsWith("HomeActivity");
            }
        });
    }

    static <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent intent;
        do {
            intent = shadowOf(from).getNextStartedActivity();
        } while (intent != null && !cls.getName().equals(intent.getComponent().getClassName()));
        assertEquals(cls.getName(), intent == null ? null : intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }
}
