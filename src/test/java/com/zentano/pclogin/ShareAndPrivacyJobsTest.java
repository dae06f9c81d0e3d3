/*
 * Checks two outbound flows from the login module under Robolectric. Sharing a poster starts
 * WeChat and learns the outcome only when a response reaches WXEntryActivity. The Qzone share
 * answers on its own thread, so the test polls for it. Tapping the privacy link on the login
 * screen with no browser installed opens the page in the app's WebActivity.
 */
package com.zentano.pclogin;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.FragmentActivity;
import android.text.Spanned;
import android.webkit.WebView;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.zentano.pclogin.common.widget.PrivacyTextView;
import com.zentano.pclogin.common.widget.span.TouchableSpan;
import com.zentano.pclogin.login.main.LoginActivity;
import com.zentano.pclogin.share.ShareHelper;
import com.zentano.pclogin.share.ShareListener;
import com.zentano.sutang.wxapi.WXEntryActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Collections;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The invite poster shared to WeChat and Qzone, and the privacy page opened from the login screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the poster's thumbnail is a real PNG
public class ShareAndPrivacyJobsTest {

    /**
     * Each test starts from a freshly started app.
     */
    @Before
    public void app() {
        LoginTestSupport.startApp();
    }

    @Test
    public void posterSharedToWeChatAndQzoneReportsTheirAnswers() {
        // Holds the share type and result code from the last callback; -1 in either slot means the
        // listener has not been called.
        final int[] result = {-1, -1};
        ShareListener listener = new ShareListener() {
            @Override
            public void shareResult(int type, int resultCode, String msg) {
                result[0] = type;
                result[1] = resultCode;
            }
        };
        // A blank 300 by 600 bitmap is enough to build the thumbnail, which the native graphics
        // mode lets the test encode for real.
        ShareHelper.getInstance().shareImgToWx(Bitmap.createBitmap(300, 600, Bitmap.Config.ARGB_8888), listener);
        // Robolectric records the intent instead of launching it; its package shows the share went
        // to WeChat.
        Intent toWeChat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.tencent.mm", toWeChat.getComponent().getPackageName());

        // WeChat answers the app's WXEntryActivity: shared
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        resp.errCode = 0;
        // Setting up WXEntryActivity with WeChat's answer in its intent delivers errCode 0, which
        // ShareHelper reports as a WX-type success.
        Robolectric.buildActivity(WXEntryActivity.class, LoginTestSupport.weChatAnswer(resp)).setup();
        assertArrayEquals(new int[]{ShareHelper.SHARE_TYPE_WX, ShareHelper.SHARE_RESULT_SUCCESS}, result);

        // Qzone through the QQ stand-in
        result[1] = -1;
        Activity invite = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ShareHelper.getInstance().shareImgToQQZone(invite, new ArrayList<>(Collections.singletonList("/tmp/poster.png")), listener);
        // The Qzone result comes back asynchronously, so the test polls until the code changes
        // from -1.
        com.zentano.sutang.ShellTestSupport.waitUntil(() -> result[1] != -1);
        assertEquals(ShareHelper.SHARE_RESULT_SUCCESS, result[1]);
    }

    @Test
    public void privacyLinkOnTheLoginScreenOpensThePageInTheApp() {
        // no browser on the phone: the page opens in WebActivity
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        PrivacyTextView agreement = login.findViewById(R.id.vAgreement);
        Spanned text = (Spanned) agreement.getText();
        // The first TouchableSpan in the agreement text is clicked directly, as a tap on the link
        // would.
        text.getSpans(0, text.length(), TouchableSpan.class)[0].onSpanClick(agreement);

        // The activity started from the login screen must be WebActivity.
        WebActivity page = LoginTestSupport.next(login, WebActivity.class);
        WebView web = page.findViewById(R.id.vWeb);
        assertEquals("https://www.app-site.example/user-agreement-privacy-policy.html", shadowOf(web).getLastLoadedUrl());
    }
}
