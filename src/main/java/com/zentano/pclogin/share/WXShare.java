/*
 * Shares an image, given as a file path or a Bitmap, to a WX chat session or the WX timeline
 * through the WX open SDK. Public methods set the platform type and pick the scene. A shared
 * shareImg overload then checks the install, builds an image message with a 150-pixel-wide
 * thumbnail and sends it. Only failures found before sending are reported at once. The final
 * outcome comes back through setResult, which uses the type and listener stored by the most recent
 * share.
 */
package com.zentano.pclogin.share;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.zentano.loginbase.LoginManager;
import com.zentano.pclogger.Logger;
import com.zentano.pclogin.common.Constants;
import com.zentano.pcuikit.util.BitmapUtils;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXShare {
    private static final String TAG = WXShare.class.getSimpleName();
    /**
     * Thumbnail width in pixels; the height follows the source aspect ratio.
     */
    private static final int THUMB_SIZE = 150;
    private IWXAPI mApi;

    private ShareListener mShareListener;
    private int mType;

    public WXShare() {
        // The app id is registered once per instance, right after creation and before any request
        // is sent.
        mApi = WXAPIFactory.createWXAPI(LoginManager.getInstance().getAppContext(), Constants.getWxAppId(), false);
        mApi.registerApp(Constants.getWxAppId());
    }

    public void shareToWxMsg(String localPath, ShareListener listener) {
        mType = ShareHelper.SHARE_TYPE_WX;
        shareImg(localPath, SendMessageToWX.Req.WXSceneSession, listener);
    }

    public void shareToWxMsg(Bitmap bitmap, ShareListener listener) {
        mType = ShareHelper.SHARE_TYPE_WX;
        shareImg(bitmap, SendMessageToWX.Req.WXSceneSession, listener);
    }

    /**
     * Timeline sharing first needs an installed client whose support level is at least 16. On
     * failure it reports the timeline type directly and leaves the stored type and listener
     * untouched.
     */
    public void shareToCircleOfFriends(String localPath, ShareListener listener) {
        if (!isWXAppSupportAPI()) {
            if (null != listener) {
                listener.shareResult(ShareHelper.SHARE_TYPE_CIRCLE_OF_FRIENDS, ShareHelper.SHARE_RESULT_FAILED, "version small than 16");
            }
            return ;
        }
        mType = ShareHelper.SHARE_TYPE_CIRCLE_OF_FRIENDS;
        shareImg(localPath, SendMessageToWX.Req.WXSceneTimeline, listener);
    }

    public void shareToCircleOfFriends(Bitmap bitmap, ShareListener listener) {
        if (!isWXAppSupportAPI()) {
            if (null != listener) {
                listener.shareResult(ShareHelper.SHARE_TYPE_CIRCLE_OF_FRIENDS, ShareHelper.SHARE_RESULT_FAILED, "version small than 16");
            }
            return ;
        }
        mType = ShareHelper.SHARE_TYPE_CIRCLE_OF_FRIENDS;
        shareImg(bitmap, SendMessageToWX.Req.WXSceneTimeline, listener);
    }

    /**
     * 检查微信是否已安装且版本支持分享到朋友圈
     */
    private boolean isWXAppSupportAPI() {
        if (this.isWeiXinAppInstall()) {
            return mApi.getWXAppSupportAPI() >= 16;
        } else {
            return false;
        }
    }

    /**
     * 判断微信客户端是否存在
     */
    private boolean isWeiXinAppInstall() {
        if (mApi == null) {
            return false;
        }
        return mApi.isWXAppInstalled();
    }


    /**
     * The listener is stored before any check, so even an early return replaces the one setResult
     * will use. An empty path returns without notifying the listener.
     */
    private void shareImg(String localPath, int scene, ShareListener listener) {
        mShareListener = listener;
        if (null == mApi) return ;

        // 判断是否安装微信客户端
        if (!mApi.isWXAppInstalled()) {
            if (mShareListener != null) {
                mShareListener.shareResult(mType, ShareHelper.SHARE_RESULT_NO_INSTALL_WX, "no install wx");
            }
            Logger.w(TAG +"::no install wx app");
            return;
        }

        if (TextUtils.isEmpty(localPath)) {
            Logger.w(TAG +"::shareToWxMsg localPath is empty");
            return;
        }

        WXImageObject imageObject = new WXImageObject();
        imageObject.setImagePath(localPath);

        WXMediaMessage message = new WXMediaMessage();
        message.mediaObject = imageObject;

        // The file is decoded only to build the thumbnail; the message itself carries the path.
        // For example, 600x400 gives 400*150/600 = 100, a 150x100 thumbnail. Integer division
        // truncates, so 640x481 gives a height of 112.
        Bitmap bmp = BitmapFactory.decodeFile(localPath);
        if (null == bmp) {
            if (mShareListener != null) {
                mShareListener.shareResult(mType, ShareHelper.SHARE_RESULT_FAILED, "decode image failed");
            }
            Logger.w(TAG +"::shareImg decode image failed");
            return;
        }
        Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, bmp.getHeight() * THUMB_SIZE
                / bmp.getWidth(), true);
        // The full-size decode is recycled once the scaled copy exists, since only the thumbnail
        // bytes are kept.
        bmp.recycle();
        message.thumbData = BitmapUtils.bmpToByteArray(thumbBmp, true);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The transaction tag is "image" followed by the current millisecond count.
        req.transaction = buildTransaction("image");
        req.message = message;
        req.scene = scene;
        mApi.sendReq(req);
    }

    /**
     * A null bitmap returns silently after the listener is stored. The caller's bitmap is not
     * recycled here, unlike the decoded one in the path overload.
     */
    private void shareImg(Bitmap bitmap, int scene, ShareListener listener) {
        mShareListener = listener;
        if (null == bitmap) return ;

        if (null == mApi) return ;

        // 判断是否安装微信客户端
        if (!mApi.isWXAppInstalled()) {
            if (mShareListener != null) {
                mShareListener.shareResult(mType, ShareHelper.SHARE_RESULT_NO_INSTALL_WX, "no install wx");
            }
            Logger.w(TAG +"::no install wx app");
            return;
        }

        WXImageObject imageObject = new WXImageObject(bitmap);

        WXMediaMessage message = new WXMediaMessage();
        message.mediaObject = imageObject;

        Bitmap thumbBmp = Bitmap.createScaledBitmap(bitmap, THUMB_SIZE, bitmap.getHeight() * THUMB_SIZE
                / bitmap.getWidth(), true);
        message.thumbData = BitmapUtils.bmpToByteArray(thumbBmp, true);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("image");
        req.message = message;
        req.scene = scene;
        mApi.sendReq(req);
    }

    /**
     * A null type yields the millisecond count alone.
     */
    private String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * Reports to the listener of the most recent share, with that share's type.
     */
    public void setResult(int result, String msg) {
        if (mShareListener != null) {
            mShareListener.shareResult(mType, result, msg);
        }
    }
}
