/*
 * Shares local images through the Tencent QQ SDK, either one file to QQ or a list to the QQ zone,
 * and reports the outcome to a ShareListener. Each share call stores the listener and platform
 * type in fields, checks its input and whether QQ is installed, then hands a Bundle to the SDK
 * with this object as the IUiListener. The SDK answers later through onComplete, onError or
 * onCancel, which read those fields. Those callbacks only fire if onResult is fed the host
 * activity's results.
 */
package com.zentano.pclogin.share;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.zentano.pclogger.Logger;
import com.zentano.pclogin.PcLogin;
import com.zentano.pclogin.common.Constants;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.ArrayList;

public class QQShare implements IUiListener {
    private static final String TAG = QQShare.class.getSimpleName();

    /**
     * Created with the configured QQ app id and the application context.
     */
    private Tencent mTencent;
    private int mType;
    /**
     * Overwritten by every share call, so a callback reports only to the listener of the latest
     * request.
     */
    private ShareListener mShareListener;

    public QQShare() {
        mTencent = Tencent.createInstance(Constants.getQqAppId(), PcLogin.getAppContext());
    }

    /**
     * Checks run in order: activity, path, QQ installed. The first failure reports to the listener
     * and no SDK call is made. A null listener only skips the reporting.
     */
    public void shareImg(Activity activity, String localPath, ShareListener listener) {
        mType = ShareHelper.SHARE_TYPE_QQ;
        mShareListener = listener;
        if (activity == null) {
            if (mShareListener != null) {
                mShareListener.shareResult(mType, ShareHelper.SHARE_RESULT_FAILED, "activity is null");
            }
            return;
        }

        if (TextUtils.isEmpty(localPath)) {
            Logger.w(TAG +"::localPath is empty,please check!");
            if (mShareListener != null) {
                mShareListener.shareResult(mType, ShareHelper.SHARE_RESULT_FAILED, "localPath is empty");
            }
            return;
        }

        if (!mTencent.isQQInstalled(activity)) {
            if (mShareListener != null) {
                mShareListener.shareResult(mType, ShareHelper.SHARE_RESULT_NO_INSTALL_QQ, "qq app is not install");
            }
            return;
        }

        // 纯图片分享
        Bundle bundle = new Bundle();
        bundle.putInt("req_type", 5);
        bundle.putString("imageLocalUrl", localPath);
        bundle.putString("appName", PcLogin.getAppName());
        mTencent.shareToQQ(activity, bundle, this);
    }

    /**
     * 分享到qq空间
     * @param activity
     */
    public void shareImgToZone(Activity activity, ArrayList<String> imgList, ShareListener listener) {
        mType = ShareHelper.SHARE_TYPE_QQ;
        mShareListener = listener;
        // Unlike shareImg, an empty or null list is rejected before the activity check. The result
        // is still tagged SHARE_TYPE_QQ.
        if (null == imgList || imgList.isEmpty()) {
            if (mShareListener != null) {
                mShareListener.shareResult(mType, ShareHelper.SHARE_RESULT_FAILED, "imgList is empty");
            }
            return ;
        }

        if (activity == null) {
            if (mShareListener != null) {
                mShareListener.shareResult(mType, ShareHelper.SHARE_RESULT_FAILED, "activity is null");
            }
            return;
        }

        if (!mTencent.isQQInstalled(activity)) {
            if (mShareListener != null) {
                mShareListener.shareResult(mType, ShareHelper.SHARE_RESULT_NO_INSTALL_QQ, "qq app is not install");
            }
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putInt("req_type", 3);
        bundle.putStringArrayList("imageUrl", imgList);
        mTencent.publishToQzone(activity, bundle, this);
    }

    /**
     * Maps the SDK's completion to SHARE_RESULT_SUCCESS and ignores the response object.
     */
    @Override
    public void onComplete(Object response) {
        Logger.i(TAG +"::onComplete");
        if (mShareListener != null) {
            mShareListener.shareResult(mType, ShareHelper.SHARE_RESULT_SUCCESS, "success");
        }
    }

    @Override
    public void onError(UiError uiError) {
        // The listener gets the error detail text, not the message or code; all three are only
        // logged.
        if (mShareListener != null) {
            mShareListener.shareResult(mType, ShareHelper.SHARE_RESULT_FAILED, uiError.errorDetail);
        }
        Logger.i(TAG +"::onError msg = "+ uiError.errorMessage
                +" detail = " + uiError.errorDetail+ " code = " + uiError.errorCode);
    }

    @Override
    public void onCancel() {
        Logger.i(TAG +"::onCancel");
        if (mShareListener != null) {
            mShareListener.shareResult(mType, ShareHelper.SHARE_RESULT_CANCEL, "cancel");
        }
    }

    /**
     * Forwards an activity result to the SDK, which dispatches it to this object's onComplete,
     * onError or onCancel.
     */
    public void onResult(int requestCode, int resultCode, @Nullable Intent data) {
        if (null == mTencent) return;
        Tencent.onActivityResultData(requestCode, resultCode, data, this);
    }
}
