/*
 * Checks the invite poster reached from InviteHomeActivity through InviteDetailActivity. A package
 * named com.tencent.mm is registered, and the test waits for the first poster's bitmap. Its QR
 * region is copied into a white 262 x 262 buffer and decoded with ZXing, and the decoded text must
 * end with this user's id as the invite code. Sharing must start a com.tencent.mm activity whose
 * image bytes decode to the poster's width. Saving must add exactly one file to
 * Constants.PHOTO_PATH, and that file must decode to the poster's height.
 */
package com.zentano.sutang.invite;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.zentano.pcuikit.util.Constants;
import com.zentano.sutang.R;
import com.zentano.sutang.ShellTestSupport;
import com.zentano.sutang.invite.detail.InviteDetailActivity;
import com.zentano.sutang.invite.home.InviteHomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.Arrays;

import static com.zentano.sutang.ShellTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The invite poster: shown with the QR code of the user's invite link, shared to WeChat, saved. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the QR code is drawn into the poster
public class InvitePosterJobsTest {

    @Test
    public void posterWithTheInviteLinkIsSharedToWeChatAndSaved() throws Exception {
        ShellTestSupport.startApp();
        long me = ShellTestSupport.signIn("海报主人");
        // Registers a package named com.tencent.mm with the shadow package manager, so the app
        // finds WeChat installed.
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        weChat.signatures = new Signature[]{new Signature("00")};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weChat);

        InviteHomeActivity home = Robolectric.buildActivity(InviteHomeActivity.class,
                InviteHomeActivity.newIntent(RuntimeEnvironment.getApplication())).setup().get();
        home.findViewById(R.id.vMakeMoneyNow).performClick();
        InviteDetailActivity detail = Robolectric.buildActivity(InviteDetailActivity.class,
                ShellTestSupport.started(InviteDetailActivity.class)).setup().get();
        final RecyclerView posters = detail.findViewById(R.id.vRecycler);
        // The poster arrives after setup, so the test waits for a laid-out row whose image view
        // already holds a BitmapDrawable; the pixel read below needs a real bitmap.
        waitUntil(() -> posters.getChildCount() > 0
                && ((ImageView) posters.getChildAt(0).findViewById(R.id.vPoster)).getDrawable() instanceof BitmapDrawable);
        Bitmap poster = ((BitmapDrawable) ((ImageView) posters.getChildAt(0).findViewById(R.id.vPoster)).getDrawable()).getBitmap();
        // the QR code the app draws at (657, 1026), 222 px, on a white quiet zone, reads as this user's link
        int[] px = new int[262 * 262];
        // The buffer is pre-filled white, so the 20-pixel border around the copied code gives
        // ZXing a blank margin to find the code against.
        Arrays.fill(px, 0xFFFFFFFF);
        // Copies the 222 x 222 square at (657, 1026) into the buffer at offset 20 * 262 + 20,
        // which is row 20, column 20, with a stride of 262. Since 20 + 222 + 20 = 262, the margins
        // are equal on every side.
        poster.getPixels(px, 20 * 262 + 20, 262, 657, 1026, 222, 222);
        String link = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(262, 262, px)))).getText();
        // The decoded link is used as the failure message, so a mismatch prints the text actually
        // found.
        assertTrue(link, link.endsWith("?code=" + me));

        // WeChat gets the poster as an image message
        detail.findViewById(R.id.vShareToWx).performClick();
        Intent toWeChat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.tencent.mm", toWeChat.getComponent().getPackageName());
        // Rebuilds the SDK request from the intent's extras to reach the image bytes the app sent.
        SendMessageToWX.Req req = new SendMessageToWX.Req(toWeChat.getExtras());
        byte[] image = ((WXImageObject) req.message.mediaObject).imageData;
        // Decoding the shared bytes and comparing widths ties the shared image to the poster on
        // screen.
        assertEquals(poster.getWidth(), BitmapFactory.decodeByteArray(image, 0, image.length).getWidth());

        // saved into the photo folder
        File[] before = new File(Constants.PHOTO_PATH).listFiles();
        detail.findViewById(R.id.vSavePic).performClick();
        File[] after = new File(Constants.PHOTO_PATH).listFiles();
        assertEquals((before == null ? 0 : before.length) + 1, after.length);
        // Only the file that was not listed before the click is decoded, and its height must match
        // the poster's.
        for (File f : after) {
            if (before == null || !Arrays.asList(before).contains(f)) {
                assertEquals(poster.getHeight(), BitmapFactory.decodeFile(f.getPath()).getHeight());
            }
        }
    }
}
