/*
 * Process-wide entry point that lazily builds one QQShare and one WXShare, then forwards share
 * requests, activity results and WX outcomes to them. The platform and result codes for every
 * ShareListener callback are defined here. Each helper persists across calls until clear() drops
 * both. A result that arrives after clear() is therefore ignored.
 */
package com.zentano.pclogin.share;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.annotation.Nullable;

import java.util.ArrayList;

public class ShareHelper {
    /**
     * Platform values passed as the first argument of ShareListener.shareResult.
     */
    public static final int SHARE_TYPE_NONE = 0;
    public static final int SHARE_TYPE_QQ = 1;
    public static final int SHARE_TYPE_ZONE = 2;
    public static final int SHARE_TYPE_WX = 3;
    public static final int SHARE_TYPE_CIRCLE_OF_FRIENDS = 4;

    /**
     * Result codes passed as the second argument of ShareListener.shareResult.
     */
    public static final int SHARE_RESULT_SUCCESS = 0;
    public static final int SHARE_RESULT_FAILED = 1;
    public static final int SHARE_RESULT_CANCEL = 2;
    public static final int SHARE_RESULT_NO_INSTALL_QQ = 3;
    public static final int SHARE_RESULT_NO_INSTALL_WX = 4;

    private static ShareHelper sInstance;
    private QQShare mQQShare;
    private WXShare mWXShare;

    private ShareHelper() {
    }

    /**
     * Double-checked lazy creation. The unlocked check skips the lock once the instance exists,
     * and the locked check stops two threads that both saw null from creating two instances.
     */
    public static ShareHelper getInstance() {
        if (sInstance != null) return sInstance;
        synchronized (ShareHelper.class) {
            if (sInstance != null) return sInstance;
            sInstance = new ShareHelper();
        }
        return sInstance;
    }

    public void shareImgToQQ(Activity activity, String localPath, ShareListener listener) {
        // Locking on the QQShare class covers both creation and the share call, so concurrent
        // callers cannot build two QQShare objects.
        synchronized (QQShare.class) {
            if (mQQShare == null) {
                mQQShare = new QQShare();
            }
            mQQShare.shareImg(activity, localPath, listener);
        }
    }

    /**
     * The raw list is passed on unchecked as the String list that shareImgToZone expects.
     */
    public void shareImgToQQZone(Activity activity, ArrayList imgList, ShareListener listener) {
        synchronized (QQShare.class) {
            if (mQQShare == null) {
                mQQShare = new QQShare();
            }
            mQQShare.shareImgToZone(activity, imgList, listener);
        }
    }

    public void shareImgToWx(String localPath, ShareListener listener) {
        synchronized (WXShare.class) {
            if (mWXShare == null) {
                mWXShare = new WXShare();
            }
            mWXShare.shareToWxMsg(localPath, listener);
        }
    }

    public void shareImgToCircleOfFriends(String localPath, ShareListener listener) {
        synchronized (WXShare.class) {
            if (mWXShare == null) {
                mWXShare = new WXShare();
            }
            mWXShare.shareToCircleOfFriends(localPath, listener);
        }
    }

    public void shareImgToWx(Bitmap bitmap, ShareListener listener) {
        synchronized (WXShare.class) {
            if (mWXShare == null) {
                mWXShare = new WXShare();
            }
            mWXShare.shareToWxMsg(bitmap, listener);
        }
    }

    public void shareImgToCircleOfFriends(Bitmap bitmap, ShareListener listener) {
        synchronized (WXShare.class) {
            if (mWXShare == null) {
                mWXShare = new WXShare();
            }
            mWXShare.shareToCircleOfFriends(bitmap, listener);
        }
    }

    public void clear() {
        mQQShare = null;
        mWXShare = null;
    }

    /**
     * Does nothing before the first QQ share or after clear(), because there is then no QQShare to
     * receive the result.
     */
    public void onResult(int requestCode, int resultCode, @Nullable Intent data) {
        if (mQQShare != null) {
            mQQShare.onResult(requestCode, resultCode, data);
        }
    }

    /**
     * Hands a WX outcome received from outside to the WXShare, which tags it with its latest share
     * type and listener. It is ignored when no WXShare exists.
     */
    public void wxShareResult(int result, String msg) {
        if (mWXShare == null) return;
        mWXShare.setResult(result, msg);
    }
}
