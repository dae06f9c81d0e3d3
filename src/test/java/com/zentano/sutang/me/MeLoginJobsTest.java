/*
 * Signs a visitor in from the Me tab twice without opening the login screen first. A package named
 * com.tencent.mm is registered. The privacy link's TouchableSpan is then clicked with activity
 * checks on, and WebActivity must start. A WeChat answer carrying a known user's code is fed to
 * WXEntryActivity. The tab must then show that user, and the user must be online on the push
 * channel. After signing out, the QQ button's LoginActivity leads through GenderActivity and
 * NicknameActivity via screen(...), and the tab must show the new nickname.
 */
package com.zentano.sutang.me;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.text.Spanned;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.zentano.pclogin.LoginTestSupport;
import com.zentano.pclogin.PcLogin;
import com.zentano.pclogin.WebActivity;
import com.zentano.pclogin.common.widget.PrivacyTextView;
import com.zentano.pclogin.common.widget.span.TouchableSpan;
import com.zentano.pclogin.login.main.LoginActivity;
import com.zentano.pclogin.register.gender.GenderActivity;
import com.zentano.pclogin.register.nickname.NicknameActivity;
import com.zentano.pcuser.PcUserManager;
import com.zentano.sutang.R;
import com.zentano.sutang.ShellTestSupport;
import com.zentano.sutang.wxapi.WXEntryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static com.zentano.sutang.ShellTestSupport.started;
import static com.zentano.sutang.me.MeJobsTest.text;
import static com.zentano.sutang.me.MeJobsTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** A visitor on the Me page: the privacy page, WeChat sign-in and a new QQ account bound, without the login screen. */
@RunWith(RobolectricTestRunner.class)
public class MeLoginJobsTest {

    @Test
    public void aVisitorSignsInByWeChatAndBindsANewQqAccountFromTheMePage() {
        ShellTestSupport.startApp();
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        weChat.signatures = new Signature[]{new Signature("00")};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weChat);
        View root = MeJobsTest.meTab();

        // no browser on the phone: the privacy page opens in WebActivity
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        PrivacyTextView agreement = root.findViewById(R.id.vAgreement);
        Spanned spanned = (Spanned) agreement.getText();
        // Fires the first TouchableSpan's click directly instead of working out a touch position
        // on the text.
        spanned.getSpans(0, spanned.length(), TouchableSpan.class)[0].onSpanClick(agreement);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        assertNotNull(started(WebActivity.class));

        // WeChat: a known account answers the Me page's request and is signed in
        String code = "mewx" + System.nanoTime();
        // The user is registered under the same code that the WeChat response carries, so the
        // answer resolves to an existing account.
        long userId = ShellTestSupport.otherUser(code, "微信老用户").getUser().getUserId();
        root.findViewById(R.id.vLoginWx).performClick();
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = code;
        resp.state = PcLogin.WX_STATE_LOGIN_SERVICE;
        // WXEntryActivity is built from the answer intent packed by LoginTestSupport.weChatAnswer,
        // the way WeChat would open it.
        Robolectric.buildActivity(WXEntryActivity.class, LoginTestSupport.weChatAnswer(resp)).setup();
        // Both the nickname and the shown user section are required, so a half-updated page does
        // not pass.
        waitUntil(() -> "微信老用户".equals(text(root, R.id.vNickname)) && root.findViewById(R.id.vUserLayout).isShown());
        assertEquals(userId, PcUserManager.getInstance().getCurrentUser().userId);
        // Sign-in must also bring the user online on the push channel, and this is checked on the
        // backend by user id.
        waitUntil(() -> ShellTestSupport.backend().push.isOnline(userId));

        // signed out, a QQ account the backend does not know registers through gender and nickname
        ShellTestSupport.visitor();
        // The tab must switch to its visitor layout before QQ is tried.
        waitUntil(() -> root.findViewById(R.id.vVisitorLayout).isShown());
        root.findViewById(R.id.vLoginQq).performClick();
        Intent[] next = new Intent[1];
        // The started LoginActivity is polled for and then built by hand from its intent.
        waitUntil(() -> (next[0] = started(LoginActivity.class)) != null);
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class, next[0]).setup();
        GenderActivity gender = screen(login.get(), GenderActivity.class);
        ((RadioButton) gender.findViewById(com.zentano.pclogin.R.id.vWoman)).setChecked(true);
        gender.findViewById(com.zentano.pclogin.R.id.vStart).performClick();
        NicknameActivity nick = screen(gender, NicknameActivity.class);
        ((EditText) nick.findViewById(com.zentano.pclogin.R.id.vName)).setText("企鹅新人");
        nick.findViewById(com.zentano.pclogin.R.id.vFinish).performClick();
        waitUntil(() -> "企鹅新人".equals(text(root, R.id.vNickname)) && root.findViewById(R.id.vUserLayout).isShown());
    }

    /**
     * Polls the given activity's started-intent queue, checks the target's class name and builds
     * that screen from the intent. Each call consumes one started intent from the given activity.
     */
    private static <T extends Activity> T screen(Activity from, Class<T> cls) {
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(cls.getName(), next[0].getComponent().getClassName());
        return Robolectric.buildActivity(cls, next[0]).setup().get();
    }
}
