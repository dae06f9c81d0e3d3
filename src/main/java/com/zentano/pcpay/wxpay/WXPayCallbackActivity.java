/*
 * Receives the WeChat SDK's payment result and hands its error code to the shared PaymentHelper.
 * onCreate builds the SDK API from the app id that the subclass returns, then passes the launch
 * intent to handleIntent with this activity as the handler, which leads to onResp. onNewIntent
 * sends a reused instance's new intent through the same API, so api must already be set by
 * onCreate.
 */
package com.zentano.pcpay.wxpay;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.zentano.pclogger.Logger;
import com.zentano.pcpay.manager.PaymentHelper;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信回调基Activity（需要在项目中继承此Activity，并实现获取AppId），并配置信息：
 * <p> <activity
 * android:name=".wxapi.WXPayEntryActivity"
 * android:exported="true"
 * android:launchMode="singleTop" />
 * </activity>
 * <p> 然后在此Activity里接收信息分发到PaymentHelper去：
 * <p>
 * PaymentHelper.getInstance().getResult(resp.errCode);
 */
public abstract class WXPayCallbackActivity extends AppCompatActivity implements IWXAPIEventHandler {
    /**
     * Created in onCreate with the subclass's app id and used again by onNewIntent.
     */
    private IWXAPI api;

    public static final String TAG = WXPayCallbackActivity.class.getSimpleName();

    @Override protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, getAppId());
        api.handleIntent(getIntent(), this);
    }


    public abstract String getAppId();

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // setIntent comes first so that getIntent on this reused instance returns the new intent
        // and not the one that first launched it.
        api.handleIntent(intent, this);
    }

    @Override public void onReq(BaseReq req) {

    }

    @Override public void onResp(BaseResp resp) {
        Logger.i(TAG + "onResp, errCode = " + resp.errCode + " errString = " + resp.errStr);
        // PaymentHelper receives only errCode; errStr goes only to the log.
        PaymentHelper.getInstance().getResult(resp.errCode);
        // The isFinishing check avoids calling finish a second time on a screen that is already
        // closing.
        if (!isFinishing())
            finish();
    }
}
